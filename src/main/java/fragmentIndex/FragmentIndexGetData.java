/*
 * Base fragment that loads page number page of the question list for one tag: getCacheData replays
 * the cached first page, then getData builds the JSON arguments and requestNetworkData POSTs them.
 * Both paths hand a parsed JSON object to the subclass's requestFinish, and network or parse
 * failures go to requestError(0). label must be set before onCreateView, because the cache key is
 * derived from it there.
 */
package fragmentIndex;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import basic.FragmentBasic;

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

public abstract class FragmentIndexGetData extends FragmentBasic {
	private final String requestUrl = "questionListByTagid.php";//请求URL地址
	private CacheUtil cache;
	protected int page = 1;//页码
	protected String label;//标签
	private String cacheID = "";//缓存ID
	protected String tag_name;
	public ImageView img_progressBar;



	/**
	 * 初始化信息 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		cache = new CacheUtil(getActivity());
		// Label "12" gives the key "questionListByTagid.php12", so each tag has its own cached
		// first page.
		cacheID = requestUrl+label;
		
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	/**
	 * 获取缓存数据
	 */
	protected synchronized void getCacheData(String label) {
		if (cache.CacheExists(cacheID)) {
			String cache_str = cache.getDataFromFile(cacheID);
			JsonParser parser = new JsonParser();
			try {
				JsonObject jsonResult = parser.parse(cache_str)
						.getAsJsonObject();
				requestFinish(jsonResult);
			} catch (Exception e) {
				// An entry that cannot be parsed is deleted so it is not read again; the network
				// request still follows.
				cache.deleteCache(cacheID);
				L.i("读取缓存异常：", e.toString());
			}
		}
		getData(label);
	}

	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		JsonObject jsObj = null;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parser = new JsonParser();
				jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				L.i(requestUrl, jsObj.toString());
				// 只缓存第一页的成功结果
				if (jsObj.get("state").getAsString().equals("200") && page == 1) {
					cache.saveDataToFile(cacheID, str_jsonReturn);
				}
				requestFinish(jsObj);
			} catch (Exception e) {
				// Any exception, including a body without a state field, is reported as error 0.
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
	 * 更新页面获取数据
	 */
	protected void getData(String label) {
		Map<String, Object> args = new HashMap<>();
		args.put("uname", UNAME);
		args.put("steganogram", PWD);
		args.put("guid", UGUID);
		args.put("uid", UID);
		// page goes out as a number; tid carries the label, which is empty for the all-questions
		// request.
		args.put("page", page);
		args.put("tid", label);

		Gson gson = new Gson();
		String s = gson.toJson(args);

		requestNetworkData(s);
	}

	@Override
	protected void requestNetworkData(String jsonStrArgs) {
		String str_url;
		// 标签为空时请求全部问题列表
		if(label.equals("")){
			str_url = SERVER_IP + "questionList.php";
		}else{
			str_url = SERVER_IP + requestUrl;
		}
		
		// A new AsyncHttpClient is created for each request, with the shared responseHandler
		// receiving the reply.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", jsonStrArgs);
		client.post(str_url, params, responseHandler);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		responseHandler = null;
	}

}
