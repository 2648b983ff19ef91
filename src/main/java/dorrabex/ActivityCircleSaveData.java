/*
 * Posts a text entry and its attachment IDs to the server's miniblog/addblog.php endpoint and
 * passes the parsed JSON reply to subclasses. saveData builds a JSON args string from the
 * inherited UID, UNAME, PWD and UGUID values plus the body. requestNetworkData then posts that
 * string, and responseHandler turns the reply into a call to requestFinish or requestError. The
 * isWork flag blocks a second save until the current request succeeds or fails.
 */
package dorrabex;

import android.os.Bundle;
import android.util.Log;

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
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import utils.L;

/**
 * 保存数据
 */
public abstract class ActivityCircleSaveData extends ActivityBasic {
	/**
	 * Set when a save is sent and cleared in both handler callbacks; while it is true, further
	 * saveData calls do nothing.
	 */
	private Boolean isWork = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 保存数据
	 * @param ncontent：内容文本
	 * @param attid：附件ID
	 */
	protected void saveData(String ncontent, List<String> attid) {
		if (!isWork) {
			isWork = true;
			watingDialog.show();

			// Joins the IDs with commas and no trailing separator, e.g. ["7","9","12"] gives
			// "7,9,12", and an empty list gives "".
			int length = attid.size();
			StringBuffer buf = new StringBuffer("");
			if (length > 0) {
				buf.append(attid.get(0));
			}
			for (int i = 1; i < length; i++) {
				buf.append(',');
				buf.append(attid.get(i));
			}

			Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);

			Map<String, Object> argsBody = new HashMap<String, Object>();
			argsBody.put("ncontent", ncontent);
			argsBody.put("attidstr", buf.toString());
			// The server expects one object holding validator and body keys, e.g.
			// {"validator":{...},"body":{"ncontent":"hi","attidstr":"7,9"}}.
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("validator", validator);
			args.put("body", argsBody);
			Gson gson = new Gson();
			String s = gson.toJson(args);
			// 只记录请求体，不记录登录凭据
			Log.i("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", gson.toJson(argsBody));
			requestNetworkData(s);
		}
	}

	@Override
	protected void requestNetworkData(String args) {
		String str_requestURL = str_server + "miniblog/addblog.php";
		AsyncHttpClient client = MainApplication.getInstance()
				.getAsyncHttpClient();
		RequestParams params = new RequestParams();
		// The whole JSON text travels as a single form field named args.
		params.put("args", args);
		client.post(str_requestURL, params, responseHandler);
	}

	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// The flag is cleared before parsing, so a malformed reply still allows another save.
			watingDialog.hide();
			isWork = false;
			try {
				// 1>>>用字符串创建JSON对象
				String str_Return = new String(responseBody, "UTF-8");
				L.i("返回值" + str_Return);
				JsonParser parser = new JsonParser();
				// getAsJsonObject throws IllegalStateException when the reply parses to an array
				// or a primitive, which is caught below.
				JsonObject jsonResult = parser.parse(str_Return)
						.getAsJsonObject();
				requestFinish(jsonResult);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				// An encoding failure or a reply that is not a JSON object is reported as a
				// server error.
				requestError(R.string.desc_server_error);
			} catch (JsonParseException e2) {
				e2.printStackTrace();
				requestError(R.string.desc_server_error);
			} catch (IllegalStateException e3) {
				e3.printStackTrace();
				requestError(R.string.desc_server_error);
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			isWork = false;
			watingDialog.hide();
			requestError(R.string.desc_server_error);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		responseHandler = null;
	}
}
