/*
 * Abstract base for the tag screen that fetches the tag list from str_server plus getNavTags.php
 * and hands the parsed JSON to the subclass's requestFinish, or an error string id to
 * requestError. isWork keeps a single request in flight at a time, and the handler clears it when
 * the reply arrives. Successful raw replies are cached in a file named after the script plus UID.
 * The subclass must assign img_progressBar before calling getCacheData, because that call shows
 * the progress animation.
 */
package fragmentIndex;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.MainApplication;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import delegate.IBaiduLocation;

import org.apache.http.Header;

import utils.CacheUtil;
import utils.L;
import utils.MyTools;

/**
 * 全部标签界面实现获取数据的类
 * 
 * 
 */
public abstract class ActivityAllLabelsGetData extends ActivityBasic implements
		IBaiduLocation {

	private final String TAG = "ActivityAllLabelsGetData";
	private final String str_requestName = "getNavTags.php";

	protected ImageView img_progressBar;
	private MyTools mt;
	private CacheUtil cache;
	private String localTime;

	private double d_lat;
	private double d_longitude;

	/**
	 * Set when a request starts and cleared by either handler callback. While it is true, further
	 * calls to requestNetworkData do nothing.
	 */
	private Boolean isWork = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cache = new CacheUtil(this);
	}

	@Override
	public synchronized void requestNetworkData(String jsonStrArgs) {

		if (!isWork) {
			isWork = true;
			String str_requestURL = str_server + str_requestName;
			// 获取APP的AsyncHttpClient.Client
			AsyncHttpClient client = MainApplication.getInstance()
					.getAsyncHttpClient();
			RequestParams params = new RequestParams();
			params.add("args", null);
			client.post(str_requestURL, responseHandler);
		}
	}

	protected void getCacheData() {
		// The cache key combines the script name and UID, so each user gets a separate file. A
		// cached string that fails to parse is only logged.
		if (cache.CacheExists(str_requestName + UID)) {
			String str_c = cache.getDataFromFile(str_requestName + UID);
			JsonParser parser = new JsonParser();
			try {
				parser.parse(str_c).getAsJsonObject();
			} catch (Exception e) {
				System.out.println(e.toString());
				L.e(TAG, String.valueOf(e.getMessage()));
			}
		}
		// The network request is made on every call, whether or not a cache file exists.
		showImgProgressBar();
		requestNetworkData(null);
	}

	protected Boolean getIsWork() {
		return isWork;
	}

	@Override
	public void getBaiduLocaiton(double latitude, double longitude,
			String province, String city, String distract) {
		// Stores the coordinates, then asks for data. The isWork check drops this request if one
		// is already running.
		d_lat = latitude;
		d_longitude = longitude;
		requestNetworkData(null);
	}

	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		JsonObject jsObj = null;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			hiddenImgProgressBar();
			// Cleared before parsing so a later request can start even if parsing throws.
			isWork = false;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				L.d("标签列表==" + str_jsonReturn);
				JsonParser parser = new JsonParser();
				jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				// The raw text is written to the cache only after it parses as a JSON object.
				cache.saveDataToFile(str_requestName + UID, str_jsonReturn);
			} catch (Exception e) {
				L.e(TAG, e.getMessage() + ":获取标签列表失败");
				requestError(R.string.desc_no_persons);
			}
			// 解析数据
			requestFinish(jsObj);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// A failed request resets the guard and reports desc_server_error without calling
			// requestFinish.
			isWork = false;
			hiddenImgProgressBar();
			// 请求失败
			requestError(R.string.desc_server_error);
		}
	};

	public void showImgProgressBar() {
		img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
	}

	public void hiddenImgProgressBar() {
		img_progressBar.setVisibility(View.GONE);
		aDrawable.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		responseHandler = null;
	}

}
