/*
 * Base screen that fetches the hot tag list for a subclass. getCacheData uses the time since the
 * saved "localtime" to choose between locating the device afresh, through LocationUtil calling
 * back getBaiduLocaiton, and reading saved coordinates. Either path ends in requestNetworkData.
 * The reply is cached to a file and passed to requestFinish, and failures go to requestError. A
 * subclass must set img_progressBar before calling getCacheData.
 */
package toAsk;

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

/**
 * 选择擅长领域列表参数获取
 */
public abstract class NewGarbeVikGetDataAsk extends ActivityBasic implements IBaiduLocation {
	private CacheUtil cache;
	private String localTime;
	private MyTools mt;

	private final String TAG = "GarbeVikGetData";
	private final String str_requestName = "getNavTagsHotLeaf.php";
	/**
	 * Keeps a second tag request from starting while one is in flight; both response callbacks
	 * clear it.
	 */
	private Boolean isWork = false;
	
	protected ImageView img_progressBar;

	private double d_lat;
	private double d_longitude;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cache = new CacheUtil(this);
		mt = MyTools.getInstance();
	}
	
	/**
	 * 获取缓存的中的数据
	 */
	protected void getCacheData() {
		// The subclass hides the progress animation in its requestFinish and requestError.
		showImgProgressBar();
		if (initLocal()) { // 时间差已达到时重新定位
			// 重新获取地图坐标数字经纬度
			new LocationUtil(this).startGetMapLocation(this);// 百度地图定位封装类
		} else {
			// Saved coordinates come from the "config" preferences as decimal strings and are
			// parsed here.
			d_lat = Double.valueOf(SharedPreferencesUtil.getPrefString(this, "lat", "", "config"));
			d_longitude = Double.valueOf(SharedPreferencesUtil.getPrefString(this, "longitude", "", "config"));
			requestNetworkData(null);
		}
	}
	
	/**
	 * 判断距上次加载网络数据的时间差是否已达到5
	 */
	private boolean initLocal() {
		boolean isExceed = true;
		localTime = SharedPreferencesUtil.getPrefString(this, "localtime", "", "config"); // 上次加载网络数据的服务器时间
		SimpleDateFormat currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String str_CurrentTime = currentTime.format(new Date());
		Long time = mt.getDateDiff(str_CurrentTime, localTime); // 当前加载网络服务器端时间和上次获取网络数据服务器端的时间差                               
		// The threshold of 5 is in whatever units getDateDiff returns; at or above it, a fresh
		// location is requested.
		if (time >= 5) {
			isExceed = true;
		} else {
			isExceed = false;
		}
		return isExceed;
	}

	/**
	 * 获取服务器数据，得到请求的参数参数
	 */
	@Override
	public synchronized void requestNetworkData(String jsonStrArgs) {
		// Skips the request while one is running or after onDestroy has cleared responseHandler.
		// jsonStrArgs is ignored; the body comes from getJsonFromObject.
		if (!isWork && responseHandler != null) {
		    isWork = true;
		    String str_requestURL = str_server + str_requestName; // 获取热点标签
		    AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();// 封装类AsyncHttpClient
		    RequestParams params = new RequestParams();
		    params.add("args", getJsonFromObject());
		    client.post(str_requestURL, params, responseHandler);
		} 
	}
	protected Boolean getIsWork() {
		return isWork;
	}

	/**
	 * 设置发送json数据
	 * 
	 * @return
	 */
	private String getJsonFromObject() {
		// 获取内部参数
		Map<String,Object> validator = new HashMap<String,Object>();
		validator.put("uid",UID);
		validator.put("uname",UNAME);
		validator.put("pwd",PWD);
		validator.put("uguid",UGUID);
		// The body carries the coordinates set by getBaiduLocaiton or getCacheData, so one of
		// those must run first.
		Map<String,Object> body = new HashMap<String,Object>();
		body.put("lat",d_lat);
		body.put("longitude",d_longitude);
		body.put("uid",UID);
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("validator",validator);
		args.put("body",body);
		
		Gson gson = new Gson();
		String s = gson.toJson(args);
		L.d("args prepared");
		return s;
	}
	
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
			isWork = false;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				L.d("擅长领域列表=="+str_jsonReturn);
				JsonParser parser = new JsonParser();
				JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				// The raw reply is cached under the request name followed by the user id before it
				// is handed on.
				cache.saveDataToFile(str_requestName+UID, str_jsonReturn);
					requestFinish(jsObj);
			} catch (Exception e) {
				L.e(TAG,e.getMessage()+":获取擅长领域列表失败");
				// A reply that cannot be parsed, or a failure in requestFinish, is reported with
				// the no-persons message.
				requestError(R.string.desc_no_persons);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			isWork = false;
			requestError(R.string.desc_server_error);
		}
	};
	
	/**
	 * 获取baidu接口的经纬度等信息
	 */
	@Override
	public void getBaiduLocaiton(double lat, double longitude,String province,String city,String district) {
		// Stores the fresh coordinates so getJsonFromObject sends them, then requests the tag
		// list.
		d_lat = lat;
		d_longitude = longitude;
		// 注意！回调之后，有可能获取的是网络错误的显示，将再次请求一次数据
		requestNetworkData(null);
	}

	/**
	 * 显示进度动画
	 */
	public void showImgProgressBar(){
		img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
	}
	
	public void hiddenImgProgressBar(){
		img_progressBar.setVisibility(View.GONE);
		aDrawable.stop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so requestNetworkData posts nothing after the screen is gone.
		responseHandler = null;
	}
}
