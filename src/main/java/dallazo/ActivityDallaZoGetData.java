/*
 * Abstract base that fetches one person's paged answer list from getAnswerQuestionListByUID.php
 * and keeps the page-1 reply in a file cache keyed by that person. Subclasses must set person_id
 * before calling super.onCreate and img_progressBar before any getData call. They receive parsed
 * replies through requestFinish and failures through requestError. getCacheData replays the cached
 * reply first and then always starts a network fetch.
 */
package dallazo;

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
 * 
 * 他人回答演示 基类，负责获取数据与缓存
 * 
 */
public abstract class ActivityDallaZoGetData extends ActivityBasic {

	private final String TAG = "ActivityMyQuestionGetData";

	/** 查询他人回答的地址 **/
	private final String requestUrl = "getAnswerQuestionListByUID.php";

	private CacheUtil cache;

	/**
	 * Becomes "getAnswerQuestionListByUID.php#<person_id>", so each person gets a separate cache
	 * entry.
	 */
	private String cacheID = "";

	/** 他人的id **/
	protected String person_id;

	/** 加载圈 **/
	protected ImageView img_progressBar;

	/** 提交参数 **/
	protected int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		cache = new CacheUtil(this);
		// person_id is read only here; changing it later does not change which cache entry is
		// used.
		cacheID = requestUrl + "#" + person_id;
		super.onCreate(savedInstanceState);
	}

	/**
	 * 读取缓存，获取缓存下的jsonobject
	 */
	protected synchronized void getCacheData() {
		// If the cached text fails to parse, or requestFinish throws on it, the entry is deleted.
		// Either way the network fetch below still runs.
		if (cache.CacheExists(cacheID)) {
			String cache_str = cache.getDataFromFile(cacheID);
			JsonParser parser = new JsonParser();
			try {
				JsonObject jsonResult = parser.parse(cache_str)
						.getAsJsonObject();
				requestFinish(jsonResult);
			} catch (Exception e) {
				cache.deleteCache(cacheID);
				L.i("读取缓存异常：", e.toString());
			}
		}
		getData();
	}

	protected void getData() {
		showImgProgressBar();

		// The map goes into JSON and is sent as the single form field "args". It carries the
		// signed-in user's fields from ActivityBasic together with personUid and the current page.
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("uname", UNAME);
		args.put("steganogram", PWD);
		args.put("guid", UGUID);
		args.put("uid", UID);
		args.put("personUid", person_id);
		args.put("page", page);

		Gson gson = new Gson();
		String s = gson.toJson(args);

		requestNetworkData(s);
	}

	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		JsonObject jsObj = null;

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				L.i(TAG, str_jsonReturn);
				JsonParser parser = new JsonParser();
				jsObj = parser.parse(str_jsonReturn).getAsJsonObject();

				// Only a page-1 reply with state "200" is written to the cache. requestFinish
				// still gets every reply that parses, whatever its state, and any exception there
				// or in parsing becomes requestError(0).
				if (jsObj.get("state").getAsString().equals("200")) {
					if (page == 1) {
						cache.saveDataToFile(cacheID, str_jsonReturn);
					}
				}

				requestFinish(jsObj);
			} catch (Exception e) {
				System.out.println(e.toString());
				requestError(0);
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			requestError(0);
		}

	};

	@Override
	protected void requestNetworkData(String jsonStrArgs) {
		String str_url = str_server + requestUrl;
		// A new client is made for each request, unlike the chat base, which reuses the
		// application's shared client.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", jsonStrArgs);
		client.post(str_url, params, responseHandler);

	}

	protected void showImgProgressBar() {
		img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
	}

	protected void hiddenImgProgressBar() {
		img_progressBar.setVisibility(View.GONE);
		aDrawable.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		responseHandler = null;
	}

}
