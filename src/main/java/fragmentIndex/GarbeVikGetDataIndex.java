/*
 * Base activity that fetches a JSON list for the device's position. getCacheData shows the waiting
 * animation and starts a location lookup with this activity as callback; getBaiduLocaiton stores
 * the coordinates and calls requestNetworkData, which posts the request only when none is in
 * flight. responseHandler parses the reply, writes the raw text to the file cache, and hands the
 * parsed object to requestFinish, or a string resource id to requestError on any failure. onCreate
 * must run before a response arrives, since the handler uses the cache it creates, and subclasses
 * must assign img_progressBar before getCacheData is called.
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
import utils.LocationUtil;

/**
 * 按定位获取擅长领域列表 父类
 */
public abstract class GarbeVikGetDataIndex extends ActivityBasic implements IBaiduLocation {
	private final String TAG = "GarbeVikGetData";		
	private final String str_requestName = "getNavTagsHotLeaf.php";
	/**
	 * True from the moment a post is sent until its success or failure callback runs; it blocks
	 * overlapping requests.
	 */
	private Boolean isWork = false;	
	private CacheUtil cache;
	/**
	 * Remain 0.0 until the first location callback, and the request is only sent from that
	 * callback.
	 */
	private double d_lat, d_longitude;//接口传入 经度和纬度
	protected ImageView img_progressBar;//等待动画
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.cache = new CacheUtil(this);
	}
	/**
	 * 显示等待动画并开始定位，定位完成后请求数据
	 */
	protected void getCacheData() {
		showImgProgressBar();
		//获取定位信息
		LocationUtil locationUtil = new LocationUtil(this);
		locationUtil.startGetMapLocation(this);
	}
	
	/**
	 * 设置接口返回数据处理器
	 */
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Cleared before parsing so that a later request can still be sent even if the code
			// below throws.
			isWork=false;
			try {					
				String str_jsonReturn = new String(responseBody,"UTF-8");
				L.d("擅长领域列表=="+str_jsonReturn);
				JsonParser parser = new JsonParser();
				JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				// The cache is written only after the reply parsed as a JSON object, under a key
				// made from the request name followed by UID.
				cache.saveDataToFile(str_requestName+UID, str_jsonReturn);
				
				requestFinish(jsObj);
			} catch (Exception e) {
				L.e(TAG,e.getMessage()+":获取擅长领域列表失败");
				requestError(R.string.desc_no_persons);
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
			isWork=false;
			requestError(R.string.desc_server_error);
		}
	};
	/**
	 * 请求接口进行数据获取
	 * @param jsonStrArgs 未使用
	 */
	@Override
	public synchronized void requestNetworkData(String jsonStrArgs) {
		// Silently does nothing while a request is in flight or after onDestroy has nulled the
		// handler; synchronized makes the check and the setting of isWork a single step across
		// threads.
		if(!isWork && responseHandler != null){
    		isWork = true;    		
    		String str_requestURL=str_server+str_requestName;
    		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();    		
    		RequestParams params =new RequestParams();
    		            params.add("args",getJsonFromObject());    		    		
    		client.post(str_requestURL,params,responseHandler);
    	}
	}
	/**
	 * 获取当前工作状态
	 * @return true 表示请求进行中
	 */
	protected Boolean getIsWork() {
		return isWork;		
	}	
	/**
	 * 构造请求参数JSON
	 * @return
	 */
	private String getJsonFromObject(){
		// Produces {"validator":{uid,uname,pwd,uguid},"body":{lat,longitude,uid}}; since HashMap
		// is used, the key order within each object is not fixed.
		Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
    		validator.put("uname", UNAME);
    		validator.put("pwd", PWD);
    		validator.put("uguid", UGUID);
		Map<String, Object> body = new HashMap<String, Object>();
			body.put("lat",d_lat);
			body.put("longitude",d_longitude);
			body.put("uid", UID);//公共参数
		Map<String, Object> args = new HashMap<String, Object>();  
		    args.put("validator", validator);
		    args.put("body", body);
		Gson gson = new Gson();; 
		String s = gson.toJson(args);  
		return s;
	}
	/**
	 * 获取定位信息
	 */
	@Override
	public void getBaiduLocaiton(double lat, double longitude,String province,String city, String district) {
		// Every location report triggers a request attempt; reports arriving while one is in
		// flight are dropped by the isWork check.
		d_lat = lat;
		d_longitude = longitude;
		requestNetworkData(null);		
	}
	/**
	 * 显示进度条
	 */
	public void showImgProgressBar() {
		img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
	}
	/**
	 * 隐藏进度条
	 */
	public void hiddenImgProgressBar() {
		img_progressBar.setVisibility(View.GONE);
		aDrawable.stop();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Later requestNetworkData calls become no-ops, but a post already sent keeps the handler
		// object it was given and can still call requestFinish or requestError.
		responseHandler = null;
	}
}
