/*
 * Posts a reply to a question to answer.php and passes the parsed JSON result to sendReplySuccess.
 * sendReply puts the inherited user fields, the question id and the reply text into one flat JSON
 * object, which is sent as the "args" form field. An isWork flag rejects overlapping sends with
 * the loading message. A reply that cannot be read as a JSON object reports replyError, while a
 * network failure reports the server-error message.
 */
package answer;

import android.os.Bundle;

import app.MainApplication;

import basic.ActivityBasic;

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

public abstract class ActivityAnswerReplySendMsg extends ActivityBasic{
	
	protected abstract void sendReplySuccess(JsonObject jsonObjectReturn);
	
	private final String requestUrl = "answer.php";
	/**
	 * Busy flag: set by sendReply and cleared at the start of both callbacks.
	 */
	private Boolean isWork = false;
	
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			isWork = false;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				L.i(str_jsonReturn);
				JsonParser parser     = new JsonParser();
				JsonObject jsObj      = parser.parse(str_jsonReturn).getAsJsonObject();
				L.i(jsObj.toString());
				sendReplySuccess(jsObj);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Decoding and parsing failures use the reply-specific message, unlike onFailure
				// below.
				requestError(R.string.replyError);
			} catch (JsonParseException | IllegalStateException e) {
				e.printStackTrace();
				requestError(R.string.replyError);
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
	
	/**
	 * Only content and str_qtid come from the arguments, giving for example
	 * {"uid":..,"uname":..,"guid":..,"steganogram":..,"qtid":"7","asContent":"text"}; nid is not
	 * added to the payload.
	 */
	protected void sendReply(String content,String nid,String str_qtid){
		if(!isWork){
			isWork = true;
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("uid",UID);
			args.put("uname",UNAME);
			args.put("guid",UGUID);
			// The inherited PWD value goes out under the key "steganogram".
			args.put("steganogram",PWD);
			args.put("qtid",str_qtid);
			args.put("asContent",content);

			Gson gson        = new Gson();  
			String s         = gson.toJson(args);
			L.d(s);
			requestNetworkDatasendReply(s);
		}else{
			// While a send is pending, the caller is told through requestError with the loading
			// message.
			requestError(R.string.loading);
		}
	}
	
	/**
	 * Posts without checking isWork, so a caller other than sendReply goes around the busy guard.
	 */
	protected void requestNetworkDatasendReply(String args){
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
