/*
 * Lists the current year and the 14 years before it, newest first, using an inner BaseAdapter that
 * recycles rows through a ViewHolder. Tapping a year does one of two things, depending on the
 * "tag" extra. With "edit", it returns the year to the caller with result code 2 and finishes.
 * With any other tag, it forwards the school, college and user extras, plus the year, to
 * ActivitySelectEducationEdit.
 */
package personalCenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivitySelectYearEdit extends ActivityBasic implements View.OnClickListener, AdapterView.OnItemClickListener {

	/***
	 * 选择年份页面
	 */
	private Button btn_back;
	private ListView lv_yearlist;
	
	
	private List<String> yearlist;
	
	
	//intent
	private Intent intentInfo;
	/**
	 * intent_tag must be non-null when a row is tapped, because onItemClick calls equals on it.
	 */
	private String schoolId, collegeName, collegeId, schoolName, username, usex, signature,intent_tag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_year);
		initInfo();
		initComp();
	}
	private void initInfo() {
		intentInfo = getIntent();
		intent_tag = intentInfo.getStringExtra("tag");
		
		schoolId = intentInfo.getStringExtra("schoolId");
		collegeName = intentInfo.getStringExtra("collegeName");
		collegeId = intentInfo.getStringExtra("collegeId");
		schoolName = intentInfo.getStringExtra("schoolName");
		username = intentInfo.getStringExtra("username");
		usex = intentInfo.getStringExtra("usex");
		signature = intentInfo.getStringExtra("signature");
		
		
		Log.i("Info", schoolId+".."+collegeName+".."+collegeId+"usex:"+usex);
	}
	
	
	private void initComp() {
		btn_back = (Button) findViewById(R.id.btn_back);
		lv_yearlist = (ListView) findViewById(R.id.lv_yearlist);
		yearlist = new ArrayList<String>();
		
		// "yyyy" gives the four-digit current year in the device's default time zone, which
		// Integer.valueOf then parses.
		SimpleDateFormat   sdf   =   new   SimpleDateFormat("yyyy");  
		String   date   =   sdf.format(new   Date()); 
		int year_start = Integer.valueOf(date);
		int year_end = year_start-15;
		// The loop stops before year_end. If the current year is Y, the list holds Y, Y-1 … Y-14:
		// fifteen entries.
		for (int i=year_start;i>year_end;i--) {
			yearlist.add(String.valueOf(i));
		}
		// The adapter holds the same list object, so a position in the list view is a valid index
		// into yearlist.
		lv_yearlist.setAdapter(new lv_yearlistAdapter(yearlist,ActivitySelectYearEdit.this));
		lv_yearlist.setOnItemClickListener(this);
		btn_back.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		/**
		 * 修改界面只需要返回一个值(年份)即可
		 */
		if(intent_tag.equals("edit")){//编辑入口
			Intent intent = new Intent();//初始化一个intent
			intent.putExtra("year", yearlist.get(position));
			// Only the year travels back. The caller keeps its other fields and reads this result
			// by code 2.
			setResult(2, intent);//放到回传信号2
			finish();
		}else {
			// Any tag other than "edit" continues the chain forward instead of returning, and this
			// screen stays on the back stack.
			Intent intent_education = new Intent(ActivitySelectYearEdit.this,ActivitySelectEducationEdit.class);
			intent_education.putExtra("username", username);
			intent_education.putExtra("usex", usex);
			intent_education.putExtra("signature", signature);
			intent_education.putExtra("schoolName", schoolName);
			intent_education.putExtra("schoolId", schoolId);
			intent_education.putExtra("collegeId", collegeId);
			intent_education.putExtra("collegeName", collegeName);
			intent_education.putExtra("year", yearlist.get(position));
			startActivity(intent_education);
		}
	}
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		
	}
	@Override
	protected void requestNetworkData(String args) {
		
	}
	@Override
	protected void requestError(int message) {
		
	}
	
	/**
	 * getItem returns null and getItemId returns 0, so callers read the selection from yearlist by
	 * position, as onItemClick does.
	 */
	public class lv_yearlistAdapter extends BaseAdapter{

		private List<String> yearlist;
		private Context context;
		private LayoutInflater mInflater;

		public lv_yearlistAdapter(List<String> yearlist,
				Context context) {
			this.yearlist = yearlist;
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return yearlist.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// New rows are inflated and get a ViewHolder stored in their tag; recycled rows reuse
			// the holder and skip findViewById.
			if (convertView== null) {
				viewHolder = new ViewHolder();
				// Inflating with a null parent leaves the row's root layout parameters to the
				// ListView.
				convertView = mInflater.inflate(R.layout.item_regist, null);
				viewHolder.tv_content = (TextView) convertView.findViewById(R.id.item_content);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_content.setText(yearlist.get(position));
			return convertView;
		}

	} 
	
	/**
	 * Holds the one TextView of a row so that recycled views do not look it up again.
	 */
	public class ViewHolder{
		public TextView tv_content;
	}
}
