/*
 * Turns each row of a chat cursor into a list item. getView reads the row's XML body into a
 * message entity, marks the row read in the content provider, and passes it by message category to
 * a text, GIF, image or voice builder. Each builder picks a left layout for state 0 (the other
 * party) or a right layout for state 1 (the current user). It reuses a recycled row only when the
 * row's tag holds the matching holder type, then fills in avatar, content and timestamp. getView
 * must store the previous row's time in CurrentDateTime before a builder runs, because
 * showChatTime compares against it to decide whether a timestamp is shown. Voice rows link to the
 * inherited playback state through MD5 tags of file paths, and their click listeners either play a
 * local file or fetch it from the server first.
 */
package answer.chat;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import db.ChatProvider;

import entity.EntityMsg;
import entity.EntityMsgGif;
import entity.EntityMsgImageQuestion;
import entity.EntityMsgVoiceQuestion;
import entity.EntityUserPhoto;
import entity.UserFriend;
import entity.VoiceContral;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import personalCenter.ActivityCenterMine;
import personalCenter.ActivityCenterOthers;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import utils.L;
import utils.MyTools;
import utils.PlayVoiceQuestion;
import utils.SharedPreferencesUtil;

public class ChatAdapterAnswer extends PlayVoiceQuestion {
	private static final int DELAY_NEWMSG = 2000;
	protected ImageLoader imageLoader;
	private Resources res;
	/**
	 * options serves avatars: RGB_565 uses half the memory per pixel of ARGB_8888, and a 500 px
	 * corner radius fully rounds avatar-sized bitmaps. options2 serves chat pictures without
	 * rounding. In both, one placeholder covers loading, an empty URI and failure.
	 */
	private DisplayImageOptions options, options2;
	private final String TAG = "ChatAdapter";
	private MyTools mt;
	/**
	 * Timestamp of the row above the one being built. getView writes it and showChatTime reads it;
	 * row 0 has no predecessor and gets the fixed initial value instead.
	 */
	private String CurrentDateTime = "1970-01-01 00:00:01";
	private Context mContext;
	/**
	 * Server address read from preferences and prepended to the relative avatar and photo paths
	 * used throughout.
	 */
	private String str_server;
	private LayoutInflater mInflater;
	/**
	 * Package name that getIdentifier needs to resolve a GIF name to a raw resource in this app.
	 */
	private String packetName;
	private String CurrentTime;
	private List<VoiceContral> arr_vc = new ArrayList<VoiceContral>();
	/**
	 * Voice ids whose download displayVoiceMessage has started; the contains() check keeps each id
	 * in the list once.
	 */
	private List<String> Voicequeue = new ArrayList<String>();
	private boolean data_complete;
	private boolean voice_playing;
	private boolean tag_loading;
	/**
	 * Digest for voice-row tags. displayVoiceMessage fetches a fresh instance before each use, so
	 * no digest state carries from one row to the next.
	 */
	private MessageDigest md5;

	/**
	 * Builds the display options once per adapter. userFriend is an inherited field that every
	 * left-hand row uses for the avatar URL and the profile link.
	 */
	public ChatAdapterAnswer(Context context, Cursor c, String[] from,
			UserFriend uFriend) {
		super(context, 0, c, from, null);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		res = mContext.getResources();
		packetName = context.getPackageName();
		this.userFriend = uFriend;
		str_server = SharedPreferencesUtil.getPrefString(mContext, "URL", "",
				"ipconfig");
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageOnLoading(R.drawable.defaultman)
				.showImageForEmptyUri(R.drawable.defaultman)
				.showImageOnFail(R.drawable.defaultman).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(500)).build();

		options2 = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnLoading(R.drawable.img_moutain_150)
				.showImageForEmptyUri(R.drawable.img_moutain_150)
				.showImageOnFail(R.drawable.img_moutain_150).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		mt = MyTools.getInstance();

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		super.bindView(view, context, cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		return super.newView(context, cursor, parent);
	}

	@Override
	public void notifyDataSetChanged() {

		super.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The shared cursor is positioned twice here: first on the row above to read its time,
		// then back on this row. Every later read in the builders relies on it being left at
		// position.
		Cursor cursor = getCursor();
		System.out.println("position:" + position + "cursor"
				+ cursor.getCount());
		// Position 0 has no previous row, so CurrentDateTime is reset to its initial value.
		// Without the reset it would still hold the time of whatever row was bound last.
		if (position == 0) {
			CurrentDateTime = "1970-01-01 00:00:01";
		} else {

			cursor.moveToPosition(position - 1);
			CurrentDateTime = cursor.getString(cursor
					.getColumnIndex("times"));
		}

		cursor.moveToPosition(position);
		final String msgBody = cursor.getString(cursor
				.getColumnIndex("body"));
		// The body column holds XML that MyTools parses into an EntityMsg subclass. The builders
		// cast it by category, so a mismatched subclass throws and ends in the catch below.
		final EntityMsg msg = MyTools.getEntityMessageFromXML(msgBody);

		String str_siid = cursor.getString(cursor
				.getColumnIndex("siID"));
		// Runs on every bind, including re-binds while scrolling; the update's read_state = '0'
		// condition makes repeats change no rows.
		changeMsgReadStateToRead(str_siid);
		// Categories handled: 4 GIF, 12 text, 15 image, 11 voice. Any other code returns
		// convertView as it came in.
		int category = msg.getMessageCategory();

		View view = convertView;
		try {
			switch (category) {

			// GIF
			case 4:
				return displayGifMessage(position, view, parent, cursor, msg);
			// text
			case 12:

				return displayTextMessage(position, view, parent, cursor, msg);

			// image
			case 15:
				return displayImageMessage(position, view, parent, cursor, msg);

			// voice
			case 11:

				// Voice rows go through a local variable so the queue size can be logged before
				// returning.
				view = displayVoiceMessage(position, view, parent, cursor, msg);

				if (Voicequeue.size() > 0) {
					System.out.println("Voicequeue.size():"
							+ Voicequeue.size());
				}

				return view;

			default:
				return view;
			}
		} catch (Exception ex) {
			// Any exception while building a row, such as a failed cast or a non-numeric screen
			// width, is logged and replaced by an empty View. This way one bad message does not
			// stop the list from drawing.
			Log.d(TAG, "内存溢出了吗？" + ex.getMessage());
			view = new View(mContext);
		}

		return view;
	}

