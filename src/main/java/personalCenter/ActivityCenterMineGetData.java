/*
 * Loads the signed-in user's profile and shows a cached copy first, then refreshes it from the
 * server. getCacheData passes any cached JSON to requestFinish, then either starts a location
 * lookup or reuses stored coordinates. Both paths end in requestNetworkData, which posts
 * credentials and coordinates. The shared responseHandler writes a good reply to the cache and
 * passes it to requestFinish, or reports an error through requestError. The isWork flag keeps a
 * second request from starting while one is in flight.
 */
package personalCenter;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.MainApplication;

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

public abstract class ActivityCenterMineGetData extends
		ActivityMineBasicUpload implements IBaiduLocation {

	/**
	 * Cache files are keyed by str_requestName + UID, so each user has their own cached profile.
	 */
	private CacheUtil cache;
	private MyTools mt;
	/**
	 * Set either from a location callback or from the "config" preferences, and read by
	 * getJsonFromObject when the request body is built.
	 */
	private double d_lat;
	private double d_longitude;
	private String localTime;
	private final String TAG = "ActivityCenterMineGetData";
	protected ImageView img_progressBar;
	private final String str_requestName = "getPerson_ex.php";
	/**
	 * True from the moment a request is posted until either callback of responseHandler runs.
	 */
	private Boolean isWork = false;
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// Cleared first so a later refresh can start even if parsing below throws.
			isWork = false;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				L.d("我的资料==" + str_jsonReturn);
				JsonParser parser = new JsonParser();
				JsonObject jsObj = parser.parse(str_jsonReturn)
						.getAsJsonObject();
				// The cache is written only after the reply has parsed as a JSON object, so
				// unparseable replies never replace the cached copy.
				cache.saveDataToFile(str_requestName + UID, str_jsonReturn);
				requestFinish(jsObj);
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before any getCacheData or initLocal call, because both use them.
		cache = new CacheUtil(ActivityCenterMineGetData.this);
		mt = MyTools.getInstance();
		super.onCreate(savedInstanceState);
	}

	protected void getCacheData() {
		if (cache.CacheExists(str_requestName + UID)) {
			String str_c = cache.getDataFromFile(str_requestName + UID);

			JsonParser parser = new JsonParser();
			try {
				JsonObject jsObj = parser.parse(str_c).getAsJsonObject();
				// The cached profile is shown at once, and requestFinish runs again when the
				// network reply arrives.
				requestFinish(jsObj);
			} catch (Exception e) {
				System.out.println(e.toString());
				L.e(TAG, e.getMessage() + "");
			}
		}
		// A fresh location is fetched only when initLocal judges the stored time stale. Otherwise
		// the request goes out at once with the coordinates saved earlier.
		if (initLocal()) {
			LocationUtil locationUtil = new LocationUtil(
					ActivityCenterMineGetData.this);
			locationUtil.startGetMapLocation(this);

		} else {
			d_lat = Double.valueOf(SharedPreferencesUtil.getPrefString(this,
					"lat", "", "config"));
			d_longitude = Double.valueOf(SharedPreferencesUtil.getPrefString(
					this, "longitude", "",
					"config"));
			requestNetworkData(null);
		}
	}

	/**
	 * Returns true when mt.getDateDiff, given the current time and the saved "localtime" (both
	 * "yyyy-MM-dd HH:mm:ss"), reports a difference of 5 or more. It also stores that saved value
	 * in localTime.
	 */
	private boolean initLocal() {
		localTime = SharedPreferencesUtil.getPrefString(this, "localtime", "",
				"config");
		SimpleDateFormat currentTime = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String str_CurrentTime = currentTime.format(new Date());
		Long time = mt.getDateDiff(str_CurrentTime, localTime);
		if (time >= 5) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized void requestNetworkData(String jsonStrArgs) {
		// Because the method is synchronized and checks isWork, overlapping calls (for example, a
		// location callback during a refresh) post only one request. The argument is ignored.
		if (!isWork) {// 当前任务不在执行中
			// 加载进度条
			showImgProgressBar();
			isWork = true;
			String str_requestURL = str_server + str_requestName;
			AsyncHttpClient client = MainApplication.getInstance()
					.getAsyncHttpClient();
			RequestParams params = new RequestParams();
			params.add("args", getJsonFromObject());
			client.post(str_requestURL, params, responseHandler);
		}
	}

	protected Boolean getIsWork() {
		return isWork;
	}

	/**
	 * Builds the form value sent as "args", for example
	 * {"validator":{"uid","uname","pwd","uguid"},"body":{"lat","longitude","uid"}}. The values
	 * come from several preference files, and a missing one becomes "". Key order follows HashMap
	 * iteration order, not insertion order.
	 */
	private String getJsonFromObject() {
		Map<String, Object> validator = new HashMap<String, Object>();
		String uid = SharedPreferencesUtil.getPrefString(
				ActivityCenterMineGetData.this, "uid", "", "uid");
		String uname = SharedPreferencesUtil.getPrefString(
				ActivityCenterMineGetData.this, "uname", "", "userinfo");
		String pwd = SharedPreferencesUtil.getPrefString(
				ActivityCenterMineGetData.this, "pwd", "", "userinfo");
		String uguid = SharedPreferencesUtil.getPrefString(
				ActivityCenterMineGetData.this, "uguid", "", "guid");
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
		return s;
	}

	@Override
	public void getBaiduLocaiton(double lat, double longitude,
			String province, String city, String district) {
		// Keeps only the coordinates. The province, city and district are discarded.
		d_lat = lat;
		d_longitude = longitude;
		requestNetworkData(null);
	}

	/**
	 * 打开progressbar
	 */
	public void showImgProgressBar() {
		img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
	}

	/**
	 * 隐藏progressbar
	 */
	public void hiddenImgProgressBar() {
		img_progressBar.setVisibility(View.GONE);
		aDrawable.stop();
	}

}
