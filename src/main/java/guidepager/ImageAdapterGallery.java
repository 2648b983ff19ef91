/*
 * Supplies Gallery items for the guide, one per image id plus a final begin item. Positions 0 to 2
 * become full-bleed ImageViews, and the last position inflates guidepagerlast with a begin button
 * over a guide_4 background. The constructor casts its context to Activity for an inflater, so it
 * must be given an Activity. getView builds a new view on every call instead of reusing
 * convertView.
 */
package guidepager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.app.askschoolfellow.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.IOException;
import java.io.InputStream;

import start.ActivityStart;

public class ImageAdapterGallery extends BaseAdapter {
	private final Context mContext;
	private final float mDensity;

	private View lastView;
	private ImageView iv_guide_background;

	private View[] mViews;
	Bitmap[] bm = new Bitmap[3];
	BitmapDrawable bd = null;

	private static final int ITEM_WIDTH = 200;

	private static final int ITEM_HEIGHT = 94;

	/** Resource IDs of the guide images (in Gallery order). */
	private int[] imageID;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private LayoutInflater mInflater;
	private Button btn_begin;

	public ImageAdapterGallery(Context c) {
		mContext = c;
		Activity mActivity = (Activity) mContext;
		mInflater = mActivity.getLayoutInflater();

		TypedArray styleAttributes = c.obtainStyledAttributes(R.styleable.Gallery);
		styleAttributes.recycle();

		mDensity = c.getResources().getDisplayMetrics().density;

		// Three images, so getCount is 4 and position 3 is the begin item.
		imageID = new int[] { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3 };

		// Four slots: one per image plus the begin item.
		mViews = new View[imageID.length + 1];

		imageLoader = ImageLoader.getInstance();

		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.showImageOnLoading(R.drawable.defaultman).showImageForEmptyUri(R.drawable.defaultman)
				.showImageOnFail(R.drawable.defaultman).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(500)).build();

	}

	public int getCount() {
		// 3 images + 1 = 4 items.
		return imageID.length + 1;
	}

	/**
	 * Both the item and its id are just the position.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {

		InputStream is;
		// Image items, positions 0 to 2.
		if (position < imageID.length) {

			convertView = new ImageView(mContext);
			ImageView i = (ImageView) convertView;
			i.setScaleType(ImageView.ScaleType.FIT_XY);

			is = mContext.getResources().openRawResource(imageID[position]);
			BitmapFactory.Options options = new BitmapFactory.Options();

			// Decodes pixels at full size: no bounds-only pass and no downsampling.
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;

			// The index is below 3 here, which fits the three-slot bm array.
			bm[position] = BitmapFactory.decodeStream(is, null, options);
			// A failure to close the stream is ignored.
			try { is.close(); } catch (IOException e) { }
			bd = new BitmapDrawable(mContext.getResources(), bm[position]);
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			// The image loader then displays the same drawable by resource URI.
			imageLoader.displayImage("drawable://" + imageID[position], i);
		}

		// With three images, only position 3 takes this branch.
		if (position == imageID.length) {
			lastView = mInflater.inflate(R.layout.guidepagerlast, null);
			convertView = lastView;

			btn_begin = (Button) lastView.findViewById(R.id.btn_begin);
			btn_begin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens ActivityStart from the adapter's context without finishing the host.
					Intent intent = new Intent(mContext, ActivityStart.class);
					mContext.startActivity(intent);
				}
			});

			iv_guide_background = (ImageView) lastView.findViewById(R.id.iv_guide_background);
			is = mContext.getResources().openRawResource(R.drawable.guide_4);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;

			options.inSampleSize = 1;

			// This local bm shadows the field; the decoded guide_4 becomes the page background.
			Bitmap bm = BitmapFactory.decodeStream(is, null, options);
			try { is.close(); } catch (IOException e) { }
			BitmapDrawable bd = new BitmapDrawable(mContext.getResources(), bm);
			// setBackground needs API 16, and @SuppressLint("NewApi") above silences the lint
			// warning for it.
			iv_guide_background.setBackground(bd);
		}
		// For position 3 this is the inflated last view.
		return convertView;
	}
}
