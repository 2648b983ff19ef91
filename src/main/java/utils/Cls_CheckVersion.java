/*
 * Asks the server whether the installed app version needs an update and reports the answer to a
 * Handler. run builds the request JSON from the stored version, posts it and returns at once, and
 * the shared responseHandler later receives the reply. A parsed reply reaches backHandler as a
 * message whose data Bundle holds "status" and "mustUpdate", while a network or parse failure
 * arrives as an empty message with what = -100. isWork is true from run until either callback
 * fires.
 */
package utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.MainApplication;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class Cls_CheckVersion implements Runnable {
	Handler backHandler;
	Context context;
	private Boolean isWork = false;

	public Cls_CheckVersion(Handler h, Context context) {
		backHandler = h;
		this.context = context;
	}

	private void descVersion(JsonObject jsonObject_return) {

		int i = jsonObject_return.get("status").getAsInt(); // 主返回状态
		L.i("state=" + i);
		switch (i) {
		case 201:
			i = jsonObject_return.getAsJsonObject("body").get("mustUpdate")
					.getAsInt();
			break;
		default:
			break;
		}
	}

	/**
	 * One handler instance serves every request this object makes.
	 */
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			isWork = false;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				L.d(str_jsonReturn);

				JsonParser parser = new JsonParser();
				JsonObject obj_return = parser.parse(str_jsonReturn)
						.getAsJsonObject();
				L.d(obj_return.toString());

				int i = obj_return.get("status").getAsInt(); // 主返回状态
				// mustUpdate is read whatever the status is, so a reply without body.mustUpdate
				// throws and is reported as -100 like a failure.
				int mustUpdate = obj_return.getAsJsonObject("body")
						.get("mustUpdate").getAsInt(); // 更新策略

				// what stays 0, so receivers tell a result from the -100 failure by what alone.
				Message msg = new Message();
				Bundle bd = new Bundle();
				bd.putInt("status", i);
				bd.putInt("mustUpdate", mustUpdate);
				msg.setData(bd);
				backHandler.sendMessage(msg);

			} catch (Exception exp) {
				L.i("error=" + exp.getMessage());
				backHandler.sendEmptyMessage(-100);
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							  Throwable error) {
			L.i("error=" + error.getMessage());
			isWork = false;
			backHandler.sendEmptyMessage(-100);
		}

	};

	@Override
	public void run() {

		isWork = true;

		// The request becomes {"body":{"version":...,"modelNo":"android"}}, with version read from
		// the "app_version" preferences under key "version", or "" when absent.
		Map<String, Object> ags = new HashMap<String, Object>();
		Map<String, Object> argsBody = new HashMap<String, Object>();

		argsBody.put("version",
				SharedPreferencesUtil.getPrefString(context, "app_version", "", "version"));
		argsBody.put("modelNo", "android");

		ags.put("body", argsBody);

		Gson gson = new Gson();
		String s = gson.toJson(ags);

		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();

		// The base URL from the "ipconfig" preferences is joined directly to the script name, so
		// it must end with a slash.
		String strUrl = SharedPreferencesUtil.getPrefString(MainApplication.getInstance(), "URL", "", "ipconfig")
				+ "chkversion.php";

		L.d(strUrl);
		L.d(s);

		RequestParams params = new RequestParams();
		// The JSON travels as the form field "args", not as the raw POST body.
		params.put("args", s);

		// AsyncHttpClient takes the timeout in milliseconds, so this allows ten minutes.
		client.setTimeout(600000);
		client.post(strUrl, params, responseHandler);

	}

}
