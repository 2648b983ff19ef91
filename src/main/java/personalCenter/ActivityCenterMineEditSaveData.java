/*
 * Base activity that submits profile changes. saveData wraps the caller's field map together with
 * the login credentials into one JSON object. requestNetworkData posts that object as the form
 * field "args" to updUserInfo_ex.php. responseHandler parses the reply and passes it to the
 * subclass's requestFinish. The isWork flag lets only one request run at a time, the waiting
 * dialog is shown while that request runs, and errors go to requestError with
 * R.string.desc_server_error.
 */
package personalCenter;

import android.os.Bundle;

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

/**
 * 个人中心--我的资料编辑页面内容提交的公共类
 * */
public abstract class ActivityCenterMineEditSaveData extends ActivityBasic {
	private String str_requestName = "updUserInfo_ex.php";
	
	/**
	 * True from the post until either callback runs; a save requested meanwhile is dropped without
	 * any message.
	 */
	private Boolean isWork = false;

	public ActivityCenterMineEditSaveData() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 提交资料数据
	 * 
	 */
	protected void saveData(Map<String, String> argsBody) {
		// 发送的数据格式，{"validator":{"uid":,"uname":,"pwd":,"uguid":},"body":{...}}
		Map<String, Object> validator = new HashMap<String, Object>();
		validator.put("uid", UID);
		validator.put("uname", UNAME);
		validator.put("pwd", PWD);
		validator.put("uguid", UGUID);

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("validator", validator);
		args.put("body", argsBody);

		Gson gson = new Gson();
		String argsJson = gson.toJson(args);
		requestNetworkData(argsJson);
	}

	// 请求网络数据
	@Override
	protected void requestNetworkData(String args) {
		if (!isWork) {
			watingDialog.show();
			isWork = true;
			String str_requestURL = str_server + str_requestName;
			// A new client is created for each request, so no client settings or state carry over
			// between saves.
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("args", args);
			client.post(str_requestURL, params, responseHandler);
		}
	}

	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Cleared and the dialog hidden before parsing, so a bad body still lets the user save
			// again.
			isWork = false;
			watingDialog.hide();
			try {
				String str_Return = new String(responseBody, "UTF-8");
				L.i("updUserInfo:" + str_Return);
				JsonParser parser = new JsonParser();
				// Malformed JSON, or a top-level array or primitive, throws here and ends in
				// requestError instead of requestFinish.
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
			watingDialog.hide();
			isWork = false;
			requestError(R.string.desc_server_error);
		}
	};

	/**
	 * 页面销毁时释放网络回调。
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only clears the field; a request already posted still calls back into the handler it was
		// given.
		responseHandler = null;
	}
}
