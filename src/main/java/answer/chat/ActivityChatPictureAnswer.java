package answer.chat;

import android.content.Intent;
import android.os.Bundle;

import chat.ActivityChatPicture;

/**
 * Gallery pictures for the answer chat, built like chat.ActivityChatPicture and using its
 * helpers: choseLocalImage opens the picker with request code 1, and the picked picture is copied
 * to imageFileSrc before the subclass's onActivityResult (after super) reads it.
 */
public abstract class ActivityChatPictureAnswer extends ActivityChatCameraAnswer {

	// ActivityChatAnswer.SHOW_SUB_LOCAL_IMAGE
	private static final int REQUEST_LOCAL_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// 从相册选择图片
	protected void choseLocalImage() {
		imageFileSrc = ActivityChatPicture.newLocalImagePath(this);
		startActivityForResult(ActivityChatPicture.newPickImageIntent(), REQUEST_LOCAL_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOCAL_IMAGE && resultCode == RESULT_OK && data != null) {
			ActivityChatPicture.copyPickedImage(this, data.getData(), imageFileSrc);
		}
	}
}
