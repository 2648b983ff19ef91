/*
 * Shows the third-level labels under one parent tag as a checkable list and edits the set of
 * chosen labels passed in through the Intent. onCreate reads the Intent, builds the list and calls
 * the parent's getCacheData; cached and network results both arrive in requestFinish, which
 * refills the adapter's list. Each row's ViewHolder adds to or removes from my_list and my_list_id
 * as boxes are toggled, with a cap of fifteen. Leaving by the back button or the back key writes
 * the chosen ids and names as comma-joined strings to the "personal" preferences, where
 * FragmentIndex reads them to build its tabs.
 */
package fragmentIndex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import utils.SharedPreferencesUtil;

public class ActivityLebalThird extends ActivityLebalThirdGetData implements View.OnClickListener, AdapterView.OnItemClickListener{

	private TextView tv_headTitle;
	private List<GoodAtInfoIndex> my_list; //已选中的列表 
	/**
	 * Ids of my_list, kept alongside it so rows can test membership by id with contains.
	 */
	private List<String> my_list_id;
	private List<GoodAtInfoIndex> labelThird;
	private lv_lebalThirdAdapter thirdAdapter;
	private ListView lv_lebalthird;
	private Button btn_back;
	private Intent intentInfo;
	private StringBuffer sbf_goodatId;
	private StringBuffer sdf_goodatName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initInfo runs before super.onCreate so tagId and tagName are set before the parent
		// creates its cache, and getCacheData needs both; getCacheData must also follow initComp
		// because it shows img_progressBar.
		initInfo();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lebal_third);
		initComp();
		getCacheData();
		
	}
	
	private void initInfo(){
		intentInfo = getIntent();
		
		tagId = intentInfo.getStringExtra("tagId");
		tagName = intentInfo.getStringExtra("tagName");
		// Expects a non-null "my_list" extra; without it the size() call below fails.
		my_list = (List<GoodAtInfoIndex>) intentInfo.getSerializableExtra("my_list");
		my_list_id = new ArrayList<>();
		for(int i = 0 ; i < my_list.size() ; i++){
			my_list_id.add(my_list.get(i).getId());
		}
	}
	
	private void initComp(){
		
		img_progressBar = (ImageView) findViewById(R.id.img_progressBar);
		img_progressBar.setImageDrawable(aDrawable);
		
		btn_back = (Button) findViewById(R.id.btn_back);
		lv_lebalthird = (ListView) findViewById(R.id.lv_lebalthird);
		// The adapter holds this same list object, so requestFinish can clear and refill it and
		// then only needs notifyDataSetChanged.
		labelThird = new ArrayList<>();
		thirdAdapter = new lv_lebalThirdAdapter(labelThird, this);
		lv_lebalthird.setAdapter(thirdAdapter);
		lv_lebalthird.setOnItemClickListener(this);
		btn_back.setOnClickListener(this);
		
		tv_headTitle = (TextView) findViewById(R.id.tv_headTitle);
		tv_headTitle.setText(tagName);
		
	}
	
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		// Only state 200 replaces the rows, each body element giving tid as the id and tagName as
		// the name; any other state leaves the current rows, possibly from cache, in place.
		if (jsonObjectReturn.get("state").getAsInt() == 200) {
			labelThird.clear();
			JsonArray thirdList = jsonObjectReturn.get("body").getAsJsonArray();
			for (JsonElement item : thirdList) {
				GoodAtInfoIndex goodAtInfo = new GoodAtInfoIndex();
				goodAtInfo.setId(item.getAsJsonObject().get("tid").getAsString());
				goodAtInfo.setName(item.getAsJsonObject().get("tagName").getAsString());
				labelThird.add(goodAtInfo);
			}
			
			thirdAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void requestError(int message) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			
			// Joins my_list into two parallel comma-separated strings with no trailing comma: ids
			// 3 and 7 named A and B give "3,7" and "A,B", and an empty list stores two empty
			// strings.
			sbf_goodatId = new StringBuffer();
			sdf_goodatName = new StringBuffer();
			for(int i = 0 ; i < my_list.size() ; i++){
				if(i == my_list.size()-1){
				sbf_goodatId.append(my_list.get(i).getId());
				sdf_goodatName.append(my_list.get(i).getName());
				}else{
				sbf_goodatId.append(my_list.get(i).getId()+",");
				sdf_goodatName.append(my_list.get(i).getName()+",");
				}
			}
			HashMap<String, String> mapinfo = new HashMap<>();
			mapinfo.put("tid", sbf_goodatId.toString());
			mapinfo.put("tagName", sdf_goodatName.toString());
			SharedPreferencesUtil.setPrefString(this, mapinfo, "personal");
			finish();
			break;

		default:
			break;
		}
	}
	/**
	 * 捕捉后退事件并缓存已选标签的ID和名称
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		sbf_goodatId = new StringBuffer();
		sdf_goodatName = new StringBuffer();
		// Only the first, non-repeated back press saves and closes, in the same way as the back
		// button; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			for(int i = 0 ; i < my_list.size() ; i++){
				if(i == my_list.size()-1){
				sbf_goodatId.append(my_list.get(i).getId());
				sdf_goodatName.append(my_list.get(i).getName());
				}else{
				sbf_goodatId.append(my_list.get(i).getId()+",");
				sdf_goodatName.append(my_list.get(i).getName()+",");
				}
			}
			HashMap<String, String> mapinfo = new HashMap<>();
			mapinfo.put("tid", sbf_goodatId.toString());
			mapinfo.put("tagName", sdf_goodatName.toString());
			SharedPreferencesUtil.setPrefString(this, mapinfo, "personal");
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	
	
	//使用listview时重写Adapter
	public class lv_lebalThirdAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private List<GoodAtInfoIndex> labelThird;
		
		public lv_lebalThirdAdapter(List<GoodAtInfoIndex> labelThird,Context context){
			this.labelThird = labelThird;
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return labelThird.size();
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
			ViewHolder viewHolder;
			// Rows are recycled: a new view gets a ViewHolder stored as its tag, a reused view
			// hands its holder back, and init then setDataSource rebind it to this position.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_checked_third_label , null );

	              //得到各个控件的对象
	              viewHolder.setTv_content((TextView) convertView.findViewById(R.id.item_content)); //标签文本
	              viewHolder.setCb_label((CheckBox) convertView.findViewById(R.id.cb_label)); //勾选框
	              
	              convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.init();
			viewHolder.setDataSource(labelThird,position);

			return convertView;
		}
		
	}
	
	/**
	 * 监听checkbox状态选择的类
	 */
	public class ViewHolder implements CompoundButton.OnCheckedChangeListener{
		private TextView tv_content;
		private CheckBox cb_label;
		/**
		 * Position in gaiis this row is bound to; -1 until setDataSource runs.
		 */
		int index = -1;
		private List<GoodAtInfoIndex> gaiis;
		public TextView getTv_content() {
			return tv_content;
		}
		public void setTv_content(TextView tv_content) {
			this.tv_content = tv_content;
		}
		public CheckBox getCb_label() {
			return cb_label;
		}
		public void setCb_label(CheckBox cb_label) {
			this.cb_label = cb_label;
		}
		/**
		 * Without clearing the listener first, setChecked(false) on a recycled row would call
		 * onCheckedChanged and remove the label that row showed before.
		 */
		public void init(){
			//先把CheckBox的监听移除，防止因为复用产生的问题。
			cb_label.setOnCheckedChangeListener(null);
			//清空文本内容
			tv_content.setText(null);
			//设置是否选中的状态
			cb_label.setChecked(false);
		}
		
		public void setDataSource(List<GoodAtInfoIndex> list,int index){
			gaiis = list;
			this.index = index;
			GoodAtInfoIndex args01 = gaiis.get(index);
			System.out.println("my_list_id.size::"+my_list_id.size()+".......args01.getName()::"+args01.getName());
			//设置文本内容
			getTv_content().setText(args01.getName());
			// The ticked state comes from my_list_id rather than the item's stored flag, so labels
			// chosen on an earlier visit appear checked; the listener is attached only after
			// setChecked so this is not taken as a user toggle.
			if(my_list_id.contains(args01.getId())){
				args01.setChecked(true);
			}else{
				args01.setChecked(false);
			}
			//设置是否选中的状态
			getCb_label().setChecked(args01.getChecked());
			//将监听交给该类去处理
			getCb_label().setOnCheckedChangeListener(this);
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// With 15 labels already chosen a new tick is refused: a long toast (duration 1) is
			// shown and the box is unchecked, which calls this listener again with isChecked false
			// and so takes the removal branch.
			if(my_list.size() > 14 && isChecked == true){
				Toast.makeText(ActivityLebalThird.this, "最多选取十五个标签", 1).show();
				buttonView.setChecked(false);
			}else{
				GoodAtInfoIndex arg01 = gaiis.get(index);
				arg01.setChecked(isChecked);
				gaiis.set(index, arg01);
				if(arg01.getChecked()){
					my_list.add(arg01);
					my_list_id.add(arg01.getId());
					System.out.println("添加1个："+arg01.getName());
				}else{
					// Unchecking drops the label's id from my_list_id and entries of my_list that
					// have the same id.
					for(int i = 0 ; i < my_list.size() ; i++){
						my_list_id.remove(arg01.getId());
						if(arg01.getId().equals(my_list.get(i).getId()))
						my_list.remove(my_list.get(i));
					}
					
				}
			}
			
		}
	}
	
	

}
