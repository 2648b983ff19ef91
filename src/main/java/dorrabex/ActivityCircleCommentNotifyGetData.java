/*
 * Loads one page of a post's follow list from getBlogFallowList.php and hands the parsed JSON to
 * the inherited requestFinish. getData builds a validator from the inherited credentials and a
 * body holding the post id and the current page, then requestNetworkData posts it as the form
 * field "args". isWork blocks overlapping requests and is cleared in both callbacks. Parse
 * failures and network failures both end in the server-error message.
 */
package dorrabex;

import android.os.Bundle;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.L;

abstract public class ActivityCircleCommentNotifyGetData extends ActivityCircleCommentSendMsg {
	private double d_lat;
	private double d_longitude;
	protected String str_qtid;
	private final String requestUrl = "miniblog/getBlogFallowList.php";
	
	private Boolean isWork = false;
	private String n_id = "";
	/**
	 * Page number sent with every request, starting at 1; nothing in this class changes it, so it
	 * stays at 1 unless a subclass advances it before calling getData again.
	 */
	protected int page = 1;
	protected int pagetotal = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected void getData(String nid) {
		// A call made while a request is pending is ignored without any message.
		if (isWork == false) {
			isWork = true;
			
			Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);
			
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("nid", nid);
			body.put("page", page);
			
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("validator", validator);
			args.put("body", body);
			
			Gson gson = new Gson();
			String s = gson.toJson(args);
			L.d(gson.toJson(body));
			requestNetworkData(s);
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
	
	/**
	 * 服务器回调
	 */
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			isWork = false;
			
			String str_jsonReturn;
			try {
				str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parser = new JsonParser();
				// Only decoding errors, JSON syntax errors, and a non-object reply
				// (IllegalStateException) are caught; an exception thrown from requestFinish
				// propagates.
				JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				L.i(jsObj.toString());
				requestFinish(jsObj);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
			} catch (JsonParseException | IllegalStateException e) {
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
		// Only the handler reference is dropped; no request handle is kept, so a post already in
		// flight is not cancelled.
		responseHandler = null;
	}
}
