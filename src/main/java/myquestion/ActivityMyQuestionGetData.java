/*
 * Fetches the current user's question list from getAskListByUID.php one page at a time, for a
 * subclass that renders it through requestFinish and requestError. getCacheData first replays the
 * last saved first page and then calls getData in every case. getData posts the credentials and
 * page as one JSON args field. The response handler saves page 1 to the cache when state is 200
 * and passes every parsed response on. The subclass must set img_progressBar before any fetch
 * starts.
 */
package myquestion;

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

public abstract class ActivityMyQuestionGetData extends ActivityBasic {

	private final String TAG = "ActivityMyQuestionGetData";

	private final String requestUrl = "getAskListByUID.php";

	private CacheUtil cache;

	private String cacheID = "";

	/**
	 * 页数
	 */
	protected int page = 1;

	protected ImageView img_progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The cache is created before super.onCreate, so it exists when the subclass's onCreate
		// reaches getCacheData. The key is the endpoint name, so one file holds the saved page.
		this.cache = new CacheUtil(this);
		this.cacheID = this.requestUrl;
		super.onCreate(savedInstanceState);
	}

	/**
	 * 获取缓存数据
	 */
	protected synchronized void getCacheData() {
		if (this.cache.CacheExists(this.cacheID)) {
			String cache_str = cache.getDataFromFile(this.cacheID);
			JsonParser parser = new JsonParser();
			JsonObject jsonResult = null;
			try {
				// Any failure deletes the cached file so the next start skips it, including a
				// failure thrown inside the subclass's requestFinish.
				jsonResult = parser.parse(cache_str).getAsJsonObject();

				this.requestFinish(jsonResult);
			} catch (Exception e) {
				cache.deleteCache(this.cacheID);
				L.i("读取缓存异常：", e.toString());

			}
		}

		// Runs whether or not a cache was found, so cached rows are followed by fresh ones.
		this.getData();

	}

	protected void getData() {
		this.showImgProgressBar();

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("uname", this.UNAME); //$NON-NLS-1$
		args.put("steganogram", this.PWD); //$NON-NLS-1$
		args.put("guid", this.UGUID);
		args.put("uid", this.UID);
		// The same UID is sent as both uid and personUid.
		args.put("personUid", this.UID);

		args.put("page", this.page);
		Gson gson = new Gson();
		String s = gson.toJson(args);

		this.requestNetworkData(s);

	}

	@Override
	protected void requestNetworkData(String jsonStrArgs) {
		String str_url = this.str_server + this.requestUrl;
		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = new RequestParams();
		params.add("args", jsonStrArgs);
		client.post(str_url, params, this.responseHandler);
	}

	/**
	 * 请求回调
	 */
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		JsonObject jsObj = null;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

			try {

				String str_jsonReturn = new String(responseBody, "UTF-8");

				L.i(TAG, str_jsonReturn);

				JsonParser parser = new JsonParser();
				jsObj = parser.parse(str_jsonReturn).getAsJsonObject();

				// Only a state of 200 on page 1 is saved; later pages never reach the cache.
				if (jsObj.get("state").getAsString().equals("200")) {
					if (page == 1) {
						cache.saveDataToFile(cacheID, str_jsonReturn);
					}
				}

				// Called for every parsed response, whatever its state.
				requestFinish(jsObj);

			} catch (Exception e) {

				// Encoding errors, parse errors and rendering errors from requestFinish all end in
				// requestError(0).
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

	/**
	 * 加载正在加载
	 */
	protected void showImgProgressBar() {
		img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
	}

	/**
	 * 隐藏加载正在加载
	 */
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
