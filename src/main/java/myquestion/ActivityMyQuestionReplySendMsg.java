/*
 * Posts a reply to a question to answer.php and passes the server's JSON object to the subclass
 * through sendReplySuccess. sendReply packs the credentials, qtid and reply text into one JSON
 * args field. It refuses a second send while isWork is set, and the response handler clears that
 * flag before anything else. A response that is not a JSON object or cannot be decoded reports
 * R.string.replyError through requestError.
 */
package myquestion;

import android.os.Bundle;

import app.MainApplication;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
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

public abstract class ActivityMyQuestionReplySendMsg extends ActivityBasic {

	private final String requestUrl = "answer.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void sendReply(String content, String nid, String str_qtid) {
		// A call made during a send reports R.string.loading, and the content passed in is not
		// queued.
		if (!this.isWork) {
			this.isWork = true;

			Map<String, Object> args = new HashMap<String, Object>();
			args.put("uid", this.UID); //$NON-NLS-1$
			args.put("uname", this.UNAME); //$NON-NLS-1$
			args.put("guid", this.UGUID); //$NON-NLS-1$
			args.put("steganogram", this.PWD); //$NON-NLS-1$
			args.put("qtid", str_qtid); //$NON-NLS-1$
			args.put("asContent", content);

			Gson gson = new Gson();
			String s = gson.toJson(args);

			// A separate method keeps this request apart from requestNetworkData, which the
			// loading subclass overrides.
			this.requestNetworkDatasendReply(s);
		} else {
			this.requestError(R.string.loading);
		}

	}

	private Boolean isWork = false;

	protected void requestNetworkDatasendReply(String args) {

		String str_url = this.str_server + this.requestUrl;

		AsyncHttpClient client = MainApplication.getInstance()
				.getAsyncHttpClient();

		RequestParams params = new RequestParams();
		params.add("args", args);
		// this.responseHandler here reads this class's field even when a subclass declares a field
		// with the same name, because fields are not overridden.
		client.post(str_url, params, this.responseHandler);
	}

	/**
	 * 请求回调
	 */
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {

			// Cleared before parsing, so a failed parse still allows the next sendReply.
			ActivityMyQuestionReplySendMsg.this.isWork = false;
			try {

				String str_jsonReturn = new String(responseBody, "UTF-8");
				L.i(str_jsonReturn);

				JsonParser parser = new JsonParser();
				JsonElement jsElement = parser.parse(str_jsonReturn);
				// A valid reply that is not an object, such as a bare string or array, is reported
				// as a reply error instead of throwing.
				if (!jsElement.isJsonObject()) {
					requestError(R.string.replyError);
					return;
				}
				JsonObject jsObj = jsElement.getAsJsonObject();

				L.i(jsObj.toString());

				// The server's state field is not checked here; the subclass receives the whole
				// object.
				sendReplySuccess(jsObj);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				requestError(R.string.replyError);
			} catch (JsonParseException e) {
				e.printStackTrace();
				requestError(R.string.replyError);
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {

			ActivityMyQuestionReplySendMsg.this.isWork = false;

			// Transport failures report the generic server error. Only a response that cannot be
			// read reports R.string.replyError.
			requestError(R.string.desc_server_error);
		}

	};

	protected abstract void sendReplySuccess(JsonObject jsObj);

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.responseHandler = null;

	}

}
