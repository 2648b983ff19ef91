/*
 * Lets the user pick up to 15 tags from a server-supplied pool and sends the choice back when the
 * screen is left. Saved picks are read from the "personal" preferences as comma-joined ids and
 * names into my_list. requestFinish fills the pool all_list, minus those picks, and shows it 18 at
 * a time through all_list_18. Clicks on either grid move a tag between the selection and the
 * current page. Leaving with Back posts the ids to setNavTags.php, returns them to the caller with
 * result code 1, and writes them to preferences only when the server answers with state 200.
 */
package fragmentIndex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import utils.L;
import utils.SharedPreferencesUtil;

import widget.MyGridView;

public class GarbeVikIndex extends GarbeVikGetDataIndex
implements View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * Fields from btn_back to aa are set up in initcomp, which must run before initTag or
	 * requestFinish touch the lists and adapters.
	 */
	private Button btn_back,btn_save,btn_checkall,btn_changeothers;
	private TextView change_batch;
	private MyGridView gv_goodat_select,gv_goodat_more;
	private AtSelectAdapter my_Adapter;
	private AtSelectAdapterMore all_Adapter;
	private List<GoodAtInfoIndex> all_list,all_list_18;
	/**
	 * ArrayList rather than List because btn_checkall passes it whole through
	 * Bundle.putSerializable.
	 */
	private ArrayList<GoodAtInfoIndex> my_list;
	private String str_requestName_save="setNavTags.php";
	/**
	 * True while a save request is in flight; requestNetworkData3 ignores new saves until
	 * responseHandler3 clears it.
	 */
	private Boolean isWork=false;
	/**
	 * Filled with the comma-joined ids and names on exit and read later by requestFinish3 to write
	 * preferences.
	 */
	private StringBuffer sbf_goodatId,sdf_goodatName;
	private String tagId,tagName;
	/**
	 * Running page offset into all_list for change_batch; it only grows, and the modulo there
	 * keeps indexes in range.
	 */
	private int aa=0;
	/**
	 * Parallel id and name lists returned to the caller as result extras.
	 */
	private ArrayList<String> list_reward_name,list_reward_id;
	String str_specially;
	String str_specially_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_goodat_index);
		super.onCreate(savedInstanceState);
		initcomp();
		initTag();
		getCacheData();
	}

	/**
	 * Rebuilds my_list from the stored ids and names, pairing them by index: tid "3,7" with
	 * tagName "Math,Art" gives (3,Math) and (7,Art). Clearing first lets onRestart rerun it
	 * without duplicates. Each restored name is dropped from the pool so a tag is not both
	 * selected and offered.
	 */
	private void initTag() {
		my_list.clear();
		tagId=SharedPreferencesUtil.getPrefString(this,"tid", "", "personal");
		tagName=SharedPreferencesUtil.getPrefString(this, "tagName", "", "personal");
		if(!tagId.equals("")||!tagName.equals("")){
			String[] tagIdsz=tagId.split(",");
			String[] tagNamesz=tagName.split(",");
			for(int i=0; i<tagIdsz.length;i++){
				GoodAtInfoIndex my_tag=new GoodAtInfoIndex();
				my_tag.setId(tagIdsz[i]);
				my_tag.setName(tagNamesz[i]);
				my_list.add(my_tag);
	
				for (int t=0;t<all_list.size();t++){
					GoodAtInfoIndex goodatInfo=all_list.get(t);
					if(goodatInfo.getName().equals(tagNamesz[i])){
						all_list.remove(t);
					}
				}
			}
		}
		my_Adapter.notifyDataSetChanged();
		all_Adapter.notifyDataSetChanged();
	}

	/**
	 * all_Adapter is bound to all_list_18, not to all_list, so the lower grid only ever shows the
	 * current page; it is attached to its grid in requestFinish.
	 */
	private void initcomp() {
		sbf_goodatId=new StringBuffer();
		sdf_goodatName=new StringBuffer();
		
		btn_back=(Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		btn_save=(Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);

		btn_checkall=(Button) findViewById(R.id.btn_checkall);
		btn_checkall.setOnClickListener(this);
		
		btn_changeothers=(Button) findViewById(R.id.btn_changeothers);
		btn_changeothers.setOnClickListener(this);
		
		change_batch=(TextView) findViewById(R.id.change_batch);
		change_batch.setOnClickListener(this);
		
		
		gv_goodat_select=(MyGridView) findViewById(R.id.gv_goodat_select);
		gv_goodat_more=(MyGridView) findViewById(R.id.gv_goodat_more);
		all_list=new ArrayList<GoodAtInfoIndex>();
		all_list_18=new ArrayList<GoodAtInfoIndex>();
		my_list=new ArrayList<GoodAtInfoIndex>();
		list_reward_name=new ArrayList<String>();
		list_reward_id=new ArrayList<String>();
		my_Adapter=new AtSelectAdapter();
		all_Adapter=new AtSelectAdapterMore(all_list_18);
		gv_goodat_select.setAdapter(my_Adapter);
		
		img_progressBar=(ImageView) findViewById(R.id.img_progressBar);
		img_progressBar.setImageDrawable(aDrawable);
	}
	
	

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		this.hiddenImgProgressBar();
		if(jsonObjectReturn.get("state").getAsInt()==200){
			all_list.clear();
			all_list_18.clear();
			JsonArray goodAtList = jsonObjectReturn.get("body").getAsJsonArray();
			for (JsonElement item : goodAtList) {
				GoodAtInfoIndex goodAtInfo=new GoodAtInfoIndex();
				goodAtInfo.setId(item.getAsJsonObject().get("tid").getAsString());
				goodAtInfo.setName(item.getAsJsonObject().get("tagName").getAsString());
				all_list.add(goodAtInfo);
			}
			for(int i = 0;i < my_list.size();i++){
				for(int t = 0;t < all_list.size();t++){
					GoodAtInfoIndex goodatInfo = all_list.get(t);
					if(goodatInfo.getName().equals(my_list.get(i).getName())){
						all_list.remove(t);
					}
				}
			}
			gv_goodat_more.setAdapter(all_Adapter);
			for (int k=0;k<18&&k<all_list.size();k++){
				all_list_18.add(all_list.get(k));
			}
			all_Adapter.notifyDataSetChanged();		
		}
		gv_goodat_more.setOnItemClickListener(this);
		gv_goodat_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// When nothing is picked, AtSelectAdapter still reports one placeholder cell, so
				// this check prevents a get on an empty list. A removed pick goes back onto the
				// current page only, not into all_list.
				if(my_list.size()!=0){
					all_list_18.add(my_list.get(position));
					my_list.remove(position);
					my_Adapter.notifyDataSetChanged();
					all_Adapter.notifyDataSetChanged();
				}		
			}
		});	
	}
	
	@SuppressLint("ShowToast")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The limit is 15 picks; a 16th click only shows the toast.
		if(my_list.size()<15){
			GoodAtInfoIndex atInfo = (GoodAtInfoIndex) parent.getItemAtPosition(position);
			my_list.add(atInfo);
			// The position matches all_list_18, because that list backs the grid's adapter.
			// The tag is also taken out of all_list so later pages do not offer it again.
			all_list_18.remove(position);
			all_list.remove(atInfo);
			my_Adapter.notifyDataSetChanged();
			all_Adapter.notifyDataSetChanged();
		}else{
			Toast.makeText(GarbeVikIndex.this, "最多只能选择十五个标签", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void requestError(final int message) {
		this.hiddenImgProgressBar();
		// message is a string resource id, so this uses the makeText overload that looks up the
		// text.
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected Boolean getIsWork() {
		return isWork;
	}
	
	/**
	 * Reads comma-joined ids (goodAt) and names (goodAtNameList), with a JSON null treated as "".
	 * An empty name string splits to [""], which the index-0 check treats as nothing stored,
	 * leaving my_list as it was. Otherwise ids and names are paired by index.
	 */
	protected void requestFinish2(JsonObject jsonObjectReturn){
		int int_state=jsonObjectReturn.get("state").getAsInt();
		JsonObject obj=jsonObjectReturn.get("body").getAsJsonObject();
		if(int_state==200){
			str_specially_id=obj.get("goodAt").isJsonNull()? "":obj.get("goodAt").getAsString();
			str_specially=obj.get("goodAtNameList").isJsonNull()? "":obj.get("goodAtNameList").getAsString();
			String[] str_list_specially=str_specially.split(",");
			String[] str_list_specially_id=str_specially_id.split(",");
			System.out.println("str_list_specially.size:"+str_list_specially.length);
			if(!str_list_specially[0].equals("")){
				my_list.clear();
				for(int i=0;i<str_list_specially.length;i++){
					GoodAtInfoIndex info=new GoodAtInfoIndex();
					info.setId(str_list_specially_id[i]);
					info.setName(str_list_specially[i]);
					my_list.add(info);
				}
				System.out.println("all_list.size"+all_list.size());
			}
		}
		
	}
	
	/**
	 * Gson writes the String[] as a JSON array, so ids 3 and 7 give an args value like
	 * {"setuid":UID,"navtags":["3","7"]}.
	 */
	protected void saveData(String[] tagId) {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("setuid", UID);
		args.put("navtags", tagId);
		Gson gson=new Gson();
		String s=gson.toJson(args);
		L.i("argsJson", s);
		this.requestNetworkData3(s);
	}

	protected void requestNetworkData3(String args) {
		// A second save while one is pending is dropped, not queued.
		if(!isWork){
			watingDialog.show();
			isWork=true;
			String str_requestURL=str_server+str_requestName_save;
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("args", args);
			client.post(str_requestURL, params, responseHandler3);
		}
	}
	
	/**
	 * Both callbacks clear isWork and hide the dialog so a later save can start. A body that is
	 * valid JSON but not an object throws IllegalStateException from getAsJsonObject, which is
	 * reported as a server error.
	 */
	protected AsyncHttpResponseHandler responseHandler3 = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			isWork=false;
			watingDialog.hide();
			String str_Return;
			try {
				str_Return = new String(responseBody, "UTF-8");
				L.i("updUserInfo:" + str_Return);
				JsonParser parser = new JsonParser();
				JsonObject jsonResult = parser.parse(str_Return).getAsJsonObject();
				requestFinish3(jsonResult);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
			} catch (JsonParseException | IllegalStateException e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			watingDialog.hide();
			isWork=false;
			requestError(R.string.desc_server_error);
		}
	};
	
	@SuppressLint("ShowToast")
	protected void requestFinish3(JsonObject jsonObjectReturn) {
		// getAsString accepts a numeric 200 as well as "200". Preferences are updated only here,
		// so a failed save leaves the previously stored tags in place.
		if(jsonObjectReturn.get("state").getAsString().equals("200")){
			HashMap<String,String>mapInfo=new HashMap<String,String>();
			mapInfo.put("tid", sbf_goodatId.toString());
			mapInfo.put("tagName", sdf_goodatName.toString());
			SharedPreferencesUtil.setPrefString(GarbeVikIndex.this, mapInfo, "personal");
		}else{
			Toast.makeText(GarbeVikIndex.this, jsonObjectReturn.get("desc").getAsString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void getBaiduLocaiton(double latitude, double longitude,String province, String city, String district) {
		// The location callback stores the fix and starts the first load of the tag pool.
		super.getBaiduLocaiton(latitude, longitude, province, city, district);
	}
	
	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		// Joins ids and names with commas and no trailing comma: picks 3 and 7 give "3,7". The
		// save is asynchronous, so the result intent carries the lists before the server replies.
		case R.id.btn_back:
			String[] tagId=new String[my_list.size()];
			for(int i=0;i<my_list.size();i++){
				tagId[i]=my_list.get(i).getId();
				list_reward_id.add(my_list.get(i).getId());
				if(i==my_list.size()-1){
					sbf_goodatId.append(my_list.get(i).getId());
				}else{
				  sbf_goodatId.append(my_list.get(i).getId()+",");
				}				
			}
			for(int i=0;i<my_list.size();i++){
				list_reward_name.add(my_list.get(i).getName());
				if(i==my_list.size()-1){
					sdf_goodatName.append(my_list.get(i).getName());
				}else{
				 sdf_goodatName.append(my_list.get(i).getName()+",");
				}	
			}
			System.out.println("sbf_goodatId sbf_goodatId:"+sbf_goodatId.toString());
			this.saveData(tagId);
			Intent intent=new Intent();
			intent.putStringArrayListExtra("list_reward_name", list_reward_name);
			intent.putStringArrayListExtra("list_reward_id", list_reward_id);
			setResult(1, intent);
			finish();		
			break;
		case R.id.btn_checkall:	
			// These locals shadow the fields, so check-all writes preferences at once without
			// touching what btn_back later sends. The stored values let initTag rebuild the
			// selection in onRestart after ActivityAllLabel returns.
			StringBuffer sbf_goodatId=new StringBuffer();
			StringBuffer sdf_goodatName=new StringBuffer();
			for(int i=0;i<my_list.size();i++){
				if(i==my_list.size()-1){
					sbf_goodatId.append(my_list.get(i).getId());
					sdf_goodatName.append(my_list.get(i).getName());
				}else{
				 sbf_goodatId.append(my_list.get(i).getId()+",");
				 sdf_goodatName.append(my_list.get(i).getName()+",");
				}
						
			}
			HashMap<String,String>mapinfo=new HashMap<String,String>();
			mapinfo.put("tid",sbf_goodatId.toString());
			mapinfo.put("tagName",sdf_goodatName.toString());
			SharedPreferencesUtil.setPrefString(GarbeVikIndex.this, mapinfo, "personal");
			Intent intent_AllLabel=new Intent(GarbeVikIndex.this,ActivityAllLabel.class);	
			Bundle bundle=new Bundle();
			bundle.putSerializable("my_list", my_list);
			intent_AllLabel.putExtras(bundle);
			startActivityForResult(intent_AllLabel, 1);			
			break;
		case R.id.change_batch:
			// Moves the offset past the current page and refills up to 18 items, wrapping around. With
			// a pool of 40 and aa=36, the page is 36–39 then 0–13. A pool smaller than 18 is shown
			// once, an empty one gives an empty page.
			aa+=all_list_18.size();
			all_list_18.clear();
			for(int m=0;m<18&&m<all_list.size();m++){
				all_list_18.add(all_list.get((aa+m)%all_list.size()));
			}
			
			all_Adapter.notifyDataSetChanged();
			break;
		case R.id.btn_changeothers:
			
			break;
		default:
			break;
		}
		
	}
	
	
	public class AtSelectAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		

		public int getCount() {
			// An empty selection reports one item so the grid draws a single invisible placeholder
			// cell.
			return my_list.size()==0?1:my_list.size();
		}
		public Object getItem(int position) {
			return my_list.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 viewHolder;
			if (convertView == null) {		
				convertView = inflater.inflate(R.layout.item_ask_tag, null);
				viewHolder = new ViewHolder1();
				convertView.setTag(viewHolder);
			} else {		
				viewHolder = (ViewHolder1) convertView.getTag();				
			}
			viewHolder.atName=(TextView)convertView.findViewById(R.id.item_tv_ask_tag);
			System.out.println("my_list.size():"+my_list.size());
			if(my_list.size()==0){
				viewHolder.atName.setVisibility(View.INVISIBLE);
				viewHolder.atName.setText("请选择");				
			}else{					
				viewHolder.atName.setVisibility(View.VISIBLE);	
				viewHolder.atName.setText(my_list.get(position).getName());	
			}
			return convertView;
		}
	}
	/**
	 * all_list1 is the same list object as all_list_18, so changes to the page appear after
	 * notifyDataSetChanged.
	 */
	public class AtSelectAdapterMore extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();		
		private List<GoodAtInfoIndex> all_list1;
		public AtSelectAdapterMore(List<GoodAtInfoIndex> all_list1){
			this.all_list1=all_list1;
		}
		public int getCount() {
			return all_list1!=null? all_list1.size():0;
		}
		public Object getItem(int position) {
			return all_list1.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder2 viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_ask_tag, null);
				viewHolder = new ViewHolder2();
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder2) convertView.getTag();
			}
			viewHolder.atName=(TextView)convertView.findViewById(R.id.item_tv_ask_tag);			
			viewHolder.atName.setText(all_list1.get(position).getName());	
			return convertView;
		}
	}
	public class  ViewHolder1 {
		public TextView atName;
	}
	public class  ViewHolder2 {
		public TextView atName;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		watingDialog.dismiss();
		responseHandler = null;
	}
	
	/**
	 * Reloads the selection from preferences, which btn_checkall wrote before opening
	 * ActivityAllLabel.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		initTag();
	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeats the btn_back exit path. Checking getRepeatCount()==0 makes a held key act once,
		// and returning true skips the default back handling because finish is already called.
		if (keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){		
			String[] tagId=new String[my_list.size()];
			for(int i=0;i<my_list.size();i++){
				tagId[i]=my_list.get(i).getId();
				list_reward_id.add(my_list.get(i).getId());
				if(i==my_list.size()-1){
					sbf_goodatId.append(my_list.get(i).getId());
				}else{
				  sbf_goodatId.append(my_list.get(i).getId()+",");
				}				
			}
			for(int i=0;i<my_list.size();i++){
				list_reward_name.add(my_list.get(i).getName());
				if(i==my_list.size()-1){
					sdf_goodatName.append(my_list.get(i).getName());
				}else{
				 sdf_goodatName.append(my_list.get(i).getName()+",");
				}	
			}
			System.out.println("sbf_goodatId sbf_goodatId:"+sbf_goodatId.toString());
			this.saveData(tagId);
			Intent intent=new Intent();
			intent.putStringArrayListExtra("list_reward_name", list_reward_name);
			intent.putStringArrayListExtra("list_reward_id", list_reward_id);
			setResult(1, intent);
			finish();		
			return true;		
		}else{
			return super.onKeyDown(keyCode, event);
		}	
	}
	

}
