/*
 * Base activity that fetches a school's colleges. getCollegeData wraps schoolId in a JSON object,
 * and requestNetworkData posts it as the "args" form field to str_server plus getAcademy.php.
 * responseHandler then parses the reply and hands it to the subclass's requestFinish. Subclasses
 * must set schoolId before calling getCacheData.
 */
package selroVel;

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

public abstract class ActivitySelroVelGetData extends ActivityBasic{
	
	private final String requestUrl = "getAcademy.php";
	
	public String schoolId;
	
	private CacheUtil cache;
	
	private String cacheID = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cache = new CacheUtil(this);
		cacheID = requestUrl;
		L.i("学院信息请求网址：",str_server + requestUrl);
	}
	
	/**
	 * Only calls getCollegeData; nothing is read from the cache here.
	 */
	protected synchronized void getCacheData(){
		getCollegeData();
	}
	
		/***
	 * 请求学院信息
	 */
	protected void getCollegeData() {
		Map<String, Object> args = new HashMap<String, Object>();
			args.put("schoolId", schoolId);
		Gson gson = new Gson();
		String s = gson.toJson(args);
		requestNetworkData(s);
	}
	
	@Override
	protected void requestNetworkData(String jsonStrArgs) {
		final String str_url = str_server + requestUrl;
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", jsonStrArgs);
		client.post(str_url, params, responseHandler);
		
	}
	
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){
		
		JsonObject jsObj = null;
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parser = new JsonParser();
				jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				L.i(jsObj.toString());
				// Only replies whose state is "200" are passed to cache.saveDataToFile, keyed by
				// cacheID, which onCreate set to the request path.
				if(jsObj.get("state").getAsString().equals("200")){
 					cache.saveDataToFile(cacheID, str_jsonReturn);
 				}
			}catch (Exception e) {
				// Invalid JSON, a reply that is not an object, or one with no state field all land
				// here, and requestFinish is skipped.
				requestError(0);
				return;
			}
			// Runs only when the reply was read. Any exception thrown by requestFinish is reported
			// through requestError.
			try{
				requestFinish(jsObj);
			}
			catch (Exception e) {
				L.i("requestFinish failed: " + e);
				requestError(0);
				}
			
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			
			requestError(0);
		}
		
		
	};
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the field is cleared; a request already posted keeps the handler object it was
		// given.
		responseHandler = null;
	}
}
