/*
 * Abstract base for screens that can withdraw the user's like from a circle post. removeLike sends
 * the usual validator plus a body holding only nid to miniblog/removeLike.php. A reply that parses
 * as a JSON object goes to the subclass's removeLikeSuccess, while transport and parse failures go
 * to requestError. isWork allows only one such request at a time.
 */
package dorrabex;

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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.L;

public abstract class ActivityCircleRemoveLike extends ActivityDorraBexGetData {
	
	private final String requestUrl = "miniblog/removeLike.php";
	private Boolean isWork = false; //是否正在工作
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void removeLike(String nid) {
		// A call made while a request is pending is dropped, not queued. isWork is cleared at the
		// top of both callbacks, before any parsing.
		if (!isWork) {
			isWork = true;
			Map<String, Object> validator = new HashMap<String, Object>();//创建validator对象
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);
			Map<String, Object> body = new HashMap<String, Object>();//创建body对象并添加数据
			body.put("nid", nid);
			Map<String, Object> args = new HashMap<String, Object>();//创建总的call对象
			args.put("validator", validator);
			args.put("body", body);
			Gson gson = new Gson();
			String s = gson.toJson(args);
			L.d(gson.toJson(body));
			requestNetworkDataRemoveLike(s);
		}
	}
	
	protected void requestNetworkDataRemoveLike(String args) {
		String str_url = str_server + requestUrl;
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", args);
		client.post(str_url, params, responseHandler);
	}

    /**
     * 移除赞成功
     * @param jsonObjectReturn
     */
	protected abstract void removeLikeSuccess(JsonObject jsonObjectReturn);
	
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			isWork = false;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				L.i(str_jsonReturn);
				JsonParser parser = new JsonParser();
				JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				L.i(jsObj.toString());
				removeLikeSuccess(jsObj);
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
			requestError(R.string.desc_server_error);
		}
	};
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		System.out.println("析构函数。。。。。。。。。。。。。。。。。。。。。ActivityCircleRemoveLike");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy. A request already posted keeps the handler object that
		// client.post received.
		responseHandler = null;
	}
}
