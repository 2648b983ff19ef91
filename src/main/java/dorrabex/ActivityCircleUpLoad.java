/*
 * Uploads one image file to the server's upload.php endpoint as a multipart post and reports the
 * result through two abstract callbacks. UploadImage checks that the file exists and is not empty.
 * It packs the inherited validator values and a body with type, path, zero video length and the
 * MyTools-derived md5id into a JSON args string. upLoadImageFile attaches the file and posts it,
 * and rpHandler parses the reply for UploadImageSuccess or calls UploadImageError.
 */
package dorrabex;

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
import utils.T;

/**
 * 上传文件操作
 */
public abstract class ActivityCircleUpLoad extends ActivityCircleSaveData {

	private final String TAG = "ActivityCircleUpLoad";
	/** 文件上传接口 */
	protected final String str_requestNameUpload = "upload.php";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * 上传图片--单次上传一张
	 * 
	 * @param imageSrc
	 *            ：图片路径
	 * @param type
	 *            ：类型ID
	 */
	protected void UploadImage(String imageSrc, int type) {
		// Trims the path so stray spaces don't make exists() fail; a missing or zero-length file
		// only shows a short message and sends nothing.
		File uploadFileImage = new File(imageSrc.trim());
		if (uploadFileImage.exists() && uploadFileImage.length() > 0) {
			watingDialog.show();
			Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);

			Map<String, Object> body = new HashMap<String, Object>();
			body.put("typeid", type);
			body.put("filedatasrc", uploadFileImage.getPath());
			// Image uploads always send 0 for videolong.
			body.put("videolong", 0);
			body.put("md5id", MyTools.getMd5ByFile(uploadFileImage));
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("validator", validator);
			args.put("body", body);
			Gson gson = new Gson();
			String s = gson.toJson(args);

			// 只记录请求体，不记录登录凭据
			L.i("ActivityCircleUpLoad请求值：", gson.toJson(body));

			upLoadImageFile(imageSrc, s, uploadFileImage);
		} else {
			T.showShort(this, R.string.desc_no_images);
		}
	}

	private void upLoadImageFile(String imageSrc, String args,
			File uploadFileImage) {
		AsyncHttpClient client = MainApplication.getInstance()
				.getAsyncHttpClient();
		// Guesses a MIME type from the file extension, e.g. photo.jpg gives image/jpeg; an unknown
		// extension yields null.
		String contType = URLConnection.guessContentTypeFromName(imageSrc);
		RequestParams params = new RequestParams();
		try {
			params.put("args", args);
			params.put("attfile", uploadFileImage, contType);
			// 60 * 1000 gives a 60000 ms timeout for this upload.
			client.setTimeout(60 * 1000);
			client.post(str_server + str_requestNameUpload, params, rpHandler);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	private ResponseHandlerInterface rpHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			watingDialog.dismiss();
			watingDialog.hide();
			try {
				// 1>>>用字符串创建JSON对象
				String str_jsonReturn = new String(responseBody, "UTF-8");
				L.i("return=" + str_jsonReturn);
				JsonParser parse = new JsonParser();
				JsonObject jsonReturn = parse.parse(str_jsonReturn)
						.getAsJsonObject();
				UploadImageSuccess(jsonReturn);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				watingDialog.dismiss();
				UploadImageError("上传失败");
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			watingDialog.hide();
			watingDialog.dismiss();
			UploadImageError("上传失败");
		}

		@Override
		public void onProgress(int byteSent, int totalSize) {
			L.i(TAG, new StringBuilder().append(byteSent).append("")
					.toString());
		}
	};

	/**
	 * Called with the parsed reply object after a successful post.
	 */
	protected abstract void UploadImageSuccess(JsonObject jsonReturn);

	/**
	 * Called with a fixed failure text after a network failure or an unparsable reply.
	 */
	protected abstract void UploadImageError(String desc);
}
