/*
 * Collects a question's text, image-id list and voice object from the launching intent, shows a
 * tag grid, and on the publish button posts them with the user's credentials to askQuestion.php.
 * saveData builds the JSON, requestNetworkData sends it through the shared client, and
 * responseHandler parses the reply and passes it to requestFinish. isWork blocks a second
 * submission until either callback clears it. When the reply's state is "200", the screen reports
 * success, sets result 200 and opens ActivityMain.
 */
package toAsk;

import activityMain.ActivityMain;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import app.MainApplication;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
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

import utils.L;
import utils.T;

public class ActivityToAskNext extends ActivityBasic implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * TAG
	 */
	private final String TAG = ActivityToAskNext.class.getSimpleName();
	private Intent initIntent;
	private String ask_content;
	private Button btn_back;
	private Button btn_publish;
	private GridView gv_ask_tag;
	private List<String> mList;
	private TextView tv_tag;
	private String img_id; 
	private String voice_id; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_to_ask_next);
		initItntent();
		initcomp();
		getData();
	}

	/**
	 * The extras are read once here; img_id must hold JSON array text and voice_id JSON object
	 * text, because saveData parses them and Gson's getAsJsonArray or getAsJsonObject throws
	 * IllegalStateException on any other JSON shape.
	 */
	private void initItntent() {
		initIntent = getIntent();
		ask_content = initIntent.getStringExtra("ask_content");
		img_id = initIntent.getStringExtra("img_id");
		voice_id = initIntent.getStringExtra("voice_id");
	}

	private void initcomp() {
		mList = new ArrayList<String>();
		mList.add("aaaa");
		mList.add("bbbb");
		mList.add("abcd");
		mList.add("aadd");
		mList.add("aaadd");
		mList.add("英语");
		mList.add("语文");
		mList.add("数学");
		
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_publish = (Button) findViewById(R.id.btn_publish);
		btn_publish.setOnClickListener(this);
		tv_tag = (TextView) findViewById(R.id.tv_tag);
		gv_ask_tag = (GridView) findViewById(R.id.gv_ask_tag);
		gv_ask_tag.setAdapter(new Gv_ask_tagAdapter());

	}
	
	private void getData(){
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.btn_publish:
			saveData();
			break;
		}

	}

	/**
	 * Fixed three-cell adapter whose labels come from a switch on position.
	 */
	public class Gv_ask_tagAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public Gv_ask_tagAdapter() {
			mInflater = LayoutInflater.from(ActivityToAskNext.this);
		}

		@Override
		public int getCount() {
			return 3;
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
			// A new view is inflated on every call; convertView is not reused.
			View view = mInflater.inflate(R.layout.item_ask_tag, null);
			TextView item_tv_ask_tag = (TextView) view
					.findViewById(R.id.item_tv_ask_tag);
			L.i(TAG, "position:....." + position);
			switch (position) {
			case 0:
				item_tv_ask_tag.setText("英语");
				break;

			case 1:
				item_tv_ask_tag.setText("计算机");
				break;

			case 2:
				item_tv_ask_tag.setText("语文");
				break;
			default:
				break;
			}
			return view;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Toast.makeText(this, tv_tag.getText(), Toast.LENGTH_LONG).show();
	}
	/**
	 * Set when a publish starts and cleared in both response callbacks, so repeated taps send only
	 * one request.
	 */
	private boolean isWork = false;

	/**
	 * 保存数据
	 * 
	 * @param argsMap
	 */
	protected void saveData(Map<String, String> argsMap) {
		// Sends the same request as saveData(), but the content, image ids and voice object come
		// from argsMap under akContent, img_id and voice_id.
		if (isWork)
			return;
		isWork = true;
		watingDialog.show();
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("uid", UID);
		args.put("uname", UNAME);
		args.put("steganogram", PWD);
		args.put("guid", UGUID);
		args.put("akContent", argsMap.get("akContent"));

		JsonParser parser = new JsonParser();
		JsonArray asJsonArray = parser.parse(argsMap.get("img_id")).getAsJsonArray();
		asJsonArray = (asJsonArray == null) ? new JsonArray() : asJsonArray;
		args.put("akImgList",asJsonArray );
		JsonObject asJsonObject = parser.parse(argsMap.get("voice_id")).getAsJsonObject();
		asJsonObject = asJsonObject.equals("") ? new JsonObject() : asJsonObject;
		args.put("askVoice",asJsonObject);
		
		args.put("price", "0");
		// price is always "0" and askTags an empty array.
		args.put("askTags", new JsonArray());
		Gson gson = new Gson();
		String s = gson.toJson(args);
		requestNetworkData(s);
		// s was serialized before this replacement, so the request carries the real value and only
		// the logged copy shows "***".
		args.put("steganogram", "***");
		L.i("请求值："+gson.toJson(args));
	}

	/**
	 * 
	 * 保存数据
	 */
	protected void saveData() {
		if (isWork)
			return;
		isWork = true;
		watingDialog.show();
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("uid", UID);
		args.put("uname", UNAME);
		args.put("steganogram", PWD);
		args.put("guid", UGUID);
		args.put("akContent", ask_content);

		JsonParser parser = new JsonParser();
		// For example, img_id ["12","15"] becomes a two-element akImgList.
		JsonArray asJsonArray = parser.parse(img_id).getAsJsonArray();
		asJsonArray = (asJsonArray == null) ? new JsonArray() : asJsonArray;
		args.put("akImgList",asJsonArray );
		JsonObject asJsonObject = parser.parse(voice_id).getAsJsonObject();
		asJsonObject = asJsonObject.equals("") ? new JsonObject() : asJsonObject;
		args.put("askVoice",asJsonObject);
		
		args.put("price", "0");
		args.put("askTags", new JsonArray());
		Gson gson = new Gson();
		String s = gson.toJson(args);
		requestNetworkData(s);
		// As in the map overload, only the log sees the masked password.
		args.put("steganogram", "***");
		L.i("请求值："+gson.toJson(args));
	}
	
	/**
	 * Both callbacks clear isWork so publishing can be retried. Decode and parse failures are
	 * caught here; requestFinish catches its own errors.
	 */
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			watingDialog.hide();
			isWork = false;
			String str_Return;
			try {
 				str_Return = new String(responseBody, "UTF-8");
 				
				L.i("返回值"+str_Return);
				JsonParser parser = new JsonParser();
				JsonObject jsonResult = parser.parse(str_Return).getAsJsonObject();
				requestFinish(jsonResult);
			} catch (Exception e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			isWork = false;
			watingDialog.hide();
			requestError(R.string.desc_server_error);
		}
	};
	
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		try{
			// Only a state of "200" leads anywhere and other states do nothing; a missing state
			// field throws and is reported as a server error.
			if (jsonObjectReturn.get("state").getAsString().equals("200")) {
				T.showShort(this, "发布成功");
				setResult(200);
				// The main screen is started on top, and this activity is not finished here.
				startActivity(new Intent(this, ActivityMain.class));
			} 
		} catch (Exception e) {
			requestError(R.string.desc_server_error);
		}
	}
	
	@Override
	protected void requestNetworkData(String args) {
		String str_requestURL = str_server + "askQuestion.php";
		// Uses the application-wide client instead of a new one per request.
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("args", args);
		client.post(str_requestURL, params, responseHandler);
	}

	@Override
	protected void requestError(int message) {
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the waiting dialog and drops the handler reference when the screen is
		// destroyed.
		watingDialog.dismiss();
		responseHandler = null;
	}

}
