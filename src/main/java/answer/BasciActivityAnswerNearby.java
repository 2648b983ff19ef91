/*
 * Loads a paged list from the server for the current user and location, showing a cached copy of
 * the first page while the request runs. A subclass assigns img_progressBar and calls
 * getCacheData. getCacheData replays any cached reply through requestFinish and shows the progress
 * image. It then either reuses the saved coordinates or asks LocationUtil for a new fix, which
 * comes back through getBaiduLocaiton. Both paths end in getData, which builds the JSON args and
 * posts them. responseHandler clears the isWork guard, caches page 1 and hands the result to
 * requestFinish or requestError.
 */
package answer;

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
 * 附近答主列表
 * 
 */
public abstract class BasciActivityAnswerNearby extends ActivityBasic implements IBaiduLocation {

    /**
     * Holds the raw JSON of page 1 under cacheID; getCacheData reads it back the next time the
     * screen opens.
     */
    private CacheUtil cache;
    private MyTools mt;

    private double d_lat; // 纬度
    private double d_longitude; // 经度

    /**
     * Taken from the "difUrl" intent extra in onCreate; appended to str_server for the request and
     * used inside cacheID.
     */
    private String requestUrl = ""; // 请求服务器地址路径
    /**
     * Built in getCacheData as requestUrl + "#" + UID, so each endpoint and user keeps a separate
     * cached entry.
     */
    private String cacheID = "";

    private String localTime;

    protected ImageView img_progressBar;
    protected int page = 1;
    protected int pagetotal = -1;

    /**
     * Set in getData and cleared in both callbacks; a getData call while a request is pending
     * reports R.string.get_ing instead of posting.
     */
    private Boolean isWork = false; // 防止重复提交
    protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {


        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Cleared before parsing so a malformed reply still lets the next getData go out.
            isWork = false;
            try {
                String str_jsonReturn = new String(responseBody, "UTF-8");
                JsonParser parser = new JsonParser();

                L.d("str_jsonReturn:" + str_jsonReturn);
                JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
                L.i(jsObj.toString());
                // Only a state of "200" on page 1 is cached, so later pages never overwrite the
                // first-page copy; requestFinish gets the object whatever the state.
                if (jsObj.get("state").getAsString().equals("200")) {// 数据获取完成
                    if (page == 1) {
                        cache.saveDataToFile(cacheID, str_jsonReturn);
                    }
                }
                requestFinish(jsObj); // 数据返回后操作

            } catch (Exception e) {
                // Reached when the body is not a JSON object, lacks a "state" member, or
                // requestFinish itself throws.
                requestError(R.string.desc_server_error);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            isWork = false;
            requestError(R.string.desc_server_error);
        }
    };

    /** 一：重写 */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cache = new CacheUtil(this);
        mt = MyTools.getInstance();

        requestUrl = getIntent().getStringExtra("difUrl");
        String str_title = getIntent().getStringExtra("title");
        L.d(requestUrl + ":" + str_title);
    }

    /** 二：自定义方法 */

    protected synchronized void getCacheData() {
        cacheID = requestUrl + "#" + UID;
        if (cache.CacheExists(cacheID)) {
            String cache_str = cache.getDataFromFile(cacheID);
            JsonParser parser = new JsonParser();
            // A cache entry that fails to parse is ignored, and the fresh request below still
            // runs.
            try {
                JsonObject jsonResult = parser.parse(cache_str).getAsJsonObject();
                // 数据返回后操作
                requestFinish(jsonResult);
            } catch (Exception e) {

            }
        }
        showImgProgressBar();
        // 判断本地时间
        if (!initLocal()) {
            // Taken when initLocal returns false: the coordinates saved under "lat" and
            // "longitude" in the "config" preferences are reused and the request goes out at once.
            d_lat = Double.valueOf(SharedPreferencesUtil.getPrefString(this, "lat", "", "config"));
            d_longitude = Double.valueOf(SharedPreferencesUtil.getPrefString(this, "longitude", "",
                    "config"));
            getData();
        } else {
            // Taken when initLocal returns true; the fix arrives through getBaiduLocaiton, which
            // stores it and calls getData.
            new LocationUtil(this).startGetMapLocation(this);
        }

    }

    // 判断本地时间
    private boolean initLocal() {
        localTime =
                SharedPreferencesUtil.getPrefString(this, "localtime", "", "config");
        SimpleDateFormat currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String str_CurrentTime = currentTime.format(new Date());
        // Difference between now and the "localtime" preference as computed by getDateDiff; a
        // value of 5 or more makes initLocal return true.
        Long time = mt.getDateDiff(str_CurrentTime, localTime);
        if (time >= 5) {
            return true;

        }

        return false;
    }

    // 提交数据到服务器必须填写的内容
    protected void getData() {
        if (!isWork) {
            isWork = true;

            Map<String, Object> validator = new HashMap<String, Object>();
            validator.put("uid", UID);
            validator.put("uname", UNAME);
            validator.put("pwd", PWD);
            validator.put("uguid", UGUID);

            Map<String, Object> body = new HashMap<String, Object>();
            body.put("lat", d_lat);
            body.put("longitude", d_longitude);
            body.put("page", page);

            // Serialized by Gson to
            // {"validator":{uid,uname,pwd,uguid},"body":{lat,longitude,page}} and sent as the
            // "args" form field.
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("validator", validator);
            args.put("body", body);

            Gson gson = new Gson();
            String s = gson.toJson(args);
            L.d("ssssssssssssssssss=" + gson.toJson(body));
            requestNetworkData(s);
        } else {
            requestError(R.string.get_ing);
        }
    }


    // 请求返回数据
    @Override
    protected void requestNetworkData(String args) {
        String str_url = str_server + requestUrl;
        AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("args", args);
        // Posting with this activity as the context is what lets onDestroy cancel the request by
        // context.
        client.post(this, str_url, params, responseHandler);
    }

    @Override
    public void getBaiduLocaiton(double lat, double longitude, String province, String city,
            String district) {
        d_lat = lat;
        d_longitude = longitude;
        getData();

    }

    // 显示加载进度图片
    protected void showImgProgressBar() {
        // img_progressBar must be assigned by the subclass before getCacheData runs, because it is
        // used here without a check.
        img_progressBar.setVisibility(View.VISIBLE);
        aDrawable.start();
    }

    // 隐藏加载进度图片
    protected void hiddenImgProgressBar() {
        img_progressBar.setVisibility(View.GONE);
        aDrawable.stop();
    }

    // 重写方法

    @Override
    public void onDestroy() {
        // Cancels in-flight requests started with this context before the activity is torn down.
        MainApplication.getInstance().getAsyncHttpClient().cancelRequests(this, true);
        super.onDestroy();
        responseHandler = null;
    }


}
