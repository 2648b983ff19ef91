package chat;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.app.askschoolfellow.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.FileNotFoundException;

import utils.L;
import utils.T;

public class ActivityStandardImage extends Activity implements
		View.OnClickListener {

	// UI
	private ImageButton img_donwload;// 保存图片按钮
	private GestureImageView gimage;// 图片显示区

	// Param
	private String str_imgSrc;// 图片的绝对本地地址

	// ImageLoader
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.standard_image);
		initParam();
		initComp();
		initData();

	}

	// 初始化数据
	private void initData() {
		// 绑定到控件
		Bitmap bt = this.imageLoader.loadImageSync("file://" + str_imgSrc,
				this.options);
		this.gimage.setImageBitmap(bt);
	}

	// 初始化控件
	private void initComp() {
		gimage = (GestureImageView) findViewById(R.id.gimage);
		this.imageLoader = ImageLoader.getInstance();
		// RGB_565 halves memory per pixel compared with ARGB_8888, and power-of-two sampling
		// shrinks large files during decoding. considerExifParams applies the rotation stored in
		// the file.
		this.options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageOnLoading(R.drawable.img_moutain_60)
				.showImageForEmptyUri(R.drawable.img_moutain_60)
				.showImageOnFail(R.drawable.img_moutain_60).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
		img_donwload = (ImageButton) findViewById(R.id.img_donwload);
		img_donwload.setOnClickListener(this);
	}

	// 初始化参数
	private void initParam() {
		// Expects a plain file path, not a Uri; it is null when the extra is absent.
		str_imgSrc = getIntent().getStringExtra("image");
		L.d(str_imgSrc);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_donwload:// 下载图片
			ContentResolver cr = getContentResolver();
			// The gallery title is the current time in milliseconds plus .jpg, so each save gets a
			// new title.
			String imageFileName = System.currentTimeMillis() + ".jpg";
			try {
				// insertImage copies the file into the gallery and returns its content Uri, or
				// null when insertion fails; a missing file throws FileNotFoundException instead.
				String savedUri = MediaStore.Images.Media.insertImage(cr, str_imgSrc,
						imageFileName, "图片");
				if (savedUri != null) {
					T.showShort(ActivityStandardImage.this, "图片成功保存到相册");
				} else {
					T.showShort(ActivityStandardImage.this, "保存失败");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				T.showShort(ActivityStandardImage.this, "保存失败");
				L.e("图片保存失败："+e.getMessage());
			}
			break;
		}
	}
}
