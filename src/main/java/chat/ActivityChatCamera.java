package chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import app.MainApplication;

import utils.SharedPreferencesUtil;

public abstract class ActivityChatCamera extends ActivityChatVoice{

	protected String imageFileSrc;
	protected Uri CameraFileUri;	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/***************************************
	 *       捕获图片的方法
	 **************************************/
	protected void takeCaptureImage() {
		// 定义拍照时保存的文件名称
		String uguid = SharedPreferencesUtil.getPrefString(
				ActivityChatCamera.this, "uguid", "", "guid");
		String CameraFileName = uguid + "_"
				+ System.currentTimeMillis() + ".jpg";
		imageFileSrc = MainApplication.getInstance()
				.getAppImageDirectory()
				+ "/" + CameraFileName;
		String imgSrc = "file://" +  MainApplication.getInstance()
				.getAppImageDirectory() +"/" + CameraFileName;
		CameraFileUri = Uri.parse(imgSrc);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full-size photo to this file instead of
		// returning a thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, CameraFileUri);
		startActivityForResult(intent, 2);
	}
	
	//裁剪图片
	protected void cropImageUri() {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(CameraFileUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale",true);
		// The output is the same Uri as the input, so the cropped image replaces the captured
		// photo.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, CameraFileUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, 3);
	}	
}
