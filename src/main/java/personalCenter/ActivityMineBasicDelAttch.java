/*
 * Deletes an attachment on the server by its id, for subclasses that manage their own attachments.
 * deleteAttchByID stores the id and posts a JSON "args" field with the inherited login values and
 * the id to delAttch.php. The handler decodes the reply as UTF-8 and passes the raw text to
 * deleteAttchByIdSuccess, and network or decoding failures go to requestError.
 */
package personalCenter;

import android.os.Bundle;

import app.MainApplication;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 描述：提供根据附件ID删除附件请求的基础类<br>
 */
 public abstract class ActivityMineBasicDelAttch extends ActivityBasic 
 {		

		private static final String TAG ="FragmentBasicPersonalDelAttch";
		private String str_requestURL = null;
		/**
		 * Appended to the inherited str_server to form the endpoint.
		 */
		private final String str_requestName ="delAttch.php";
		/**
		 * Holds the id between deleteAttchByID and getJsonArgs, which reads it when it builds the
		 * body.
		 */
		private String Attuid = null;

		
		
		
		@Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);

			
		}
		
			
		
		/**
		 * 
		 * 描述：根据附件ID删除附件
		 * @return void
		 */
		protected synchronized void deleteAttchByID(String aid)
		{
			// The id must be stored before getJsonArgs runs on the next lines, since that method
			// reads the field and takes no argument.
			Attuid=aid;
			str_requestURL = str_server+str_requestName;
			AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
	    	RequestParams params = new RequestParams();
	        params.put("args", getJsonArgs());//设置请求参数  
	        client.post(str_requestURL, params, responseHandler);
		}	
		
		/**
		 * 
		 * 描述：请求执行成功返回事的处理
		 * @return void
		 */
		protected abstract void deleteAttchByIdSuccess(String str_Return);	
	
		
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
	        		// The reply is not parsed here, so the subclass gets the raw text and must
	        		// check its state itself.
	        		deleteAttchByIdSuccess(str_Return);
	        	}
	        	catch (Exception e) 
	        	{
	        		e.printStackTrace();
	        		// An exception thrown inside deleteAttchByIdSuccess also ends here and is
	        		// shown as a server error.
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
			// UID, UNAME, PWD and UGUID are inherited from ActivityBasic and sent as the validator
			// block.
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);
			
			Map<String, Object> argsBody = new HashMap<String, Object>();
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
	    	// Later calls would post with no handler, so requests are meant to end before
	    	// destruction.
	    	responseHandler = null;
	    }

 }
