/*
 * Fetches one question's details from the server for an abstract activity. getData wraps the
 * question ID held in str_qtid in a JSON object. requestNetworkData posts that JSON as the "args"
 * form field. The shared responseHandler turns the reply into a JsonObject for requestFinish, or
 * into an error string for requestError. The isWork flag is raised before posting and lowered in
 * both callbacks, so a call made while a request is pending is refused. A subclass must assign
 * img_progressBar and str_qtid before calling getData.
 */
package information;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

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

import delegate.IBaiduLocation;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.L;

/**
 * <p>Description:专门获取问题详情的类</p>
 */
public abstract class ActivityQuestionDetailGetData extends ActivityBasic implements IBaiduLocation {
	private double d_lat;
	private double d_longitude;
	private final String TAG="ActivityAnswerReplyGetData";
	private final String requestUrl="getAskByQTID_ex.php";//接口地址
	private Boolean isWork=false;//此变量用来判断是否正在获取数据
	protected ImageView img_progressBar;//等待的图片
	protected String str_qtid;//问题ID
	private String n_id="";
	/**
	 * 按问题ID获取问题详情数据
	 */
	protected void getData(String nid){
		// The request body is built from str_qtid, not from the nid argument, which is only stored
		// here.
		n_id=nid;
		// A second call while a request is pending is not queued; it only reports the loading
		// string through requestError.
		if(!isWork){
			isWork=true;//正在请求
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("qtID",str_qtid);
			Gson gson=new Gson();
			// With str_qtid "42" this gives the string {"qtID":"42"}, which becomes the "args"
			// parameter.
			String s=gson.toJson(args);
			L.d(s);
			requestNetworkData(s);
		}else{
			requestError(R.string.loading);
		}
	}
	@Override
	public void getBaiduLocaiton(double lat, double longitude, String province,
			String city, String district) {
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void requestNetworkData(String args) {
		showImgProgressBar();
		// str_server comes from the base class, and the endpoint name is appended to it with no
		// separator added.
		String str_url=str_server+requestUrl;
		// The HTTP client comes from the application singleton, so requests from every screen go
		// through the same client.
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params =new RequestParams();
		params.add("args", args);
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
	protected AsyncHttpResponseHandler responseHandler =new AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The flag is cleared before parsing, so a later getData call is accepted even when
			// this reply turns out to be unusable.
			isWork=false;
			hiddenImgProgressBar();
			try {
				String str_jsonReturn = new String(responseBody,"UTF-8");
				JsonParser parser=new JsonParser();
				L.i(TAG, str_jsonReturn);
				// A body that is not a JSON object is reported as a server error.
				JsonObject jsObj=parser.parse(str_jsonReturn).getAsJsonObject();
				L.i(jsObj.toString());
				requestFinish(jsObj);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
					requestError(R.string.desc_server_error);
					hiddenImgProgressBar();
			} catch (JsonParseException | IllegalStateException e) {
				// An empty body, a non-object JSON value or malformed text all end up in this
				// branch.
				e.printStackTrace();
					requestError(R.string.desc_server_error);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// Clearing the flag on failure as well lets the user retry after a network error.
			isWork=false;
				requestError(R.string.desc_server_error);
				hiddenImgProgressBar();
		}
	};
	@Override
	public void onDestroy() {
		super.onDestroy();
		responseHandler=null;
	}
}
