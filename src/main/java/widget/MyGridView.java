package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that shows all its rows, for use inside scrolling layouts.
 */
public class MyGridView extends GridView {

	private boolean onMeasure;

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		onMeasure = true;
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		onMeasure = false;
		super.onLayout(changed, l, t, r, b);
	}

	/** Whether the grid is measuring, when adapters may skip binding their cells. */
	public boolean isOnMeasure() {
		return onMeasure;
	}
}
