/*
 * Loads a question's details from getAskByQTID_ex.php using str_qtid, which a subclass must set,
 * together with img_progressBar, before a load starts. getData and the location callback
 * getBaiduLocaiton both build the same {"qtID": str_qtid} payload. Both pass it to
 * requestNetworkData, which shows the progress indicator and posts the payload as the "args"
 * field. A reply that parses as a JSON object goes to requestFinish, and network or parse failures
 * go to requestError. An isWork flag refuses overlapping loads and reports the loading message
 * instead.
 */
package answer;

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

public abstract class ActivityAnswerReplyGetData extends ActivityAnswerReplySendMsg implements IBaiduLocation{
	
	/**
	 * Must be assigned by a subclass before any request, since requestNetworkData and the success
	 * callback use it.
	 */
	protected ImageView img_progressBar;
	/**
	 * Read when each request is built, so changing it affects the next load.
	 */
	protected String  str_qtid;
	
	private final String TAG       = "ActivityAnswerReplyGetData";
	private final String requestUrl= "getAskByQTID_ex.php";
	private Boolean isWork         = false;
	private String n_id            = "";
	
	
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			hiddenImgProgressBar();
			// The busy flag is cleared before parsing, so a malformed reply still allows the next
			// load.
			isWork = false;
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parser     = new JsonParser();
				L.i(TAG, str_jsonReturn);
				JsonObject jsObj      = parser.parse(str_jsonReturn).getAsJsonObject();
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
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			isWork = false;
			requestError(R.string.desc_server_error);
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Records the id, then runs the same guarded load as the no-argument form.
	 */
	protected void getData(String mbTID){
		n_id = mbTID;
		getData();
	}
	
	@Override
	protected void requestNetworkData(String args) {
		// Shown before posting; the success callback hides it.
		showImgProgressBar();
		String str_url    = str_server+requestUrl;
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", args);
		client.post(str_url, params ,responseHandler); 
	}
	
	private void getData(){
		if(!isWork){
			isWork = true;
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("qtID",str_qtid);

			Gson gson        = new Gson();  
			String s         = gson.toJson(args); 
			L.d(TAG,s);
			requestNetworkData(s);
		}else{
			// A call made while busy reports the loading message through requestError instead of
			// queuing.
			requestError(R.string.loading);
		}
	}

	/**
	 * The location arguments are not used; a location fix simply triggers the same question load
	 * as getData.
	 */
	@Override
	public void getBaiduLocaiton(double d_lat, double d_longitude,String str_Province, String str_City, String str_District) {
		if(!isWork){
			isWork = true;
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("qtID",str_qtid);

			Gson gson        = new Gson();  
			String s         = gson.toJson(args); 
			L.d(TAG,s);
			requestNetworkData(s);
		}else{
			requestError(R.string.loading);
		}
	}
	
	protected void showImgProgressBar(){
		img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
	}
	
	protected void hiddenImgProgressBar(){
		img_progressBar.setVisibility(View.GONE);
		aDrawable.stop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		responseHandler = null;
	}
}
