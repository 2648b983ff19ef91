package chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import app.MainApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import utils.L;
import utils.SharedPreferencesUtil;

/**
 * Base for chat screens that send pictures from the gallery. choseLocalImage opens the picker
 * with request code 1; when a picture comes back, its bytes are copied to imageFileSrc before the
 * subclass's onActivityResult (after super) reads that file. A cancelled or failed pick leaves no
 * file there. The static helpers are shared with answer.chat.ActivityChatPictureAnswer.
 */
public abstract class ActivityChatPicture extends ActivityChatCamera {

	// ActivityChat.SHOW_SUB_LOCAL_IMAGE
	private static final int REQUEST_LOCAL_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/***************************************
	 *       从相册选择图片
	 **************************************/
	protected void choseLocalImage() {
		imageFileSrc = newLocalImagePath(this);
		startActivityForResult(newPickImageIntent(), REQUEST_LOCAL_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOCAL_IMAGE && resultCode == RESULT_OK && data != null) {
			copyPickedImage(this, data.getData(), imageFileSrc);
		}
	}

	/**
	 * New file path in the app image directory, named like the camera's: uguid_millis.jpg.
	 */
	public static String newLocalImagePath(Context context) {
		String uguid = SharedPreferencesUtil.getPrefString(context, "uguid", "", "guid");
		return MainApplication.getInstance().getAppImageDirectory() + "/" + uguid + "_"
				+ System.currentTimeMillis() + ".jpg";
	}

	/**
	 * Gallery picker for one image.
	 */
	public static Intent newPickImageIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// setType alone would clear the data, so both are set together.
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		return intent;
	}

	/**
	 * Copies the picked content (or file) Uri to fileSrc. Returns false, leaving no file, when the
	 * Uri is null or cannot be read.
	 */
	public static boolean copyPickedImage(Context context, Uri uri, String fileSrc) {
		if (uri == null || fileSrc == null) {
			return false;
		}
		File file = new File(fileSrc);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return false;
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			return true;
		} catch (Exception e) {
			L.e("图片复制失败：" + e.getMessage());
			// A partial file must not be sent.
			closeQuietly(out);
			out = null;
			file.delete();
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
