/*
 * Loads another person's profile for a subclass to display, keyed by person_id. getCacheData first
 * hands any cached response to requestFinish and starts the loading animation. It then either
 * reuses the saved coordinates or asks LocationUtil for a new fix, and getBaiduLocaiton sends the
 * request once the fix arrives. requestNetworkData posts the validator and body JSON, and the
 * isWork flag lets only one request be in flight. The success handler caches the reply and calls
 * requestFinish again, while failures go to requestError with a string resource.
 */
package personalCenter;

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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

import utils.CacheUtil;
import utils.L;
import utils.LocationUtil;
import utils.MyTools;
import utils.SharedPreferencesUtil;

/**
 * 描述：获取他人个人资料的基础Activity，请求到的数据交由子类显示<br>
 */
public abstract class ActivityCenterOthersGetData extends ActivityBasic implements IBaiduLocation
{  
   
	private final String TAG = "FragmentNearbyBasic";
	/**
	 * Serves both as the URL suffix after str_server and as the prefix of the cache key, which is
	 * this name plus person_id, so each person gets a separate cache entry.
	 */
	private final String str_requestName = "getPerson_ex.php";
	
	private CacheUtil cache;
	private String localTime;
	protected ImageView img_progressBar;
	private MyTools mt;
	
	private double d_lat;
	private double d_longitude;
	
	protected String person_id;
	
