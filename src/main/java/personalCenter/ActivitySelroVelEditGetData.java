/*
 * Abstract base for screens that load the college list of a school. getCollegeData wraps schoolId
 * as JSON, and requestNetworkData posts it as the "args" form field to str_server plus
 * "getAcademy.php". The shared responseHandler parses the reply, saves replies whose state is
 * "200" under cacheID, and then hands the object to the subclass's requestFinish, or calls
 * requestError on failure. onCreate must run first so that cache and cacheID exist, and subclasses
 * set schoolId before they request.
 */
package personalCenter;

import android.os.Bundle;

import basic.ActivityBasic;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.CacheUtil;
import utils.L;

public abstract class ActivitySelroVelEditGetData extends ActivityBasic{
	
	/**
	 * A relative path, joined to str_server from ActivityBasic for both the request and the log.
	 */
	private final String requestUrl = "getAcademy.php";
	private CacheUtil cache;
	/**
	 * onCreate sets this to requestUrl, so the cache key is the same for every schoolId.
	 */
	private String cacheID = "";
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		// Lives in the handler and is overwritten by each response.
		JsonObject jsObj = null;
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				// The body is decoded as UTF-8 before the JSON is parsed.
				String str_jsonReturn = new String(responseBody,"UTF-8");
				JsonParser parser = new JsonParser();
				jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				L.i(jsObj.toString());
				// Only a reply whose "state" is "200" is cached. If parsing or caching throws,
				// the request is reported through requestError instead of requestFinish.
				if(jsObj.get("state").getAsString().equals("200"))
					cache.saveDataToFile(cacheID, str_jsonReturn);
			} catch (Exception e) {
				L.i(e.toString());
				requestError(0);
				return;
			}
			// Runs only when parsing and caching succeeded; exceptions from requestFinish are
			// swallowed.
			try {
				requestFinish(jsObj);
			} catch (Exception e) {}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// Any HTTP failure reports the fixed id 0; the status code and body are not passed on.
			requestError(0);

		}

	};
	/**
	 * Must be set by the subclass before getCollegeData, because it is read at call time.
	 */
	public String schoolId;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		//初始化缓存管理类
		cache = new CacheUtil(this);
		cacheID = requestUrl;
		
		//打印学院信息请求网址
		L.i("学院信息请求网址：", str_server+requestUrl);
	}
	/**
	 * Reads no cache. It only issues the network request, while holding this activity's monitor.
	 */
	protected synchronized void getCacheData() {
		getCollegeData();

	}
	protected void getCollegeData(){
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("schoolId", schoolId);
		Gson gson = new Gson();
		// With schoolId "12" this produces {"schoolId":"12"}.
		String s = gson.toJson(args);
		this.requestNetworkData(s);
	}
	
	@Override
	protected void requestNetworkData(String jsonStrArgs) {
		String str_url = this.str_server + requestUrl;
		// A new client is created for each request, with no shared settings between calls.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", jsonStrArgs);
		client.post(str_url, params, this.responseHandler);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops this activity's reference to the handler, so any later requestNetworkData would
		// pass null to post.
		this.responseHandler = null;
	}
}
