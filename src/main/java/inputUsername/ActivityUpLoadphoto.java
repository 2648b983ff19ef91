/*
 * Uploads an image file together with a JSON description of it to the server, and routes the
 * server's reply to subclasses. UploadImage checks the file, builds validator and body maps,
 * serializes them and passes the result to upLoadImageFile. upLoadImageFile attaches both the JSON
 * and the file to a multipart post. The rpHandler callback parses the reply as a JSON object and
 * calls the abstract UploadImageSuccess, or requestError when the request fails or the reply
 * cannot be parsed.
 */
package inputUsername;

import android.os.Bundle;

import app.MainApplication;

import basic.ActivityBasic;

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

public abstract class ActivityUpLoadphoto extends ActivityBasic {
	private final String str_requestNameUpload = "upload.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	

    /**
     * 将要上传的图片及参数上传到服务器
     * @param imagePath 要上传的图片的地址
     * @param type  图片类型
     */
	protected void UploadImage(String imagePath, String type) 
	{

		 File uploadFileImage = new File(imagePath.trim());
		 // A missing or zero-length file is dropped silently: no request is sent and neither
		 // UploadImageSuccess nor requestError is called.
		 if (uploadFileImage.exists() && uploadFileImage.length() > 0) {
			 // 保存公共参数
			Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);
		    
			// 不同请求参数
			Map<String, Object> body = new HashMap<String, Object>();// 保存请求体
			body.put("typeid", type);		
			body.put("filedatasrc", uploadFileImage.getPath());
			body.put("videolong", 100000);
			// The file's MD5, computed by MyTools before the request is queued, is sent alongside
			// its local path.
			body.put("md5id", MyTools.getMd5ByFile(uploadFileImage));
			
			// 保存在Map中
			Map<String, Object> args = new HashMap<String, Object>();// 保存json对象
			args.put("validator", validator);
			args.put("body", body);

			// 将HASHMAP转化为JSON
			Gson gson = new Gson();
			String argsJson = gson.toJson(args);
			// 只记录请求体，避免把密码写入日志
			L.d("UploadImage"+gson.toJson(body));
			
			upLoadImageFile(imagePath, argsJson, uploadFileImage);
		 }
	}
	
	/**
	 * 将图片地址，图片参数上传到服务器
	 * @param imagePath  上传的图片地址
	 * @param args		保存了用户信息与请求参数的json
	 * @param uploadFileImage  上传的图片文件
	 */
	private void upLoadImageFile(String imagePath, String args,
			File uploadFileImage) {
		// 初始化网络请求框架进行请求
		AsyncHttpClient client = MainApplication.getInstance()
				.getAsyncHttpClient();

		// Guessed from the file name's extension only; URLConnection returns null for an extension
		// it does not recognise, and that null is passed on as the MIME type.
		String mime = URLConnection.guessContentTypeFromName(imagePath);
		// 构造上传参数
		RequestParams params = new RequestParams();
		try {
			params.put("args", args);// 加入请求参数
			// Throws FileNotFoundException if the file is gone since the check in UploadImage; the
			// catch below only prints the trace, so no post is made and no callback runs.
			params.put("attfile", uploadFileImage, mime);// 加入图片文件参数
			client.setTimeout(60000);
			// 上传文件
			client.post(str_server + str_requestNameUpload, params,
					this.rpHandler);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * 服务器上传返回消息处理
	 */
	private ResponseHandlerInterface rpHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				L.i("return=" + str_jsonReturn);
				
				JsonParser parse = new JsonParser();
				JsonObject jsonReturn = parse.parse(str_jsonReturn)
						.getAsJsonObject();
				UploadImageSuccess(jsonReturn);
			}catch (Exception e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// 请求失败
			requestError(R.string.desc_server_error);
		}
	};

	/**
	 * 图片上传成功后，服务器返回的json数据，在子类中对返回数据进行处理
	 * @param jsonReturn
	 */
	 protected abstract void UploadImageSuccess(JsonObject jsonReturn);

	

    


}
