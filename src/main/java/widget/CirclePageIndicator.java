/*
 * Draws one dot per adapter page of a bound ViewPager, with the current page's dot filled, and
 * passes every page-change callback on to an optional listener. setViewPager must come first: it
 * makes this view the pager's listener and reads the starting page. After that, onPageSelected
 * updates the page and redraws. Other code that wants page changes registers through
 * setOnPageChangeListener here, because the pager's own setter replaces its listener.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, the current page's dot filled. It takes the pager's page
 * changes and passes them on to the listener set here.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private float mRadius;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 3 dp in pixels; at density 2 it is 6 px.
		mRadius = 3 * getResources().getDisplayMetrics().density;
		pagePaint.setColor(Color.LTGRAY);
		fillPaint.setColor(Color.DKGRAY);
	}

	public void setViewPager(ViewPager view) {
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = view.getCurrentItem();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is four radii, twice a dot's diameter, so a 6 px radius gives 24 px. The
		// width takes whatever size the parent offers.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (mRadius * 4));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		int count = mViewPager.getAdapter().getCount();
		float gap = mRadius * 4;
		// Dots are 4 radii apart and centred as a group. With width 200, gap 24 and 3 pages, left
		// is (200 - 48) / 2 = 76, so the centres fall at 76, 100 and 124.
		float left = (getWidth() - gap * (count - 1)) / 2;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * gap, getHeight() / 2f, mRadius,
					i == mCurrentPage ? fillPaint : pagePaint);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
