/*
 * Offers the current year and the fourteen before it, newest first, and on a tap opens
 * ActivitySelectEducation. The school and college extras it received are passed on with the chosen
 * year. The network hooks required by ActivityBasic are left empty because this screen makes no
 * requests.
 */
package selectYear;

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

import lorriRio.ActivitySelectEducation;

//选择年份
public class ActivitySelectYear extends ActivityBasic implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Button btn_back;
	private ListView lv_yearlist;
	private List<String> yearlist;

	// 接收的Intent对象和相关的参数
	private Intent intentInfo;
	/**
	 * Read from the launching Intent and only passed on; each is null if the caller did not supply
	 * it.
	 */
	private String schoolId;
	private String collegeName;
	private String collegeId;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_select_year);
		initInfo();
		initComp();
	}

	private void initInfo() {
		intentInfo = getIntent();
		schoolId = intentInfo.getStringExtra("schoolId");
		collegeName = intentInfo.getStringExtra("collegeName");
		collegeId = intentInfo.getStringExtra("collegeId");
		Log.i("Info", schoolId + ".." + collegeName + ".." + collegeId);
	}

	private void initComp() {
		btn_back = (Button) findViewById(R.id.btn_back);
		lv_yearlist = (ListView) findViewById(R.id.lv_yearlist);

		yearlist = new ArrayList<String>();
		
//		获取系统当前时间
		SimpleDateFormat    sdf  =   new  SimpleDateFormat( "yyyy"); 
		 String    date    =    sdf.format(new    Date()); 
		// "yyyy" always yields four digits, so the parse yields the calendar year as an int.
		int year_start = Integer.valueOf(date);
		
		// year_end is exclusive, so with current year Y the list runs from Y down to Y-14, fifteen
		// entries.
		int year_end = year_start - 15;
		for (int i = year_start; i > year_end; i--) {
			yearlist.add(String.valueOf(i));
		}

		lv_yearlist.setAdapter(new lv_yearlistAdapter(yearlist, this));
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

	/**
	 * The year is read from yearlist directly because the adapter's getItem returns null.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 选择了年份跳转到选择学历界面
		Intent intent_education = new Intent(this,
				ActivitySelectEducation.class);
		intent_education.putExtra("schoolId", schoolId);
		intent_education.putExtra("collegeId", collegeId);
		intent_education.putExtra("collegeName", collegeName);
		intent_education.putExtra("year", yearlist.get(position));
		startActivity(intent_education);
	}

	public class lv_yearlistAdapter extends BaseAdapter {
		private List<String> yearlist;
		private Context context;
		private LayoutInflater mInflater;

		public lv_yearlistAdapter(List<String> yearlist, Context context) {
			this.yearlist = yearlist;
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return yearlist.size();
		}

		@Override
		public Object getItem(int position) {
			// Always null, so parent.getItemAtPosition is of no use for this list.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				// The inflated row and its holder are reused through the tag, so only the text is
				// set on rebinding.
				convertView = mInflater.inflate(R.layout.item_regist, null);
				viewHolder.tv_content = (TextView) convertView
						.findViewById(R.id.item_content);
				convertView.setTag(viewHolder);
			} else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_content.setText(yearlist.get(position));

			return convertView;
		}

	}

	public class ViewHolder {
		public TextView tv_content;
	}

	/**
	 * Empty because this screen issues no network requests.
	 */
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {

	}

	@Override
	protected void requestNetworkData(String args) {

	}

	@Override
	protected void requestError(int message) {
		
	}
}
