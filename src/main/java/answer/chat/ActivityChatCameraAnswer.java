/*
 * Launches the system camera to write a photo into the app image directory under a generated name.
 * cropImageUri can then pass that same file to the crop activity, which writes its result back
 * over it. imageFileSrc and CameraFileUri are shared between the two calls, so takeCaptureImage
 * must run before cropImageUri.
 */
package answer.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import app.MainApplication;

import utils.SharedPreferencesUtil;

/**
 * 聊天时摄像
 * 
 */
public abstract class ActivityChatCameraAnswer extends ActivityChatVoiceAnswer {

    protected String imageFileSrc; // 照片文件保存地址

    protected Uri CameraFileUri; // 照相临时文件Uri

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // 照相
    protected void takeCaptureImage() {

        // 拍照保存到本地临时地址
        String uguid = SharedPreferencesUtil.getPrefString(this, "uguid", "", "guid");
        // The uguid plus the current millisecond time gives successive captures different names.
        String CameraFileName = uguid + "_" + System.currentTimeMillis() + ".jpg";
        // 临时文件地址
        imageFileSrc =
                MainApplication.getInstance().getAppImageDirectory() + "/" + CameraFileName;

        String strUri =
                "file://" + MainApplication.getInstance().getAppImageDirectory() + "/"
                        + CameraFileName;
        CameraFileUri = Uri.parse(strUri);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CameraFileUri);
        // The result returns with request code 2; the crop below uses code 3.
        startActivityForResult(intent, 2);

    }

    // 照片处理
    protected void cropImageUri() {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(CameraFileUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);// 黑边

        // Output goes to the input Uri, so the crop overwrites the captured photo in place.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CameraFileUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, 3);
    }


}
