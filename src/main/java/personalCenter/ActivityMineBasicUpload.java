/*
 * Adds image upload to the delete and set-head requests of its parent chain, so one subclass gets
 * all three. UploadImage checks the file and builds a JSON "args" with the validator, type, path,
 * a fixed zero "videolong" and the file's MD5. upLoadImageFile shows the waiting dialog and posts
 * that JSON together with the file to upload.php. The callback hides the dialog, stores the parsed
 * reply in jsonReturn, and then calls UploadImageSuccess.
 */
package personalCenter;

import android.os.Bundle;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.L;
import utils.MyTools;

/**
 * 
 * 描述：基础Upload类 
 */
 public abstract class ActivityMineBasicUpload extends ActivityMineBasicSetHead 
 {//简单继承需要删除自身的附件的类
		//信息接收者，用来获取返回数据
		protected JsonObject jsonReturn = null;
		

		
		@Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);

			
		}
		
			
/***********************上传图片的请求代码*****************************************************************************************************************/
		/**
		 * 
		 * 描述：上传图片
		 * @param imageSrc
		 * @param type
		 * @return void
		 */
		protected void UploadImage(String imageSrc, int type)
		{
			File uploadFileImage = new File(imageSrc.trim());
	        // A missing or zero-length file ends the call quietly, with no dialog, no request and
	        // no error callback.
	        if(!(uploadFileImage.exists()&&uploadFileImage.length()>0)){//如果文件不存在则退出
	            return;
	        }
	        Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);
			
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("typeid", type);
			body.put("filedatasrc", uploadFileImage.getPath());
			body.put("videolong", 0);
			// The MD5 of the file contents is sent alongside the file itself.
			body.put("md5id", MyTools.getMd5ByFile(uploadFileImage));
			
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("validator", validator);
			args.put("body", body);
			
			Gson gson = new Gson();
			String s = gson.toJson(args);
	        //将请求的json 用RequestParams传递
	        upLoadImageFile(imageSrc,s,uploadFileImage);//上传文件
		}
		
		/**
		 * 
		 * 描述：上传文件
		 * @param imageSrc
		 * @param args
		 * @param file void
		 */
		private void upLoadImageFile(String imageSrc,String args,File file)
		{	   
	        AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
	        watingDialog.show();
	        // The type is guessed from the file-name extension; URLConnection returns null when it
	        // does not recognise the extension.
	        String contType = URLConnection.guessContentTypeFromName(imageSrc);
	        //使用RequestParams 将参数传到用异步请求中
	        RequestParams params = new RequestParams();
	        try 
	        {
				params.put("args", args);
				// The file goes as multipart part "attfile", next to the JSON text in "args".
				params.put("attfile", file,contType);//文件，文件类型
	            // The timeout is set in milliseconds, 60 seconds, on the client returned by
	            // MainApplication, just before the upload is posted.
	            client.setTimeout(60000);//设置超时时间
				client.post(str_server+str_requestNameUpload, params, rpHandler);
			}
	        catch (FileNotFoundException e) 
	        {
				e.printStackTrace();
			}
		}	
		
		/**
		 * 
		 * 描述：当图片上传成功时的处理
		 * @return void
		 */
		protected abstract void  UploadImageSuccess();
		
		
		/*******************上传图片过程使用的变量*************************************************************************************/
		private final String str_requestNameUpload ="upload.php";
		
		/**
		 * 
		 * 描述：上传图片的回调
		 * void
		 */
		private ResponseHandlerInterface rpHandler = new AsyncHttpResponseHandler()
		{
			// The dialog is hidden first, so it closes even when parsing or the subclass callback
			// fails.
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) 
			{
				watingDialog.hide();//隐藏加载动画
				try 
				{
					String str_jsonReturn = new String(responseBody, "UTF-8");
					L.i("return="+str_jsonReturn);
					JsonParser parse = new JsonParser();
					// jsonReturn is filled before UploadImageSuccess, which takes no argument and
					// must read the reply from this field.
					jsonReturn = (JsonObject) parse.parse(str_jsonReturn).getAsJsonObject();
					UploadImageSuccess();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					requestError(R.string.desc_server_error);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) 
			{
				watingDialog.hide();//隐藏加载动画
				// Network failures and server error codes both end here, with the same
				// server-error message.
				requestError(R.string.desc_server_error);
			}
		};
		

}
