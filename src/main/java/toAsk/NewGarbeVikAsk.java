/*
 * Lets the user pick up to three tags for a question composed on an earlier screen, then posts the
 * question with those tags. The base class loads the hot tag list. requestFinish fills all_list,
 * drops names already chosen and puts an 18-item batch in all_list_18; the lower grid shows that
 * batch and the change button pages through it. Tapping moves a tag between that batch and
 * my_list, which the upper grid shows, and ActivityAllLabel can replace my_list wholesale. Saving
 * builds one JSON string from the intent extras and my_list, posts it, and on success opens
 * ActivityToAskSuccess with the same extras.
 */
package toAsk;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import entity.EntityUserPhoto;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import utils.CacheUtil;
import utils.L;
import utils.SharedPreferencesUtil;
import utils.T;

import widget.MyGridView;

/**
 * 发布问答页面的新选择擅长领域界面
 */
public class NewGarbeVikAsk extends NewGarbeVikGetDataAsk  implements View.OnClickListener,AdapterView.OnItemClickListener {
	private Intent initIntent;
	private MyGridView gv_goodat_select;
	private MyGridView gv_goodat_more;
	/**
	 * Chosen tags, at most three when picked through the grid; my_Adapter shows them and saveData
	 * sends them as askTags. It is an ArrayList so it can be put into intents and bundles as
	 * Serializable.
	 */
	private ArrayList<fragmentIndex.GoodAtInfoIndex> my_list;
	/**
	 * Every loaded hot tag not yet chosen; the pool the change button pages through.
	 */
	private List<fragmentIndex.GoodAtInfoIndex> all_list;
	/**
	 * The batch of up to 18 tags the lower grid shows. all_Adapter holds this same list object, so
	 * it is cleared and refilled in place rather than replaced.
	 */
	private List<fragmentIndex.GoodAtInfoIndex> all_list_18;
	private AtSelectAdapter my_Adapter;
	private AtSelectAdapterMore all_Adapter;
	private List<EntityUserPhoto> list;//问答提问按钮那里获取的里面包含照片 
	private Button btn_back;
	private Button btn_save;
	private Button btn_checkall;
	private Button btn_changeothers;
	String str_specially_id;
	String str_specially;
	private StringBuffer sbf_goodatId;
	private StringBuffer sdf_goodatName;
	
	private String tagId;// 标签id
	private String tagName;// 标签名字
	private ArrayList<String> list_reward;
	private String voiceLenth;
	private String voicePath;
	private String img_id;
	private String voice_id;
	private String ask_content;
	private CacheUtil cache;

