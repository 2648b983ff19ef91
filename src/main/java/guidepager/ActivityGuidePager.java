/*
 * Shows a swipeable guide of four drawable images in a ViewPager, and opens ActivityStart one
 * second after the extra fifth page is created. onCreate sets the layout and calls initcomp, which
 * builds the image id array and a page-view array one slot longer, attaches the inner adapter, and
 * stores "y" = "1" under "show" through SharedPreferencesUtil. The adapter reads the outer
 * activity's imageID, mViews and imageLoader, so they must exist before it is attached. Both the
 * btn_begin click and the timer open ActivityStart and finish this activity.
 */
package guidepager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import start.ActivityStart;

import utils.SharedPreferencesUtil;

/**
 * 引导页
 */
public class ActivityGuidePager extends ActivityBasic implements View.OnClickListener {

	private ViewPager mViewPager;

	private LayoutInflater mInflater;
	/**
	 * One view per page, indexed by position; the slot past the last image is the extra final
	 * page.
	 */
	private View mViews[] ;
	Bitmap[] bm = new Bitmap[3];
	BitmapDrawable bd = null;
	private ImageView iv_guide_background;
	private int[] imageID ;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidepager);
		initcomp();
	}

	private void initcomp() {
		imageLoader = ImageLoader.getInstance();
		mInflater = getLayoutInflater();
		
		this.mViewPager = (ViewPager) findViewById(R.id.vp_guidepager);
		
		// Positions 0 to 3 show these four images in order.
		imageID = new int[] {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3,
				R.drawable.guide_4 };
		
		// Four images plus one gives 5 pages, positions 0 to 4.
		mViews = new View[imageID.length + 1];
		// Set after imageID and mViews are built, since getCount reads mViews.length.
		mViewPager.setAdapter(new MyAdapter(this));// 设置图片适配器
		
		getResources().getDisplayMetrics();
		
		/**设置已展示*/
		HashMap<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("y", "1");
		SharedPreferencesUtil.setPrefString(this,paramsHashMap, "show");

	}

	/**
	 * Public so the adapter's TimerTask can call it; finish() takes the guide off the back stack
	 * so Back from the start screen does not return here.
	 */
	public void startActivity() {
		Intent intent = new Intent(ActivityGuidePager.this, ActivityStart.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {

	}

	@Override
	protected void requestNetworkData(String JSONString) {

	}

	@Override
	protected void requestError(int error) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_begin:
			Intent intent = new Intent(ActivityGuidePager.this, ActivityStart.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// ImageLoader.getInstance() is a shared singleton, so this clears the memory cache for
		// every user of the loader, not just the guide images.
		imageLoader.clearMemoryCache();
		System.out.println("ActivityGuidePager.destory......");
		super.onDestroy();
	}

	// 自定义一个 ViewPager的适配器
	public class MyAdapter extends PagerAdapter {

		private Context context;
		
		public MyAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			// Five pages with the four images above.
			return mViews.length;
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page is keyed by its own view, which instantiateItem returns.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@SuppressLint("NewApi")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			System.out.println("guide_::"+position);
			
			// Only positions 0 to 3 get an image view.
			if (position < imageID.length) {
				ImageView mImageView = new ImageView(ActivityGuidePager.this);
				mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageLoader.displayImage("drawable://" + imageID[position], mImageView);
				mViews[position] = mImageView;
				((ViewPager) container).addView(mViews[position], 0);

			}
			// The extra last page opens the start screen after a short delay
			if (position == 4) {
				// The task runs once, 1000 ms after position 4 is instantiated; cancelling both
				// the timer and the task ends the timer's thread.
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						startActivity();
						timer.cancel();
						this.cancel();

					}
				};
				timer.schedule(task, 1000);
			}

			return mViews[position];
		}
	}
}
