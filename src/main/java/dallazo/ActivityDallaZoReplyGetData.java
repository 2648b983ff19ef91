/*
 * Abstract base for the chat screen. It posts the asker's uid, the other user's uid, the page and
 * the question id to getChatInfo_ex.php through the application's shared AsyncHttpClient. Replies
 * that parse are handed to requestFinish, and failures go to requestError with a string resource
 * id. isWork lets only one request run at a time, and subclasses must set the ids and
 * img_progressBar before getData.
 */
package dallazo;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import delegate.IBaiduLocation;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.L;

/**
 * 
 * 
 * 他人回答的聊天基类
 * 
 */
public abstract class ActivityDallaZoReplyGetData extends
		ActivityDallaZoReplySendMsg implements IBaiduLocation {

	private final String TAG = "ActivityAnswerReplyGetData";

	/** 获取数据地址 **/
	private final String requestUrl = "getChatInfo_ex.php";

	/**
	 * True from the moment a request is sent until its success or failure callback runs. While it
	 * is true, getData sends nothing.
	 */
	private Boolean isWork = false;

	private String n_id = "1";

	protected int page = 1;

	/** 获取图对于的圈圈 **/
	protected ImageView img_progressBar;

	/** 他人发出消息uid **/
	protected String others_uid;

	/** 问题主uid **/
	protected String qt_uid;

	/** 问题id **/
	protected String qtid;

	private double d_lat, d_longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 获取数据，并进行验证
	 */
	protected void getData() {
		// The spinner is shown even when the request is refused; the subclass's requestError hides
		// it again.
		showImgProgressBar();

		if (!isWork) {
			isWork = true;

			Map<String, Object> args = new HashMap<String, Object>();
			// fromuid carries the asker and receiveuid the other user; neither is checked for null
			// before sending.
			args.put("fromuid", qt_uid);
			args.put("receiveuid", others_uid);
			args.put("page", page);
			args.put("qid", qtid);

			Gson gson = new Gson();
			String s = gson.toJson(args);
			L.d(s);

			requestNetworkData(s);
		} else {
			// A call made while busy is rejected at once with R.string.loading, and nothing is
			// sent.
			requestError(R.string.loading);
		}

	}

	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// Cleared before requestFinish runs, so the flag is released even when parsing fails.
			isWork = false;
			// called when response HTTP status is "200 OK"
			String str_jsonReturn;
			try {
				str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parser = new JsonParser();
				L.i(TAG, str_jsonReturn);
				JsonObject jsObj = parser.parse(str_jsonReturn)
						.getAsJsonObject();
				L.i(jsObj.toString());
				requestFinish(jsObj);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
			} catch (JsonParseException | IllegalStateException e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			isWork = false;
			requestError(R.string.desc_server_error);
		}

	};

	@Override
	protected void requestNetworkData(String args) {
		String str_url = str_server + requestUrl;
		// Reuses the application-wide client rather than creating one for each call.
		AsyncHttpClient client = MainApplication.getInstance()
				.getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", args);
		client.post(str_url, params, responseHandler);
	}

	/**
	 * Location updates are accepted and ignored.
	 */
	@Override
	public void getBaiduLocaiton(double lat, double longitude,
			String province, String city, String district) {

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
		// Clears the field once the activity is destroyed; getData calls made after this would
		// post with a null handler.
		responseHandler = null;
	}

}
