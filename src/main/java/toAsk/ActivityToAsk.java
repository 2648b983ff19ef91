/*
 * Composes a question from text, pictures and one voice clip, then hands everything to
 * NewGarbeVikAsk. A picture comes from the gallery or the camera (camera shots are cropped first),
 * is downscaled and rewritten in place as JPEG, added to the grid, and uploaded; the upload
 * callbacks store the returned attachment id in listAttid and on the matching list entry. The
 * picker dialog, result handler and upload callbacks all share imageFileSrc and userPhoto, so only
 * one picture may be in flight; imgUploading enforces this. Recording comes from the superclass,
 * and UploadVoiceSuccess switches the voice area to playback controls.
 */
package toAsk;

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
import com.google.gson.JsonArray;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.L;
import utils.MyTools;
import utils.T;

import widget.SoundMeter;

/**
 * Fields such as voicePath, int_second, UID, view_voice and mSensor, and the UploadImage call, are
 * inherited from ActivityToAskAddVoice.
 */
public class ActivityToAsk extends ActivityToAskAddVoice implements
		View.OnClickListener {

	private EditText et_qst_content;
	private Button btn_send_voice, btn_next_step, btn_back, btn_play_voice,
			btn_voice_delete_r;
	private ImageView img_send_voice; // 语音播放、暂停按钮
	private TextView tv_delete_pic;
	private InputMethodManager mInputMethodManager;
	// 图片显示
	private List<EntityUserPhoto> list;
	/**
	 * Attachment ids of uploaded pictures and of the voice clip together; checkData treats any
	 * entry as content worth keeping.
	 */
	private List<String> listAttid;
	private GridView gridViewImgList;
	private MyAdapter mydpt;

	/**
	 * Of these request codes, onActivityResult reacts only to TAKE_BIG_PICTURE, CROP_BIG_PICTURE
	 * and CHOOSE_BIG_PICTURE.
	 */
	private static final int TAKE_BIG_PICTURE = 1; // 相机大
	private static final int TAKE_SMALL_PICTURE = 2; // 相机小
	private static final int CROP_BIG_PICTURE = 3; // 裁减大
	private static final int CROP_SMALL_PICTURE = 4;
	private static final int CHOOSE_BIG_PICTURE = 5; // 相册大
	private static final int CHOOSE_SMALL_PICTURE = 6; // 相册小
	private static final int CHOOSE_BIG_PICTURE_FM = 7;
	private static final int TAKE_BIG_PICTURE_FM = 8;
	public static final int SHOW_SUB_ACTIVITY_MODIFYUSERINFO = 9;
	private static final int CROP_BIG_PICTURE_FM = 10;
	public static final int UPDATE_USER_SIGN_SUCCESS = 11;

	/**
	 * Both are reset each time a picker menu item is chosen and name the file that the camera,
	 * cropper or gallery writes.
	 */
	private Uri imageUri;
	private String imageFileSrc;

	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	/**
	 * Empty means no voice clip; it is cleared again when the clip is deleted.
	 */
	private String str_voice_attid = "";
	/**
	 * The most recently added picture; UploadImageSuccess writes the returned id into this object,
	 * not into one looked up from the list.
	 */
	private EntityUserPhoto userPhoto = new EntityUserPhoto();
	/**
	 * Set by UpImg and cleared by both upload callbacks; while true, new picks and the next step
	 * are refused.
	 */
	private boolean imgUploading = false;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_to_ask);
		initcomp();
	}

	private void initcomp() {

		imageLoader = ImageLoader.getInstance();
		// RGB_565 uses two bytes per pixel instead of four; every load state shows the same
		// placeholder, and corners are rounded with radius 10.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageOnLoading(R.drawable.img_moutain_150)
				.showImageForEmptyUri(R.drawable.img_moutain_150)
				.showImageOnFail(R.drawable.img_moutain_150)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		list = new ArrayList<EntityUserPhoto>();
		listAttid = new ArrayList<String>();

		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		gridViewImgList = ((GridView) findViewById(R.id.gv_ask_picture));
		mydpt = new MyAdapter(this);
		gridViewImgList.setAdapter(mydpt);

		btn_next_step = ((Button) findViewById(R.id.btn_next_step));
		btn_next_step.setOnClickListener(this);

		btn_back = ((Button) findViewById(R.id.btn_back));
		btn_back.setOnClickListener(this);

		btn_send_voice = ((Button) findViewById(R.id.btn_send_voice));
		btn_send_voice.setOnClickListener(this);
		// The long-click and touch listeners come from the superclass and drive recording on this
		// button.
		btn_send_voice.setOnLongClickListener(longClick);
		btn_send_voice.setOnTouchListener(touchListener);

		btn_play_voice = ((Button) findViewById(R.id.btn_play_voice)); // 播放按钮
		btn_play_voice.setOnClickListener(this);
		btn_voice_delete_r = ((Button) findViewById(R.id.btn_voice_delete_r));
		btn_voice_delete_r.setOnClickListener(this);
		view_voice = (LinearLayout) findViewById(R.id.ly_voice);
		ly_amp = (LinearLayout) findViewById(R.id.ly_amp);
		txt_time = ((TextView) findViewById(R.id.txt_time));
		tv_voice_time = ((TextView) findViewById(R.id.tv_voice_time));
		img_send_voice = (ImageView) findViewById(R.id.img_send_voice);
		et_qst_content = ((EditText) findViewById(R.id.et_qst_content));
		mSensor = new SoundMeter();
		tv_delete_pic = (TextView) findViewById(R.id.tv_delete_pic);
	}

	/**
	 * 启动图片浏览界面
	 * 
	 * @param position
	 */
	private void startImagePagerActivity(int position) {
		// The whole list goes to the viewer, with position as an index into it; the list is an
		// ArrayList, so the cast to Serializable holds.
		Intent intent = new Intent(this, ImagePagerActivity2.class);
		intent.putExtra("images", (Serializable) list);
		intent.putExtra("position", position);

		startActivity(intent);
	}

	private void takeImage() {
		// Item order matters: index 0 opens the gallery and index 1 the camera in the switch
		// below.
		String[] menu = { "从相册选择图片", "从相机拍摄图片" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(null);
		builder.setTitle(null);
		/**
		 * 为防止生成的图片名称混乱，生成时用时间做图片名
		 **/
		builder.setItems(menu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A fresh timestamped path per pick keeps a new picture from overwriting one
				// already in the grid.
				String fileName = System.currentTimeMillis() + ".jpg";
				imageFileSrc = MainApplication.getInstance()
						.getAppImageDirectory() + "/" + fileName;
				imageUri = Uri.parse("file://" + imageFileSrc);
				switch (which) {
				case 0:// 相册
					Intent intentChoose = new Intent(
							Intent.ACTION_GET_CONTENT, null);
					intentChoose.setType("image/*");// 相片类型
					// These extras ask the gallery to crop and write into imageUri instead of
					// returning bitmap data; when the picker ignores them, onActivityResult copies
					// the picked content instead.
					intentChoose.putExtra("crop", "true");
					intentChoose.putExtra("scale", true);
					intentChoose.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					intentChoose.putExtra("return-data", false);
					intentChoose
							.putExtra("outputFormat", Bitmap.CompressFormat.JPEG
									.toString());
					intentChoose.putExtra("noFaceDetection", false);
					startActivityForResult(intentChoose, CHOOSE_BIG_PICTURE);
					break;
				case 1:// 相机
					Intent intentTake = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full-size shot to imageUri, and the TAKE_BIG_PICTURE
					// result then crops that same file.
					intentTake.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intentTake, TAKE_BIG_PICTURE);
					break;
				default:
					break;
				}
			}
		});
		builder.show();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case TAKE_BIG_PICTURE:// 大图片拍摄
			// The cropper writes back to the same file and reports as CROP_BIG_PICTURE, which
			// triggers the downscale and upload.
			if (resultCode == RESULT_OK)
				cropImageUri(imageUri, CROP_BIG_PICTURE);
			break;
		case CHOOSE_BIG_PICTURE:// 大图
			// imageFileSrc was set in the chooser dialog just before the picker started, so it
			// names the file the picker or cropper wrote, or the one the picked content is copied into.
			if (resultCode == RESULT_OK && imageFileSrc != null) {
				// A zero-length file means the picker did not honour EXTRA_OUTPUT, so the returned
				// content URI is copied into imageFileSrc.
				if (new File(imageFileSrc).length() == 0 && data != null && data.getData() != null)
					chat.ActivityChatPicture.copyPickedImage(this, data.getData(), imageFileSrc);
				// If the file cannot be decoded, createBestImage returns false and nothing is
				// added or uploaded.
				if (createBestImage(imageFileSrc))
					UpImg(imageFileSrc, 21);
			}
			break;
		case CROP_BIG_PICTURE:// 裁剪大图片后，压缩
			if (resultCode == RESULT_OK && imageFileSrc != null)
				if (createBestImage(imageFileSrc))
					UpImg(imageFileSrc, 21);
			break;
		}
		switch (resultCode) {
		case SHOW_SUB_ACTIVITY_MODIFYUSERINFO:

			break;
		}

	}

	/**
	 * 调用系统裁剪，结果写回原图
	 * 
	 * @param uri
	 * @param requestCode
	 */
	private void cropImageUri(Uri uri, int requestCode) {
		// EXTRA_OUTPUT equals the input uri, so the cropped image replaces the file at
		// imageFileSrc.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Reads the field imageFileSrc, not imgsrc; the callers pass that same value. The entry shows
	 * the local file for both sizes until an id arrives, and size 21 is passed straight to
	 * UploadImage.
	 */
	private void UpImg(String imgsrc, int size) {
		File uploadFileImage = new File(imageFileSrc);
		if (uploadFileImage.exists()) {
			userPhoto = new EntityUserPhoto();
			userPhoto.setAttuid(null);
			userPhoto.setPhobig(imageFileSrc);
			userPhoto.setPhosmall(imageFileSrc);
			list.add(userPhoto);
			mydpt.notifyDataSetChanged();
			imgUploading = true;
			UploadImage(imageFileSrc, size);
		}
	}

	/**
	 * 生成最适合的位图
	 * 
	 * @param imageFileSrc
	 */
	private Boolean createBestImage(String imageFileSrc) {
		Boolean b;
		BitmapFactory.Options opts2 = new BitmapFactory.Options();
		opts2.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFileSrc, opts2);
		int imgWitdh = opts2.outWidth;
		int imgHeight = opts2.outHeight;
		L.d("imgWitdh:" + imgWitdh + " imgHeight:" + imgHeight);
		opts2.inSampleSize = 1;
		opts2.inDither = false;
		opts2.inPurgeable = true;
		opts2.inPreferredConfig = null;

		if (imgWitdh > imgHeight)
			opts2.inSampleSize = imgWitdh / 1024;
		else
			opts2.inSampleSize = imgHeight / 1024;

		opts2.inJustDecodeBounds = false;
		Bitmap bitmapNew = BitmapFactory.decodeFile(imageFileSrc, opts2);
		// An unreadable file makes the decode return null, and the caller then skips the upload.
		if (bitmapNew == null)
			return false;
		try {
			FileOutputStream out = new FileOutputStream(imageFileSrc);
			bitmapNew.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			b = true;

		} catch (Exception e) {
			e.printStackTrace();
			b = false;
		}

		return b;
	}

	// ----------------android 网络访问--------------
	@Override
	protected void requestNetworkData(String JSON) {
	}

	/**
	 * The server's body.attuid becomes the voice id. Any missing field lands in the catch, and the
	 * recording controls stay as they were.
	 */
	@Override
	protected void UploadVoiceSuccess(int voicetime, JsonObject jsonReturn) {
		try {
			L.d("jsonReturn.getAsString()" + jsonReturn.toString());
			JsonObject voiceBody = jsonReturn.getAsJsonObject("body");
			str_voice_attid = voiceBody.get("attuid").getAsString();// 语音上传
																	// 返回
																	// ATTID
			System.out.println("str_voice_attid" + str_voice_attid);
			listAttid.add(str_voice_attid);
			tv_voice_time.setVisibility(View.VISIBLE);
			tv_voice_time.setText(int_second + "''");
			// Resets the playback countdown to the full clip length.
			totle_second = int_second;
			state_replay();
		} catch (Exception err) {
			System.out.println(err.toString());
		}
	}

	/**
	 * Hides the record button and shows the play, stop and delete controls.
	 */
	private void state_replay() {

		img_send_voice.setImageResource(R.drawable.icon_voice_play);
		btn_voice_delete_r.setVisibility(View.VISIBLE);
		img_send_voice.setVisibility(View.VISIBLE);
		btn_play_voice.setVisibility(View.VISIBLE);
		btn_send_voice.setVisibility(View.GONE);
	}

	/**
	 * Reverses state_replay so a new clip can be recorded.
	 */
	private void state_record() {

		btn_voice_delete_r.setVisibility(View.GONE);
		btn_play_voice.setVisibility(View.GONE);
		btn_send_voice.setVisibility(View.VISIBLE);
		img_send_voice.setVisibility(View.INVISIBLE);

	}

	private void hiddenKey() {
		L.d("hiddenkey");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mInputMethodManager.hideSoftInputFromWindow(
				et_qst_content.getWindowToken(), 0);
	}
	
	/**
	 * Attached only to the add tile; picking again mid-upload would overwrite the shared
	 * imageFileSrc and userPhoto.
	 */
	private View.OnClickListener imgUploadClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hiddenKey();
			if (imgUploading) {
				T.showShort(ActivityToAsk.this, "图片上传中");
				return;
			}
			takeImage();
		}
	};

	/**
	 * The pressed view's tag is the EntityUserPhoto set in getView. If its upload has not
	 * finished, its attuid is null and no id is removed.
	 */
	private View.OnLongClickListener imgLongClickListener = new View.OnLongClickListener() {
		private String[] str_menu = { "删除图片" };

		public boolean onLongClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityToAsk.this);
			builder.setIcon(null);
			builder.setTitle(null);
			builder.setItems(str_menu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						EntityUserPhoto t = (EntityUserPhoto) v.getTag();
						listAttid.remove(t.getAttuid());
						list.remove(t);
						mydpt.notifyDataSetChanged();
						break;
					}
				}
			});
			builder.show();
			return true;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			checkDataClose();
			break;

		case R.id.btn_play_voice:
			// mhHandler goes to playMusic3 and, when it gets a message, resets the display. The
			// runnable counts the remaining seconds down once a second.
			if (!isplay) {
				isplay = true;
				MyTools.getInstance().playMusic3(voicePath, mhHandler);
				mhHandler.postDelayed(runnable, 1000);
				img_send_voice.setImageResource(R.drawable.icon_voice_stop);
			} else {
				MyTools.getInstance().playStop();
				tv_voice_time.setText(int_second + "''");
				mhHandler.removeCallbacks(runnable);
				totle_second = int_second;
				isplay = false;
				img_send_voice.setImageResource(R.drawable.icon_voice_play);
			}
			break;
		// Drops both the id and the local path, so the next step sends an empty voice id.
		case R.id.btn_voice_delete_r:
			MyTools.getInstance().playStop();
			listAttid.remove(str_voice_attid); // 移除录音的ATTUID
			str_voice_attid = "";
			voicePath = null;
			tv_voice_time.setVisibility(View.GONE);
			mhHandler.removeCallbacks(runnable);
			state_record();
			break;
		case R.id.btn_next_step:

			// Passes when the trimmed text is non-empty or any picture or voice id exists;
			// otherwise the pleaseselectpicture message is shown.
			if (checkData()) {
				if (imgUploading) {
					T.showShort(this, "图片上传中");
					break;
				}
				// Disabled against a double start; onResume enables it again when the user
				// returns.
				btn_next_step.setEnabled(false);
				Map<String, String> infoMap = new HashMap<String, String>();
				Intent intentNextStep = new Intent(this,
						NewGarbeVikAsk.class);
				intentNextStep.putExtra("ask_content", et_qst_content.getText()
						.toString());
				// 问题图片

				intentNextStep
						.putExtra("images", (Serializable) list);
				intentNextStep.putExtra("voicePath", voicePath);
				intentNextStep.putExtra("voiceLenth",
						String.valueOf(int_second));
				intentNextStep.putExtra("imageFileSrc", imageFileSrc);

				// 问题图片id
				JsonArray imgArray = new JsonArray();
				
				// Two uploaded pictures give [{"attID":"a1"},{"attID":"a2"}]; a picture whose
				// upload failed has a null attuid, which Gson writes as JSON null.
				for (int i = 0; i < list.size(); i++) {
					JsonObject imglist = new JsonObject();
					imglist.addProperty("attID",list.get(i).getAttuid());
					System.out.println("list.get(i).getAttuid()"
							+ list.get(i).getAttuid());
					imgArray.add(imglist);
				}
				System.out.println(" imgArray.toString()" + imgArray.toString());
				intentNextStep.putExtra("img_id", imgArray.toString());
				
				// 问题声音id
				JsonObject voicelist = new JsonObject();
					// str_voice_attid is set by UploadVoiceSuccess and emptied again when the clip
					// is deleted.
					voicelist.addProperty("attID", str_voice_attid);
				
				// With no clip this is {"attID":""}.
				intentNextStep.putExtra("voice_id", voicelist.toString());
				// This activity is added to the application-wide activity list before the next
				// screen opens.
				MainApplication.getInstance().getActivity_list().add(this);
				startActivity(intentNextStep);
			} else {
				requestError(R.string.pleaseselectpicture);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Asks for confirmation only when checkData finds content; an empty form closes at once.
	 */
	private void checkDataClose() {
		if (checkData()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActivityToAsk.this);
			builder.setTitle(R.string.yesoron_giveupeditor);
			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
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
		String txt = et_qst_content.getText().toString().trim();
		if (txt.length() > 0 || listAttid.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * The flag is cleared before parsing, so a malformed response still unblocks further picks.
	 */
	@Override
	protected void UploadImageSuccess(JsonObject jsonReturn) {
		imgUploading = false;
		try {
			L.d(jsonReturn.toString());

			JsonObject imgBody = jsonReturn.getAsJsonObject("body");
			String attid = imgBody.get("attuid").getAsString(); // 图片上传
																// 返回
																// ATTID
			listAttid.add(attid);
			userPhoto.setAttuid(attid);
			File file_old = new File(imageFileSrc);
			// Example: UID "u7" with attid "a1" gives u7_d_a1.jpg in the app image directory.
			String imageFileName = UID + "_d_" + attid + ".jpg";
			String imageFileSrc_new = MainApplication.getInstance()
					.getAppImageDirectory() + "/" + imageFileName;
			File file_new = new File(imageFileSrc_new);
			// The file is renamed to UID_d_<attid>.jpg, and the list entry is pointed at the new
			// path.
			if (file_old.renameTo(file_new)) {
				userPhoto.setPhobig(imageFileSrc_new);
				userPhoto.setPhosmall(imageFileSrc_new);
			}

		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * The entry stays in the grid with a null attuid, and the user can pick again.
	 */
	@Override
	protected void UploadImageError(String errMsg) {
		imgUploading = false;
		T.showShort(ActivityToAsk.this, "上传失败");

	}

	// -------------------------请求回调---------------------------
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		try {

			if (jsonObjectReturn.get("state").getAsString()
					.equals("200")) {
				T.showShort(this, "发布成功");
				setResult(200);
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

	// -------------------------系统事件---------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			checkDataClose();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Callbacks are removed before runnable is nulled, so no pending tick runs against the cleared
	 * views.
	 */
	@Override
	protected void onDestroy() {
		MyTools.getInstance().playStop();
		mhHandler.removeCallbacks(runnable);
		runnable = null;
		list = null;
		listAttid = null;
		mydpt = null;
		gridViewImgList.setAdapter(null);
		imageLoader.clearMemoryCache();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		btn_next_step.setEnabled(true);
		super.onResume();
	}

	private boolean isplay = false;
	/**
	 * Any message resets the voice display to the full length and the play icon, and cancels the
	 * countdown.
	 */
	Handler mhHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			tv_voice_time.setText(int_second + "''");
			totle_second = int_second;
			mhHandler.removeCallbacks(runnable);
			isplay = false;
			img_send_voice.setImageResource(R.drawable.icon_voice_play);
		};

	};

	/**
	 * Seconds still shown during playback; it is reset to int_second when playback ends or stops.
	 */
	private int totle_second;
	/**
	 * For a 3-second clip, the ticks show 2'', 1'' and 0''; at zero it stops posting and resets
	 * the counter to 3 while the text stays at 0''.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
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

	/**
	 * getCount adds an add tile while fewer than three pictures are listed: 0 pictures give 1
	 * cell, 2 give 3, and 3 give 3 with no tile.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}

		public int getCount() {
			return list.size() < 3 ? list.size() + 1 : list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// The delete hint is shown or hidden on every getView so it tracks whether any picture
			// exists.
			if (list.size() == 0) {
				tv_delete_pic.setVisibility(View.GONE);
			}else{
				tv_delete_pic.setVisibility(View.VISIBLE);
			}
			
			// A fresh cell is inflated each time, so click listeners and tags never carry over
			// from a recycled view.
			convertView = inflater.inflate(R.layout.item_ask_picture, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.imgHolder = (ImageView) convertView
					.findViewById(R.id.item_ask_picture);
			
			convertView.setTag(viewHolder);
			
				if (position < list.size()) {
					final String sssss = "file://" + list.get(position).getPhosmall();
					L.d("图片：：：：：" + sssss);
					imageLoader.displayImage(sssss,
							viewHolder.imgHolder, options);

					viewHolder.imgHolder.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// The long-click delete handler reads this tag to find the entry.
					viewHolder.imgHolder.setTag(list.get(position));
					viewHolder.imgHolder.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startImagePagerActivity(position);
						}
					});
					
					viewHolder.imgHolder.setOnLongClickListener(imgLongClickListener);
				}
			
			// The cell just past the last picture is the add tile that opens the picker.
			if (position == list.size()) { // 加号
				viewHolder.imgHolder.setImageDrawable(getResources().getDrawable(
						R.drawable.bg_ask_add_image));
				viewHolder.imgHolder.setOnClickListener(imgUploadClick);
			}

			return convertView;
		}
	}

	/**
	 * Holds the cell's single image view and is stored as the cell's tag.
	 */
	private static class ViewHolder {
		ImageView imgHolder;
	}
}
