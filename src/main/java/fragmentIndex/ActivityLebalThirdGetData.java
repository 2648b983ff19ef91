/*
 * Base activity that loads the third-level tag list for tagId, first from a local cache and then
 * from the getNavTagsLeaf.php endpoint, passing each parsed JSON object to the subclass's
 * requestFinish. getCacheData is the entry point: it replays any cached response, shows the
 * progress image and starts the POST. The response handler hides the progress image and saves each
 * successfully parsed response to the cache, while isWork keeps at most one request in flight.
 * Subclasses must set tagId and img_progressBar before calling getCacheData.
 */
package fragmentIndex;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.MainApplication;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import delegate.IBaiduLocation;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.CacheUtil;
import utils.L;

/**
 * 获取三级标签列表数据
 *
 */
public abstract class ActivityLebalThirdGetData extends ActivityBasic implements IBaiduLocation {
	private final String TAG = "ActivityAllLabelsGetData";
	private final String str_requestName = "getNavTagsLeaf.php"; // 请求API
	/**
	 * Set when a POST starts and cleared in both callbacks; while it is true, further
	 * requestNetworkData calls do nothing.
	 */
	private Boolean isWork = false;
	protected AsyncHttpResponseHandler responseHandler;



	public ActivityLebalThirdGetData() {
		responseHandler = new AsyncHttpResponseHandler() {
			JsonObject jsObj = null;
			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				hiddenImgProgressBar();
				isWork = false;
				try {
					String str_jsonReturn = new String(responseBody, "UTF-8");
					L.d("标签三级列表=="+str_jsonReturn);
					JsonParser parser = new JsonParser();
					jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
					
					// The key joins endpoint, tag id and user id, so tag "12" for user "5" gives
					// "getNavTagsLeaf.php125"; it is written only after parsing succeeded and
					// before requestFinish.
					cache.saveDataToFile(str_requestName+tagId+UID, str_jsonReturn);
					
				} catch (Exception e) {
					L.e(TAG, e.getMessage() + ":获取标签三级列表失败");
					// A body that is not a JSON object, or a failed cache write, ends here with
					// requestError.
					requestError(R.string.desc_no_persons);
				}
				if (jsObj != null) {
					requestFinish(jsObj);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				isWork = false;
				hiddenImgProgressBar();
				requestError(R.string.desc_server_error);
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cache = new CacheUtil(this);
	}

	@Override
	public synchronized void requestNetworkData(String jsonStrArgs) {
		if (!isWork) {
			isWork = true;
			String str_requestURL = str_server + str_requestName;
			AsyncHttpClient client = MainApplication.getInstance()
					.getAsyncHttpClient();
			RequestParams params = new RequestParams();
			// The jsonStrArgs argument is not used; the args form field always carries the JSON
			// built by getJsonFromObject.
			params.add("args", getJsonFromObject());
			client.post(str_requestURL, params, responseHandler);
		}
	}
	private CacheUtil cache;

	// 根据UID获取缓存
	protected void getCacheData() {
		// Cached data is shown first and a fresh request is started afterwards in every case; a
		// cache entry that fails to parse is only logged.
		if (cache.CacheExists(str_requestName+tagId+UID)) {
			String str_c = cache.getDataFromFile(str_requestName+tagId+UID);
			JsonParser parser = new JsonParser();
			try {
				JsonObject jsObj = parser.parse(str_c).getAsJsonObject();
				requestFinish(jsObj);
			} catch (Exception e) {
				System.out.println(e.toString());
				L.e(TAG, e.getMessage() + "");
			}
		}
		showImgProgressBar();
		requestNetworkData(null);
	}

	protected Boolean getIsWork() {
		return isWork;
	}

	protected String tagId ;
	protected String tagName ;
	private double d_lat;
	private double d_longitude;
	protected ImageView img_progressBar;

	/**
	 * 更新页面获取数据
	 */
	private String getJsonFromObject() {
		Map<String, Object> args = new HashMap<>();
		args.put("uid", UID);
		args.put("uname", UNAME);
		args.put("steganogram", PWD);
		args.put("guid", UGUID);
		args.put("tagid", tagId);

		Gson gson = new Gson();
		String s = gson.toJson(args);

		return s;
	}

	/**
	 * 定位回调，记录经纬度后请求数据
	 */
	@Override
	public void getBaiduLocaiton(double lat, double longitude,
			String province, String city, String district) {
		d_lat = lat;
		d_longitude = longitude;
		// A location fix also triggers a request, which is skipped if one is already running; the
		// coordinates are stored but getJsonFromObject does not send them.
		requestNetworkData(null);
	}

	public void showImgProgressBar() {
		img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
	}

	public void hiddenImgProgressBar() {
		img_progressBar.setVisibility(View.GONE);
		aDrawable.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		responseHandler = null;
		
	}

}
