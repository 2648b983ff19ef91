/*
 * Base activity for screens that post a reply to a question. sendReply builds a flat JSON object
 * holding the login credentials, the question id and the reply text. requestNetworkDatasendReply
 * posts that object as the form field "args" to answer.php through the application's shared HTTP
 * client. responseHandler parses the answer and hands it to the subclass's sendReplySuccess. The
 * isWork flag, shared by these steps, lets only one reply be in flight at a time; every failure
 * path reports through requestError with a string resource.
 */
package dallazo;

import android.os.Bundle;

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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.L;

/** 回复消息公共类*/
public abstract class ActivityDallaZoReplySendMsg extends ActivityBasic{
    
    private final String requestUrl = "answer.php";
    /**
     * Set when a reply is sent and cleared in either callback; while it is true, a further
     * sendReply call only reports R.string.loading and sends nothing.
     */
    private Boolean isWork = false;
    
    public ActivityDallaZoReplySendMsg(){
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
    }
    
    protected void sendReply(String content , String nid , String str_qtid){
        if (!isWork) {
            isWork = true;
            // 发送的数据
            Map<String, Object> args = new HashMap<String, Object>();
            // 鉴权
            args.put("uid", UID);
            args.put("uname", UNAME);
            args.put("guid", UGUID);
            args.put("steganogram", PWD);
            args.put("qtid", str_qtid);//添加问题题目Id.

            // 回复内容
            args.put("asContent", content);

            // Gson turns the map into one JSON object, for example
            // {"qtid":"7","asContent":"hi",...}; key order follows the HashMap and is not fixed.
            Gson gson = new Gson();
            String s = gson.toJson(args);
            requestNetworkDatasendReply(s);
        } else {
            requestError(R.string.loading);
        }
    }
    
    // 请求网络数据回复消息
    protected void requestNetworkDatasendReply(String args) {
        String str_url = str_server + requestUrl;
        AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("args", args);
        client.post(str_url, params, responseHandler);
    }
    
    protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Cleared before parsing, so a malformed body still leaves the screen able to send
            // again.
            isWork = false;
            try { 
                String str_jsonReturn = new String(responseBody, "UTF-8");
                L.i(str_jsonReturn);
                JsonParser parser = new JsonParser();
                // A body that is not JSON throws JsonParseException, and valid JSON whose top
                // level is not an object, such as [1], throws IllegalStateException from
                // getAsJsonObject; both end in R.string.replyError instead of sendReplySuccess.
                JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
                L.i(jsObj.toString());
                sendReplySuccess(jsObj);                
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                requestError(R.string.replyError);
            } catch (JsonParseException | IllegalStateException e) {
                e.printStackTrace();
                requestError(R.string.replyError);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            isWork = false;
            requestError(R.string.desc_server_error);
        }
    };
    
    /**
     * Receives the parsed top-level object of every successfully decoded HTTP 2xx response; any
     * check of a status field inside it is left to the subclass.
     */
    protected abstract void sendReplySuccess(JsonObject mJsonObj);
    /**
     * 页面销毁时释放网络回调。
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only clears the field; a request already posted keeps the handler object it was given,
        // so its callbacks can still run after this point.
        responseHandler = null;
    }
}
