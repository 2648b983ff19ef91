/*
 * Sends a "remove like" request for a post and passes the parsed JSON reply to subclasses through
 * removeLikeSuccess. removeLike wraps the inherited user credentials under "validator" and the
 * post id under "body". It then posts the Gson text as the "args" field to
 * miniblog/removeLike.php. An isWork flag ignores calls while a request is pending, and parse or
 * network failures report the server-error message through requestError.
 */
package answer;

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

public abstract class ActivityAnswerRemoveLike extends BasciActivityAnswerNearby{
	
	protected abstract void removeLikeSuccess(JsonObject jsonObjectReturn);
	
	private final String requestUrl = "miniblog/removeLike.php";
	/**
	 * Busy flag: set when removeLike sends and cleared first thing in onSuccess and onFailure.
	 */
	private Boolean isWork = false;
	
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			isWork = false;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parser     = new JsonParser();
				// getAsJsonObject throws IllegalStateException for an array or primitive reply,
				// which the second catch turns into requestError.
				JsonObject jsObj      = parser.parse(str_jsonReturn).getAsJsonObject();
				L.i(jsObj.toString());
				removeLikeSuccess(jsObj);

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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected void removeLike(String mbTID) {
		// Calls made while a request is pending are dropped without any feedback.
		if(!isWork){
			isWork = true;
			Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);

			Map<String, Object> body = new HashMap<String, Object>();
			// The id is sent under the key "nid", the same key addLike uses.
			body.put("nid", mbTID);

			Map<String, Object> args = new HashMap<String, Object>();
			args.put("validator", validator);
			args.put("body", body);

			Gson gson        = new Gson();
			String s         = gson.toJson(args);
			L.d(s);
			requestNetworkDataRemoveLike(s);
		}
	}
	
	/**
	 * This method is protected and does not check isWork, so a subclass calling it directly goes
	 * around the busy guard.
	 */
	protected void requestNetworkDataRemoveLike(String args){
		String str_url    = str_server+requestUrl;
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", args);
		client.post(str_url, params ,responseHandler); 
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		responseHandler = null;
	}

}