	private View displayImageMessage(int position, View convertView,
			ViewGroup parent, Cursor cursor, EntityMsg msg) {
		// state picks the side: 0 is the other party's message on the left and 1 is the user's own
		// on the right. Other values match no case and convertView is returned unchanged.
		int msgtype = cursor.getInt(cursor
				.getColumnIndex("state"));
		final EntityMsgImageQuestion imageMsg = (EntityMsgImageQuestion) msg;
		imageMsg.setContext(mContext);
		String msgDateTime = cursor.getString(cursor
				.getColumnIndex("times"));
		switch (msgtype) {

		case 0:

			ViewHolderImageLeft holderLeft;
			// A recycled view is reused only if its tag is this exact holder type. A row left by
			// another message kind or side is discarded, and a fresh layout is inflated and
			// tagged.
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderImageLeft) {
				holderLeft = (ViewHolderImageLeft) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_chat_left_image, parent, false);

				holderLeft = new ViewHolderImageLeft();

				holderLeft.img_chatImage = (ImageView) convertView
						.findViewById(R.id.img_chat_image_left);
				holderLeft.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_left);
				holderLeft.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);
				holderLeft.txt_chat_username_left = (TextView) convertView
						.findViewById(R.id.txt_chat_username_left);

				// The listener is attached only when the row is inflated. It reads userFriend at
				// click time, so it still opens the right profile after the view is recycled for
				// another row.
				holderLeft.img_imageView
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterOthers.class);
								Bundle theUID = new Bundle();
								theUID.putString("uid",
										userFriend.getUfID());
								intent.putExtras(theUID);

								mContext.startActivity(intent);
							}
						});
				convertView.setTag(holderLeft);
			}
			holderLeft.txt_chat_username_left.setText(msg.getUsername());
			imageLoader.displayImage(str_server + userFriend.getUfPhoto(),
					holderLeft.img_imageView, options);

			showChatTime(msgDateTime, holderLeft.txt_chatDatetime);

			// The entity is given the whole row view and then asked to show its image, so loading
			// the picture itself is left to EntityMsgImageQuestion.
			imageMsg.setChatImageView(convertView);
			imageMsg.imageShow();
			break;

		case 1:
			ViewHolderImageRight holderRight;
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderImageRight) {
				holderRight = (ViewHolderImageRight) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_chat_right_image, parent, false);

				holderRight = new ViewHolderImageRight();
				holderRight.img_chatImage = (ImageView) convertView
						.findViewById(R.id.img_chat_image_right);
				holderRight.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_right);
				holderRight.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);
				holderRight.textView_progress = (TextView) convertView
						.findViewById(R.id.textView_progress);

				holderRight.img_imageView
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								// Tapping one's own avatar opens ActivityCenterMine with no
								// extras, while the other party's avatar passes the friend's uid
								// in a Bundle.
								intent.setClass(mContext,
										ActivityCenterMine.class);
								mContext.startActivity(intent);

							}
						});

				convertView.setTag(holderRight);
			}
			// The right-hand avatar comes from the "headSmall" preference in "personal", not from
			// userFriend as on the left.
			imageMsg.setChatImageView(convertView);
			imageLoader
					.displayImage(
							str_server
									+ SharedPreferencesUtil.getPrefString(
											mContext, "headSmall", "",
											"personal"), holderRight.img_imageView,
							options);

			String uid = SharedPreferencesUtil.getPrefString(mContext, "uid",
					"", "uid");
			String imageFileName = uid + "_d_" + imageMsg.getImage() + ".jpg";
			String imageFileSrc = MainApplication.getInstance()
					.getAppImageDirectory() + "/" + imageFileName;
			File img_src = new File(imageFileSrc);

			if(imageMsg.getLocal_image_path().equals("")) {
				imageMsg.imageShowRight();
			}else {
				imageLoader.displayImage("file://"+imageMsg.getLocal_image_path(),
						holderRight.img_chatImage, options2);
				holderRight.img_chatImage.setTag(imageMsg.getLocal_image_path());
				holderRight.img_chatImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						EntityUserPhoto userPhoto = new EntityUserPhoto();
						userPhoto.setAttuid(imageMsg.getImage());
						userPhoto.setPhobig(imageMsg.getLocal_image_path());
						userPhoto.setPhosmall(imageMsg.getImageThumbSrc());
						startImagePagerActivity(userPhoto);
					}
				});
				String str_down = cursor
						.getString(cursor
								.getColumnIndex("download"));
				L.v("str_down:" + str_down);
				// A "download" value of "0" marks a sent picture still to be uploaded. The upload
				// starts only if MainApplication does not already hold this message id, so
				// re-binding the row cannot start a second upload.
				if (TextUtils.equals(str_down, "0")&&!MainApplication.getInstance().existDownListQuestion(imageMsg.getMessageID())) {
					L.d("图片上传");
					imageMsg.imageUpload();
				}
			    // When the id is queued, the queued entity, not this freshly parsed copy, is
			    // pointed at the current row view. Whatever it shows during the upload then lands
			    // on the row now on screen after recycling.
			    if(MainApplication.getInstance().existDownListQuestion(imageMsg.getMessageID())) {
			    	L.d("图片已经在上传队列中");
			    	EntityMsgImageQuestion eImg = (EntityMsgImageQuestion) MainApplication.getInstance().getDownListQuestion().get(imageMsg.getMessageID());
					eImg.setChatImageView(convertView);
					
				}
			    else{
			    	imageMsg.setChatImageView(convertView);
			    }
			}
			showChatTime(msgDateTime, holderRight.txt_chatDatetime);

			break;
		}

		return convertView;
	}

	private View displayVoiceMessage(int position, View convertView,
			ViewGroup parent, Cursor cursor, EntityMsg msg) {
		int msgtype = cursor.getInt(cursor
				.getColumnIndex("state"));

		String local_voice1 = "";
		String msgDateTime = cursor.getString(cursor
				.getColumnIndex("times"));

		String siId = cursor.getString(cursor
				.getColumnIndex("siID"));
		String state_voice = cursor.getString(cursor
				.getColumnIndex("download"));
		switch (msgtype) {

		case 0:

			ViewHolderVoiceLeft holderLeft;
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderVoiceLeft) {
				holderLeft = (ViewHolderVoiceLeft) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_chat_left_voice, parent, false);

				holderLeft = new ViewHolderVoiceLeft();
				holderLeft.txt_message = (TextView) convertView
						.findViewById(R.id.txt_chat_voice_left);
				holderLeft.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_left);
				holderLeft.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);
				holderLeft.textView_seconds = (TextView) convertView
						.findViewById(R.id.textView_seconds);

				holderLeft.iv_red_coin = (ImageView) convertView
						.findViewById(R.id.iv_red_coin);

				holderLeft.txt_chat_username_left = (TextView) convertView
						.findViewById(R.id.txt_chat_username_left);

				holderLeft.img_imageView
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterOthers.class);
								Bundle theUID = new Bundle();
								theUID.putString("uid",
										userFriend.getUfID());
								intent.putExtras(theUID);

								mContext.startActivity(intent);
							}
						});
				convertView.setTag(holderLeft);
			}
			holderLeft.txt_chat_username_left.setText(msg.getUsername());
			EntityMsgVoiceQuestion mgLeft = (EntityMsgVoiceQuestion) msg;

			holderLeft.textView_seconds.setText(mgLeft.getVoice_length() + "\"");
			Resources r1 = mContext.getResources();
			float i_length = mgLeft.getVoice_length();
			// Voice length in seconds over 60, capped at 1, scales the bubble: a 15 s clip gives
			// 0.25, and anything 60 s or longer gives 1.
			float length_ratio = i_length / 60;
			if (length_ratio >= 1) {
				length_ratio = 1;
			}

			String str_screenwidth = SharedPreferencesUtil.getPrefString(
					mContext, "screenWidth", "0", "config");
			// screenWidth is stored as a string in "config" with default "0"; with that default
			// the bubble is just the 100 px base width.
			int screenwidth = Integer.parseInt(str_screenwidth);

			// bubble width grows with the voice length, capped at half the screen
			int left_width_px = (int) ((float) (screenwidth * 1 / 2) * length_ratio) + 100;

			// With a 1080 px screen and a 15 s clip, 1080*1/2 = 540, times 0.25 is 135, plus 100
			// gives a 235 px bubble. Integer division makes an odd width such as 1081 also give
			// 540.
			RelativeLayout.LayoutParams LP2 = new RelativeLayout.LayoutParams(
					left_width_px, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Anchored to the right of the left avatar with a 10 px gap; the right side mirrors
			// this with LEFT_OF the right avatar and a right margin.
			LP2.addRule(RelativeLayout.RIGHT_OF, R.id.img_chat_photo_left);
			LP2.setMargins(10, 0, 0, 0);

			holderLeft.txt_message.setLayoutParams(LP2);

			String voice2 = mgLeft.getVoice();
			// The other party's voices are stored in the app voice directory as the voice id plus
			// ".amr". This one path is both the file checked for existence and the source of the
			// row's tag.
			String local_voice2 = MainApplication.getInstance()
					.getAppVoiceDirectory()
					+ "/"
					+ voice2
					+ ".amr";

			File voiceFile = new File(local_voice2);
			System.out.println("voiceFile.exists():" + voiceFile.exists()
					+ "Voicequeue.contains(local_voice2):"
					+ Voicequeue.contains(local_voice2));
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// The tag is the MD5 of the local path, written as a base-16 BigInteger. toString(16)
			// drops leading zeros, so it may be shorter than 32 characters, but the same path
			// always gives the same tag, which is all the comparisons with mtag and mtag_redCoin
			// need.
			md5.update(local_voice2.getBytes());
			String tag = new BigInteger(1, md5.digest()).toString(16);
			// When the inherited mtag equals this row's tag, the row gets
			// animationDrawableOthers2, reset to frame 0 and started; any other row gets
			// animationDrawableOthers. This puts the animation back on the matching row after
			// scrolling rebuilds it.
			if (TextUtils.equals(mtag, tag)) {
				L.d("赋值了");
				System.out.println("animationDrawable2:"
						+ animationDrawable2.isRunning());
				holderLeft.txt_message.setCompoundDrawables(
						animationDrawableOthers2, null, null, null);

				if (animationDrawableOthers2 != null) {
					animationDrawableOthers2.stop();
					animationDrawableOthers2.selectDrawable(0);
					((AnimationDrawable) holderLeft.txt_message
							.getCompoundDrawables()[0]).start();
				}
			} else {
				holderLeft.txt_message.setCompoundDrawables(
						animationDrawableOthers, null, null, null);

			}
			System.out.println("state_voice..../" + state_voice);
			// A "download" value of "12" shows the red dot. The dot carries the same MD5 tag, so
			// code that gets the dot back can tell which voice it belongs to.
			if (state_voice.equals("12")) {
				holderLeft.iv_red_coin.setVisibility(View.VISIBLE);
				holderLeft.iv_red_coin.setTag(tag);
			} else {
				holderLeft.iv_red_coin.setVisibility(View.GONE);
			}

			System.out.println("unreadList.size:" + unreadList.size());
			// Passed to downLoadFileByAttuid below. msg.obj must be the red-dot ImageView, and the
			// dot is shown again only if its tag_first value is in the inherited mtag_redCoin
			// collection.
			Handler downloadFileHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					System.out.println("下载了");
					ImageView iv_redcoin = (ImageView) msg.obj;
					String tag_redcoin = (String) iv_redcoin
							.getTag(R.id.tag_first);
					if (mtag_redCoin.contains(tag_redcoin)) {
						L.d("小红点可见");
						iv_redcoin.setVisibility(View.VISIBLE);
					}
				}

			};
			// The message view carries what the click listener and the download code need: the
			// entity as its plain tag, plus the MD5 tag, siID, list position and red-dot view
			// under ids. Setting them on every bind keeps a recycled view from pointing at an old
			// row.
			holderLeft.txt_message.setTag(mgLeft);
			holderLeft.txt_message.setTag(R.id.tag_first, tag);
			holderLeft.txt_message.setTag(R.id.tag_third, siId);
			holderLeft.txt_message.setTag(R.id.tag_forth, position);
			holderLeft.txt_message.setText("");
			holderLeft.txt_message
					.setTag(R.id.tag_second, holderLeft.iv_red_coin);

			holderLeft.iv_red_coin.setTag(R.id.tag_first, tag);

			// A missing file starts its download at bind time, which is why
			// voiceClickListenerOthers only has to play files that exist. The voice id enters
			// Voicequeue once even if the row is bound again before the download ends.
			if (!voiceFile.exists()) {
				downLoadFileByAttuid(voice2, mContext, downloadFileHandler,
						tag, holderLeft.txt_message, siId);
				System.out.println("下载第：" + position + "：个");
				if (!Voicequeue.contains(voice2)) {
					Voicequeue.add(voice2);
				}

			}

			holderLeft.txt_message.setOnClickListener(voiceClickListenerOthers);

			showChatTime(msgDateTime, holderLeft.txt_chatDatetime);
			imageLoader.displayImage(str_server + userFriend.getUfPhoto(),
					holderLeft.img_imageView, options);
			break;
		case 1:
			ViewHolderVoiceRight holderRight;
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderVoiceRight) {
				holderRight = (ViewHolderVoiceRight) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_chat_right_voice, parent, false);

				holderRight = new ViewHolderVoiceRight();

				holderRight.txt_message = (TextView) convertView
						.findViewById(R.id.txt_chat_voice_right);
				holderRight.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_right);
				holderRight.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);
				holderRight.textView_seconds = (TextView) convertView
						.findViewById(R.id.textView_seconds);

				holderRight.img_imageView
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterMine.class);
								mContext.startActivity(intent);

							}
						});

				convertView.setTag(holderRight);
			}
			holderRight.txt_message.setText("");
			holderRight.txt_message
					.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.img_voice4_mine, 0);

			EntityMsgVoiceQuestion mg = (EntityMsgVoiceQuestion) msg;

			holderRight.txt_message.setText("");
			holderRight.textView_seconds.setText(mg.getVoice_length() + "\"");

			// These names reuse the variables declared in the case 0 block, which share the
			// switch's scope. Each is assigned here before it is read, so no value from a left row
			// is used.
			length_ratio = ((float) mg.getVoice_length()) / 60;
			if (length_ratio >= 1) {
				length_ratio = 1;
			}

			str_screenwidth = SharedPreferencesUtil.getPrefString(mContext,
					"screenWidth", "0", "config");
			screenwidth = Integer.parseInt(str_screenwidth);

			int right_width_px = (int) ((float) (screenwidth * 1 / 2) * length_ratio) + 100;

			RelativeLayout.LayoutParams LP1 = new RelativeLayout.LayoutParams(
					right_width_px, RelativeLayout.LayoutParams.WRAP_CONTENT);
			LP1.addRule(RelativeLayout.LEFT_OF, R.id.img_chat_photo_right);
			LP1.setMargins(0, 0, 10, 0);

			holderRight.txt_message.setLayoutParams(LP1);

			// The user's own voice is found by the path stored in the message, not by the
			// voice-directory naming used for the other party. The tag here is therefore the MD5
			// of that stored path.
			local_voice1 = mg.getLocal_voice_path();
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			md5.update(local_voice1.getBytes());
			tag = new BigInteger(1, md5.digest()).toString(16);
			// Same animation rule as the left side, using animationDrawable2 or animationDrawable
			// in the right-hand slot, index 2 of the compound drawables.
			if (TextUtils.equals(mtag, tag)) {
				L.d("赋值了");
				System.out.println("animationDrawable2:"
						+ animationDrawable2.isRunning());
				holderRight.txt_message.setCompoundDrawables(null, null,
						animationDrawable2, null);

				if (animationDrawable2 != null) {
					animationDrawable2.stop();
					animationDrawable2.selectDrawable(0);
					((AnimationDrawable) holderRight.txt_message
							.getCompoundDrawables()[2]).start();
				}
			} else {
				holderRight.txt_message.setCompoundDrawables(null, null,
						animationDrawable, null);
			}
			holderRight.txt_message.setTag(mg);
			holderRight.txt_message.setTag(R.id.tag_first, tag);

			holderRight.txt_message.setOnClickListener(voiceClickListenerMine);

			imageLoader
					.displayImage(
							str_server
									+ SharedPreferencesUtil.getPrefString(
											mContext, "headSmall", "",
											"personal"), holderRight.img_imageView,
							options);

			showChatTime(msgDateTime, holderRight.txt_chatDatetime);
			break;
		}

		tag_loading = true;
		return convertView;
	}

	private View displayGifMessage(int position, View convertView,
			ViewGroup parent, Cursor cursor, EntityMsg msg) {
		int msgtype = cursor.getInt(cursor
				.getColumnIndex("state"));
		String msgDateTime = cursor.getString(cursor
				.getColumnIndex("times"));
		switch (msgtype) {
		// 左侧：别人话
		case 0:
			ViewHolderGifLeft holderGifLeft;
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderGifLeft) {
				holderGifLeft = (ViewHolderGifLeft) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_chat_left_gif, parent, false);

				holderGifLeft = new ViewHolderGifLeft();
				holderGifLeft.img_gif = (GifImageView) convertView
						.findViewById(R.id.img_chat_gif_left);
				holderGifLeft.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_left);
				holderGifLeft.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);
				holderGifLeft.txt_chat_username_left = (TextView) convertView
						.findViewById(R.id.txt_chat_username_left);
				convertView.setTag(holderGifLeft);

				holderGifLeft.img_imageView
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterOthers.class);
								Bundle theUID = new Bundle();
								theUID.putString("uid",
										userFriend.getUfID());
								intent.putExtras(theUID);

								mContext.startActivity(intent);

							}
						});
			}
			try {
				// A GIF message stores a name, and getIdentifier maps it to a raw resource id in
				// this package. An unknown name yields id 0, GifDrawable throws, and after the
				// catch the view keeps its previous drawable.
				GifDrawable gifDrawable = new GifDrawable(res,
						res.getIdentifier(((EntityMsgGif) msg).getGif(), "raw",
								packetName));
				holderGifLeft.img_gif.setImageDrawable(gifDrawable);

			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			holderGifLeft.txt_chat_username_left.setText(msg.getUsername());
			showChatTime(msgDateTime, holderGifLeft.txt_chatDatetime);
			imageLoader.displayImage(str_server + userFriend.getUfPhoto(),
					holderGifLeft.img_imageView, options);
			break;
		// 右侧：自己说的
		case 1:
			ViewHolderGifRight holderGifRight;
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderGifRight) {
				holderGifRight = (ViewHolderGifRight) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_chat_right_gif, parent, false);

				holderGifRight = new ViewHolderGifRight();
				holderGifRight.img_gif = (GifImageView) convertView
						.findViewById(R.id.img_chat_gif_right);
				holderGifRight.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_right);
				holderGifRight.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);
				convertView.setTag(holderGifRight);

				holderGifRight.img_imageView
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterMine.class);
								mContext.startActivity(intent);

							}
						});

			}
			try {
				GifDrawable gifDrawable = new GifDrawable(res,
						res.getIdentifier(((EntityMsgGif) msg).getGif(), "raw",
								packetName));
				holderGifRight.img_gif.setImageDrawable(gifDrawable);

			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			imageLoader.displayImage(
					str_server
							+ SharedPreferencesUtil.getPrefString(mContext,
									"headSmall", "", "personal"),
					holderGifRight.img_imageView, options);
			showChatTime(msgDateTime, holderGifRight.txt_chatDatetime);

			break;
		}

		return convertView;
	}

	private View displayTextMessage(int position, View convertView,
			ViewGroup parent, Cursor cursor, EntityMsg msg) {
		// Holders start null, and the first switch fills only the one for this state. The second
		// switch reads only that one, so states other than 0 and 1 do nothing in either switch.
		ViewHolderLeft holderLeft = null;
		ViewHolderRight holderRight = null;

		String msgDateTime = cursor.getString(cursor
				.getColumnIndex("times"));
		int msgtype = cursor.getInt(cursor
				.getColumnIndex("state"));
		// Building is split into two switches: the first inflates or recovers the layout, and the
		// second fills it. Content is therefore rewritten on every bind, whether the view is new
		// or recycled.
		switch (msgtype) {
		case 0: {
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderLeft) {
				holderLeft = (ViewHolderLeft) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_chat_left, parent, false);

				holderLeft = new ViewHolderLeft();
				holderLeft.txt_message = (TextView) convertView
						.findViewById(R.id.txt_chat_msg_left);
				holderLeft.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_left);
				holderLeft.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);
				convertView.setTag(holderLeft);

				holderLeft.txt_chat_username_left = (TextView) convertView
						.findViewById(R.id.txt_chat_username_left);
				convertView.setTag(holderLeft);
				holderLeft.img_imageView
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterOthers.class);
								Bundle theUID = new Bundle();
								theUID.putString("uid",
										userFriend.getUfID());
								intent.putExtras(theUID);

								mContext.startActivity(intent);
							}
						});

			}
			break;
		}
		case 1: {
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderRight) {
				holderRight = (ViewHolderRight) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_chat_right, parent, false);

				holderRight = new ViewHolderRight();
				holderRight.txt_message = (TextView) convertView
						.findViewById(R.id.txt_chat_msg_right);
				holderRight.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_right);
				holderRight.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);
				convertView.setTag(holderRight);

				holderRight.img_imageView
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterMine.class);
								mContext.startActivity(intent);
							}
						});

			}
			break;
		}
		}
		switch (msgtype) {
		case 0:
			// MyTools turns the plain body into a spannable string before display, and a long
			// press on the text offers copying it.
			holderLeft.txt_message.setText(MyTools
					.convertNormalStringToSpannableString(mContext,
							msg.getBody(), true));
			holderLeft.txt_chat_username_left.setText(msg.getUsername());
			holderLeft.txt_message.setOnLongClickListener(txtLongClick);
			imageLoader.displayImage(str_server + userFriend.getUfPhoto(),
					holderLeft.img_imageView, options);

			showChatTime(msgDateTime, holderLeft.txt_chatDatetime);
			break;
		case 1:

			holderRight.txt_message.setText(MyTools
					.convertNormalStringToSpannableString(mContext,
							msg.getBody(), true));
			holderRight.txt_message.setOnLongClickListener(txtLongClick);
			imageLoader.displayImage(
					str_server
							+ SharedPreferencesUtil.getPrefString(mContext,
									"headSmall", "", "personal"),
					holderRight.img_imageView, options);
			showChatTime(msgDateTime, holderRight.txt_chatDatetime);
			break;
		}

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches one left-hand text row's views so recycled rows skip findViewById. The other holder
	 * classes follow the same pattern, and the instanceof check on a view's tag decides whether it
	 * can be reused.
	 */
	private static class ViewHolderLeft {
		ImageView img_imageView;
		TextView txt_message, txt_chatDatetime, txt_chat_username_left;

	}

	private static class ViewHolderRight {
		ImageView img_imageView;
		TextView txt_message, txt_chatDatetime;

	}

	private static class ViewHolderGifLeft {
		ImageView img_imageView;
		GifImageView img_gif;
		TextView txt_chatDatetime, txt_chat_username_left;

	}

	private static class ViewHolderGifRight {
		ImageView img_imageView;
		GifImageView img_gif;
		TextView txt_chatDatetime;

	}

	/**
	 * Adds the seconds label and the red dot; displayVoiceMessage also puts the dot on the message
	 * view under tag_second.
	 */
	private static class ViewHolderVoiceLeft {
		ImageView img_imageView, iv_red_coin;
		TextView txt_message, txt_chatDatetime, txt_chat_username_left,
				textView_seconds;

	}

	private static class ViewHolderVoiceRight {
		ImageView img_imageView;
		TextView txt_message, txt_chatDatetime, textView_seconds;

	}

	private static class ViewHolderImageLeft {
		ImageView img_imageView;
		ImageView img_chatImage;
		TextView txt_chatDatetime, txt_chat_username_left;

	}

	private static class ViewHolderImageRight {
		ImageView img_imageView;
		ImageView img_chatImage;
		TextView txt_chatDatetime, textView_progress;

	}

	/**
	 * Plays the user's own voice. The entity comes from the view's plain tag and the MD5 tag from
	 * tag_first, both set in displayVoiceMessage.
	 */
	private View.OnClickListener voiceClickListenerMine = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			EntityMsgVoiceQuestion mg = (EntityMsgVoiceQuestion) v.getTag();
			TextView txt = (TextView) v;
			Drawable[] drsDrawables = txt.getCompoundDrawables();
			L.d(drsDrawables.length + "个");
			String local_voice = mg.getLocal_voice_path();
			final String voice = mg.getVoice();
			File voiceFile = new File(local_voice);
			System.out.println("voiceFile:" + voiceFile);

			// A file already on disk plays at once. Otherwise a two-step fetch runs: MyTools looks
			// up the voice id on the server, then the file is downloaded into the voice directory.
			if (voiceFile.exists()) {
				L.d(TAG, "文件存在时的BODY：" + mg.getAllMessage());
				L.i(TAG, "播放本地文件");
				playChatVoiceMine(local_voice, v.getTag(R.id.tag_first)
						.toString(), txt);
			} else {

				L.d(TAG, "文件不存在时的BODY：" + mg.getAllMessage());
				L.i(TAG, "去下载服务器文件，然后播放");

				final MyTools mT = MyTools.getInstance();
				Handler getVoiceHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// The lookup result is read back from MyTools' shared last-download JSON,
						// not from the Message. Only state "200" continues, and the server path is
						// body[0].filesrc.
						JsonElement jsonReturn = mT.getJsonDownloadReturn();
						JsonObject jO = jsonReturn.getAsJsonObject();
						if (jO.get("state").getAsString().equals("200"))
						{
							final String str_localFile = MainApplication
									.getInstance().getAppVoiceDirectory()
									+ "/"
									+ voice
									+ ".amr";
							final String str_serverFile = jO.get("body")
									.getAsJsonArray().get(0).getAsJsonObject()
									.get("filesrc").getAsString();

							System.out.println("str_localFile:" + str_localFile);

							Handler downloadFileHandler = new Handler() {

								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									String allMessage = mg.getAllMessage();
									// After the download, the entity's stored XML is patched so
									// its local_voice_path element names the new file. 18 is the
									// length of "<local_voice_path>", so allMsg1 ends right after
									// the opening tag and allMsg2 starts at the closing tag. For
									// example, "<m><local_voice_path>a</local_voice_path></m>"
									// becomes "<m><local_voice_path>" + new path +
									// "</local_voice_path></m>".
									int int_begin = allMessage
											.indexOf("<local_voice_path>");
									int int_end = allMessage
											.indexOf("</local_voice_path>");
									String allMsg1 = allMessage.substring(0,
											int_begin + 18);

									String allMsg2 = allMessage.substring(
											int_end, allMessage.length());
									String allMsg0 = allMsg1 + str_localFile
											+ allMsg2;
									mg.setAllMessage(allMsg0);
									L.d("allMsg1", allMsg1);
									L.d("allMsg2", allMsg2);
								}

							};
							autoDownLoadChatVoiceMine(str_serverFile, 1,
									str_localFile, downloadFileHandler, v
											.getTag(R.id.tag_first).toString(),
									txt);
						}

					}

				};
				mT.downLoadFileByAttuid(voice, getVoiceHandler, mContext);
			}
		}

	};

	/**
	 * Plays another user's voice only when its .amr file already exists in the voice directory,
	 * passing the siID from tag_third. A tap before the bind-time download finishes does nothing.
	 */
	private View.OnClickListener voiceClickListenerOthers = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			EntityMsgVoiceQuestion mg = (EntityMsgVoiceQuestion) v.getTag();
			TextView txt = (TextView) v;
			Drawable[] drsDrawables = txt.getCompoundDrawables();
			L.d(drsDrawables.length + "个");
			final String voice = mg.getVoice();
			String local_voice = MainApplication.getInstance()
					.getAppVoiceDirectory()
					+ "/"
					+ voice
					+ ".amr";
			File voiceFile = new File(local_voice);
			System.out.println("voiceFile:" + voiceFile);

			if (voiceFile.exists()) {
				L.d(TAG, "文件存在时的BODY：" + mg.getAllMessage());
				L.i(TAG, "播放本地文件");
				playChatVoiceOthers(local_voice, v.getTag(R.id.tag_first)
						.toString(), txt, v.getTag(R.id.tag_third).toString());
			}
		}

	};

	private View.OnLongClickListener txtLongClick = new View.OnLongClickListener() {
		// The single menu entry sits at index 0, which is the only case the dialog's listener acts
		// on.
		private String[] str_menu = { "复制到剪贴板" };

		@Override
		public boolean onLongClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setIcon(null);
			builder.setTitle(null);

			builder.setItems(str_menu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// Copies the long-pressed TextView's current text as plain text under a
						// fixed clip label.
						ClipData clip = ClipData.newPlainText("39度5", // 标签
								((TextView) v).getText().toString()); // text内容
						ClipboardManager cmb = (ClipboardManager) mContext
								.getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setPrimaryClip(clip);
						break;
					default:
						break;
					}
				}
			});
			builder.show();
			// Returning true consumes the long press, so Android does not also deliver a click for
			// it.
			return true;
		}
	};

	/**
	 * Marks unread rows with this siID as read in both question tables. The read_state = '0'
	 * condition leaves already-read rows alone, so repeated calls update nothing.
	 */
	private void changeMsgReadStateToRead(String sid) {
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues aContentValues = new ContentValues();
		/**
		 * 读取标志，0：未读；1：已读
		 */
		aContentValues.put("read_state", 1 + "");
		// Single quotes in the id are doubled for the SQL literal, so O'B becomes 'O''B'.
		// String.valueOf turns a null id into the text "null".
		String whereString = " siID= '" + String.valueOf(sid).replace("'", "''")
				+ "' AND read_state = '0'";
		L.i(whereString);
		resolver.update(ChatProvider.CONTENT_URI_QUESTION, aContentValues,
				whereString, null);
		resolver.update(ChatProvider.CONTENT_URI_QUESTION_INFORMATION,
				aContentValues, whereString, null);

	}

	// 在线问答语音已读
	private void changeVoiceReadStateToRead(String sid) {
		// Same update as changeMsgReadStateToRead, but on the question table alone.
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues aContentValues = new ContentValues();
		/**
		 * 读取标志，0：未读；1：已读
		 */
		aContentValues.put("read_state", 1 + "");
		String whereString = " siID= '" + String.valueOf(sid).replace("'", "''")
				+ "' AND read_state = '0'";
		L.i(whereString);
		resolver.update(ChatProvider.CONTENT_URI_QUESTION, aContentValues,
				whereString, null);

	}

	/**
	 * Shows a time label only when this message is at least 10 minutes after CurrentDateTime,
	 * reading getDateDiff(a, b) as a minus b in minutes, as the inline comments describe.
	 * Otherwise the label is hidden and cleared, so a recycled view shows no stale time.
	 */
	private void showChatTime(String msgDateTime, TextView tv) {
		if (mt.getDateDiff(msgDateTime, CurrentDateTime) >= 10) {
			tv.setVisibility(View.VISIBLE);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());
			String date = sdf.format(new Date());

			SimpleDateFormat currentTime = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String str_CurrentTime = currentTime.format(new Date());

			Long time = mt.getDateDiff(str_CurrentTime, msgDateTime); // 时间转为分钟

			// sub_time is positive for messages after today's midnight and negative for earlier
			// ones.
			Long sub_time = mt.getDateDiff(msgDateTime, date + " 00:00:00"); // 距今天零点的分钟数

			// Less than an hour ago, it shows "刚刚" at 0 and "N分钟前" otherwise.
			if (time < 60) {
				// With the time now 11:00 and a message at 10:58, time is 2 and the label reads
				// "2分钟前"; at 0 it reads "刚刚".
				if (time == 0) {
					tv.setText("刚刚");
				} else {
					tv.setText(time + "分钟前");
				}
			} else {
				// For messages over an hour old: one at 09:05 today gives sub_time 545, within a
				// day, so only "09:05" shows. One at 22:30 yesterday gives -90 and shows "昨天
				// 22:30". Exactly midnight (0) and anything a day or more old go to the full-date
				// branch. HH:mm is cut from the stored text by splitting on space and colon.
				if (sub_time > 0L && sub_time < 24L * 60) {
					tv.setText(msgDateTime.split(" ")[1].split(":")[0] + ":"
							+ msgDateTime.split(" ")[1].split(":")[1]);
				} else if (-24L * 60L < sub_time && sub_time < 0L) {
					tv.setText("昨天" + "  "
							+ msgDateTime.split(" ")[1].split(":")[0] + ":"
							+ msgDateTime.split(" ")[1].split(":")[1]);
				} else // 一天前
				{
					SimpleDateFormat time_all = null;
					SimpleDateFormat MM_dd_HH_mm = null;

					try {
						time_all = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						MM_dd_HH_mm = new SimpleDateFormat("MM-dd HH:mm");
						SimpleDateFormat year = new SimpleDateFormat("yyyy",
								Locale.getDefault());

						int int_current_year = Integer.valueOf(year
								.format(new Date()));
						int int_year = Integer.valueOf(year
								.format(time_all.parse(msgDateTime)));
						System.out.println("..........." + time_all.format(time_all
								.parse(msgDateTime)));
						// Messages from an earlier year keep the year (yyyy-MM-dd HH:mm), and
						// same-year messages drop it (MM-dd HH:mm). A ParseException is printed
						// and leaves the visible label with its earlier text.
						if (int_current_year > int_year) {
							tv.setText(time_all.format(time_all
									.parse(msgDateTime)) + "");
						} else {
							tv.setText(MM_dd_HH_mm.format(time_all
									.parse(msgDateTime)) + "");
						}

					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
			}
		} else {
			tv.setVisibility(View.GONE);
			tv.setText("");
		}
	}

	/**
	 * Only the big-photo path reaches the viewer, as the "image" extra; the other EntityUserPhoto
	 * fields set by callers are not passed on.
	 */
	private void startImagePagerActivity(EntityUserPhoto userPhoto) {
        Intent intent = new Intent();
        intent.setClass(mContext, ActivityStandardImageAnswer.class);
		intent.putExtra("image", userPhoto.getPhobig());
		mContext.startActivity(intent);
	}

	/**
	 * Fills a left image row from a photo lookup. It reads MyTools' shared last-download JSON, and
	 * on state "200" shows body[0].phosmall with the server prefix and makes a tap open
	 * body[0].phobig.
	 */
	private class ImgHandler extends Handler {
		ViewHolderImageLeft holderLeft = null;

		public ImgHandler(ViewHolderImageLeft holderLeft) {
			this.holderLeft = holderLeft;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JsonObject jsReturn = mt.getJsonDownloadReturn().getAsJsonObject();
			if (jsReturn.get("state").getAsString().equals("200")) {

				final String small = jsReturn.get("body").getAsJsonArray()
						.get(0).getAsJsonObject().get("phosmall")
						.getAsString();
				final String big = jsReturn.get("body").getAsJsonArray().get(0)
						.getAsJsonObject().get("phobig").getAsString();
				Log.i(TAG + "_" + small, small);

				imageLoader.displayImage(str_server + small,
						holderLeft.img_chatImage, options);
				holderLeft.img_chatImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						EntityUserPhoto userPhoto = new EntityUserPhoto();
						userPhoto.setAttuid("");
						userPhoto.setPhobig(str_server+big);
						userPhoto.setPhosmall("");
						startImagePagerActivity(userPhoto);
					}
				});

			}

		}
	}
}
