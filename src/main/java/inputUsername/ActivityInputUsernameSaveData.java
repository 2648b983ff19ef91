/*
 * Sends a user's chosen sex and display name to the server as one JSON request, on top of the
 * photo-upload base activity it extends. saveSexAndUsername builds a validator object from the
 * inherited credentials and a body object, serializes both with Gson, and hands the string to
 * requestNetworkData. requestNetworkData posts that string as the "args" form field. The response
 * handler parses the reply and calls requestFinish or requestError, which subclasses implement.
 * The isWork flag is shared between the caller and both callbacks so that only one save is in
 * flight at a time.
 */
package inputUsername;

import android.os.Bundle;
import android.util.Log;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.L;
import utils.T;

public abstract class ActivityInputUsernameSaveData extends ActivityUpLoadphoto {
	private final String str_requestName = "updRegUser.php";
	/**
	 * Set when a request is sent and cleared in both onSuccess and onFailure; while it is true,
	 * further calls to saveSexAndUsername only show the loading toast.
	 */
	private Boolean isWork = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
   protected void saveSexAndUsername(String username,String sex){
	   
	   
	   
	   if (isWork == false) {
			isWork = true;
			
			
			Map<String, Object> validator = new HashMap<String, Object>();// 保存公共参数
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);
			
			//不同请求参数
			Map<String, Object> body = new HashMap<String, Object>();//保存请求体
			body.put("usex", sex);
			body.put("username", username);
		
			//保存在Map中
			Map<String, Object> args = new HashMap<String, Object>();//保存json对象
			// The server receives one JSON object with exactly two keys, "validator" holding the
			// four credential fields and "body" holding usex and username.
			args.put("validator", validator);
			args.put("body", body);
			
			//将HASHMAP转化为JSON
			Gson gson = new Gson();
			String argsJson = gson.toJson(args);
			
			// 只记录请求体，避免把密码写入日志
			L.i(str_requestName, gson.toJson(body));
			requestNetworkData(argsJson);
			
			
		}else {
			T.showShort(this, R.string.loading);
		}
   }
   

	private ResponseHandlerInterface responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			isWork = false;
			try {
				// Any failure in decoding or parsing, such as a reply that is not a JSON object,
				// goes to requestError instead of requestFinish.
				String str_jsonReturn = new String(responseBody, "UTF-8");
				Log.i(str_requestName, str_jsonReturn);
				JsonParser parser = new JsonParser();
				JsonObject jsonObj_return = parser.parse(str_jsonReturn)
						.getAsJsonObject();
				requestFinish(jsonObj_return);
			} catch (Exception e) {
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
		String str_requestURL = str_server + str_requestName;
		// 初始化网络请求
		AsyncHttpClient client = new AsyncHttpClient();

		// 构造请求参数
		RequestParams params = new RequestParams();
		params.add("args", args);// 加入请求参数

		// 发送请求
		System.out.println("请求地址："+ str_requestURL);
		client.post(str_requestURL, params, responseHandler);

	}
	
	


}
