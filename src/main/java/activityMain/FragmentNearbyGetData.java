/*
 * Fetches the nearby-users page from the server and passes each parsed JSON reply to the
 * subclass's requestFinish, or calls its requestError. getCacheData first replays a stored
 * first-page reply. It then either starts a location fix, whose callback requests data, or reuses
 * the stored coordinates and requests at once. requestNetworkData posts arguments that
 * getJsonFromObject builds from stored credentials, the coordinates and the filter fields; isWork
 * lets one request run at a time and is cleared in both response callbacks. page, pagetotal and
 * the filters are shared with subclasses, which set page before each request.
 */
package activityMain;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.MainApplication;

import basic.FragmentBasic;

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

public abstract class FragmentNearbyGetData extends FragmentBasic implements IBaiduLocation 
{

private final String TAG="FragmentNearbyBasic";
	
	private final String str_requestName="nearPerson.php";
	
	/**
	 * True while a request is in flight; requestNetworkData ignores calls while it is set.
	 */
	private Boolean isWork=false;
	
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() 
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) 
			{
				// Cleared before parsing, so a reply that fails to parse still allows the next
				// request.
				isWork = false;
				
				System.out.println("AsyncHttpResponseHandler");

				try 
				{
					String str_jsonReturn = new String(responseBody, "UTF-8");
					
					L.d("附近人=="+str_jsonReturn);
					
			        JsonParser parser = new JsonParser();

			        JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();

			        //只缓存非搜索时第一页的成功数据
			        if (TextUtils.equals(jsObj.get("state").getAsString(), "200") &&  page==1 && !isSearch) 
			        {
			        	// getCacheData reads this file back the next time the view is created.
			        	cache.saveDataToFile(str_requestName, str_jsonReturn);
			        }

			        requestFinish(jsObj);
				} 
				catch (Exception e) 
				{
					// Any failure in decoding, parsing or requestFinish itself is reported as no
					// persons found.
					L.e("FragmentNearbyBasic", e.getMessage() + ":获取附近人失败");
					requestError(R.string.desc_no_persons);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) 
			{
				isWork = false;
				requestError(R.string.desc_server_error);
			}
		};
	
	private double d_lat,d_longitude;
	
	private CacheUtil cache;
	
	private MyTools mt;
	
	private String localTime;
	
	protected ImageView img_progressBar;
	
	/**
	 * Filter values sent in every request body; subclasses may overwrite them, and setting
	 * isSearch stops page-1 replies from being cached.
	 */
	protected String str_appearTime="99999999",str_sex="-1",str_ageMax="100",str_ageMin="10";
	
	/**
	 * pagetotal stays -1 until a 200 reply sets it, which tells the paging checks that no limit is
	 * known yet.
	 */
	protected int page=1,pagetotal=-1;
	
	protected Boolean isSearch=false;
	
	@Override
	public View onCreateView(android.view.LayoutInflater inflater,android.view.ViewGroup container, Bundle savedInstanceState) 
	{
		// Created here because the subclass's onCreateView goes on to getCacheData, which needs
		// both cache and mt.
		cache=new CacheUtil(getActivity());
		
		mt=MyTools.getInstance();
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	
	protected void getCacheData() {
        // Replaying the cached reply through requestFinish while page is still 1 fills the list
        // before the network answers; a corrupt cache is only logged.
        if (cache.CacheExists(str_requestName)) {
            String str_c = cache.getDataFromFile(str_requestName);

            JsonParser parser = new JsonParser();
            JsonObject jsObj;

            try {
                jsObj = parser.parse(str_c).getAsJsonObject();
                requestFinish(jsObj);
            } catch (Exception e) {
                L.e("FragmentNearbyBasic", e.getMessage());
            }
        }

        // 初始化定位服务
        if (!initLocal()) {
            // Reached when the stored fix time is recent: a difference below 5 from getDateDiff
            // reuses the stored coordinates, and 5 or more starts a new fix in the branch below.
            d_lat = Double.valueOf(SharedPreferencesUtil.getPrefString(
                            getActivity(), "lat", "", "config")).doubleValue();
            d_longitude = Double
                    .valueOf(
                            SharedPreferencesUtil.getPrefString(getActivity(),
                                    "longitude", "", "config")).doubleValue();
            requestNetworkData(null);
        } else {
            new LocationUtil(getActivity()).startGetMapLocation(this);
        }
    }

    private boolean initLocal() {
        localTime = SharedPreferencesUtil.getPrefString(getActivity(),
                "localtime", "", "config");
        SimpleDateFormat currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());// 获取当前时间
        String str_CurrentTime = currentTime.format(new Date());
        // getDateDiff compares now with the stored localtime; the threshold of 5 is in whatever
        // unit that method returns.
        Long time = mt.getDateDiff(str_CurrentTime, localTime);
        return (time >= 5);
    }

    @Override
    public synchronized void requestNetworkData(String jsonStrArgs) 
    {
        // A call while isWork is set returns without any request, so a pull during a running
        // request starts nothing new.
        if (!isWork) 
        {
        	//显示进度条
        	showImgProgressBar();
        	
            isWork = true;
            //附近的人的URL
            String str_requestURL = str_server + str_requestName;

            AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();

            RequestParams params = new RequestParams();

            // The whole query travels as one JSON string in the args form field.
            params.add("args", getJsonFromObject());

            client.post(str_requestURL, params, responseHandler);
        }
    }
    
    protected Boolean getIsWork() {
    	return isWork;
    }
    

    /**
     * args holds two objects: validator, with the stored uid, name, password and guid, and body,
     * with location, paging and filters. Fixed values such as percount 999999 and the umoney range
     * 0 to 9999999 are sent on every call.
     */
    private String getJsonFromObject() 
    {
        Map<String, Object> validator = new HashMap<String, Object>();
        
        //把所有域放在一起，组成生成json值
        String uid=SharedPreferencesUtil.getPrefString(getActivity(), "uid" , "", "uid");
        String uname=SharedPreferencesUtil.getPrefString(getActivity(), "uname" , "", "userinfo");
        String pwd=SharedPreferencesUtil.getPrefString(getActivity(), "pwd" , "", "userinfo");
        String uguid=SharedPreferencesUtil.getPrefString(getActivity(), "uguid", "", "guid");
        
        //{1}->validator
        validator.put("uid", uid);
        validator.put("uname", uname);
        validator.put("pwd", pwd);
        validator.put("uguid", uguid);
        
        //{2}->body
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("lat", d_lat);
        body.put("longitude", d_longitude);
        body.put("usex", str_sex);
        body.put("uwork", "");
        body.put("uedu", "");
        // Read from the shared counter, so callers must set page before calling
        // requestNetworkData.
        body.put("page", page);
        body.put("percount", 999999);
        body.put("uheight", 120);
        body.put("ubody", 1);
        body.put("username", uname);
        body.put("qtime", str_appearTime);
        
        //{2.1}->age
        Map<String, Object> age = new HashMap<String, Object>();
        age.put("min", str_ageMin);
        age.put("max", str_ageMax);
        body.put("age", age);
        
        //{2.2}->umoney
        Map<String, Object> umoney = new HashMap<String, Object>();
        umoney.put("min", 0);
        umoney.put("max", 9999999);
        body.put("umoney", umoney);
        
        //把validator\body放在一起成为args
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("validator", validator);
        args.put("body", body);

        Gson gson = new Gson();
        String json = gson.toJson(args);
        // 只记录body，避免把密码写进日志
        L.d("args=" + gson.toJson(body));
        return json;
    }

    //定位后接口回传的值。
    @Override
    public void getBaiduLocaiton(double lat, double longitude,String province, String city, String district) {
        // The fix updates the coordinates that getJsonFromObject reads, then requests whatever
        // page currently holds.
        d_lat = lat;
        d_longitude = longitude;

        requestNetworkData(null);
    }
    
    /**
     * 显示进度条
     */
    protected void showImgProgressBar()
    {
    	// img_progressBar is assigned by the subclass in initComp, so both helpers need that to
    	// have run first.
    	img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
    }
    
    /**
     * 隐藏进度条
     */
    protected void hiddenImgProgressBar()
    {
    	img_progressBar.setVisibility(View.GONE);
		aDrawable.stop();
    }

    @Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
    
    
}
