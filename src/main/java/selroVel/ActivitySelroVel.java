/*
 * Lists the colleges of the school whose id arrives in the launching intent, and opens
 * ActivitySelectYear for the one tapped. onCreate relies on order: the superclass onCreate
 * prepares the request state, initSchoolId fills the inherited schoolId, and initComp finds the
 * list view. Only then does getCacheData start the request, since the request reads schoolId. The
 * reply arrives in requestFinish, which fills two parallel lists, names and ids at the same index,
 * and installs lv_collegelistAdapter. onItemClick reads both lists by position.
 */
package selroVel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import selectYear.ActivitySelectYear;

import utils.L;

public class ActivitySelroVel extends ActivitySelroVelGetData 
	implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private final String TAG = "ActivitySelroVel";
	/**
	 * 返回按钮
	 */
	private Button btn_back;

	private RelativeLayout rl_head;
	
	private EditText et_collegename;

	private ListView lv_collegelist;

	private Intent intent_seletecollege;
	/**
	 * 请求返回的学院信息
	 */
	private JsonArray jsonArray;
	/**
	 * 学院名称列表
	 */
	private List<String> collegeNameList = new ArrayList<String>();

	/**
	 * Kept index-aligned with collegeNameList: entry i of each comes from the same element of the
	 * reply's body array.
	 */
	private List<String> collegeIdList = new ArrayList<String>();

	private String CollegeId;

	private String CollegeName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_collega);
		initSchoolId();
		initComp();
		getCacheData();
	}

	private void initSchoolId() {
		intent_seletecollege = getIntent();
		schoolId = intent_seletecollege.getStringExtra("schoolId");
	}

	private void initComp() {
		rl_head = (RelativeLayout) findViewById(R.id.rl_head);
		rl_head.setOnClickListener(this);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		et_collegename = (EditText) findViewById(R.id.et_collegename);
		lv_collegelist = (ListView) findViewById(R.id.lv_collegelist);
		lv_collegelist.setOnItemClickListener(this);
	}


	/**
	 * Holds the very list object it is given, not a copy. Clearing the activity's list in a later
	 * reply therefore changes what this adapter reports until a new adapter replaces it.
	 */
	public class lv_collegelistAdapter extends BaseAdapter {

		private List<String> collegeNameList;
		private Context context;
		private LayoutInflater mInflater;

		public lv_collegelistAdapter(List<String> collegeNameList,
				Context context) {

			this.collegeNameList = collegeNameList;
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return collegeNameList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder vh;
			// Rows are inflated once and then recycled, and the ViewHolder tag avoids repeating
			// findViewById for a reused row.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_regist, null);
				vh.tv_content = (TextView) convertView
						.findViewById(R.id.item_content);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.tv_content.setText(collegeNameList.get(position));
			return convertView;
		}

	}
	/***
	 * item点击监听
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes both lists, which line up with the adapter's rows because all three
		// were filled from the same reply.
		Intent intent_selectyear = new Intent(this, ActivitySelectYear.class);
		intent_selectyear.putExtra("schoolId", schoolId);
		intent_selectyear.putExtra("collegeId",collegeIdList.get(position));
		intent_selectyear.putExtra("collegeName",collegeNameList.get(position));
		startActivity(intent_selectyear);
	}
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		// A state other than "200" leaves the lists and the list view unchanged. An element
		// lacking name or academyID throws here, and the caller in ActivitySelroVelGetData turns
		// that into requestError(0).
		if(jsonObjectReturn.get("state").getAsString().equals("200")){
			jsonArray= jsonObjectReturn.getAsJsonArray("body");
			L.i("jsonarray.size="+jsonArray.size());
			// Both lists are cleared before refilling so that a repeated reply does not append
			// duplicates.
			collegeIdList.clear();
			collegeNameList.clear();
			for (int i = 0; i < jsonArray.size(); i++) {
				JsonObject jsonobject=jsonArray.get(i).getAsJsonObject();
				collegeNameList.add(jsonArray.get(i).getAsJsonObject().get("name").getAsString());
				collegeIdList.add(jsonArray.get(i).getAsJsonObject().get("academyID").getAsString());
				L.i(TAG, "学院名称列表="+i+":"+collegeNameList.get(i));
			}
			lv_collegelist.setAdapter(new lv_collegelistAdapter(collegeNameList, this));
		}
		
		
	}
	@Override
	protected void requestError(int message) {
		// Every failure path in the superclass passes 0, so all errors, including parse errors,
		// show the same network-timeout toast.
		L.i("请求状态"+message);
		Toast.makeText(this, "网络请求超时", Toast.LENGTH_LONG).show();
	}
	public class ViewHolder {
		public TextView tv_content;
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
}
