/*
 * Fetches the detail of one post from getBlogInfo.php and passes the parsed reply to the inherited
 * requestFinish. getData stores the post id and sends zero coordinates. getBaiduLocaiton, the
 * location callback, sends the stored id again with the real latitude and longitude, so getData
 * must have run first for that id to be set. Both calls share isWork: while a request is pending,
 * either call reports the loading string through requestError instead of sending. onDestroy
 * cancels the pending post through requestHandle.
 */
package dorrabex;

import android.os.Bundle;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import delegate.IBaiduLocation;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.L;

abstract public class ActivityCircleCommentGetData extends ActivityCircleCommentSendMsg implements IBaiduLocation {
	private double d_lat;
	private double d_longitude;
	protected String str_qtid;
	private final String requestUrl = "miniblog/getBlogInfo.php";
	/**
	 * Handle of the most recent post, kept only so onDestroy can cancel it.
	 */
	private RequestHandle requestHandle;
	
	private Boolean isWork = false;
	/**
	 * Post id remembered from getData so the later location callback queries the same post; it
	 * stays empty until getData runs.
	 */
	private String n_id = "";
	protected int page = 1;
	protected int pagetotal = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected void getData(String nid) {
		// The id is stored before the busy check, so even a rejected call changes which post the
		// next location callback asks for.
		n_id = nid;
		if (isWork == false) {
			isWork = true;
			
			Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);
			
			Map<String, Object> body = new HashMap<String, Object>();
			// Zero coordinates are sent when no location is known yet.
			body.put("lat", 0);
			body.put("longitude", 0);
			body.put("nid", n_id);
			
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("validator", validator);
			args.put("body", body);
			
			Gson gson = new Gson();
			String s = gson.toJson(args);
			L.d(gson.toJson(body));
			requestNetworkData(s);
		} else {
			requestError(R.string.loading);
		}
	}

	@Override
	protected void requestNetworkData(String args) {
		String str_url = str_server + requestUrl;
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", args);
		// This override posts to responseHandler1 rather than the inherited responseHandler, and
		// records the handle for cancellation.
		requestHandle = client.post(str_url, params, responseHandler1);
	}
	
	@Override
	public void getBaiduLocaiton(double lat, double longitude, String province, String city, String district) {
		if (isWork == false) {
			isWork = true;
			
			Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);
			
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("lat", lat);
			body.put("longitude", longitude);
			body.put("nid", n_id);
			
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("validator", validator);
			args.put("body", body);
			
			Gson gson = new Gson();
			String s = gson.toJson(args);
			L.d(gson.toJson(body));
			requestNetworkData(s);
		} else {
			requestError(R.string.loading);
		}
	}
	
	/**
	 * 服务器回调
	 */
	protected AsyncHttpResponseHandler responseHandler1 = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			isWork = false;
			
			String str_jsonReturn;
			try {
				str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parser = new JsonParser();
				JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				L.i(jsObj.toString());
				requestFinish(jsObj);
			} catch (Exception e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			isWork = false;
			requestError(R.string.desc_server_error);
		}
	};
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The field nulled here is the inherited responseHandler; this class's own requests go
		// through responseHandler1 and are stopped by cancelling requestHandle.
		responseHandler = null;
		if (requestHandle != null) {
			// cancel(true) lets the request's running thread be interrupted.
			requestHandle.cancel(true);
		}
	}
}
