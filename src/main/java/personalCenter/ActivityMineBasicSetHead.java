/*
 * Asks the server to make an attachment the user's profile picture. It does this by posting the
 * attachment id to setHead.php, using the same validator and body layout as the delete request it
 * inherits. It keeps its own private fields and its own responseHandler, which hides the parent's
 * handler. Because of this, a set-head reply goes only to setHeadSuccess and a delete reply goes
 * only to deleteAttchByIdSuccess.
 */
package personalCenter;

import android.os.Bundle;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 描述：提供根据附件ID设置头像请求的基础类<br>
 */
 public abstract class ActivityMineBasicSetHead extends ActivityMineBasicDelAttch 
 {		

		private static final String TAG ="FragmentBasicPersonalSetHead";
		private String str_requestURL = null;
		private final String str_requestName ="setHead.php";
		/**
		 * Separate from the parent's private Attuid, so a delete and a set-head call do not
		 * overwrite each other's id.
		 */
		private String Attuid = null;
		
		
		@Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);

			
		}
		
			
		
		/**
		 * 
		 * 描述：根据附件ID设置头像
		 * @return void
		 */
		protected void setHeadByAttID(String aid)
		{
			// The field must be set before getJsonArgs builds the JSON; unlike the delete call,
			// this method is not synchronized.
			Attuid=aid;
			str_requestURL = str_server+str_requestName;
			AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
	    	RequestParams params = new RequestParams();
	        params.put("args", getJsonArgs());//设置请求参数  
	        // Here responseHandler resolves to this class's field, not the one the parent's
	        // deleteAttchByID uses.
	        client.post(str_requestURL, params, responseHandler);
		}	
		
		/**
		 * 
		 * 描述：请求执行成功返回事的处理
		 * @return void
		 */
		protected abstract void setHeadSuccess(String str_Return);	
	
		
		/**********异步请求回调函数************************/
		protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() 
		{
	        /**
	         * 执行成功的时候运行
	         */
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
	        {

	        	try
	        	{
	        		String  str_Return = new String(responseBody, "UTF-8");
	        		// The raw UTF-8 text is passed on without parsing, and an exception thrown by
	        		// setHeadSuccess also reaches requestError.
	        		setHeadSuccess(str_Return);
	        	}
	        	catch (Exception e) 
	        	{
	        		e.printStackTrace();
	        		requestError(R.string.desc_server_error);
				}
	        	
	        }

	        /**
	         * 执行失败的时候运行
	         */
	        @Override
	        public void onFailure(int statusCode, Header[] headers,
	                byte[] responseBody, Throwable error) 
	        {

	        	//显示错误信息
	        	requestError(R.string.desc_server_error);
	           
	        }
	    };
	
	    /**
	     * 请求参数
	     */
	    private String getJsonArgs()
	    {
	    	Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);
			
			Map<String, Object> argsBody = new HashMap<String, Object>();
			// The body holds only the attachment id under "attuid", the same key the delete
			// request uses.
			argsBody.put("attuid", Attuid);
			
			Map<String,Object> args=new HashMap<String,Object>();
			args.put("validator", validator);
			args.put("body",argsBody);
			
			Gson gson = new Gson();
			String s=gson.toJson(args);
			return s; 
	    }	
	

	    
	    @Override
	    public void onDestroy() 
	    {
	    	super.onDestroy();
	    	// super.onDestroy has already nulled the parent's handler, and this nulls the hiding
	    	// field as well.
	    	responseHandler = null;
	    }

 }
