package toAsk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.app.askschoolfellow.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import entity.EntityUserPhoto;

import java.util.List;

public class ImagePagerActivity2 extends Activity {

	private ViewPager pager;
	private List<EntityUserPhoto> list;

	private int startPosition;
	private DisplayImageOptions options; // 对图片的相关配置

	protected ImageLoader imageLoader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		imageLoader = ImageLoader.getInstance(); // 创建图片实例
		getParameters();


	}

	private void getParameters() {
		// The cast is unchecked, so the intent must carry "images" as a Serializable List of
		// EntityUserPhoto.
		list = (List<EntityUserPhoto>) getIntent().getSerializableExtra(
				"images");
		// If "position" is missing the value is -1, which ViewPager clamps to the first page.
		startPosition = getIntent().getIntExtra("position", -1);

		// 对图片的相关配置
		options = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.showImageForEmptyUri(
				R.drawable.img_moutain_60)
				.showImageOnFail(
						R.drawable.img_moutain_60)
						.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
						.displayer(new RoundedBitmapDisplayer(10))
						.resetViewBeforeLoading(true)// 加载前重置视图
						.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300))// 图片加载好后渐入的动画时间
						.build();// 构建完成

		pager = (ViewPager) findViewById(R.id.viewPager_bigImage);

		// The adapter keeps the same list instance read from the intent.
		pager.setAdapter(new ImagePagerAdapter(list));
		pager.setCurrentItem(startPosition);

	}

	@Override
	protected void onDestroy() {
		// 清除内存缓存中的图片对象
		imageLoader.clearMemoryCache();
		// The cleared cache belongs to the shared loader, so bitmaps that other screens cached in
		// memory are dropped too.
		super.onDestroy();

	}

	private class ImagePagerAdapter extends PagerAdapter {

		private List<EntityUserPhoto> images;
		private LayoutInflater inflater;

		ImagePagerAdapter(List<EntityUserPhoto> images2) {
			this.images = images2;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object passed in is the page view that instantiateItem returned.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// The page is inflated with the container's layout parameters but not attached;
			// addView below attaches it.
			View imageLayout = inflater.inflate(R.layout.item_pager_image,
					view, false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.img_bigImg);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.progress_loading);
			String bigImg = "file://"
					+ images.get(position).getPhobig();
			imageLoader.displayImage(bigImg, imageView,
					options, new SimpleImageLoadingListener() {
				// 图片开始加载的时候显示进度条
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

					// 图片加载失败，显示失败信息
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						String message = null;
						// Each known failure type maps to a fixed message; any other type leaves
						// message null.
						switch (failReason.getType()) {
						case IO_ERROR:
												message = "Input/Output error";
												break;
						case DECODING_ERROR:
												message = "Image can't be decoded";
												break;
						case NETWORK_DENIED:
												message = "Downloads are denied";
												break;
						case OUT_OF_MEMORY:
												message = "Out Of Memory error";
												break;
						case UNKNOWN:
												message = "Unknown error";
												break;
						default:
												break;
						}
						Toast.makeText(ImagePagerActivity2.this, message,
								Toast.LENGTH_SHORT).show();
						spinner.setVisibility(View.GONE);
					}

					// 图片加载完成，隐藏进度条，显示图片
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						spinner.setVisibility(View.GONE);
					}
				});
			// Inserting at index 0 is enough, because the pager finds pages through
			// isViewFromObject rather than by child order.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the page view itself, so matching is plain view equality.
			return view.equals(object);
		}

		/**
		 * No state is saved or restored; pages are rebuilt from the list each time.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}
}
