package dorrabex;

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

public abstract class ActivityCircleCommentSendMsg extends ActivityBasic {

	private final String requestUrl = "miniblog/addFallowEx.php";
	private Boolean isWork = false;
	protected AsyncHttpResponseHandler responseHandler;

	public ActivityCircleCommentSendMsg() {
		responseHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				isWork = false;
				String str_jsonReturn;
				try {
					str_jsonReturn = new String(responseBody, "UTF-8");
					L.i(str_jsonReturn);
					JsonParser parser = new JsonParser();
					JsonObject jsObj = parser.parse(str_jsonReturn)
							.getAsJsonObject();
					L.i(jsObj.toString());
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
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	protected void sendReply(String content,String nid) {
		if (!isWork) {
			isWork = true;
			Map<String, Object> map = new HashMap<String, Object>();
			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("uid", UID);
			map1.put("uname", UNAME);
			map1.put("pwd", PWD);
			map1.put("uguid", UGUID);
			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("nid",nid);
			map2.put("fcontent",content);
			map.put("validator", map1);
			map.put("body", map2);
			Gson gson = new Gson();
			String s = gson.toJson(map);
			L.d(gson.toJson(map2));
			// 网络请求
			requestNetworkDatasendReply(s);
		} else {
			requestError(R.string.loading);
		}
	}

	protected void requestNetworkDatasendReply(String args) {
		String str_url = new StringBuilder(String.valueOf(str_server)).append(requestUrl)
				.toString();

		AsyncHttpClient client = MainApplication.getInstance()
				.getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", args);
		client.post(str_url, params, responseHandler);
	}

	protected abstract void sendReplySuccess(JsonObject jsonObject);

	@Override
	public void onDestroy() {
		super.onDestroy();
		responseHandler = null;
	}
}
