/*
 * Shows a list of colleges for the school passed in the Intent and lets the user pick one.
 * onCreate reads the Intent extras, binds the views, and calls the inherited getCacheData.
 * requestFinish receives the reply and refills two parallel lists, names and academy ids, then
 * puts a new adapter on the ListView. A tap returns the chosen college to the caller when the tag
 * is "edit", and otherwise opens ActivitySelectYearEdit with the user details forwarded.
 */
package personalCenter;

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

import utils.L;

//编辑界面选择学院的Class

public class ActivitySelroVelEdit extends ActivitySelroVelEditGetData implements
		View.OnClickListener,AdapterView.OnItemClickListener
{
	private final String TAG = "ActivitySelroVel";

	private RelativeLayout rl_head;
	private Button btn_back;
	private ListView lv_collegelist;
	private EditText et_collegename;
	/**
	 * Parallel to collegeIdList: both are filled in the same loop, so one index gives a matching
	 * name and id.
	 */
	private List<String> collegeNameList= new ArrayList<String>();	
	private List<String> collegeIdList=new ArrayList<String>();	
	private JsonArray jsonArray;
	private String intent_tag;
	private String username;
	private String usex;
	private String signature;
	private String schoolName,CollegeName,CollegeId;
	
	private Intent intent_seletecollege;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_collega);		
		// Extras are read before getCacheData, and schoolId goes into a field inherited from the
		// parent class.
		initSchoolId();//获取传入的学校及用户信息
		initComp();//初始化组件
		getCacheData();//初始化加载数据
	}
	
	/**
	 * 
	 * 描述：从Intent中获取学校及用户信息
	 * @return void
	 */
	private void initSchoolId() 
	{

		intent_seletecollege=getIntent();
		intent_tag=intent_seletecollege.getStringExtra("tag");
		schoolId=intent_seletecollege.getStringExtra("schoolId");
		schoolName=intent_seletecollege.getStringExtra("schoolName");
		username=intent_seletecollege.getStringExtra("username");
		usex=intent_seletecollege.getStringExtra("usex");
		signature=intent_seletecollege.getStringExtra("signature");
	}
	/**
	 * 描述：初始化组件
	 * @return void
	 */
	private void initComp()
	{
		rl_head = (RelativeLayout) findViewById(R.id.rl_head);
		// onClick handles only btn_back, so a click on this header falls into the default case and
		// does nothing.
		rl_head.setOnClickListener(this);
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		et_collegename=(EditText)findViewById(R.id.et_collegename);
		lv_collegelist=(ListView)findViewById(R.id.lv_collegelist);
		lv_collegelist.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)	
	{
		// A tag of "edit" means the screen was opened for a result, so the choice goes back
		// through setResult instead of moving on.
		if (intent_tag.equals("edit")) {//如果从编辑界面进入则返回用户所选择的数据并关闭等
			Intent intent = new Intent();//创建Intent  
			// position indexes the activity's lists directly; for body
			// [{name:"Arts",academyID:"7"}], tapping row 0 returns collegeId "7" and collegeName
			// "Arts".
			intent.putExtra("collegeId", collegeIdList.get(position));//把要传递的信息放在Intent中传递  
			intent.putExtra("collegeName", collegeNameList.get(position));//把要传递的信息放在Intent中传递  
			// The caller receives result code 1 along with these two extras.
			setResult(1, intent);//设置返回值  
			finish();
		}
		else
		{

			Intent intent_selectyear=new Intent(ActivitySelroVelEdit.this,ActivitySelectYearEdit.class);
			// The next screen gets tag "collegeEdit", the user and school extras passed through
			// unchanged, and the chosen college.
			intent_selectyear.putExtra("tag", "collegeEdit");
			intent_selectyear.putExtra("username", username);
			intent_selectyear.putExtra("usex", usex);
			intent_selectyear.putExtra("signature", signature);
			intent_selectyear.putExtra("schoolName", schoolName);
			intent_selectyear.putExtra("schoolId", schoolId);
			intent_selectyear.putExtra("collegeId", collegeIdList.get(position));
			intent_selectyear.putExtra("collegeName", collegeNameList.get(position));
			startActivity(intent_selectyear);
		}
		
	}


	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) 
	{
		// Only state "200" changes the list; any other state leaves the current rows as they were.
		if (jsonObjectReturn.get("state").getAsString().equals("200")) 
		{
			jsonArray=jsonObjectReturn.getAsJsonArray("body");
			// Both lists are cleared first, so a second reply, such as the network reply after a
			// cached one, replaces the rows instead of adding to them.
			collegeIdList.clear();
			collegeNameList.clear();
			for (int i = 0; i < jsonArray.size(); i++) 
			{
				jsonArray.get(i).getAsJsonObject();
				collegeNameList.add(jsonArray.get(i).getAsJsonObject().get("name").getAsString());
				collegeIdList.add(jsonArray.get(i).getAsJsonObject().get("academyID").getAsString());
				L.i(TAG,"学院名称列表="+i+":"+collegeNameList.get(i));	
			}
			// The adapter holds the same list object, so it always shows what is currently in
			// collegeNameList.
			lv_collegelist.setAdapter(new lv_collegelistAdapter(collegeNameList, this));
		}
	}
	@Override
	protected void requestError(int message) 
	{
		L.i("请求状态"+message);
		// The same fixed message is shown for every error resource id; the id itself is only
		// logged.
		Toast.makeText(ActivitySelroVelEdit.this, "网络请求超时", Toast.LENGTH_LONG).show();
		
	}
	
	

	
	/***************学院列表适配器****************************************************/
	public class lv_collegelistAdapter extends BaseAdapter 
	{
		private List<String> collegeNameList;
		private Context context;
		private LayoutInflater mInflater;

		public lv_collegelistAdapter(List<String> list, Context context)
		{
			// The list reference is kept, not copied, so changes the activity makes to it appear
			// on the next redraw.
			this.collegeNameList = list;
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return collegeNameList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Callers use the row position with the activity's lists instead, so no item object is
			// returned here.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			// New rows are inflated once and tagged with their holder, and recycled rows reuse
			// that holder instead of calling findViewById again.
			if (convertView == null) 
			{
				viewHolder = new ViewHolder();
				// The row is inflated with a null parent, so the ListView supplies the layout
				// parameters when it adds the row.
				convertView = mInflater.inflate(R.layout.item_regist, null);
				viewHolder.tv_content = (TextView) convertView.findViewById(R.id.item_content);
				convertView.setTag(viewHolder);
			} 
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_content.setText(collegeNameList.get(position));
			return convertView;
		}

	}

	public class ViewHolder
	{
		public TextView tv_content;
	}
	/********************************************************************************************/
	
	
	// 点击事件处理
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_back: // 返回按钮点击事件
				finish();
				break;
			default:
				break;
		}
	}

}
