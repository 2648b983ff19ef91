/*
 * Base for the screen shown after a question is posted. It posts the question id and chosen tag
 * ids as one JSON args field and hands the parsed reply to requestFinish. If the request fails, or
 * the reply cannot be parsed as a JSON object, requestError receives a string resource instead.
 * The response handler is created in the constructor and dropped in onDestroy.
 */
package toAsk;

import fragmentIndex.GoodAtInfoIndex;
import android.os.Bundle;

import app.MainApplication;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.L;

/**
 * 问题通过网络发送给其他用户 发送成功之后的相关数据请求。
 */
public abstract class ActivityToAskSuccessGetData extends ActivityBasic {
	private final String TAG = "ActivityToAskSuccessGetData";
	private String str_request = "getUIDByTidRand.php";
	protected AsyncHttpResponseHandler responseHandler;
	/**
	 * The subclass fills qt_id and my_list before requestNetworkData, which reads both.
	 */
	protected String qt_id, tagId;
	protected ArrayList<GoodAtInfoIndex> my_list;


	public ActivityToAskSuccessGetData() {
		// Built once per instance and reused for every page request.
		responseHandler = new AsyncHttpResponseHandler() {
			JsonObject jsObj = null;

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// The body is decoded as UTF-8; a reply that is not a JSON object throws from
					// getAsJsonObject and takes the same error path.
					String str_jsonReturn = new String(responseBody, "UTF-8");
					L.d(str_jsonReturn);
					
					JsonParser parser = new JsonParser();
					// requestFinish runs only after a successful parse. jsObj is a field that
					// outlives each call, so a parse failure returns before using it.
					jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				} catch (Exception e) {
					L.e(TAG, e.getMessage()
							+ ":获取标签三级列表失败");
					requestError(R.string.desc_no_persons);
					return;
				}
				requestFinish(jsObj);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				requestError(R.string.desc_server_error);
			}};
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void requestNetworkData(String args) {
		String str_requestURL = str_server + str_request;
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args",getJsonFromObject() );
		client.post(str_requestURL, params, responseHandler);
	}
	
	/**
	 * 用来获取JSON字符串
	 */
	private String getJsonFromObject() {
		// For tags with ids 3 and 7 and question 12 this yields
		// {"tagids":["3","7"],"questionId":"12"}; HashMap order may put the two keys either way.
		String []tagid=new String[my_list.size()];
		for(int i=0;i<my_list.size();i++){
			tagid[i]=my_list.get(i).getId();
		}
		
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("tagids", tagid);
		args.put("questionId", qt_id);
		
		Gson gson=new Gson();
		String s=gson.toJson(args);
		
		L.d("args" + "=" + s);

		return s;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		responseHandler = null;
	}
}
