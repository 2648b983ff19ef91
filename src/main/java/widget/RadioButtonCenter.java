package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A RadioButton whose button drawable is drawn in the middle of the button instead of at its
 * left edge (the face bar's icons).
 */
public class RadioButtonCenter extends RadioButton {

	private Drawable buttonDrawable;

	public RadioButtonCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setButtonDrawable(Drawable d) {
		buttonDrawable = d;
		super.setButtonDrawable(null);
	}

	@Override
	public void setButtonDrawable(int resId) {
		setButtonDrawable(resId == 0 ? null : getContext().getResources().getDrawable(resId));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (buttonDrawable != null) {
			buttonDrawable.setState(getDrawableState());
			int w = Math.min(buttonDrawable.getIntrinsicWidth(), getWidth());
			int h = Math.min(buttonDrawable.getIntrinsicHeight(), getHeight());
			int left = (getWidth() - w) / 2;
			int top = (getHeight() - h) / 2;
			buttonDrawable.setBounds(left, top, left + w, top + h);
			buttonDrawable.draw(canvas);
		}
	}
}
