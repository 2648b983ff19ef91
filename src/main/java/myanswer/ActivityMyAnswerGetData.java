/*
 * Fetches pages of question records for the user's uid from the server and keeps a file cache of
 * page 1. getCacheData replays a stored response through requestFinish, then always calls getData.
 * getData builds a JSON args map and posts it through requestNetworkData to responseHandler. A
 * successful response is cached only when its state is "200" and page is 1, and it goes to
 * requestFinish either way. A transport failure, a parse failure or any exception in requestFinish
 * ends in requestError(0). Subclasses supply requestFinish and requestError and must set
 * img_progressBar before any request is made.
 */
package myanswer;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import basic.ActivityBasic;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.CacheUtil;
import utils.L;

/**
 * 我的回答列表的网络请求与缓存读取
 */
public abstract class ActivityMyAnswerGetData extends ActivityBasic {

	private final String TAG = "ActivityMyQuestionGetData";
	private CacheUtil cache;
	protected ImageView img_progressBar;
	private final String requestUrl = "getAnswerQuestionListByUID.php";
	private String cacheID = "";
	/**
	 * A 1-based page number shared with the subclass; requestFinish and the cache write both treat
	 * 1 as a fresh first page.
	 */
	protected int page = 1;

	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		JsonObject jsObj = null;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			hiddenImgProgressBar();
			String str_jsonReturn;
			try {
				str_jsonReturn = new String(responseBody, "UTF-8");
				L.i(TAG, str_jsonReturn);
				JsonParser parser = new JsonParser();
				jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				if (jsObj.get("state").getAsString().equals("200")) {
					// Only the first page is cached, so a cold start replays page 1 and later
					// pages always come from the server.
					if (page == 1)
						cache.saveDataToFile(cacheID, str_jsonReturn);// 缓存数据
				}
				requestFinish(jsObj);
			} catch (Exception e) {
				System.out.println(e.toString());
				requestError(0);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			requestError(0);
		}

	};

	/**
	 * This runs before the subclass's getCacheData, so cache and cacheID are set by then. cacheID
	 * is the URL and the user's uid, apart from the key another person's answers use.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		cache = new CacheUtil(this);

		super.onCreate(savedInstanceState);

		// Example: with UID 42 the key is "getAnswerQuestionListByUID.php#42".
		cacheID = requestUrl + "#" + UID;
	}

	/**
	 * 读取缓存中的数据
	 */
	protected synchronized void getCacheData() {
		if (cache.CacheExists(cacheID)) {
			String cache_str = cache.getDataFromFile(cacheID);

			JsonParser parser = new JsonParser();
			try {

				JsonObject jsonResult = parser.parse(cache_str).getAsJsonObject();
				requestFinish(jsonResult);

			} catch (Exception e) {
				// An unreadable cache file is removed so the next start does not fail on it again;
				// getData below still runs.
				cache.deleteCache(cacheID);
				L.i("读取缓存异常：", e.toString());
			}
		}

		getData();
	}

	/**
	 * 利用Gson类，自动生成json串<br>
	 * 调用此类函数，前提是，本地已经有相关信息，之前已经登陆过系统
	 */
	protected void getData() {

		showImgProgressBar();

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("uname", UNAME);
		args.put("steganogram", PWD);
		args.put("guid", UGUID);
		args.put("uid", UID);
		// personUid repeats UID, so the list requested is the caller's own.
		args.put("personUid", UID);
		args.put("page", page);

		Gson gson = new Gson();
		String s = gson.toJson(args);

		requestNetworkData(s);
	}

	@Override
	protected void requestNetworkData(String jsonStrArgs) {

		showImgProgressBar();
		String str_url = str_server + requestUrl;
		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = new RequestParams();
		// The whole JSON string is sent in one form field named "args".
		params.add("args", jsonStrArgs);
		client.post(str_url, params, responseHandler);

	}

	/**
	 * 显示加载动画
	 */
	protected void showImgProgressBar() {
		img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
	}

	/**
	 * 隐藏加载动画
	 */
	protected void hiddenImgProgressBar() {
		img_progressBar.setVisibility(View.GONE);
		aDrawable.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the field affects only later reads of it; a handler already passed to post is
		// that object itself, not this field.
		responseHandler = null;
	}

}
