/*
 * Shows a swipeable, zoomable gallery of server images passed in through the launching Intent.
 * onCreate first parses the "images" JSON array and the start position. It then sets up the image
 * loader and progress indicator, and only after that builds the pager, whose adapter reads all of
 * these. Each page is a PhotoView that loads its image asynchronously and reports back to this
 * activity, which toggles one shared progress indicator. The pager's locked flag is kept across
 * recreation through the saved instance state.
 */
package activityViewPager;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.senab.photoview.PhotoView;

import utils.L;

import widget.HackyViewPager;

public class ActivityViewPager extends ActivityBasic implements ImageLoadingListener {
	
	private final String TAG                ="ActivityViewPager";
	
	/**
	 * Bundle key under which the pager's locked state is written in onSaveInstanceState and read
	 * back in onCreate.
	 */
	private static final String ISLOCKED_ARG = "isLocked";
	private ViewPager mViewPager;
	private TextView tv_current,tv_count;
	
	/**
	 * Zero-based index of the image to open first, from the "position" extra; 0 if the extra is
	 * absent.
	 */
	private int startPosition;
	/**
	 * Each element must be a JSON object holding an "attuid" string, which instantiateItem uses to
	 * build that page's download URL.
	 */
	private JsonArray listImgs;
	
	private SamplePagerAdapter pageAdapter;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	
	private ImageView img_progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager);
		// Must run before anything reads listImgs or startPosition below, including the adapter's
		// getCount.
		getParameters();
		// Must precede setAdapter, because instantiateItem uses imageLoader and options, and the
		// load callbacks use img_progressBar.
		initComp();
		mViewPager  = (HackyViewPager) findViewById(R.id.view_pager);
		tv_current  = (TextView)findViewById(R.id.tv_current);
		tv_count    = (TextView)findViewById(R.id.tv_count);
		// The counter reads as current plus "/" plus total; opening index 2 of 5 images shows "3/"
		// and "5".
		tv_count.setText(""+listImgs.size());
		tv_current.setText(""+(startPosition+1)+"/");
		pageAdapter = new SamplePagerAdapter();
		mViewPager.setAdapter(pageAdapter);
		
		// The locked flag is restored only on recreation; a fresh launch keeps the pager's
		// default.
		if (savedInstanceState != null) {
			boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG, false);
			((HackyViewPager) mViewPager).setLocked(isLocked);
		}
		// Called after the adapter is attached so the requested index can be checked against
		// getCount.
		mViewPager.setCurrentItem(startPosition);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// The pager index is zero-based, so one is added for display.
				int currentpager = mViewPager.getCurrentItem();
				tv_current.setText(""+(currentpager+1)+"/");
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	private void initComp(){
		imageLoader = ImageLoader.getInstance();
		// Drops cached bitmaps from earlier screens before full-size images load; onDestroy clears
		// the cache again.
		imageLoader.clearMemoryCache();
		// Images are downsampled by powers of two and decoded as RGB_565 to reduce memory use. An
		// empty URI and a failed load both show the same placeholder drawable, and disk caching
		// and EXIF orientation are switched on.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565) 
				.showImageForEmptyUri(R.drawable.img_moutain_60)
				.showImageOnFail(R.drawable.img_moutain_60)
                .cacheOnDisk(true)
                .considerExifParams(true)
				.build();
		
		img_progressBar  = (ImageView) findViewById(R.id.img_progressBar);
		img_progressBar.setImageDrawable(aDrawable);
	}

	/**
	 * Expects the "images" extra to hold JSON array text; Gson's getAsJsonArray throws
	 * IllegalStateException for any other kind of element.
	 */
	private void getParameters() {
		L.d("listImgs", getIntent().getStringExtra("images"));
		JsonParser parser = new JsonParser();
		listImgs          = parser.parse(getIntent().getStringExtra("images")).getAsJsonArray();
		startPosition     = getIntent().getIntExtra("position", 0);
	}

	/**
	 * True only once onCreate has found the pager; the instanceof test guards the cast in
	 * onSaveInstanceState.
	 */
	private boolean isViewPagerActive() {
		return (mViewPager != null && mViewPager instanceof HackyViewPager);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written before the super call so the flag is in the bundle that onCreate later receives.
		if (isViewPagerActive()) {
			outState.putBoolean(ISLOCKED_ARG, ((HackyViewPager) mViewPager).isLocked());
		}
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Creates one PhotoView per page on demand; the pager decides which positions stay alive and
	 * calls destroyItem for the rest.
	 */
	class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return listImgs.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			
			PhotoView photoView = new PhotoView(container.getContext());
			photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// For an element {"attuid":"42"} the URL is str_server followed by
			// "download.php?attuid=42".
			String url = str_server+"download.php?attuid="+listImgs.get(position).getAsJsonObject().get("attuid").getAsString();
			L.d(TAG,url);
			// The activity itself is the loading listener, so every page's load drives the same
			// progress indicator.
			imageLoader.displayImage(url, photoView,options,ActivityViewPager.this);
			photoView.setTag(position);
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the PhotoView that instantiateItem returned, so it can be removed
			// directly.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// An identity check is enough because instantiateItem returns the page view itself as
			// the key.
			return view == object;
		}
	}
	
	/**
	 * The network hooks are required by ActivityBasic; this screen sends no requests of its own,
	 * so they do nothing.
	 */
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		
	}

	@Override
	protected void requestNetworkData(String args) {
		
	}

	@Override
	protected void requestError(int message) {
		
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		// When any page starts loading, the indicator is shown; the first finish, failure or
		// cancel of any page hides it again.
		showImgProgressBar();
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		hiddenImgProgressBar();
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		hiddenImgProgressBar();
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		hiddenImgProgressBar();
	}
	
	private void showImgProgressBar(){
		img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
	}
	
	private void hiddenImgProgressBar(){
		img_progressBar.setVisibility(View.GONE);
		aDrawable.stop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the decoded bitmaps held in the loader's memory cache when the gallery closes.
		imageLoader.clearMemoryCache();
	}
	
}
