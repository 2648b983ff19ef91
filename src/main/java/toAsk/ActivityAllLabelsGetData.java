/*
 * Base for activities that fetch a label list from getNavTags.php and hand the parsed JSON to the
 * subclass. A subclass calls getCacheData after it assigns img_progressBar. getCacheData shows the
 * progress animation and calls requestNetworkData, which posts the request unless one is already
 * running. responseHandler decodes the reply, caches it under the request name plus UID and calls
 * requestFinish. When parsing or the request fails, it calls requestError with a string resource
 * instead. isWork is the shared flag that keeps requests from overlapping.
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

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.CacheUtil;
import utils.L;

public abstract class ActivityAllLabelsGetData extends ActivityBasic  implements IBaiduLocation{

	private final String TAG="ActivityAllLabelsGetData";
	private CacheUtil cache;
	private final String str_requestName = "getNavTags.php";
	protected ImageView img_progressBar;
	private double d_lat;
	private double d_longitude;
	/**
	 * True while a request is in flight. requestNetworkData sets it, and both response callbacks
	 * clear it.
	 */
	private Boolean isWork=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cache = new CacheUtil(this);
	}
	
	@Override
	public synchronized void requestNetworkData(String jsonStrArgs) {
		if (!isWork) {
			isWork=true;
			String str_requestURL = str_server + str_requestName;
			AsyncHttpClient client = MainApplication.getInstance()
					.getAsyncHttpClient();	
			RequestParams params = new RequestParams();		
			jsonStrArgs=null;
			params.add("args", jsonStrArgs);
			client.post(str_requestURL,responseHandler);
		}		
	}
	
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		JsonObject jsObj = null;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Hides the animation and clears isWork before parsing, so a failed parse still leaves
			// room for a new request.
			hiddenImgProgressBar();
			isWork = false;

			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				L.d("标签列表==" + str_jsonReturn);
				JsonParser parser = new JsonParser();
				jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				// Saved only after parsing succeeds, so the cache file holds text that parsed as a
				// JSON object.
				cache.saveDataToFile(str_requestName+UID, str_jsonReturn);
			} catch (Exception e) {
				L.e(TAG, e.getMessage() + ":获取标签列表失败");
				requestError(R.string.desc_no_persons);
				return;
			}

			// This runs only after a successful parse, so jsObj holds the current response.
			requestFinish(jsObj);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			isWork = false;
			hiddenImgProgressBar();
			requestError(R.string.desc_server_error);
		}
	};
	
	/**
	 * Reads and parses any cached copy for this UID, then always shows the progress animation and
	 * starts a network request.
	 */
	protected void getCacheData() {
		if (cache.CacheExists(str_requestName+UID)) {
			String str_c = cache.getDataFromFile(str_requestName+UID);
			JsonParser parser = new JsonParser();
			try {
				JsonObject curObject = parser.parse(str_c).getAsJsonObject();
			} catch (Exception e) {
				System.out.println(e.toString());
				L.e(TAG, e.getMessage());
			}
		}
		showImgProgressBar();
		requestNetworkData(null);		
	}
	
	protected Boolean getIsWork()
	{
		return isWork;
	}
	
	private String getJsonFromObject(){
		
		Map<String,Object> validator = new HashMap<String,Object>();
		validator.put("uid", UID);
		validator.put("uname", UNAME);
		validator.put("pwd", PWD);
		validator.put("uguid", UGUID);	
		Map<String,Object> body = new HashMap<String,Object>();	
			
		body.put("lat", d_lat);
		body.put("longitude", d_longitude);		
		body.put("uid", UID);
		
		Map<String,Object> args = new HashMap<String,Object>();	
		args.put("validator",validator);
		args.put("body", body);
		
		Gson gson=new Gson();
		String s=gson.toJson(args);
		return s;
	}
	@Override
	public void getBaiduLocaiton(double lat, double longitude, String province, String city, String district) {
		this.d_lat=lat;
		this.d_longitude=longitude;		
	}
	/**
	 * Requires the subclass to set img_progressBar first.
	 */
	public void showImgProgressBar() {
		img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
	}

	/**
	 * 取消进度动画
	 */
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
