/*
 * Full-screen viewer for a local image file, shown in a zoomable GestureImageView; the file path
 * arrives in the "image" intent extra. onCreate reads the path, then finds the views and builds
 * the loader options, then loads the bitmap. That order is required because each step uses fields
 * set by the step before it. The download button copies the same file into the device's media
 * store.
 */
package answer.chat;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import chat.GestureImageView;

import com.app.askschoolfellow.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.FileNotFoundException;

import utils.L;
import utils.T;

public class ActivityStandardImageAnswer extends Activity implements View.OnClickListener {

	private GestureImageView gimage;
	private String str_imgSrc;// 当前显示图片的地址
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ImageButton img_donwload;// 下载按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.standard_image);
		initParam();
		initComp();
		initData();
	}

	private void initData() {
		String str_uri = "file://" + str_imgSrc;
		Bitmap bt = imageLoader.loadImageSync(str_uri, options);
		gimage.setImageBitmap(bt);
	}

	private void initComp() {
		gimage = (GestureImageView) findViewById(R.id.gimage);
		// The options below decode in RGB_565 and downsample by powers of two, which keeps large
		// photos small in memory. They also honour EXIF orientation.
		imageLoader = ImageLoader.getInstance();
		/** 图片的参数 */
		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).showImageOnLoading(R.drawable.img_moutain_60)
				.showImageForEmptyUri(R.drawable.img_moutain_60).showImageOnFail(R.drawable.img_moutain_60)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		//下载按钮
		img_donwload = (ImageButton) findViewById(R.id.img_donwload);
		img_donwload.setOnClickListener(this);
	}

	private void initParam() {
		str_imgSrc = getIntent().getStringExtra("image");
		L.d(str_imgSrc);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_donwload:
			ContentResolver cr = this.getContentResolver();
			// The name is the current time in milliseconds plus .jpg, so successive saves get
			// different names.
			String imageFileName = System.currentTimeMillis()+".jpg";  
			// insertImage throws FileNotFoundException when the path does not exist; that case
			// shows the failure toast and logs the message.
			try {
				MediaStore.Images.Media.insertImage(cr, str_imgSrc, imageFileName, "图片");
				T.showShort(this, "图片成功保存到相册");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				T.showShort(this, "保存失败");
				L.e("图片保存失败："+e.getMessage());
			}  
			break;

		default:
			break;
		}
	}
}