	private final String TAG = "GarbeVik";
	private String str_requestName_save = "askQuestion_ex.php";
	/**
	 * Set while the question post is in flight, so further save taps send nothing; both callbacks
	 * of responseHandler3 reset it.
	 */
	private Boolean isWork = false;
	private Map<String,String> argsBody = new HashMap<String,String>();
	private double d_lat;
	private double d_longitude;
	// 换一批时当前显示批次的起始位置
	private int aa = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_goodat_toask);
		super.onCreate(savedInstanceState);
		initIntent();
		initcomp();
		// Runs after initcomp because it shows img_progressBar, which initcomp looks up, and its
		// reply fills the lists and adapters that initcomp creates.
		getCacheData(); // 获取缓存
	}

	/**
	 * 读取传入的提问内容
	 */
	private void initIntent() {
		initIntent = getIntent();
		ask_content = initIntent.getStringExtra("ask_content");
		img_id = initIntent.getStringExtra("img_id");
		voice_id = initIntent.getStringExtra("voice_id");
		voicePath = initIntent.getStringExtra("voicePath");
		voiceLenth = initIntent.getStringExtra("voiceLenth");
		// Null when the caller passed no images; it is only forwarded unchanged to the success
		// screen.
		list = (List<EntityUserPhoto>) initIntent.getSerializableExtra("images");
	}

	/**
	 * 初始化标签
	 */
	private void initTag() {
		// 初始化标签列表
		my_list.clear(); // 标签列表
		// Ids and names are parallel comma-separated strings paired by index, so "3,7" with "A,B"
		// gives tags (3, A) and (7, B). The names string must have at least as many entries as the
		// ids string.
		tagId = SharedPreferencesUtil.getPrefString(this, "tid", "", "personal"); // tagId
		tagName = SharedPreferencesUtil.getPrefString(this, "tagName", "", "personal"); // tagName
		if (!tagId.equals("") || !tagName.equals("")) {
			String[] tagIdsz = tagId.split(",");
			String[] tagNamesz = tagName.split(",");
			for (int i = 0; i < tagIdsz.length; i++) {
				fragmentIndex.GoodAtInfoIndex my_tag = new fragmentIndex.GoodAtInfoIndex();
				my_tag.setId(tagIdsz[i]);
				my_tag.setName(tagNamesz[i]);
				my_list.add(my_tag);
				// A chosen tag is matched by name, not id, and removed from the pool so it is not
				// offered twice.
				for (int t = 0; t < all_list.size(); t++) {
					fragmentIndex.GoodAtInfoIndex goodatInfo = all_list.get(t);
					if (goodatInfo.getName().equals(tagNamesz[i])) {
						all_list.remove(t);
					}
				}
			}
		}
		my_Adapter.notifyDataSetChanged();
		all_Adapter.notifyDataSetChanged();
	}
	
	/**
	 * 初始化控件内容
	 */
	private void initcomp() {
		cache = new CacheUtil(this);
		sbf_goodatId = new StringBuffer();
		sdf_goodatName = new StringBuffer();
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);
		btn_checkall = (Button) findViewById(R.id.btn_checkall);
		btn_checkall.setOnClickListener(this);
		btn_changeothers = (Button) findViewById(R.id.btn_changeothers);
		btn_changeothers.setOnClickListener(this);
		gv_goodat_select = (MyGridView) findViewById(R.id.gv_goodat_select);
		gv_goodat_more = (MyGridView) findViewById(R.id.gv_goodat_more);
		all_list = new ArrayList<fragmentIndex.GoodAtInfoIndex>();
		all_list_18 = new ArrayList<fragmentIndex.GoodAtInfoIndex>();
		my_list = new ArrayList<fragmentIndex.GoodAtInfoIndex>();
		list_reward = new ArrayList<String>();
		my_Adapter = new AtSelectAdapter();
		all_Adapter = new AtSelectAdapterMore(all_list_18);
		// Only the selected grid gets its adapter here; the more grid gets its adapter in
		// requestFinish, once data has arrived.
		gv_goodat_select.setAdapter(my_Adapter);
		img_progressBar = (ImageView) findViewById(R.id.img_progressBar);
		img_progressBar.setImageDrawable(aDrawable);
	}

	/**
	 * 获取热点标签列表
	 */
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		hiddenImgProgressBar();
		// Only a state of 200 rebuilds the lists; any other state keeps whatever the grids already
		// show.
		if (jsonObjectReturn.get("state").getAsInt() == 200) {
			all_list.clear();
			all_list_18.clear();
			JsonArray goodAtList = jsonObjectReturn.get("body").getAsJsonArray();
			
			for (JsonElement item : goodAtList) {
				fragmentIndex.GoodAtInfoIndex goodAtInfo = new fragmentIndex.GoodAtInfoIndex();
				goodAtInfo.setId(item.getAsJsonObject().get("tid").getAsString());
				goodAtInfo.setName(item.getAsJsonObject().get("tagName").getAsString());
				all_list.add(goodAtInfo);
			}
			// Drops from the fresh pool every tag whose name is already in my_list, for example
			// after the tag list is reloaded.
			for (int i = 0; i < my_list.size(); i++) {
				for (int t = 0; t < all_list.size(); t++) {
					fragmentIndex.GoodAtInfoIndex goodatInfo = all_list.get(t);
					if (goodatInfo.getName().equals(my_list.get(i).getName())) {
						all_list.remove(t);
					}
				}
			}
			gv_goodat_more.setAdapter(all_Adapter);
			// First batch is the first 18 remaining tags, or fewer: 40 tags give indexes 0 to 17,
			// and 5 tags give all 5.
			for (int k = 0; k < 18 && k < all_list.size(); k++) {
				all_list_18.add(all_list.get(k));
			}
			all_Adapter.notifyDataSetChanged();
		}
		// Listeners are attached whatever the state, so both grids respond to taps even if the
		// list did not load.
		gv_goodat_more.setOnItemClickListener(this);
		gv_goodat_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The placeholder cell shown for an empty selection has position 0 but no tag
				// behind it, so taps do nothing until my_list has entries. A removed tag goes back
				// to the visible batch only, not to all_list.
				if (NewGarbeVikAsk.this.my_list.size() != 0) {
					all_list_18.add(NewGarbeVikAsk.this.my_list.get(position));
					NewGarbeVikAsk.this.my_list.remove(position);
					my_Adapter.notifyDataSetChanged();
					all_Adapter.notifyDataSetChanged();
				}
			}
		});
	}
	

	/**
 * 每个item的单击事件
 */
