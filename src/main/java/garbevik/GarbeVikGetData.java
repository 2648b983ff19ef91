/*
 * An abstract activity that fetches a server list for the signed-in user, using a latitude and
 * longitude in the request. getCacheData shows the progress image and then picks a position. If
 * the saved local time is recent, it reuses the coordinates stored in the "config" preferences and
 * sends the request at once. Otherwise it starts a location lookup, and getBaiduLocaiton sends the
 * request once the position arrives. A successful reply is cached to a file and passed to
 * requestFinish, while any failure goes to requestError. The isWork flag allows only one request
 * in flight at a time.
 */
package garbevik;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.MainApplication;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import delegate.IBaiduLocation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

import utils.CacheUtil;
import utils.L;
import utils.LocationUtil;
import utils.MyTools;
import utils.SharedPreferencesUtil;

public abstract class GarbeVikGetData extends ActivityBasic implements IBaiduLocation{

	private final String TAG = "GarbeVikGetData"; 
	private final String str_requestName = "goodAtList.php";
	
	/**
	 * Set true when a post starts and reset in both response callbacks, so requestNetworkData
	 * ignores calls while a request is pending.
	 */
	private Boolean isWork = false;
	private CacheUtil cache;
	private MyTools mt;
	/**
	 * 进度条
	 */
	protected ImageView img_progressBar;
	
	private String localTime;
	private double d_lat,d_longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cache = new CacheUtil(this);
		mt = MyTools.getInstance();
		
	}
	
	protected void getCacheData(){
		showImgProgressBar();//显示进度条
		
		if(!initLocal()){
			// The stored coordinates are kept as strings and parsed here, so they must be numeric
			// text.
			d_lat = Double.valueOf(SharedPreferencesUtil.getPrefString(this, "lat", "", "config")) ;
			d_longitude = Double.valueOf(SharedPreferencesUtil.getPrefString(this, "longitude", "", "config"));
			requestNetworkData(null);
		}
		else{
			//打开百度定位
			new LocationUtil(this).startGetMapLocation(this);
		}
		
	}


	/**
	 * Shared by every request from this activity; onDestroy sets it to null, which turns later
	 * requestNetworkData calls into no-ops.
	 */
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			isWork = false;
			String str_jsonReturn;
			try {
				str_jsonReturn = new String(responseBody,"UTF-8");
				L.d("擅长领域列表=="+str_jsonReturn);
				JsonParser parser = new JsonParser();
				JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				// The cache write comes only after parsing succeeds, so a body that is not a JSON
				// object is never cached; the file name is the request name followed by UID.
				cache.saveDataToFile(str_requestName + UID, str_jsonReturn);//保存缓存数据
				requestFinish(jsObj);
				
			} catch (Exception e) {
				L.e(TAG, e.getMessage()+":获取擅长领域列表失败");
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
	
	private boolean initLocal(){
		localTime = SharedPreferencesUtil.getPrefString(this, "localtime", "", "config");
		
		//时间转化成long类型 
		SimpleDateFormat currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String str_CurrentTime = currentTime.format(new Date());
		Long time = mt.getDateDiff(str_CurrentTime, localTime);
		// True when getDateDiff reports a gap of at least 5 between now and the saved time;
		// getCacheData then asks for a fresh location instead of reusing the stored one.
		return time >= 5;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public synchronized void requestNetworkData(String jsonStrArgs) {
		// Together with synchronized, this check means two quick triggers, such as a location
		// callback and a manual refresh, produce only one post.
		if(!isWork && responseHandler != null){
			isWork = true;
			String str_requestURL = str_server + str_requestName;
			
			AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
			RequestParams params = new RequestParams();
			// The whole JSON payload is sent as a single form field named "args".
			params.add("args", getJsonFromObject());
			
			client.post(str_requestURL, params, responseHandler);
		}
		
		
	}

	protected Boolean getIsWork() {
		return isWork;
	}
	/**
	 * Builds a payload shaped like
	 * {"validator":{"uid","uname","pwd","uguid"},"body":{"lat","longitude","uid"}}, using the base
	 * class's user fields and the current d_lat and d_longitude.
	 */
	private String getJsonFromObject(){
		
		//---validator---（验证数据）
		Map<String,Object> validator = new HashMap<String,Object>();
		validator.put("uid", UID);
		validator.put("uname", UNAME);
		validator.put("pwd", PWD);
		validator.put("uguid", UGUID);
		//--body----（要发送的数据）
		Map<String,Object> body = new HashMap<String,Object>();
		//查询条件
		body.put("lat", d_lat);
		body.put("longitude", d_longitude);
		body.put("uid", UID);
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("validator", validator);
		args.put("body", body);
		Gson gson = new Gson();
		String s = gson.toJson(args);
		L.d("args length=" + s.length());
		return s;
	}

	@Override
	public void getBaiduLocaiton(double lat, double longitude,
			String province, String city, String district) {
		// Stores the new fix, so the request built next uses it.
		d_lat = lat;//保存最新的位置信息
		d_longitude = longitude;
		requestNetworkData(null);
	}

	/**
	 * 显示进度条
	 */
	public void showImgProgressBar(){
		// img_progressBar is not assigned in this class, so a subclass must set it before
		// getCacheData is called.
		img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
	}

	/**
	 * 撤销进度条
	 */
	public void hiddenImgProgressBar(){
		img_progressBar.setVisibility(View.GONE);
		aDrawable.stop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		responseHandler = null;
	}
}
