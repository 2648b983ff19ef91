/*
 * Sends a "like" for one post to the server and hands the parsed JSON reply to the subclass
 * through addLikeSuccess. addLike builds an args object of the form
 * {"validator":{uid,uname,pwd,uguid},"body":{"nid":...}} from the inherited credential fields.
 * requestNetworkDataAddLike posts that object as the single form field "args" to str_server plus
 * the relative path. responseHandler clears the busy flag, parses the reply, and either calls
 * addLikeSuccess or reports the server-error string through requestError.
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

abstract public class ActivityCircleAddLike extends ActivityCircleRemoveLike {
	private final String requestUrl = "miniblog/addLikeEx.php";
	
	/**
	 * Busy flag shared by addLike and both callbacks: it is set before posting and cleared only in
	 * onSuccess or onFailure, so a second addLike while a like is pending is dropped with no
	 * message.
	 */
	private Boolean isWork = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 点赞以后
	 * @param response
	 */
	abstract protected void addLikeSuccess(JsonObject response);
	
	/**
	 * 点赞
	 * @param nid 提交服务装NID
	 */
	protected void addLike(String nid) {
		if (isWork == false) {
			isWork = true;
			
			Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);
			
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("nid", nid);
			
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("validator", validator);
			args.put("body", body);
			
			Gson gson = new Gson();
			String s = gson.toJson(args);
			L.d(gson.toJson(body));
			
			requestNetworkDataAddLike(s);
		}
	}
	
	private void requestNetworkDataAddLike(String args) {
		String str_url = str_server + requestUrl;
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", args);
		// The shared client comes from MainApplication, and responseHandler is read at call time,
		// so the request must not be sent after onDestroy has cleared it.
		client.post(str_url, params, responseHandler);
	}
	
	/**
	 * 服务器回调
	 */
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The flag is cleared before parsing, so an undecodable or malformed reply still lets
			// the next like go through.
			isWork = false;
			
			String str_jsonReturn;
			try {
				str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parser = new JsonParser();
				// A reply that is valid JSON but not an object, such as an array, makes
				// getAsJsonObject throw IllegalStateException, which the second catch turns into
				// the server-error message.
				JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				L.i(jsObj.toString());
				addLikeSuccess(jsObj);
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
	protected void finalize() throws Throwable {
		super.finalize();
		System.out.println("析构函数。。。。。。。。。。。。。。。。。。。ActivityCircleAddLike");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Releases the handler reference on destroy; requestNetworkDataAddLike must not run after
		// this point.
		responseHandler = null;
	}
}
