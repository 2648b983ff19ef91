/*
 * Runs a screen for composing a circle post from text, up to eight photos and one voice clip. A
 * photo comes from the gallery or the camera, and a camera shot goes through a crop step first.
 * The photo is then shrunk in place and passed to the inherited UploadImage. The attachment id the
 * server returns goes into listAttid, and the photo goes into list, which the grid adapter reads;
 * UploadVoiceSuccess adds the voice clip's id the same way. Publishing hands the text and
 * listAttid to saveData, and requestFinish closes the screen with RESULT_OK when the reply state
 * is "200".
 */
package dorrabex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import entity.EntityUserPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import toAsk.ImagePagerActivity2;

import utils.L;
import utils.MyTools;
import utils.T;

import widget.SoundMeter;

public class ActivityCircleWrite extends ActivityCircleAddVoice implements
		View.OnClickListener {

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * Photos shown in the grid, in upload order; each entry's attuid is also in listAttid, and
	 * both lists change together on upload and long-click delete.
	 */
	private List<EntityUserPhoto> list;
	/**
	 * Attachment ids sent on publish, both photo ids and at most the current voice id; an empty
	 * list plus blank text makes checkData fail.
	 */
	private List<String> listAttid;

	private MyAdapter mydpt;
	private Button btn_back, btn_publish, btn_send_voice,btn_voice_delete_r,
			btn_play_voice;

	private GridView gridViewImgList;
	private InputMethodManager mInputMethodManager;
	private Uri imageUri;
	private EditText et_qst_content;
	private ImageView img_send_voice;

	private static final int TAKE_BIG_PICTURE = 1;
	private static final int TAKE_SMALL_PICTURE = 2;
	private static final int CROP_BIG_PICTURE = 3;
	private static final int CROP_SMALL_PICTURE = 4;
	private static final int CHOOSE_BIG_PICTURE = 5;
	private static final int CHOOSE_SMALL_PICTURE = 6;
	private static final int CHOOSE_BIG_PICTURE_FM = 7;
	private static final int TAKE_BIG_PICTURE_FM = 8;
	public static final int SHOW_SUB_ACTIVITY_MODIFYUSERINFO = 9;
	private static final int CROP_BIG_PICTURE_FM = 10;
	/**
	 * Local path of the photo being picked, taken or cropped; it is replaced on every menu choice,
	 * and UploadImageSuccess reads it when the server answers.
	 */
	private String imageFileSrc;
	public static final int UPDATE_USER_SIGN_SUCCESS = 11;

	/**
	 * Id of the last uploaded voice clip, kept so the delete button can take exactly that entry
	 * out of listAttid.
	 */
	private String str_voice_attid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_write);

		initcomp();

	}

	// 初始化组件
	private void initcomp() {

		imageLoader = ImageLoader.getInstance();
		// Grid thumbnails decode as RGB_565 with power-of-two subsampling, show rounded corners of
		// radius 10, and are cached in memory and on disk; the same placeholder stands in while
		// loading, for an empty uri and on failure.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageOnLoading(R.drawable.img_moutain_150)
				.showImageForEmptyUri(R.drawable.img_moutain_150).showImageOnFail(R.drawable.img_moutain_150)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		list = new ArrayList<EntityUserPhoto>();
		listAttid = new ArrayList<String>();

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		gridViewImgList = (GridView) findViewById(R.id.gv_ask_picture);
		mydpt = new MyAdapter(this);
		gridViewImgList.setAdapter(mydpt);

		btn_publish = (Button) findViewById(R.id.btn_publish);
		btn_publish.setOnClickListener(this);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		btn_send_voice = (Button) findViewById(R.id.btn_send_voice);
		btn_send_voice.setOnClickListener(this);
		// The voice button gets click, long-click and touch handlers; the long-click and touch
		// ones come from the superclass, which records the clip and ends in UploadVoiceSuccess.
		btn_send_voice.setOnLongClickListener(longClick);
		btn_send_voice.setOnTouchListener(touchListener);

		btn_play_voice = (Button) findViewById(R.id.btn_play_voice);
		btn_play_voice.setOnClickListener(this);

		btn_voice_delete_r = (Button) findViewById(R.id.btn_voice_delete_r);
		btn_voice_delete_r.setOnClickListener(this);

		view_voice = (LinearLayout) findViewById(R.id.ly_voice);
		ly_amp = (LinearLayout) findViewById(R.id.ly_amp);
		txt_time = (TextView) findViewById(R.id.txt_time);
		tv_voice_time = (TextView) findViewById(R.id.tv_voice_time);
		img_send_voice = (ImageView) findViewById(R.id.img_send_voice);
		et_qst_content = (EditText) findViewById(R.id.et_qst_content);

		// mSensor, view_voice, ly_amp, txt_time and tv_voice_time are inherited fields the
		// superclass's recording code reads, so they must be set before any recording starts.
		mSensor = new SoundMeter();// 初始化录音类

	}

	// 启用图片浏览器
	private void startImagePagerActivity(int position) {
		Intent intent = new Intent(this, ImagePagerActivity2.class);
		// The live photo list is passed as the extra, so the pager sees the same entries and order
		// as the grid position it was opened from.
		intent.putExtra("images", (Serializable) list);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	// 从照相机[相册，照相]
	private void takeImage() {
		final String[] str_menu = { "从相册选择图片" , "从相机拍摄图片"};
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setIcon(null);
		builder1.setTitle(null);
		builder1.setItems(str_menu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A new millisecond-based file name is chosen on every pick. imageUri and
				// imageFileSrc both point at it, so onActivityResult reads the result from
				// imageFileSrc, first copying a returned content uri there.
				String fileName = System.currentTimeMillis() + ".jpg";
				imageFileSrc = MainApplication.getInstance()
						.getAppImageDirectory()
						+ "/" + fileName;
				imageUri = Uri.parse("file://" + imageFileSrc);
				// Menu index 0 is the gallery and index 1 is the camera. Both write to imageUri,
				// so every result handler below reads from imageFileSrc rather than from the
				// returned intent.
				switch (which) {
				case 0:
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
					intent.setType("image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("scale", true);
					intent.putExtra("return-data", false);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					intent.putExtra("outputFormat",
							Bitmap.CompressFormat.JPEG.toString());
					intent.putExtra("noFaceDetection", false);
					startActivityForResult(intent, CHOOSE_BIG_PICTURE);
					break;
				case 1:
					Intent intent_xj = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					intent_xj.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intent_xj, TAKE_BIG_PICTURE);
					break;
				}
			}
		});
		builder1.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, capture or crop stops here, and nothing is added to list or listAttid.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case TAKE_BIG_PICTURE:
			// A camera shot is not uploaded directly: it goes to the crop screen, which writes
			// back to the same uri and returns under CROP_BIG_PICTURE.
			cropImageUri(imageUri, CROP_BIG_PICTURE);
			break;
		case CHOOSE_BIG_PICTURE:
			if (imageFileSrc != null) {
				// A zero-length file means the picker ignored EXTRA_OUTPUT, so the file is filled
				// from the intent's uri before it is shrunk.
				if (new File(imageFileSrc).length() == 0 && data != null) {
					chat.ActivityChatPicture.copyPickedImage(this, data.getData(), imageFileSrc);
				}
				Boolean creatOK = createBestImage(imageFileSrc);
				if (creatOK) {
					// Gallery picks and crops both upload with CHOOSE_BIG_PICTURE as the type, so
					// the server sees no difference between them.
					UpImg(imageFileSrc, CHOOSE_BIG_PICTURE);
				}
			}
			break;
		case CROP_BIG_PICTURE:
			if (imageFileSrc != null) {
				Boolean creatOK = createBestImage(imageFileSrc);
				if (creatOK) {
					UpImg(imageFileSrc, CHOOSE_BIG_PICTURE);
				}
			}
			break;
		}
		switch (resultCode) {
		}
	}

	/*
	 * 裁剪图片方法实现
	 */
	private void cropImageUri(Uri uri, int requestCode) {
		// Input and output use the same uri, so the crop overwrites the camera file that
		// onActivityResult later reads from imageFileSrc.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}

	private void UpImg(String imgsrc, int type) {
		// The path argument goes unread; the file at the field imageFileSrc is checked for
		// existence and uploaded.
		File uploadFileImage = new File(imageFileSrc);
		if (uploadFileImage.exists()) {
			UploadImage(imageFileSrc, type);
		}

	}

	/**
	 * Rewrites the picked or cropped photo in place at the same path, so the later upload sends
	 * the reduced copy. Returns false when the write fails; if the file cannot be decoded, it
	 * returns false without writing.
	 */
	private Boolean createBestImage(String imageFileSrc) {
		Boolean success = true;
		// 先验证图片的大小，尺寸
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; // 只获取bitmap宽高，不占用内存
		BitmapFactory.decodeFile(imageFileSrc, options);
		int imgWitdh = options.outWidth;
		int imgHeight = options.outHeight;
		L.d("imgWitdh:" + imgWitdh + " imgHeight:" + imgHeight);

		options.inSampleSize = 1;
		options.inDither = false;
		options.inPurgeable = true;
		options.inPreferredConfig = null;
		// The longer side divided by 1024 sets the subsampling. A 4000x3000 photo gives 3, which
		// the decoder rounds down to 2 for a 2000x1500 result; a side under 1024 gives 0, which
		// decodes at full size.
		if (imgWitdh > imgHeight) {
			options.inSampleSize = imgWitdh / 1024;
		} else {
			options.inSampleSize = imgHeight / 1024;
		}

		options.inJustDecodeBounds = false; // 按缩放比例解码图片
		Bitmap bitmapNew = BitmapFactory.decodeFile(imageFileSrc, options);
		if (bitmapNew == null) {
			return false;
		}
		// 存储起来
		try {
			FileOutputStream out = new FileOutputStream(imageFileSrc);
			// The output is JPEG at quality 100 over the original path, so the size saving comes
			// only from the subsampling above.
			bitmapNew.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	@Override
	protected void UploadVoiceSuccess(int voicetime,JsonObject jsonReturn) {
		try {
			L.d("jsonReturn.getAsString()" + jsonReturn.toString());
			// The id is read from body.attid. A missing field throws, is printed, and leaves the
			// UI still in recording mode.
			str_voice_attid = jsonReturn.getAsJsonObject("body").get("attid")
					.getAsString();
			System.out.println("str_voice_attid"+str_voice_attid);
			// 将录音的附件编号加入到集合中
			listAttid.add(str_voice_attid);
			// 显示控件--重新录音
			tv_voice_time.setVisibility(0);
			tv_voice_time.setText(int_second + "''");
			totle_second = int_second;
			state_replay();
		} catch (Exception err) {
			System.out.println(err.toString());
		}
	}

	// 重录后状态
	private void state_replay() {
		// Shows play and delete and hides the record button, so only one voice clip can be
		// attached at a time until it is deleted.
		img_send_voice.setImageResource(R.drawable.icon_voice_play);
		btn_voice_delete_r.setVisibility(View.VISIBLE);
		img_send_voice.setVisibility(View.VISIBLE);
		btn_play_voice.setVisibility(View.VISIBLE);
		btn_send_voice.setVisibility(View.GONE);
	}

	// 录音状态
	private void state_record() {
		// Undoes state_replay, bringing back the record button; img_send_voice is INVISIBLE rather
		// than GONE, so it keeps its space in the layout.
		btn_voice_delete_r.setVisibility(View.GONE);
		btn_play_voice.setVisibility(View.GONE);
		btn_send_voice.setVisibility(View.VISIBLE);
		img_send_voice.setVisibility(View.INVISIBLE);
	}

	// 隐藏软键盘
	private void hiddenKey() {
		L.d("hiddenkey");
		// Both the window mode and the input manager are set, so the keyboard closes now and stays
		// closed when the picker returns.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mInputMethodManager.hideSoftInputFromWindow(
				et_qst_content.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			checkDataClose();
			break;
		case R.id.btn_publish:
			if (checkData()) {
				// The button stays disabled until requestFinish runs, which blocks a second
				// publish while one is in flight.
				btn_publish.setEnabled(false);
				saveData(et_qst_content.getText().toString(), listAttid);
			} else {
				requestError(R.string.pleaseselectpicture);
			}
			break;
		case R.id.btn_play_voice:
			// isplay toggles between start and stop. Starting plays voicePath, gives the player
			// mhHandler, and starts the once-a-second countdown.
			if (!isplay) {
				isplay = true;
				MyTools.getInstance().playMusic3(voicePath, mhHandler);
				mhHandler.postDelayed(runnable, 1000);
				img_send_voice.setImageResource(R.drawable.icon_voice_stop);
			} else {
				MyTools.getInstance().playStop();
				// Stopping resets the label and counter to the full clip length, so the next play
				// counts down from the start.
				tv_voice_time.setText(int_second + "''");
				mhHandler.removeCallbacks(runnable);
				totle_second = int_second;
				isplay = false;
				img_send_voice.setImageResource(R.drawable.icon_voice_play);
			}

			break;
		case R.id.btn_voice_delete_r:
			MyTools.getInstance().playStop();
			// 停止还原
			listAttid.remove(str_voice_attid);
			tv_voice_time.setVisibility(View.GONE);
			mhHandler.removeCallbacks(runnable);
			state_record();

			break;
		}
	}

	/**
	 * Asks before leaving only when checkData finds text or attachments; an empty draft closes at
	 * once.
	 */
	private void checkDataClose() {
		if (checkData()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.yesoron_giveupeditor);
			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});
			builder.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			builder.create().show();
		} else {
			finish();
		}
	}

	private Boolean checkData() {
		// Trimmed text counts, so text made of spaces alone with no attachments counts as empty.
		String txt = et_qst_content.getText().toString().trim();
		if (txt.length() <= 0 && listAttid.size() <= 0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void UploadImageSuccess(JsonObject jsonReturn) {
		try {
			L.d(jsonReturn.toString());
			// Any parse failure is printed and the photo is not added, even though the upload went
			// through on the server.
			String attid = jsonReturn.getAsJsonObject("body").get("attid")
					.getAsString();

			listAttid.add(attid);
			EntityUserPhoto userPhoto = new EntityUserPhoto();
			userPhoto.setAttuid(attid);
			// The local file serves as both the big and the small image, so thumbnails and the
			// pager load from disk.
			userPhoto.setPhobig(imageFileSrc);
			userPhoto.setPhosmall(imageFileSrc);
			list.add(userPhoto);
			mydpt.notifyDataSetChanged();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	// imageGrid长按事件
	private View.OnLongClickListener imgLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(final View v) {
			final String[] str_menu = { "删除图片"};
			AlertDialog.Builder builder1 = new AlertDialog.Builder(
					ActivityCircleWrite.this);
			builder1.setIcon(null);
			builder1.setTitle(null);
			builder1.setItems(str_menu,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// 删除图片
								EntityUserPhoto t = (EntityUserPhoto) v
										.getTag();
								listAttid.remove(t.getAttuid());
								list.remove(t);
								mydpt.notifyDataSetChanged();
								break;
							}
						}
					});
			builder1.show();
			return true;
		}
	};

	@Override
	protected void UploadImageError(String errMsg) {
		T.showShort(this, "上传失败");
	}

	// 选择图片--目前使用单击事件跳出菜单选择
	private View.OnClickListener imgUploadClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hiddenKey();
			takeImage();
		}
	};

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		try {
			btn_publish.setEnabled(true);
			// Any state other than "200" only re-enables the button and keeps the draft; a missing
			// state field throws and shows the server error message.
			if (jsonObjectReturn.get("state").getAsString().equals("200")) {
				T.showShort(this, "发布成功");
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		} catch (Exception e) {
			requestError(R.string.desc_server_error);
		}

	}

	@Override
	protected void requestError(int message) {
		T.showLong(this, message);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key gets the same discard check as the back button, and returning true
		// stops the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			checkDataClose();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// 布局适配====================================================================
	private class MyAdapter extends BaseAdapter {

		@SuppressWarnings({ "unused", "deprecation" })
		private LayoutInflater inflater;
		@SuppressWarnings("unused")
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// While fewer than eight photos exist, one extra cell at the end acts as the add
			// button: 3 photos give 4 cells, and 8 give 8 cells with no add cell.
			return list.size() < 8 ? list.size() + 1 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new view is inflated for every position, so tags and listeners are always set
			// fresh and never carried over from another cell.
			convertView = inflater.inflate(R.layout.item_ask_picture, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.imgHolder = (ImageView) convertView
					.findViewById(R.id.item_ask_picture);
			convertView.setTag(viewHolder);
			if (position < list.size()) {
				String sssss = "file://" + (list.get(position)).getPhosmall();
				L.d("图片：：：：：" + sssss);
				imageLoader.displayImage(sssss, viewHolder.imgHolder, options);
				viewHolder.imgHolder.setScaleType(ImageView.ScaleType.CENTER_CROP);
				viewHolder.imgHolder.setTag(list.get(position));
				viewHolder.imgHolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startImagePagerActivity(position);
					}
				});
				viewHolder.imgHolder.setOnLongClickListener(imgLongClickListener);
			}
			// The cell at index list.size() is the add button; it opens the source menu instead of
			// the pager.
			if (position == list.size()) {
				viewHolder.imgHolder.setImageDrawable(getResources()
						.getDrawable(R.drawable.bg_ask_add_image));
				viewHolder.imgHolder.setOnClickListener(imgUploadClick);
			}
			return convertView;
		}

	}

	private static class ViewHolder {
		ImageView imgHolder;
	}
	@Override
	public void onDestroy() {
		// Playback and the countdown are stopped before the runnable and lists are nulled, so no
		// pending tick or player message touches them afterwards.
		watingDialog.dismiss();
		MyTools.getInstance().playStop();
		mhHandler.removeCallbacks(runnable);
		runnable = null;
		list = null;
		listAttid = null;
		mydpt = null;
		gridViewImgList.setAdapter(null);
		responseHandler = null;
		imageLoader.clearMemoryCache();
		super.onDestroy();
	}
	

	private boolean isplay = false;
	private int totle_second;
	/**
	 * A message arriving here, from the player that was given this handler in onClick, puts the
	 * playback UI back to idle and resets the counter.
	 */
	Handler mhHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			tv_voice_time.setText(int_second + "''");
			mhHandler.removeCallbacks(runnable);
			totle_second = int_second;
			isplay = false;
			img_send_voice.setImageResource(R.drawable.icon_voice_play);
		};
	};
	/**
	 * Counts down the label once per second during playback. With int_second of 5 it shows 4''
	 * down to 0'' and then resets the counter to 5 without rescheduling.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// handler自带方法实现定时器
			totle_second--;
			tv_voice_time.setText(totle_second + "''");
			if (totle_second == 0) {
				mhHandler.removeCallbacks(this);
				totle_second = int_second;
			} else {
				mhHandler.postDelayed(this, 1000);
			}
		}
	};
}
