/*
 * Lets the user pick up to three skill tags from the full tag list and save them with the rest of
 * their profile. When the location callback arrives it stores the coordinates and starts two
 * fetches: requestFinish fills all_list with every tag, and requestFinish2 loads the profile and
 * moves the tags already chosen from all_list into my_list. Taps on the two grids move tags
 * between the lists, keeping them disjoint. Saving joins the selected ids and names, resends the
 * cached profile fields plus these through saveData, and finishes the activity when the reply
 * arrives. A single isWork flag lets only one of the profile and save requests be in flight at a
 * time.
 */
package garbevik;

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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import utils.CacheUtil;
import utils.L;
import utils.SharedPreferencesUtil;

import widget.MyGridView;

public class GarbeVik extends GarbeVikGetData implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private final String TAG = "GarbeVik";
	private MyGridView gv_goodat_select, gv_goodat_more;
	private Button btn_save, btn_back;
	private AtSelectAdapter my_Adapter;
	private AtSelectAdapterMore all_Adapter;
	private List<GoodAtInfo> all_list, my_list;
	private CacheUtil cache;
//	标签单个ID的列表
	private StringBuffer sbf_goodatId;
//	标签名称列表
	private StringBuffer sdf_goodatName;
	/**
	 * Filled by getBaiduLocaiton and sent in the profile request body; they stay 0.0 until that
	 * callback runs.
	 */
	private double d_lat, d_longitude;
	/**
	 * Profile fields cached by requestFinish2 so that a save can send them back unchanged
	 * alongside the edited tags.
	 */
	private int usex;
	private String username;
	private String signature;
	private String year;
	private String edu;
	private String schoolId;
	private String collegeId;
	String str_specially_id;
	String str_specially;
	/**
	 * Also the cache key prefix: the raw profile reply is stored under this name followed by UID.
	 */
	private final String str_requestName_get = "getPerson.php";
	private String str_requestName_save = "updUserInfo.php";

	/**
	 * Shared gate for the profile and save requests: set before posting, cleared in every success
	 * and failure callback, so a call made while it is set is dropped silently.
	 */
	private Boolean isWork = false;
	private Map<String, String> argsBody = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_goodat);

		super.onCreate(savedInstanceState);

		initcomp();

		getCacheData();
	}

	private void initcomp() {
		cache = new CacheUtil(this);
		sbf_goodatId = new StringBuffer();
		sdf_goodatName = new StringBuffer();
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);

		gv_goodat_select = (MyGridView) findViewById(R.id.gv_goodat_select);
		gv_goodat_more = (MyGridView) findViewById(R.id.gv_goodat_more);
		all_list = new ArrayList<GoodAtInfo>();
		my_list = new ArrayList<GoodAtInfo>();

		my_Adapter = new AtSelectAdapter();
		all_Adapter = new AtSelectAdapterMore();

