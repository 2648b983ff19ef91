package answer.chat;

import android.content.Context;
import android.util.AttributeSet;

import chat.GestureImageView;

/**
 * The pinch-zoom image view of the answer chat; same as chat.GestureImageView.
 */
public class GestureImageViewAnswer extends GestureImageView {

	public GestureImageViewAnswer(Context context) {
		super(context);
	}

	public GestureImageViewAnswer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
