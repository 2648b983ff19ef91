package dorrabex;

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
 * 同学圈抽象类
 *
 */
public abstract class ActivityDorraBexGetData extends ActivityBasic implements
		IBaiduLocation {

	private final String TAG = "ActivityDorraBexGetData";//日志标识
	private MyTools mt; //自定义工具
	private String requestUrl = "miniblog/nearBlogList_ex.php";// 请求的网址
	private String cacheID = "";
	/**
	 * This is set before each request and cleared in both the success and failure callbacks. While
	 * it is set, getData and getMyDorraBex send nothing and report R.string.get_ing instead.
	 */
	private Boolean isWork = false;//判断当前是否在请求网络数据

	/**
	 * Lets a subclass see isWork, which the like base classes hide behind their own fields.
	 */
	protected boolean isGettingData() {
		return isWork;
	}
	//加载图片
	protected ImageView img_progressBar;
	protected int page = 1;//分页页数
	protected int pagetotal = -1;//总页数
	//百度地图定位
	private LocationUtil locationUtil;
	//同学圈
	private double d_lat;//纬度
	private double d_longitude;//经度
	private String localTime;
	private CacheUtil cache; //本地缓存

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 工具类初始化
		mt = MyTools.getInstance();
		cache = new CacheUtil(this);
	}

	/**
	 * 方法：判断本地保存的定位是否需要重新获取
	 * @return
	 */
	private boolean initLocal() {
		// The saved time and the current time use the same yyyy-MM-dd HH:mm:ss pattern. A
		// getDateDiff result of 5 or more counts as stale.
		localTime=SharedPreferencesUtil.getPrefString(ActivityDorraBexGetData.this, "localtime", "", "config");
		SimpleDateFormat currentTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String str_CurrentTime=currentTime.format(new java.util.Date());
		Long time=mt.getDateDiff(str_CurrentTime, localTime);
		return time>=5;
	}

	/**
	 * 方法：获取缓存，并设定定位
	 */
	protected synchronized void getCacheData() {
		// The cache key is the request path plus the user id, so each user keeps a separate cached
		// first page. Only the nearby feed's handler saves under this key.
		cacheID = requestUrl + "#" + UID;
		// 获取缓存数据
		if (cache.CacheExists(cacheID)) {
			String cache_str = cache.getDataFromFile(cacheID);
			JsonParser parser = new JsonParser();
			try {
				JsonObject jsonResult = parser.parse(cache_str).getAsJsonObject();
				requestFinish(jsonResult);
			} catch (Exception e) {
			}
		}
		// Saved coordinates are reused when initLocal finds them fresh. Otherwise LocationUtil
		// reports back through getBaiduLocaiton, which then calls getData.
		if (!initLocal()){
			//如果最新数据较新，则调用本地数据
			d_lat=Double.valueOf(SharedPreferencesUtil.getPrefString(ActivityDorraBexGetData.this, "lat", "", "config"));
			d_longitude=Double.valueOf(SharedPreferencesUtil.getPrefString(ActivityDorraBexGetData.this, "longitude", "", "config"));
			getData();
		}else{
			//否则重新获取当前定位
			locationUtil = new LocationUtil(ActivityDorraBexGetData.this);
			locationUtil.startGetMapLocation(ActivityDorraBexGetData.this);
		}
	}

	/**
	 * 获得同学圈数据
	 */
	protected void getData() {

		showImgProgressBar();
		if (!isWork) {
			isWork = true;
			// 业务参数
			Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);

			Map<String, Object> body = new HashMap<String, Object>();
			// set up data
			body.put("lat", d_lat);
			body.put("longitude", d_longitude);
			body.put("page", page);
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("validator", validator);
			args.put("body", body);
			Gson gson = new Gson();
			String s = gson.toJson(args);
			requestNetworkData(s);
		} else {
			requestError(R.string.get_ing);
		}
	}

	@Override
	protected void requestNetworkData(String args) {
		String str_url = str_server + requestUrl;
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", args);
		client.post(str_url, params, responseHandler);
	}

	protected AsyncHttpResponseHandler responseHandler=new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// Cleared first so that a parse error below still lets the next request start.
			isWork = false;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parser = new JsonParser();
				L.d(TAG, str_jsonReturn);
				JsonObject jsObj = parser.parse(str_jsonReturn)
						.getAsJsonObject();
				L.i(TAG, jsObj.toString());
				// Only a state of "200" on page 1 is cached, so the cache always holds the list's
				// first page. A response without "state" throws here and is reported as a server
				// error.
				if (jsObj.get("state").getAsString().equals("200")&&page==1) {
					cache.saveDataToFile(cacheID, str_jsonReturn);
				}
				requestFinish(jsObj);
				// The locator is released after the first successful response.
				locationUtil = null;
			} catch (Exception e) {
				if (page > 1) {
					page--;
				}
				requestError(R.string.desc_server_error);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			isWork = false;
			if (page > 1) {
				page--;
			}
			requestError(R.string.desc_server_error);
		}
	};

	/**
	 * 获得我的校友圈数据
	 */
	protected void getMyDorraBex(String str_path) {

		showImgProgressBar();
		if (!isWork) {
			isWork = true;
			// 业务参数
			Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);

			Map<String, Object> body = new HashMap<String, Object>();
			// set up data
			body.put("lat", d_lat);
			body.put("longitude", d_longitude);
			body.put("page", page);
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("validator", validator);
			args.put("body", body);
			Gson gson = new Gson();
			String s = gson.toJson(args);
			requestNetworkDataMyFellow(s, str_path);
		} else {
			requestError(R.string.get_ing);
		}
	}

	/**
	 * str_path is appended to str_server.
	 */
	protected void requestNetworkDataMyFellow(String args, String str_path) {
		String str_url = str_server + str_path;
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", args);
		client.post(str_url, params, responseHandlerMyFellow);
	}

	/**
	 * Same handling as responseHandler, but nothing is cached, the result goes to
	 * requestFinishMyFellow and locationUtil is kept.
	 */
	protected AsyncHttpResponseHandler responseHandlerMyFellow=new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			isWork = false;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parser = new JsonParser();
				L.d(TAG, str_jsonReturn);
				JsonObject jsObj = parser.parse(str_jsonReturn)
						.getAsJsonObject();
				L.i(TAG, jsObj.toString());
				requestFinishMyFellow(jsObj);
			} catch (Exception e) {
				if (page > 1) {
					page--;
				}
				requestError(R.string.desc_server_error);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			isWork = false;
			if (page > 1) {
				page--;
			}
			requestError(R.string.desc_server_error);
		}
	};
	
	public abstract void requestFinishMyFellow(JsonObject jsonObjectReturn);
	
	/**
	 * 获得地址
	 *
	 * @param lat
	 *            纬度
	 * @param longitude
	 *            经度
	 */
	@Override
	public void getBaiduLocaiton(double lat, double longitude, String province,
			String city, String district) {
		// Called by LocationUtil with the new fix. The coordinates are kept only in these fields,
		// and then the list is fetched unless the screen has already been destroyed.
		d_lat = lat;
		d_longitude = longitude;
		if (responseHandler == null) {
			return;
		}
		// 获得同学圈数据
		getData();
	}

	/**
	 * 显示加载动画
	 */
	public void showImgProgressBar() {
		// The subclass must assign img_progressBar before any fetch, because getData and
		// getMyDorraBex call this first.
		img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
	}

	/**
	 * 隐藏加载动画
	 */
	public void hiddenImgProgressBar() {
		img_progressBar.setVisibility(View.GONE);
		aDrawable.stop();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// This only logs when the instance is collected.
		super.finalize();
		System.out.println("析构函数。。。。。。。。。。。。。。。。。。。。。。。ActivityFellowCircleGetData");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.responseHandler=null;
		this.responseHandlerMyFellow=null;
	}
}
