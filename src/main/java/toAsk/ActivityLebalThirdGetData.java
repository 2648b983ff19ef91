/*
 * Loads the third-level tag list for tagId: a cached copy is shown first if one exists, then a
 * fresh copy is posted for, and each parsed JSON object goes to requestFinish. getCacheData reads
 * the file keyed by request name plus tagId plus UID, then shows the spinner and calls
 * requestNetworkData. The isWork flag blocks a second post while one is pending. The shared
 * handler clears that flag, hides the spinner, and saves the raw reply under the same key, or
 * calls requestError on failure. onCreate must run first, since it creates cache.
 */
package toAsk;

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

/*
 *  1.标签三级请求接到数据，子活动create创建，之后执行requestFinish方法，
 */
public abstract class ActivityLebalThirdGetData extends ActivityBasic implements
        IBaiduLocation {
    private final String TAG = "ActivityAllLabelsGetData";
    /**
     * Appended to str_server to form the URL, and also the prefix of the cache file name.
     */
    private final String str_requestName = "getNavTagsLeaf.php";

    /**
     * Must be set before getCacheData, since it goes into both the request args and the cache key.
     */
    protected String tagId;  //标签ID
    protected String tagName;
    /*
     *  百度定位数据
     */
    private double d_lat;
    private double d_longitude;

    /**
     * The subclass must assign this before any request, since both callbacks hide it.
     */
    protected ImageView img_progressBar;
    private Boolean isWork = false;
    private CacheUtil cache;
    protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        JsonObject jsObj = null;

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {
            // Hidden before parsing, so the spinner also stops when the parse fails.
            hiddenImgProgressBar();
            isWork = false;
            try {
                // A null body, or JSON that is not an object, throws here and ends in requestError
                // with desc_no_persons instead of requestFinish.
                String str_jsonReturn = new String(responseBody, "UTF-8");
                L.d("标签三级列表==" + str_jsonReturn);
                JsonParser parser = new JsonParser();
                jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
                // Written only after a successful parse, so the cache always holds object JSON,
                // under the same key getCacheData reads.
                cache.saveDataToFile(
                        str_requestName + tagId + ActivityLebalThirdGetData.this.UID,
                        str_jsonReturn);
            } catch (Exception e) {
                L.e(TAG, e.getMessage() + ":获取标签三级列表失败");
                requestError(R.string.desc_no_persons);
                return;
            }
            // This runs only after a successful parse. jsObj lives in the handler and holds
            // the response just parsed.
            requestFinish(jsObj);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            // Clearing the flag lets the next requestNetworkData call post again.
            isWork = false;
            hiddenImgProgressBar();
            requestError(R.string.desc_server_error);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cache = new CacheUtil(this);
    }

    @Override
    public synchronized void requestNetworkData(String jsonStrArgs) {
        // 当前没有请求在执行
        if (!isWork) {
            // Set before posting and cleared only by the handler, so calls made while a request is
            // pending are dropped. jsonStrArgs is ignored and the args come from fields.
            isWork = true;
            String str_requestURL = str_server + str_requestName;
            AsyncHttpClient client = MainApplication.getInstance()
                    .getAsyncHttpClient();
            RequestParams params = new RequestParams();
            // The server gets one form field, args, holding the JSON built below.
            params.add("args", getJsonFromObject());
            client.post(str_requestURL, params, responseHandler);
        }
    }
/*
 * 读取缓存并重新发起网络请求 
 */


    protected void getCacheData() {
        if (cache.CacheExists(str_requestName + tagId + UID)) {
            String str_c = cache.getDataFromFile(str_requestName + tagId + UID);//接口名+标签ID+UID作为文件名
            JsonParser parser = new JsonParser();
            try {
                JsonObject jsObj = parser.parse(str_c).getAsJsonObject();
                // With a cache hit, requestFinish runs twice: now with cached data, later with the
                // network reply.
                requestFinish(jsObj);
            } catch (Exception e) {
                System.out.println(e.toString());
                // Unreadable cache is only logged, and the network fetch below still happens.
                L.e(TAG, String.valueOf(e.getMessage()));
            }
        }
        showImgProgressBar();
        // Runs whether or not the cache existed.
        requestNetworkData(null);
    }

    protected Boolean getIsWork() {
        return isWork;
    }

    private String getJsonFromObject() {
        // Gives e.g. {"uid":…,"tagid":…}; HashMap leaves the key order unspecified.
        Map<String, Object> args = new HashMap<>();
        args.put("uid", UID);
        args.put("uname", UNAME);
        args.put("steganogram", PWD);
        args.put("guid", UGUID);
        args.put("tagid", tagId);
        Gson gson = new Gson();
        String s = gson.toJson(args);
        return s;

    }

    @Override
    public void getBaiduLocaiton(double lat, double longitude,
                                 String province, String city, String district) {
        d_lat = lat;
        d_longitude = longitude;
    }

    public void showImgProgressBar() {
        img_progressBar.setVisibility(View.VISIBLE);
        aDrawable.start();
    }

    public void hiddenImgProgressBar() {
        img_progressBar.setVisibility(View.GONE);
        aDrawable.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        responseHandler = null;
    }
}
