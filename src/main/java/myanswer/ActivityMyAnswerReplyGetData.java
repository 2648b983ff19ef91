/*
 * Loads one question with its answers by posting the id held in str_qtid, and lets only one such
 * request run at a time. getData checks isWork and sends {"qtID": ...} through requestNetworkData
 * on the application's shared client. The handler parses the reply into requestFinish or calls
 * requestError with a string resource id. The isWork and responseHandler fields here are separate
 * from the same-named fields in ActivityMyAnswerReplySendMsg, so a fetch and a reply send each
 * have their own guard and handler.
 */
package myanswer;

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

import delegate.IBaiduLocation;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.L;

/**
 * 按问题ID获取问题及回答数据
 */
public abstract class ActivityMyAnswerReplyGetData extends
		ActivityMyAnswerReplySendMsg implements IBaiduLocation {

	private final String TAG = "ActivityAnswerReplyGetData";
	private final String requestUrl = "getAskByQTID_ex.php";
	private Boolean isWork = false;// 通过该变量确保任意时刻都只能有一次进行请求，以防重复请求
	private String n_id = "";
	private double d_lat, d_longitude;
	protected String str_qtid;

	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		// isWork is cleared first on success and on failure, so the next getData can go out. Only
		// an encoding failure or a body that is not a JSON object becomes requestError here.
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			isWork = false;
			String str_jsonReturn;
			try {
				str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parser = new JsonParser();
				L.i(TAG, str_jsonReturn);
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
	 * Sends only str_qtid, so a subclass must set it first. nid is stored in n_id even when the
	 * call is refused, and a call while a fetch is pending gets requestError(R.string.loading)
	 * instead of a second request.
	 */
	protected void getData(String nid) {
		n_id = nid;
		if (!isWork) {
			isWork = true;
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("qtID", str_qtid);

			Gson gson = new Gson();
			String s = gson.toJson(args);

			L.d(s);

			requestNetworkData(s);
		} else {
			requestError(R.string.loading);
		}
	}

	/**
	 * 网络请求发送
	 */
	@Override
	protected void requestNetworkData(String args) {

		String str_url = str_server + requestUrl;
		// Uses the client held by MainApplication instead of creating one for each call.
		AsyncHttpClient client = app.MainApplication.getInstance()
				.getAsyncHttpClient();

		RequestParams params = new RequestParams();
		params.add("args", args);
		client.post(str_url, params, responseHandler);

	}

	/**
	 * The location callback is accepted and ignored.
	 */
	@Override
	public void getBaiduLocaiton(double lat, double longitude, String province,
			String city, String district) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// super.onDestroy clears the superclass's own handler field; this line clears the handler
		// field of this class.
		responseHandler = null;
	}

}
