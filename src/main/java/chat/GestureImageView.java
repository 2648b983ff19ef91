package chat;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted and centred, and lets the user pinch to zoom (up to
 * MAX_ZOOM times the fitted size), drag to pan and fling. The image is kept from leaving gaps
 * at the edges: a side smaller than the view is centred, a larger one is clamped to the view.
 * Flings run as a FlingAnimation stepped by this view.
 */
public class GestureImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;
	// About 60 steps a second
	private static final long FRAME_DELAY = 16;

	private Matrix matrix;
	// Scale at which the whole image fits the view
	private float fitScale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	// Running animation, null when idle
	private Animation animation;
	private long lastFrameTime;

	public GestureImageView(Context context) {
		super(context);
		init(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		gestureDetector = new GestureDetector(context, gestureListener);
		// An image set from XML came before matrix existed.
		resetMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The super constructor may call this before init.
		if (matrix != null) {
			stopAnimation();
			resetMatrix();
		}
	}

	@Override
	public void setImageResource(int resId) {
		// Unlike setImageBitmap, this does not go through setImageDrawable.
		super.setImageResource(resId);
		if (matrix != null) {
			stopAnimation();
			resetMatrix();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A new touch stops a running fling.
			stopAnimation();
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	// 适应控件大小并居中显示
	private void resetMatrix() {
		Drawable d = getDrawable();
		int vw = getWidth();
		int vh = getHeight();
		if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		fitScale = Math.min((float) vw / dw, (float) vh / dh);
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((vw - dw * fitScale) / 2f, (vh - dh * fitScale) / 2f);
		setImageMatrix(matrix);
	}

	private float getCurrentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Image bounds in view coordinates, or null without an image.
	 */
	private RectF getImageRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		return rect;
	}

	// Centres a side smaller than the view and stops a larger one from leaving a gap.
	private void fixBounds() {
		RectF rect = getImageRect();
		if (rect == null) {
			return;
		}
		float dx = 0;
		float dy = 0;
		int vw = getWidth();
		int vh = getHeight();
		if (rect.width() <= vw) {
			dx = (vw - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < vw) {
			dx = vw - rect.right;
		}
		if (rect.height() <= vh) {
			dy = (vh - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < vh) {
			dy = vh - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}

	private void moveBy(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		fixBounds();
		setImageMatrix(matrix);
	}

	private void startAnimation(Animation a) {
		stopAnimation();
		animation = a;
		lastFrameTime = SystemClock.uptimeMillis();
		postDelayed(animator, FRAME_DELAY);
	}

	private void stopAnimation() {
		animation = null;
		removeCallbacks(animator);
	}

	// Steps the running animation with the time since the last step.
	private final Runnable animator = new Runnable() {
		@Override
		public void run() {
			if (animation == null) {
				return;
			}
			long now = SystemClock.uptimeMillis();
			boolean keep = animation.update(GestureImageView.this, now - lastFrameTime);
			lastFrameTime = now;
			if (keep && animation != null) {
				postDelayed(this, FRAME_DELAY);
			} else {
				animation = null;
			}
		}
	};

	private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (getDrawable() == null) {
				return false;
			}
			float scale = getCurrentScale();
			// Keep the total scale between the fitted size and MAX_ZOOM times it.
			float target = Math.max(fitScale, Math.min(scale * detector.getScaleFactor(), fitScale * MAX_ZOOM));
			float factor = target / scale;
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			fixBounds();
			setImageMatrix(matrix);
			return true;
		}
	};

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Panning pauses while two fingers zoom.
			if (scaleDetector.isInProgress()) {
				return false;
			}
			// distance is old minus new, so the image moves the other way.
			moveBy(-distanceX, -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			FlingAnimation fling = new FlingAnimation();
			fling.setVelocityX(velocityX);
			fling.setVelocityY(velocityY);
			fling.setListener(new FlingAnimationListener() {
				@Override
				public void onMove(float x, float y) {
					moveBy(x, y);
				}

				@Override
				public void onComplete() {
				}
			});
			startAnimation(fling);
			return true;
		}
	};
}
