/*
 * Loads one question with its answers from getAskByQTID_ex.php for the reply screen and shows a
 * progress image while the request runs. getData sends str_qtid as JSON through the application's
 * shared HTTP client. An isWork flag blocks a second load until the first one answers, and both
 * success and failure clear that flag before anything else. Parsed responses go to requestFinish,
 * and failures go to requestError with a string resource. Sending a reply is inherited from
 * ActivityMyQuestionReplySendMsg.
 */
package myquestion;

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

public abstract class ActivityMyQuestionReplyGetData extends
		ActivityMyQuestionReplySendMsg implements IBaiduLocation {

	private final String TAG = "ActivityAnswerReplyGetData";

	private final String requestUrl = "getAskByQTID_ex.php";

	protected String str_qtid;

	private double d_lat;
	private double d_longitude;

	protected ImageView img_progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void getData(String nid) {
		n_id = nid;
		// This isWork is private to this class and separate from the flag in
		// ActivityMyQuestionReplySendMsg. A load and a send can therefore overlap, but two loads
		// cannot, and a call made during a load reports R.string.loading.
		if (!this.isWork) {
			this.isWork = true;

			Map<String, Object> args = new HashMap<String, Object>();
			// Only str_qtid is sent; nid is kept in n_id but is not put in the request.
			args.put("qtID", this.str_qtid); //$NON-NLS-1$

			Gson gson = new Gson();
			String s = gson.toJson(args);
			L.d(s);

			this.requestNetworkData(s);
		} else {
			requestError(R.string.loading);
		}

	}

	private Boolean isWork = false;

	private String n_id = "";

	@Override
	protected void requestNetworkData(String args) {

		this.showImgProgressBar();

		String str_url = this.str_server + this.requestUrl;

		// Uses the application-wide client rather than creating a new one per request.
		AsyncHttpClient client = MainApplication.getInstance()
				.getAsyncHttpClient();

		RequestParams params = new RequestParams();
		params.add("args", args);
		// this.responseHandler resolves to this class's field, which hides the parent's field of
		// the same name, so the parent's sending path keeps its own handler.
		client.post(str_url, params, this.responseHandler);
	}

	/**
	 * 请求回调
	 */
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {

			// Cleared first, so the next getData is accepted even if parsing below fails.
			ActivityMyQuestionReplyGetData.this.isWork = false;

			hiddenImgProgressBar();
			try {

				String str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parser = new JsonParser();
				L.i(TAG, str_jsonReturn);

				// getAsJsonObject throws IllegalStateException when the body is valid JSON but not
				// an object, and the second catch reports that as a server error.
				JsonObject jsObj = parser.parse(str_jsonReturn)
						.getAsJsonObject();

				L.i(jsObj.toString());

				// requestFinish runs inside the try, so a JsonParseException or
				// IllegalStateException it throws is reported the same way.
				requestFinish(jsObj);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
				hiddenImgProgressBar();
			} catch (JsonParseException | IllegalStateException e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
				hiddenImgProgressBar();
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {

			ActivityMyQuestionReplyGetData.this.isWork = false;

			requestError(R.string.desc_server_error);
			hiddenImgProgressBar();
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
		// Nulls only this class's handler field; super.onDestroy nulls the parent's.
		responseHandler = null;

	}

	/**
	 * Location callbacks are accepted and ignored.
	 */
	@Override
	public void getBaiduLocaiton(double lat, double longitude,
			String province, String city, String district) {
	}

}
