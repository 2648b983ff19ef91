/*
 * Base activity that fetches one page of chat messages about a question between two users from the
 * server. Subclasses set question_id and page, then call getData with the sender and receiver
 * uids. getData packs these into one JSON string, and getChatFromNet posts it to the inherited
 * str_server address plus the endpoint name. The shared responseHandler clears the busy flag
 * first. It then passes the parsed JSON object to requestFinish, or passes the server-error string
 * resource to requestError.
 */
package answer.chat;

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

/**
 * 根据uid获取聊天数据
 *
 */
public abstract class ActivityGetChatFromNet extends ActivityBasic {
	private final String TAG = "ActivityGetChatFromNet";
	/**
	 * 获取聊天信息时的参数uid
	 */
	protected String qt_uid;
	/**
	 * 聊天对应的问题id
	 */
	protected String question_id;
	/**
	 * 如果是发问题的查看回答聊天记录，这里为回答者的uid，如果是回答者查看聊天时，这里为发问题者的uid
	 */
	protected String others_uid;
	private final String requestUrl = "getChatInfo_ex.php";// 请求地址
	/**
	 * True from getData until the handler runs. While it is true, further getData calls are
	 * ignored, so only one request is in flight at a time.
	 */
	private Boolean isWork = false;// 服务器是否在工作
	private double d_lat;// 纬度
	private double d_longitude;// 经度
	private String n_id = "1";// nid
	protected int page = 1;// 分页
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Cleared before parsing, so requestFinish may start the next page request itself.
			isWork = false;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parser = new JsonParser();
				L.i(TAG, str_jsonReturn);
				// getAsJsonObject throws IllegalStateException when the body is valid JSON but not
				// an object, for example an array; the catch below handles that case.
				JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				L.i(jsObj.toString());
				requestFinish(jsObj);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				requestError(com.app.askschoolfellow.R.string.desc_server_error);
			} catch (JsonParseException | IllegalStateException e) {
				e.printStackTrace();
				requestError(com.app.askschoolfellow.R.string.desc_server_error);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			isWork = false;
			requestError(com.app.askschoolfellow.R.string.desc_server_error);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 从服务器获取数据
	 */
	protected void getData(String s1, String s2) {
		if (!isWork) {
			isWork = true;
			// 填充参数
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("fromuid", s1);
			args.put("receiveuid", s2);
			// Gson writes this as a number, so two becomes "page":2 in the JSON, not a string.
			args.put("page", page);
			args.put("qid", question_id);
			Gson gson = new Gson();
			String s = gson.toJson(args);
			L.d(s);
			getChatFromNet(s);
		}
	}

	/**
	 * 使用json串请求网络
	 * 
	 * @param args
	 *            参数是json串
	 */
	protected void getChatFromNet(String args) {
		// 服务器地址拼接
		String str_url = str_server + requestUrl;
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		// The whole JSON string is sent as a single form field named args.
		params.add("args", args);
		client.post(str_url, params, responseHandler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		responseHandler = null;
	}
}