//		默认添加一个
		gv_goodat_select.setAdapter(my_Adapter);

		img_progressBar = (ImageView) findViewById(R.id.img_progressBar);

		img_progressBar.setImageDrawable(aDrawable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save:
			// The profile fields sent below only exist after requestFinish2 has run, so saving is
			// refused while a request is pending.
			if (isWork) {
				Toast.makeText(GarbeVik.this, "正在加载数据，请稍后再保存", Toast.LENGTH_LONG)
						.show();
				break;
			}
//			保存选择的标签ID或标签名
			for (int i = 0; i < my_list.size(); i++) {
				// Comma-joins without a trailing separator, e.g. ids 4 and 9 give "4,9"; names are
				// joined the same way below, so both strings stay index-aligned.
				if (i == my_list.size() - 1) {
					sbf_goodatId.append(my_list.get(i).getId());
				} else {
					sbf_goodatId.append(my_list.get(i).getId() + ",");
				}
			}
			for (int i = 0; i < my_list.size(); i++) {
				if (i == my_list.size() - 1) {
					sdf_goodatName.append(my_list.get(i).getName());
				} else {
					sdf_goodatName.append(my_list.get(i).getName() + ",");
				}
			}

			System.out
					.println("sbf_goodatId sbf_goodatId:" + sbf_goodatId.toString());
			
			// Fields loaded from the profile reply go back with the tag strings so the update
			// carries the full profile.
			argsBody.put("username", username);
			argsBody.put("usex", String.valueOf(usex));
			argsBody.put("sign", signature);
			argsBody.put("schoolID", schoolId);
			argsBody.put("academyID", collegeId);
			argsBody.put("year", year);
			argsBody.put("uedu", edu);
			argsBody.put("uheight", "178");
			argsBody.put("ubirthday", "1998-10-01");
			argsBody.put("ustar", "金牛座");
			argsBody.put("ubody", "胖熊");
			argsBody.put("uwork", "教师");
			argsBody.put("umoney", "0");
			argsBody.put("goodAt", sbf_goodatId.toString());
			argsBody.put("goodAtNameList", sdf_goodatName.toString());
			
//			提交到服务器
			saveData(argsBody);
			break;
		default:
			break;
		}

	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		hiddenImgProgressBar();
		// Only on state 200 is all_list rebuilt, from "list" entries carrying atID and atName; the
		// grid listeners below are attached either way.
		if (jsonObjectReturn.get("state").getAsInt() == 200) {
			all_list.clear();
			JsonArray goodAtList = jsonObjectReturn.get("list").getAsJsonArray();
			for (JsonElement item : goodAtList) {
				GoodAtInfo goodAtInfo = new GoodAtInfo();
				goodAtInfo.setId(item.getAsJsonObject().get("atID").getAsString());
				goodAtInfo.setName(item.getAsJsonObject().get("atName")
						.getAsString());
				all_list.add(goodAtInfo);
//				获取已经有的标签
				requestNetworkData2(null);
			}
			gv_goodat_more.setAdapter(all_Adapter);
		}

		gv_goodat_more.setOnItemClickListener(this);
		gv_goodat_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The empty selection grid still shows one placeholder cell, so this check keeps a
				// tap on it from indexing an empty my_list.
				if (my_list.size() != 0) {
					all_list.add(my_list.get(position));
					my_list.remove(position);
					my_Adapter.notifyDataSetChanged();
					all_Adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
//		添加到已选中的标签列表
		if (my_list.size() < 3) {
			// AtSelectAdapterMore.getItem indexes all_list directly, so removing at the same
			// position drops exactly the tag just added.
			GoodAtInfo atInfo = (GoodAtInfo) parent.getItemAtPosition(position);
			my_list.add(atInfo);
			all_list.remove(position);
			my_Adapter.notifyDataSetChanged();
			all_Adapter.notifyDataSetChanged();
		} else {
			Toast.makeText(GarbeVik.this, "最多只能选择三个标签", Toast.LENGTH_LONG)
					.show();
		}

	}

	@Override
	protected void requestError(int message) {
		hiddenImgProgressBar();//隐藏转圈动画
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// Cleared before parsing so that a malformed reply still unlocks later requests.
			isWork = false;
			try {
				String str_jsonReturn;
				str_jsonReturn = new String(responseBody, "UTF-8");
				L.d("我的资料==" + str_jsonReturn);
				JsonParser parser = new JsonParser();
				JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
//				保存缓存数据
				cache.saveDataToFile(str_requestName_get + UID,
						str_jsonReturn);
				requestFinish2(jsObj);
			} catch (Exception e) {
				L.e(TAG, e.getMessage() + ":获取个人资料失败");
				requestError(R.string.desc_no_persons);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			isWork = false;
			requestError(R.string.desc_server_error);
		}

	};

	/**
	 * Posts the profile request built by getJsonFromObject using the application-wide client; the
	 * argument is not used.
	 */
	public synchronized void requestNetworkData2(String jsonStrArgs) {
		if (!isWork) {
			isWork = true;
			String str_requestURL = str_server + str_requestName_get;
			AsyncHttpClient client = MainApplication.getInstance()
					.getAsyncHttpClient();
			RequestParams params = new RequestParams();
			params.add("args", getJsonFromObject());
			client.post(str_requestURL, params, responseHandler);
		}
	}

	/**
	 * Gives the parent class this class's own isWork value.
	 */
	@Override
	protected Boolean getIsWork() {
		return isWork;
	}

	/**
	 * Builds {"validator":{uid,uname,pwd,uguid},"body":{lat,longitude,uid}} as JSON; the same uid
	 * goes in both parts.
	 */
	private String getJsonFromObject() {
		Map<String, Object> validator = new HashMap<String, Object>();
		String uid = SharedPreferencesUtil.getPrefString(this, "uid",
				"", "uid");
		String uname = SharedPreferencesUtil.getPrefString(this, "uname", "",
				"userinfo");
		String pwd = SharedPreferencesUtil.getPrefString(this, "pwd", "",
				"userinfo");
		String uguid = SharedPreferencesUtil.getPrefString(this,
				"uguid", "", "guid");

		validator.put("uid", uid);
		validator.put("uname", uname);
		validator.put("pwd", pwd);
		validator.put("uguid", uguid);

		Map<String, Object> body = new HashMap<String, Object>();
		body.put("lat", d_lat);
		body.put("longitude", d_longitude);
		body.put("uid", uid);
		
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("validator", validator);
		args.put("body", body);
		
		Gson gson = new Gson();
		String s = gson.toJson(args);
		// 只记录请求体，不记录包含密码的验证信息
		L.d("args=" + gson.toJson(body));
		return s;
	}

	/**
	 * "body" is read before the state check, so a reply without a body object throws and is
	 * handled by responseHandler's catch.
	 */
	protected void requestFinish2(JsonObject jsonObjectReturn) {
		int int_state = jsonObjectReturn.get("state").getAsInt();
		JsonObject obj = jsonObjectReturn.get("body").getAsJsonObject();
		if (int_state == 200) {
//			保存数据
			usex = obj.get("usex").getAsString().equals("") ? 0
					: obj.get("usex").getAsInt();
			username = obj.get("username").getAsString();
			signature = obj.get("sign").getAsString();
			year = obj.get("year").getAsString();
			edu = obj.get("uedu").getAsString();
			schoolId = obj.get("schoolID").getAsString();
			collegeId = obj.get("academyID").getAsString();
			// JSON null for either list becomes an empty string so the split below still works.
			str_specially_id = obj.get("goodAt").isJsonNull() ? "" : obj.get("goodAt")
					.getAsString();
			str_specially = obj.get("goodAtNameList").isJsonNull() ? "" : obj
					.get("goodAtNameList").getAsString();
			// Names and ids are paired by index: goodAt "3,7" with goodAtNameList "Math,Art" gives
			// (3, Math) and (7, Art), so the id list needs at least as many entries as the name
			// list.
			String[] str_list_specially = str_specially.split(",");
			String[] str_list_specially_id = str_specially_id.split(",");
			System.out.println("str_list_specially.size:" + str_list_specially.length);

			// Splitting "" yields a single empty element, so an empty name list leaves my_list as
			// it was.
			if (!str_list_specially[0].equals("")) {
				my_list.clear();
				for (int i = 0; i < str_list_specially.length; i++) {

					GoodAtInfo info = new GoodAtInfo();
					info.setId(str_list_specially_id[i]);
					info.setName(str_list_specially[i]);
					my_list.add(info);

					// Already-chosen tags are taken out of all_list by matching name, not id.
					for (int t = 0; t < all_list.size(); t++) {
						GoodAtInfo goodatInfo = all_list.get(t);
						if (goodatInfo.getName()
								.equals(str_list_specially[i])) {

							all_list.remove(t);
						}

					}
				}
				System.out.println("all_list.size" + all_list.size());
			}

			my_Adapter.notifyDataSetChanged();
			all_Adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Wraps the profile map in the same validator/body shape as the fetch, taking credentials from
	 * the inherited UID, UNAME, PWD and UGUID.
	 */
	protected void saveData(Map<String, String> argsBody) {
		Map<String, Object> validator = new HashMap<String, Object>();
		validator.put("uid", UID);
		validator.put("uname", UNAME);
		validator.put("pwd", PWD);
		validator.put("uguid", UGUID);

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("validator", validator);
		args.put("body", argsBody);
		Gson gson = new Gson();
		String s = gson.toJson(args);
		// 只记录请求体，不记录包含密码的验证信息
		L.i("argsJson", gson.toJson(argsBody));
		requestNetworkData3(s);
	}

	/**
	 * Unlike the fetch, this posts with a fresh client and shows the waiting dialog until a
	 * callback hides it.
	 */
	protected void requestNetworkData3(String args) {
		if (!isWork) {
			
			watingDialog.show();
			isWork = true;
			String str_requestURL = str_server + str_requestName_save;
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("args", args);
			client.post(str_requestURL, params, responseHandler3);

		}
	}

	protected void requestFinish3(JsonObject jsonObjectReturn) {
		// state is compared as the string "200"; both branches show the server's desc text.
		if (jsonObjectReturn.get("state").getAsString().equals("200")) {
			Toast.makeText(this,
					jsonObjectReturn.get("desc").getAsString(),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this,
					jsonObjectReturn.get("desc").getAsString(),
					Toast.LENGTH_LONG).show();
		}
	}

	protected AsyncHttpResponseHandler responseHandler3 = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, org.apache.http.Header[] headers,
				byte[] responseBody) {
			isWork = false;
			watingDialog.hide();
			try {
				String str_Return = new String(responseBody, "UTF-8");
				L.i("updUserInfo:" + str_Return);
				JsonParser parser = new JsonParser();
				JsonObject jsonResult = parser.parse(str_Return).getAsJsonObject();
				requestFinish3(jsonResult);
			} catch (Exception e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
			}
			// The screen closes after any save reply, including one that failed to parse.
			GarbeVik.this.finish();
		};

		@Override
		public void onFailure(int statusCode, org.apache.http.Header[] headers,
				byte[] responseBody, Throwable error) {
			watingDialog.hide();
			isWork = false;
			requestError(R.string.desc_server_error);
			// A failed save also closes the screen, after the error toast.
			GarbeVik.this.finish();
		};
	};

	/**
	 * Location callback: stores the coordinates first so the profile request built right after
	 * carries them.
	 */
	@Override
	public void getBaiduLocaiton(double lat, double longitude, String province,
			String city, String district) {
		d_lat = lat;
		d_longitude = longitude;
		requestNetworkData(null);
		requestNetworkData2(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		responseHandler = null;
		responseHandler3 = null;
	}
// 已选中的标签适配器
	public class AtSelectAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();

		@Override
		public int getCount() {
			// Reports one cell when nothing is selected so the grid keeps a placeholder; getItem
			// would fail for that cell because my_list is empty.
			return (my_list.size() == 0) ? 1 : my_list.size();
		}

		@Override
		public Object getItem(int position) {
			return my_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_ask_tag, null);
				viewHolder = new ViewHolder1();
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder1) convertView.getTag();
			}
			// The label is looked up on every bind, not only when the view is inflated.
			viewHolder.atName = (TextView) convertView.findViewById(R.id.item_tv_ask_tag);
			System.out.println("my_list.size():" + my_list.size());
			// The placeholder is made invisible but still occupies its grid cell.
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
//  全部标签列表
	public class AtSelectAdapterMore extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();

		@Override
		public int getCount() {
			return all_list.size();
		}

		@Override
		public Object getItem(int position) {
			return all_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids shift whenever all_list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder2 viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_ask_tag, null);
				viewHolder = new ViewHolder2();
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder2) convertView.getTag();
			}
			viewHolder.atName = (TextView) convertView.findViewById(R.id.item_tv_ask_tag);
			viewHolder.atName.setText(all_list.get(position).getName());
			return convertView;
		}

	}

	public class ViewHolder1 {
		public TextView atName;
	}

	public class ViewHolder2 {
		public TextView atName;
	}
 

}
