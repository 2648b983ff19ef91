/*
 * Abstract base activity that uploads one local image file to the server and reports the outcome
 * to subclasses. UploadImage checks the file and builds a JSON argument string from the inherited
 * credential fields and the file's details. It then calls upLoadImageFile, which posts that string
 * and the file as a multipart form. The shared rpHandler parses the reply and calls the abstract
 * UploadImageSuccess or UploadImageError. The inherited waiting dialog is shown before the request
 * and hidden again when the request succeeds or fails.
 */
package toAsk;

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
import utils.T;

/**
 * 提问 上传音频图片等基类， 负责音频和图片的上传
 *         
 */
public abstract class ActivityToAskUpLoad extends ActivityBasic {
	private final String TAG = "ActivityToAskUpLoad";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 上传图片， 注意如何设置类型 typeid
	 * @param imageSrc
	 * @param type
	 */
	protected void UploadImage(String imageSrc, int type){
	   // The path is trimmed, so a path with surrounding spaces still finds the file.
	   final File uploadFileImage = new File(imageSrc.trim());
	   
	   // A missing or zero-length file only shows a short toast: no request is sent and neither
	   // abstract callback runs.
	   if (uploadFileImage == null || !uploadFileImage.exists() || uploadFileImage.length() <= 0) {
		T.showShort(this, R.string.desc_no_images);
	   }else{
		   watingDialog.show();
		   
		    // The credential fields come from the base class and are sent with every upload.
		    Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);
			
			Map<String, Object> body = new HashMap<String, Object>();
			// The caller's type goes to the server unchanged as typeid.
			body.put("typeid", type);

			body.put("filedatasrc", uploadFileImage.getPath());
			// 视频长度
			body.put("videolong", 0);
			
			// The MD5 of the file's bytes is sent so the server can identify the content.
			body.put("md5id", MyTools.getMd5ByFile(uploadFileImage));
			// 最后产生参数传递json
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("validator", validator);
			args.put("body", body);
			
			// 再转换为json
			Gson gson = new Gson();
			// The result has the shape {"validator":{...},"body":{"typeid":...}}, with key order
			// inside each map decided by HashMap.
			String JsonArguments = gson.toJson(args);

			L.i("ActivityToAskUpLoad请求值：", JsonArguments);

			// The untrimmed imageSrc is passed so its extension can be used to guess the content
			// type.
			upLoadImageFile(imageSrc, JsonArguments, uploadFileImage);
	   }
	}
	
	/**
	 * 上传图片
	 * @param JsonArguments
	 * @param uploadFileImage
	 */
	private void upLoadImageFile(String imageSrc, String JsonArguments, File uploadFileImage) {
		AsyncHttpClient mAsyncHttpClient = MainApplication.getInstance()
				.getAsyncHttpClient();

		// The type is guessed from the extension alone, for example "a.jpg" gives "image/jpeg"; an
		// unknown extension gives null.
		String contType = URLConnection.guessContentTypeFromName(imageSrc);

		RequestParams params = new RequestParams();
		try {
			// 表单设置
			params.put("args", JsonArguments);

			// 文件设置
			params.put("attfile", uploadFileImage, contType);
			// The 60000 ms timeout is set on the application-wide client, so it also applies to
			// later requests made elsewhere.
			mAsyncHttpClient.setTimeout(1000 * 60);
			
			// The request goes to str_server + "upload.php" and is answered on rpHandler.
			mAsyncHttpClient.post(str_server + str_requestNameUpload, params,
					rpHandler);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A single handler serves every upload from this activity, so a reply cannot be matched to a
	 * particular call.
	 */
	private ResponseHandlerInterface rpHandler = new AsyncHttpResponseHandler() {
		// 已经发送的进度
		@Override
		public void onProgress(int int_currentReceived, int int_totalNeedToBeSend) {
			// Only the count of bytes sent so far is logged.
			L.i(TAG, int_currentReceived + "");
		}

		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] bytes) {
			 watingDialog.hide();
			// 服务器返回结果
			try {
				// The body is decoded as UTF-8. A reply that is not a JSON object makes
				// getAsJsonObject throw, and that path ends in UploadImageError.
				String str_jsonReturn = new String(bytes, "UTF-8");
				L.i("return=" + str_jsonReturn);
				// 把JSON数据转换成String类型使用Gson解析
				JsonParser parse = new JsonParser();
				JsonObject jsonReturn = parse.parse(str_jsonReturn).getAsJsonObject();

				// Exceptions thrown inside a subclass's UploadImageSuccess are caught below and
				// also reported as a failed upload.
				UploadImageSuccess(jsonReturn);
			} catch (Exception e) {
				e.printStackTrace();
				watingDialog.hide();
				UploadImageError("上传失败");
			}

		}

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			watingDialog.hide();
			// Network and HTTP errors both reach subclasses as the same fixed message.
			UploadImageError("上传失败");
		}
	};
	
	/**
	 * 当图片上传成功
	 * @param jsonReturn
	 */
	protected abstract void UploadImageSuccess(JsonObject jsonReturn);
	
	protected final String str_requestNameUpload = "upload.php";

	/**
	 * 当图片上传失败
	 */
	protected abstract void UploadImageError(String msg);

	@Override
	protected void onDestroy() {
		// Any playback running through MyTools is stopped before the activity is torn down.
		MyTools.getInstance().playStop();
		super.onDestroy();
		watingDialog.dismiss();
		
	}
}