	/**
	 * Set when a request is posted and cleared in both handler callbacks; requestNetworkData skips
	 * while it is true.
	 */
	private Boolean isWork = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		//获取缓存的对象
		cache = new CacheUtil(this);
		// The cache and tool objects are created before super.onCreate, so they already exist
		// while the base class's creation runs.
		mt = MyTools.getInstance();
		super.onCreate(savedInstanceState);
	}
	
	
	/**
	 * 描述：获取缓存的数据
	 * @return void
	 */
	protected void getCacheData()
	{
		// person_id must be set by the subclass before this call, or the cache key and the request
		// body lack the person.
		if(cache.CacheExists(str_requestName+person_id))
        {//如果有缓存则加载缓存中的数据
        	String str_c = cache.getDataFromFile(str_requestName+person_id);  
	        //解析json为对象
	        JsonParser parser = new JsonParser();  
	        try
	        {
	        	JsonObject jsObj = (JsonObject) parser
					.parse(str_c).getAsJsonObject();
				// Cached data is shown at once, before any network or location work starts; the
				// fresh reply later calls requestFinish a second time.
				requestFinish(jsObj);
	        }
	        catch (Exception e)
	        {
	        	System.out.println(e.toString());
	        	// A corrupt cache entry is only logged, and the network request below still runs.
	        	L.e(TAG, e.toString());
	        }
	         
        }    
		// img_progressBar must already be bound by the subclass, since it is used here without a
		// check.
		showImgProgressBar();
		if(!initLocal())
		{//距上次定位时间未超过限制，使用保存的位置
			// When no new fix is needed, the coordinates last stored in the "config" preferences
			// are parsed and sent.
			d_lat=Double.valueOf(SharedPreferencesUtil.getPrefString(this, "lat", "", "config"));
			d_longitude=Double.valueOf(SharedPreferencesUtil.getPrefString(this, "longitude", "", "config"));
			requestNetworkData(null);
		}
        else
        {//否则重新定位
        	LocationUtil lu = new LocationUtil(this);
        	// The request is deferred until LocationUtil calls getBaiduLocaiton on this activity.
        	lu.startGetMapLocation(this);
        }
	}
    
	/**
	 * 
	 * 描述：判断距上次定位的时间是否已超过限制
	 * @return boolean
	 */
    private boolean initLocal() 
	{
		localTime = SharedPreferencesUtil.getPrefString(this, "localtime", "", "config");
		SimpleDateFormat currentTime = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String str_CurrentTime = currentTime.format(new Date());
		// A difference of 5 or more from getDateDiff makes this return true, which triggers a new
		// fix; 3, for example, returns false and the saved position is reused.
		Long time = mt.getDateDiff(str_CurrentTime, localTime);
		if (time >= 5)
		{
			return true;
		}
		else
			return false;
	}
    
	@Override
	public synchronized void requestNetworkData(String jsonStrArgs)
	{
		// After onDestroy responseHandler is null, so a location callback that arrives late sends
		// no request.
		if(!isWork && responseHandler != null)
		{//在没有请求网络的情况下才可以请求网络
			isWork = true;
			String str_requestURL = str_server + str_requestName;
	    	AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
	    	RequestParams params = new RequestParams();
	    	// The whole request is one form field "args" holding the JSON from getJsonFromObject.
	    	params.add("args", getJsonFromObject());
	    	
	        client.post(str_requestURL, params,responseHandler);
		}
	} 
	
	/**
	 * 描述：返回Work状态
	 * @return Boolean
	 */
	protected Boolean getIsWork()
	{
		return isWork;
	}
	
	/**
	 * 描述：获取Json对象根据用户自定义的参数
	 * @return String
	 */
	private String getJsonFromObject()
	{
		//构造校验器
		Map<String, Object> validator = new HashMap<String, Object>();
		// Each credential comes from its own preference file, as named by the last argument, with
		// "" when the key is absent.
		String uid =  SharedPreferencesUtil.getPrefString(this, "uid", "", "uid");
		String uname = SharedPreferencesUtil.getPrefString(this, "uname", "", "userinfo");
		String pwd = SharedPreferencesUtil.getPrefString(this, "pwd", "", "userinfo");
		String uguid = SharedPreferencesUtil.getPrefString(this, "uguid", "", "guid");
		
		validator.put("uid", uid);
		validator.put("uname", uname);
		validator.put("pwd", pwd);
		validator.put("uguid", uguid);
		
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("lat", d_lat);
		body.put("longitude", d_longitude);
		// In the body, "uid" carries the viewed person's id, while the validator's "uid" is the
		// logged-in user's.
		body.put("uid", person_id);
		
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("validator", validator);
		args.put("body", body);
		
		Gson gson = new Gson();
		String s = gson.toJson(args);
		return s;
	}
	
	//***************异步请求回调函数************************
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() 
	{
        /**
         * 执行成功的时候运行
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
        {
        	// Cleared before parsing, so a malformed reply still lets a later request go out.
        	isWork = false;
        	
        	try
        	{
        		String  str_jsonReturn = new String(responseBody, "UTF-8");
        		L.d("他的资料=="+str_jsonReturn);
        		JsonParser parser = new JsonParser();  
				JsonObject jsObj = (JsonObject) parser
						.parse(str_jsonReturn).getAsJsonObject();
				// The reply is cached only after it parsed as a JSON object, so text that fails to
				// parse never replaces a good cache entry.
				cache.saveDataToFile(str_requestName+person_id,str_jsonReturn);
				
				requestFinish(jsObj);
        	}
        	catch (Exception e) 
        	{
        		L.e(TAG,e.getMessage()+":获取个人资料失败");
        		// A parse failure, or an exception thrown from the subclass's requestFinish, is
        		// reported as "no persons", not as a server error.
        		requestError(R.string.desc_no_persons);
			}
        }
        /**
         * 执行失败的时候运行
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) 
        {
        	isWork = false;
        	//显示错误信息
        	requestError(R.string.desc_server_error);

        }
    };

	@Override
	public void getBaiduLocaiton(double lat, double longitude,
			String province, String city, String district)
	{
		//完成定位
		d_lat = lat;
		d_longitude = longitude;
		// The fix arrives here from LocationUtil; the coordinates must be stored before
		// requestNetworkData builds the body.
		requestNetworkData(null);
	}
	
    /**
     * 描述：显示加载动画
     * @return void
     */
    public void showImgProgressBar()
    {
	   	//开启加载动画
	   	System.out.println("开始");
	   	img_progressBar.setVisibility(View.VISIBLE);//显示加载动画
	   	// aDrawable is an inherited field, started together with the visible progress image.
	   	aDrawable.start();
	   	
    }
   /**
    * 描述：关闭加载动画
    * @return void
    */
    public void hiddenImgProgressBar()
    {
    	//关闭加载动画
    	System.out.println("关闭");
    	img_progressBar.setVisibility(View.GONE);

    	aDrawable.stop();
    }
    
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	// Dropping the handler makes requestNetworkData do nothing after the activity is
    	// destroyed.
    	responseHandler = null;
    }
}