@Override
public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// Position indexes all_list_18, the more grid's list. The tag moves into my_list and is also
	// dropped from all_list so later batches do not offer it again; a fourth pick is refused with
	// a toast.
	if (my_list.size() < 3) {
		fragmentIndex.GoodAtInfoIndex atInfo = (fragmentIndex.GoodAtInfoIndex) parent.getItemAtPosition(position);
		my_list.add(atInfo);
		all_list_18.remove(position);
		all_list.remove(atInfo);
		my_Adapter.notifyDataSetChanged();
		all_Adapter.notifyDataSetChanged();
	} else {
		Toast.makeText(this, "最多只能选择三个标签", Toast.LENGTH_LONG).show();
	}
}
	
	/**
	 * 请求失败时隐藏进度动画
	 */
	@Override
	protected void requestError(int message) {
		// message is a string resource id, which Toast resolves to text.
		hiddenImgProgressBar();
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected Boolean getIsWork() {
		return isWork;
	}
	/**
	 * Builds the posting payload and sends it once; while isWork is true, calls do nothing.
	 * Credentials go under uid, uname, steganogram and guid.
	 */
	protected void saveData(Map<String,String> argsMap) {
		if (!isWork) {
			isWork = true;
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("uid",UID);
			args.put("uname",UNAME);
			args.put("steganogram",PWD);
			args.put("guid",UGUID);
			args.put("akContent",argsMap.get("akContent"));
			JsonParser parser = new JsonParser();
			// img_id and voice_id must hold JSON text, an array and an object respectively, or
			// parsing throws.
			JsonArray asJsonArray = parser.parse(argsMap.get("img_id")).getAsJsonArray();
			args.put("akImgList",asJsonArray==null?new JsonArray():asJsonArray);
			JsonObject asJsonObject = parser.parse(argsMap.get("voice_id")).getAsJsonObject();
			args.put("askVoice",asJsonObject==null?new JsonObject():asJsonObject);
			// The price is fixed at "0" on this screen.
			args.put("price","0");
			List<String> tag_list = new ArrayList<String>();
			Gson gson_tag = new Gson();
			// Each tag becomes a JSON object string. List.toString joins them as "[{...}, {...}]",
			// which parses back as a JSON array, and an empty my_list gives "[]".
			for (int i = 0; i < my_list.size(); i++) {
				Map<String, Object> argsTag = new HashMap<String,Object>();
				argsTag.put("tagid", my_list.get(i).getId());
				argsTag.put("tagname", my_list.get(i).getName());
				String str_tag = gson_tag.toJson(argsTag);
				tag_list.add(str_tag);
			}
			JsonArray tagArray = parser.parse(tag_list.toString()).getAsJsonArray();
			L.i(TAG, tagArray.toString());
			args.put("askTags", tagArray);
			Gson gson = new Gson();
			String s = gson.toJson(args);
			requestNetworkData3(s);
			L.i(TAG, "请求值："+s);
		} 
	}
	
	/**
	 * 获取服务器端的数据
	 */
	protected void requestNetworkData3(String args) {
		// The dialog shown here is hidden again in both callbacks of responseHandler3.
		watingDialog.show();
		isWork = true;
		String str_requestURL = str_server + str_requestName_save;
		System.out.println("str_requestURL..." + str_requestURL);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The whole payload travels as one "args" form field.
		params.put("args", args);
		client.post(str_requestURL, params, responseHandler3);
	}
	
	/**
	 * http请求成功的接口方法
	 * @param jsonObjectReturn
	 */
	protected void requestFinish3(JsonObject jsonObjectReturn) {
		try {
			String str_stateCode = jsonObjectReturn.get("state").getAsString();
			// The state is compared as a string here, unlike requestFinish, which reads it as an
			// int.
			if (str_stateCode.equals("200")) {
				T.showShort(this, "发布成功");
				// The new question's id and time are read from body.question; if either is
				// missing, the catch below shows a server error.
				String qt_id = jsonObjectReturn.get("body").getAsJsonObject().get("question").getAsJsonObject().get("qtID").getAsString();
				String qtDatetime = jsonObjectReturn.get("body").getAsJsonObject().get("question").getAsJsonObject().get("qtDatetime").getAsString();
				setResult(200);//成功的话返回个结果码 , 第一个参数是onActivityResult的第二个参数
				Intent intent_success = new Intent(this, ActivityToAskSuccess.class);
				intent_success.putExtra("ask_content", ask_content);
				intent_success.putExtra("images", (Serializable) list);// 图片路径传递
				intent_success.putExtra("img_id", img_id);
				intent_success.putExtra("qt_id", qt_id);
				intent_success.putExtra("voice_id", voice_id);// 问题语音的id
				intent_success.putExtra("qtDatetime", qtDatetime);
				intent_success.putExtra("voicePath", voicePath);
				intent_success.putExtra("voiceLenth", voiceLenth);
				intent_success.putExtra("my_list", my_list);
				// Adds this activity to the application's activity list and leaves it open; it is
				// not finished here.
				MainApplication.getInstance().getActivity_list().add(this);
				startActivity(intent_success);
			}
		} catch (Exception e) {
			requestError(R.string.desc_server_error);
		}

	}
	
	protected AsyncHttpResponseHandler responseHandler3 = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
			// isWork is cleared before parsing, so a reply that fails to parse still allows
			// another save.
			isWork = false;
			watingDialog.hide();
			try {
				String str_Return = new String(responseBody, "UTF-8");
				L.i(TAG + str_Return);
				JsonParser parser = new JsonParser();
				JsonObject jsonResult = parser.parse(str_Return)
						.getAsJsonObject();
				requestFinish3(jsonResult);
			} catch (Exception e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			watingDialog.hide();
			isWork = false;
			requestError(R.string.desc_server_error);
		}
	};
	
	/**
	 * 获取baidu接口的经纬度等信息
	 */
	@Override
	public void getBaiduLocaiton(double lat, double longitude,String province,String city,String district) {
		// Keeps its own copy of the coordinates. The base class stores separate private fields,
		// and super uses those for the tag request it makes.
		d_lat = lat;
		d_longitude = longitude;
		// 注意！回调之后，有可能获取的是网络错误的显示，将再次请求一次数据
		super.getBaiduLocaiton(lat, longitude, province, city, district);
	}

	/**
	 * 处理按钮的点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save:
			Map<String,String> argsMap = new HashMap<String,String>();
			// Only the text and the two id strings go through the map; saveData reads the tags
			// from my_list itself.
			argsMap.put("akContent", ask_content);
			argsMap.put("img_id", img_id);
			argsMap.put("voice_id", voice_id);
			saveData(argsMap);
			break;
		case R.id.btn_checkall:
			Intent intent_AllLabel = new Intent(NewGarbeVikAsk.this, ActivityAllLabel.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("my_list", my_list);
			intent_AllLabel.putExtras(bundle);
			// ActivityAllLabel receives the current selection; result code 2 with a new my_list is
			// handled in onActivityResult.
			startActivityForResult(intent_AllLabel, 1);//这里不用forResult起不到返回值的效果
			break;
		case R.id.btn_changeothers:
			// With no tags left in the pool there is nothing to page through, so the batch stays
			// as it is.
			if (all_list.isEmpty()) {
				break;
			}
			// aa advances by the size of the batch just shown. With 40 tags, the first tap shows
			// 18 to 35. The next sets aa to 36, adds 36 to 39, then wraps: aa becomes -4 and m
			// becomes 0, so the loop ends below 14 and adds 0 to 13, 18 tags in all.
			aa += all_list_18.size();
			all_list_18.clear();
			for (int m = aa; m < aa + 18; m++) {
				// Reaching the end of the pool restarts at index 0 and shifts aa down by the pool
				// size, so the loop bound aa + 18 still stops after 18 additions.
				if (m == all_list.size()) {
					aa -= all_list.size();
					m = 0;
				}
				all_list_18.add(all_list.get(m));
			}
			all_Adapter.notifyDataSetChanged();
			break;
		}

	}
	

	/**
	 * item布局界面
	 */
	public class ViewHolder1 {
		public TextView atName;
	}

	/**
	 * 已选标签适配器
	 */
	public class AtSelectAdapter extends BaseAdapter {
		private LayoutInflater inflater = NewGarbeVikAsk.this.getLayoutInflater();

		@Override
		public int getCount() {
			// Returns at least 1: an empty selection still shows one cell, rendered invisible in
			// getView, so the grid keeps its space.
			return my_list.size() == 0 ? 1 : my_list.size();// 为空时显示一个占位项
		}

		@Override
		public Object getItem(int position) {
			// Reads the outer field each time, so a my_list replaced in onActivityResult shows
			// without a new adapter.
			return my_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 viewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_ask_tag, null);
				viewHolder = new ViewHolder1();
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder1) convertView.getTag();
			}
			viewHolder.atName = (TextView) convertView.findViewById(R.id.item_tv_ask_tag);
			System.out.println("my_list.size():" + my_list.size());
			// Same size test as getCount, so the placeholder cell is the one drawn blank.
			if (my_list.size() == 0) {
				viewHolder.atName.setVisibility(View.INVISIBLE);
				viewHolder.atName.setText("请选择");
			} else {
				viewHolder.atName.setVisibility(View.VISIBLE);
				viewHolder.atName.setText(my_list.get(position).getName());
			}
			return convertView;
		}
	}
	
	
	/**
	 * 全部标签item布局界面
	 */
	public class ViewHolder2 {
		public TextView atName;
	}
	
	/**
	 * 可选标签适配器
	 */
	public class AtSelectAdapterMore extends BaseAdapter {
		private LayoutInflater inflater = NewGarbeVikAsk.this.getLayoutInflater();
		private List<fragmentIndex.GoodAtInfoIndex> all_list1;

		public AtSelectAdapterMore(List<fragmentIndex.GoodAtInfoIndex> all_list1) {
			// Keeps the list it is given rather than a copy, so changes to all_list_18 show after
			// notifyDataSetChanged.
			this.all_list1 = all_list1;
		}

		@Override
		public int getCount() {
			return all_list1 != null ? all_list1.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return all_list1.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder2 viewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_ask_tag, null);
				viewHolder = new ViewHolder2();
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder2) convertView.getTag();
			}
			viewHolder.atName = (TextView) convertView.findViewById(R.id.item_tv_ask_tag);
			viewHolder.atName.setText(all_list1.get(position).getName());

			return convertView;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog belongs to this activity and is closed here so it does not outlive it.
		watingDialog.dismiss();
		// With the base handler null, the base requestNetworkData refuses to post once the screen
		// is destroyed.
		responseHandler = null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		// Only result code 2 is handled; other results leave both lists as they are.
		if (resultCode == 2) { //ActivityAllLabel传回的码是列表选择完毕
			// Replaces the selection wholesale; the chosen names are then stripped from both the
			// visible batch and the pool.
			my_list = (ArrayList<fragmentIndex.GoodAtInfoIndex>) data.getSerializableExtra("my_list");
			for (int i = 0; i < my_list.size(); i++) {
				// Walks backward so removals do not shift the indexes still to be checked.
				for (int t = all_list_18.size() - 1; t >= 0; t--) {
					if (all_list_18.get(t).getName().equals(my_list.get(i).getName())) {
						all_list_18.remove(t);
					}
				}
				for (int t = 0; t < all_list.size(); t++) {
					fragmentIndex.GoodAtInfoIndex goodatInfo = all_list.get(t);
					if (goodatInfo.getName().equals(my_list.get(i).getName())) {
						all_list.remove(t);
					}
				}
			}
			my_Adapter.notifyDataSetChanged();
			all_Adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
}
