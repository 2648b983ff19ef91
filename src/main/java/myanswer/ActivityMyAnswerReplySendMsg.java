/*
 * Posts an answer to a question to answer.php and hands the parsed reply to the abstract
 * sendReplySuccess. sendReply refuses to start while an earlier send is pending, tracked by
 * isWork, and reports R.string.loading instead. A transport failure maps to desc_server_error,
 * while an undecodable body or one that is not a JSON object maps to replyError.
 */
package myanswer;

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

public abstract class ActivityMyAnswerReplySendMsg extends ActivityBasic {

	private final String requestUrl = "answer.php";
	private Boolean isWork = false;// 通过该变量确保任意时刻都只能有一次进行请求，以防重复请求

	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// Cleared before parsing, so a reply that fails to parse still lets the user send
			// again.
			isWork = false;
			String str_jsonReturn;
			try {
				str_jsonReturn = new String(responseBody, "UTF-8");
				L.i(str_jsonReturn);
				JsonParser parser = new JsonParser();
				JsonObject jsObj = parser.parse(str_jsonReturn)
						.getAsJsonObject();
				L.i(jsObj.toString());
				// Receives any JSON object the server returns; checking its status is left to
				// sendReplySuccess.
				sendReplySuccess(jsObj);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				requestError(R.string.replyError);
			} catch (JsonParseException | IllegalStateException e) {
				e.printStackTrace();
				requestError(R.string.replyError);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			isWork = false;
			requestError(R.string.desc_server_error);
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 发送回答
	 */
	protected void sendReply(String content, String nid, String str_qtid) {
		// isWork is set here and cleared only at the top of the two callbacks.
		if (!isWork) {

			isWork = true;

			Map<String, Object> args = new HashMap<String, Object>();
			args.put("uid", UID);
			args.put("uname", UNAME);
			args.put("guid", UGUID);
			args.put("steganogram", PWD);
			args.put("qtid", str_qtid);
			// The answer text goes in asContent, together with the same credential fields the list
			// request sends.
			args.put("asContent", content);

			Gson gson = new Gson();
			String s = gson.toJson(args);

			requestNetworkDatasendReply(s);
		} else {
			requestError(R.string.loading);
		}

	}

	/**
	 * 成功后，返回的数据
	 */
	protected abstract void sendReplySuccess(JsonObject obj);

	protected void requestNetworkDatasendReply(String args) {

		String str_url = str_server + requestUrl;
		// Uses the application's shared client, as the question fetch in
		// ActivityMyAnswerReplyGetData does.
		AsyncHttpClient client = app.MainApplication.getInstance()
				.getAsyncHttpClient();

		RequestParams params = new RequestParams();
		params.add("args", args);
		client.post(str_url, params, responseHandler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only this class's handler field is cleared; the subclass clears its own same-named
		// field.
		responseHandler = null;
	}

}
