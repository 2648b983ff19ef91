/*
 * Abstract base that publishes a short post. saveData joins the attachment ids into one
 * comma-separated string, wraps it with the text and the user's credentials as {"validator",
 * "body"} JSON, and posts it as the args field to miniblog/addblog.php. responseHandler decodes
 * the UTF-8 reply, parses it as a JSON object and passes it to requestFinish, reporting decode and
 * parse failures through requestError. isWork keeps a second call from sending while a request is
 * outstanding.
 */
package toAsk;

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
 * 提交发布问题类
 */
public abstract class ActivityToAskSaveData extends ActivityBasic {
	/**
	 * Set at the start of saveData and cleared in both callbacks.
	 */
	private Boolean isWork = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 保存数据
	 * @param ncontent 内文_描述<BR>
	 * @param attid id<BR>
	 */
	protected void saveData(String ncontent, List<String> attid) {
		if (isWork)
			return;
		isWork = true;
		watingDialog.show();
		// For example, ["7","9","12"] gives "7,9,12", one id gives just that id, and an empty list
		// gives "".
		int length = attid.size();
		StringBuffer buf = new StringBuffer("");
		if (length > 0){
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
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("validator", validator);
		args.put("body", argsBody);
		Gson gson = new Gson();
		String s = gson.toJson(args);
		Log.i("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", gson.toJson(argsBody));
		requestNetworkData(s);
	}

	@Override
	protected void requestNetworkData(String args) {
		String str_requestURL = str_server + "miniblog/addblog.php";
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("args", args);
		client.post(str_requestURL, params, responseHandler);
	}
	

	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			watingDialog.hide();
			isWork = false;
			String str_Return;
			try {
 				str_Return = new String(responseBody, "UTF-8");
 				
				L.i("返回值"+str_Return);
				JsonParser parser = new JsonParser();
				JsonObject jsonResult = parser.parse(str_Return).getAsJsonObject();
				requestFinish(jsonResult);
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
			watingDialog.hide();
			requestError(R.string.desc_server_error);
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The handler reference is dropped when the activity is destroyed.
		responseHandler = null;
	}
}
