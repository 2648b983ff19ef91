/*
 * Turns each row of a chat message cursor into a list item view. getView parses the row's body
 * column into a message entity and marks that row read in the chat provider. It then hands off by
 * message category to one of four display methods, for voice, text, GIF and image messages. Each
 * display method builds a left layout for state 0 and a right layout for state 1, and reuses a
 * recycled view only when its tag holds the matching holder class. Before each display method
 * runs, getView sets CurrentDateTime to the previous row's time, and showChatTime compares against
 * it to decide whether a time label shows. Voice rows share playback and animation state with the
 * inherited PlayVoice members, and own image rows hook into the application-wide download list.
 */
package chat;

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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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
import entity.EntityMsgImage;
import entity.EntityMsgVoice;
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
import utils.PlayVoice;
import utils.SharedPreferencesUtil;

public class ChatAdapter extends PlayVoice {

	/**
	 * Joined directly in front of relative photo paths from the server, with no separator added.
	 * It is read once in the constructor, so a later change to the stored URL reaches this adapter
	 * only after it is recreated.
	 */
	private String str_server; // 服务器地址
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Set to true after every voice row is bound; nothing in this class sets it back to false.
	 */
	private boolean tag_loading; // 语音是否已经加载
	private boolean voice_playing;
	private static final int DELAY_NEWMSG = 2000;
	private final String TAG = "ChatAdapter";
	private String CurrentTime;
	private Resources res;
	private String packetName;
	private boolean data_complete;
	/**
	 * Replaced by a fresh MD5 instance for each voice row before that row's local voice path is
	 * hashed into its playback tag.
	 */
	private MessageDigest md5;// MD5

	/**
	 * Time of the row above the one being bound. getView resets it to this epoch value for
	 * position 0, so the first row is always far enough from it to show its time.
	 */
	private String CurrentDateTime = "1970-01-01 00:00:01";
	private List<VoiceContral> arr_vc = new ArrayList<VoiceContral>();
	/**
	 * Holds the names of voice attachments whose automatic download displayVoiceMessage started; a
	 * name is added only if it is not already present.
	 */
	private List<String> Voicequeue = new ArrayList<String>();

	protected ImageLoader imageLoader;
	/**
	 * Used for avatars. It applies power-of-two sampling and the default person image, and rounds
	 * the corners with a radius of 500 so small avatars are rounded fully.
	 */
	private DisplayImageOptions options;
	/**
	 * Used for chat pictures. It applies integer sampling and the mountain placeholder and does no
	 * rounding, so pictures keep their corners.
	 */
	private DisplayImageOptions options2;
	private MyTools mt;

	/**
	 * Both the layout id 0 and the null target view ids go to the superclass, because getView
	 * inflates every layout itself. userFriend is an inherited field that the left-side avatar and
	 * profile click handlers read later.
	 */
	public ChatAdapter(Context context, Cursor c, String[] from,
			UserFriend uFriend) {
		super(context, 0, c, from, null);

		mContext = context;
		mInflater = LayoutInflater.from(context);
		res = context.getResources();
		packetName = context.getPackageName();
		userFriend = uFriend;

		str_server = SharedPreferencesUtil.getPrefString(mContext, "URL", "",
				"ipconfig");

		this.imageLoader = ImageLoader.getInstance();
		// RGB_565 uses two bytes per pixel instead of four. The same placeholder covers the
		// loading, empty-URI and failed cases, so a bad avatar path never leaves the ImageView
		// blank.
		this.options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageOnLoading(R.drawable.defaultman)
				.showImageForEmptyUri(R.drawable.defaultman)
				.showImageOnFail(R.drawable.defaultman).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(500)).build();

		this.options2 = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnLoading(R.drawable.img_moutain_150)
				.showImageForEmptyUri(R.drawable.img_moutain_150)
				.showImageOnFail(R.drawable.img_moutain_150).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		mt = MyTools.getInstance();
	}

	/**
	 * These three overrides only delegate. getView below builds every row itself and calls neither
	 * bindView nor newView.
	 */
	public void bindView(View v, Context context, Cursor c) {

		super.bindView(v, context, c);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		return super.newView(context, cursor, parent);
	}

	public void notifyDataSetChanged() {

		super.notifyDataSetChanged();
	}

	/**
	 * getView reads the previous row's times first, because showChatTime compares each message
	 * with the one above it. It then moves the cursor back to this position before reading any of
	 * this row's columns. It marks the row read on every bind, including rebinds while scrolling.
	 * Categories other than 1, 2, 4 and 5 match no case and return convertView unchanged.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Cursor cursor = this.getCursor();
		System.out.println("position:" + position + "cursor"
				+ cursor.getCount());

		String msgBody = null;
		// Position 0 has no row above it, so the epoch value stands in as the previous time.
		if (position == 0) {
			CurrentDateTime = "1970-01-01 00:00:01";
		} else {
			cursor.moveToPosition(position - 1); // 移到上一行
			CurrentDateTime = cursor.getString(cursor
					.getColumnIndex("times"));
		}

		// This move must come after the previous row is read; every later column read, including
		// those in the display methods, uses this position.
		cursor.moveToPosition(position);
		msgBody = cursor.getString(cursor.getColumnIndex("body"));

		// The body column holds XML. The display methods cast the parsed entity to the subclass
		// that fits its category, such as EntityMsgVoice for category 1.
		EntityMsg msg = MyTools.getEntityMessageFromXML(msgBody);
		changeMsgReadStateToRead(cursor.getString(cursor
				.getColumnIndex("siID")));
		int category = msg.getMessageCategory();

		try {
			switch (category) {
			case 1:
				view = displayVoiceMessage(position, convertView, parent,
						cursor, msg);
				if (Voicequeue.size() > 0) {
					System.out.println("Voicequeue.size():"
							+ Voicequeue.size());
				}
				return view;

			case 2:
				view = displayTextMessage(position, convertView, parent,
						cursor, msg);
				return view;
			case 4:
				view = displayGifMessage(position, convertView, parent, cursor,
						msg);
				return view;
			case 5:
				view = displayImageMessage(position, convertView, parent,
						cursor, msg);
				return view;
			}
		} catch (Exception ex) {
			// The catch covers every category branch. A failed cast of the entity, a
			// NumberFormatException from the stored screen width, or a failed JSON or file step
			// also ends here, and the row becomes an empty View.
			Log.d(TAG, "内存溢出了吗？" + ex.getMessage());
			view = new View(mContext);
		}

		// After an exception is logged, an empty view is returned.
		return view;
	}

	/**
	 * 显示图片消息
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 * @param cursor
	 * @param msg
	 */
	private View displayImageMessage(int position, View convertView,
			ViewGroup parent, Cursor cursor, EntityMsg msg) {

		// A state other than 0 or 1 matches neither case, so the method binds nothing and returns
		// convertView as given.
		int msgtype = cursor.getInt(cursor.getColumnIndex("state")); // 0左边，1右边
		final EntityMsgImage imageMsg = (EntityMsgImage) msg;
		imageMsg.setContext(mContext); // 为message设置context上下文，能够下载图片

		String msgDateTime = cursor.getString(cursor.getColumnIndex("times"));

		switch (msgtype) {
		case 0:
			ViewHolderImageLeft holderLeft;
			// The ListView may pass in a row built for another category or side. Only a view whose
			// tag is this exact holder class is reused; any other view is inflated again.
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

				// The listener is attached only when the view is first inflated. It reads
				// userFriend when clicked, so it still opens the current partner's profile after
				// the row is recycled.
				holderLeft.img_imageView
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterOthers.class);
								Bundle theUID = new Bundle();
								theUID.putString("uid", userFriend.getUfID());
								intent.putExtras(theUID);
								mContext.startActivity(intent);
							}
						});
				convertView.setTag(holderLeft);
			}
			holderLeft.txt_chat_username_left.setText(msg.getUsername());
			// Left rows belong to the chat partner, so the avatar comes from userFriend's photo
			// path joined to the server prefix.
			imageLoader.displayImage(str_server + userFriend.getUfPhoto(),
					holderLeft.img_imageView, options);

			showChatTime(msgDateTime, holderLeft.txt_chatDatetime);

			// The entity gets the whole row view before imageShow runs, so it has a view to
			// display into.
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
						.setOnClickListener(new OnClickListener() {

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

			imageMsg.setChatImageView(convertView); // 确保回调的时候imageview的不为空
			// The own avatar path is read from the headSmall key of the personal preferences on
			// every bind, so a changed photo appears without rebuilding the adapter.
			imageLoader.displayImage(
					str_server
							+ SharedPreferencesUtil.getPrefString(mContext,
									"headSmall", "", "personal"),
					holderRight.img_imageView, options);
			imageLoader.displayImage("file://"
					+ imageMsg.getLocal_image_path(), holderRight.img_chatImage,
					options2);

			// The tag records which local file this recycled ImageView currently shows.
			holderRight.img_chatImage.setTag(imageMsg.getLocal_image_path());

			// startImagePagerActivity forwards only phobig, so of the three fields set here only
			// the local path reaches the viewer.
			holderRight.img_chatImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 跳转到查看大图
					EntityUserPhoto userPhoto = new EntityUserPhoto();
					userPhoto.setAttuid(imageMsg.getImage());
					userPhoto.setPhobig(imageMsg.getLocal_image_path());
					userPhoto.setPhosmall(imageMsg.getImageThumbSrc());
					startImagePagerActivity(userPhoto);
				}
			});

			showChatTime(msgDateTime, holderRight.txt_chatDatetime);

			// For own image rows, a download value of "0" starts imageUpload. The upload is
			// skipped when the application's download list already holds this message ID, so
			// rebinding the same row does not start it twice.
			String str_down = cursor.getString(cursor
					.getColumnIndex("download"));
			L.v("str_down:" + str_down);
			if (TextUtils.equals(str_down, "0")) {
				if (!MainApplication.getInstance().existDownList(
						imageMsg.getMessageID())) {
					L.d("图片上传");

					imageMsg.imageUpload();
				}
			}

			// getView parses a new entity on every bind, so a queued transfer holds a different
			// object. That queued object is pointed at the current row view; otherwise this row's
			// own entity keeps the view.
			if (MainApplication.getInstance().existDownList(
					imageMsg.getMessageID())) {
				// 已经存在
				L.d("图片已经在上传队列中");
				EntityMsgImage eImg = (EntityMsgImage) MainApplication
						.getInstance().getDownList()
						.get(imageMsg.getMessageID());
				eImg.setChatImageView(convertView);
			} else {
				imageMsg.setChatImageView(convertView);
			}

			break;
		}

		return convertView;

	}

	/**
	 * 显示语音消息
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 * @param cursor
	 * @param msg
	 */
	private View displayVoiceMessage(int position, View convertView,
			ViewGroup parent, Cursor cursor, EntityMsg msg) {
		/*
		 * 加载时自动下载当前聊天信息里尚未下载到本地的语音，并将其存入语音队列（Voicequeue）。
		 */

		int msgtype = cursor.getInt(cursor.getColumnIndex("state")); // 0左边，1右边

		final String msgDateTime = cursor.getString(cursor
				.getColumnIndex("times"));
		final String siId = cursor.getString(cursor.getColumnIndex("siID"));
		// This download column value controls the red dot on incoming voice rows. The value "12"
		// shows it.
		String state_voice = cursor.getString(cursor.getColumnIndex("download"));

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
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterOthers.class);
								Bundle theUID = new Bundle();
								theUID.putString("uid", userFriend.getUfID());
								intent.putExtras(theUID);
								mContext.startActivity(intent);
							}
						});
				convertView.setTag(holderLeft);
			}

			holderLeft.txt_chat_username_left.setText(msg.getUsername());
			final EntityMsgVoice leftVoiceMsg = (EntityMsgVoice) msg;
			// Shows the length followed by a double quote, used as the seconds mark, for example
			// 15".
			holderLeft.textView_seconds.setText(leftVoiceMsg.getVoice_length()
					+ "\"");

			mContext.getResources();
			// The bubble width grows with the length up to 60, then stays fixed. With a stored
			// screen width of 1080 and a length of 15: ratio 0.25, 1080*1/2 = 540, 540*0.25 = 135,
			// plus 100 gives 235. A length of 90 is capped to ratio 1, giving 640. If the
			// screenWidth preference is absent its default "0" gives 100.
			float leftWidthRatio = (float) leftVoiceMsg.getVoice_length()
					/ 60.0F;
			if (leftWidthRatio >= 1) {
				leftWidthRatio = 1;
			}

			int leftWidth = (int) (Integer.parseInt(SharedPreferencesUtil
					.getPrefString(mContext, "screenWidth", "0", "config"))
					* 1 / 2 * leftWidthRatio) + 100;

			android.widget.RelativeLayout.LayoutParams leftParams = new android.widget.RelativeLayout.LayoutParams(
					leftWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The bubble sits right of the partner's avatar, with a 10 px left margin.
			leftParams.addRule(RelativeLayout.RIGHT_OF, R.id.img_chat_photo_left);
			leftParams.setMargins(10, 0, 0, 0);
			holderLeft.txt_message.setLayoutParams(leftParams);

			String leftVoice = leftVoiceMsg.getVoice();
			// Incoming rows build the local path from the voice name in the app voice directory.
			// They do not use the entity's stored local path.
			String leftLocalVoice = MainApplication.getInstance()
					.getAppVoiceDirectory() + "/" + leftVoice + ".amr";
			File voiceFile = new File(leftLocalVoice);
			System.out.println("voiceFile.exists():" + voiceFile.exists()
					+ "Voicequeue.contains(local_voice2):"
					+ Voicequeue.contains(leftLocalVoice));

			try {
				// The hex tag comes from a BigInteger of the digest with positive sign, so leading
				// zero digits are dropped and the tag can be shorter than 32 characters.
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			}
			md5.update(leftLocalVoice.getBytes());

			final String leftTag = new BigInteger(1, md5.digest()).toString(16);

			// The tag is compared with the inherited mtag. On a match the row gets the second
			// animation drawable, which is stopped, reset to frame 0 and started again. Otherwise
			// the row gets the idle drawable.
			if (TextUtils.equals(mtag, leftTag)) {
				L.d("赋值了");
				System.out.println("animationDrawable2:"
						+ animationDrawable2.isRunning());

				holderLeft.txt_message.setCompoundDrawables(
						animationDrawableOthers2, null, null, null);
				if (animationDrawableOthers2 != null) {
					animationDrawableOthers2.stop();
					animationDrawableOthers2.selectDrawable(0);
					Drawable cd = holderLeft.txt_message
							.getCompoundDrawables()[0];
					((AnimationDrawable) cd).start();
				} 
			} else {
				holderLeft.txt_message.setCompoundDrawables(
						animationDrawableOthers, null, null, null);
			}

			System.out.println("state_voice..../" + state_voice);
			// When the value is "12", the red dot is shown and tagged with this row's hash.
			if (state_voice.equals("12")) {
				holderLeft.iv_red_coin.setVisibility(View.VISIBLE);
				holderLeft.iv_red_coin.setTag(leftTag);
			} else {
				holderLeft.iv_red_coin.setVisibility(View.GONE);
			}
			System.out.println("unreadList.size:" + unreadList.size());

			// A new handler is created on each bind and passed to the download call. Its message
			// obj must be the red-dot ImageView. The dot is shown only if the hash in its
			// tag_first is in the inherited mtag_redCoin. Because each bind rewrites that tag, a
			// recycled dot is checked against its current row.
			Handler downloadFileHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					System.out.println("下载了");
					ImageView iv_redcoin = (ImageView) msg.obj;
					String tag_redcoin = (String) iv_redcoin.getTag(R.id.tag_first);
					if (mtag_redCoin.contains(tag_redcoin)) {
						L.d("小红点可见");
						iv_redcoin.setVisibility(View.VISIBLE);
					}
				}

			};

			// voiceClickListenerOthers reads three of these tags: the entity as the plain tag, the
			// hash under tag_first and siID under tag_third. The red dot under tag_second and the
			// position under tag_forth travel with the view that goes to the download call.
			holderLeft.txt_message.setTag(leftVoiceMsg);
			holderLeft.txt_message.setTag(R.id.tag_first, leftTag);
			holderLeft.txt_message.setTag(R.id.tag_third, siId);
			holderLeft.txt_message.setTag(R.id.tag_forth, position);
			holderLeft.txt_message.setText("");

			holderLeft.txt_message.setTag(R.id.tag_second,
					holderLeft.iv_red_coin);
			holderLeft.iv_red_coin.setTag(R.id.tag_first, leftTag);

			// 文件不存在的时候下载、存入等待队列
			if (!voiceFile.exists()) {
				// The download starts on every bind while the file is still missing, and
				// Voicequeue records each name only once.
				downLoadFileByAttuid(leftVoice, mContext, downloadFileHandler,
						leftTag, holderLeft.txt_message, siId); // 自动下载
				System.out.println("下载第：" + position + "：个");
				if (!Voicequeue.contains(leftVoice)) {
					Voicequeue.add(leftVoice);
				}
			}
			
			// Clicking an incoming bubble plays it only if the file is already on disk.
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
						.setOnClickListener(new OnClickListener() {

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
			holderRight.txt_message.setCompoundDrawablesWithIntrinsicBounds(0,
					0, R.drawable.img_voice4_mine, 0);

			final EntityMsgVoice rightVoiceMsg = (EntityMsgVoice) msg;
			holderRight.txt_message.setText("");
			holderRight.textView_seconds.setText(rightVoiceMsg.getVoice_length()
					+ "\"");

			float widthRatio = (float) rightVoiceMsg.getVoice_length()
					/ 60.0F;
			if (widthRatio >= 1) {
				widthRatio = 1;
			}

			String str_screenwidth = SharedPreferencesUtil.getPrefString(
					mContext, "screenWidth", "0", "config");
			int screenwidth = Integer.parseInt(str_screenwidth);

			// Uses the same width formula as left rows. Here the bubble sits left of the own
			// avatar, with a 10 px right margin.
			int rightWidth = (int) (screenwidth * 1 / 2 * widthRatio) + 100;

			RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
					rightWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rightParams.addRule(RelativeLayout.LEFT_OF, R.id.img_chat_photo_right);
			rightParams.setMargins(0, 0, 10, 0);
			holderRight.txt_message.setLayoutParams(rightParams);

			// Own voice rows hash the entity's stored local path, while incoming rows hash a path
			// built from the voice name.
			final String local_voice = rightVoiceMsg.getLocal_voice_path();
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			md5.update(local_voice.getBytes());

			final String rightTag = new BigInteger(1, md5.digest())
					.toString(16);

			// Uses the same restart logic as left rows, with the drawable placed in the right
			// compound slot (index 2).
			if (TextUtils.equals(mtag, rightTag)) {
				L.d("赋值了");
				System.out.println("animationDrawable2:"
						+ animationDrawable2.isRunning());

				holderRight.txt_message.setCompoundDrawables(null, null,
						animationDrawable2, null);
				if (animationDrawable2 != null) {
					animationDrawable2.stop();
					animationDrawable2.selectDrawable(0);
					Drawable cd = holderRight.txt_message
							.getCompoundDrawables()[2];
					((AnimationDrawable) cd).start();
				}
			} else {

				holderRight.txt_message.setCompoundDrawables(null, null,
						animationDrawable, null);
			}

			holderRight.txt_message.setTag(rightVoiceMsg);
			holderRight.txt_message.setTag(R.id.tag_first, rightTag);
			holderRight.txt_message.setOnClickListener(voiceClickListenerMine); 

			imageLoader.displayImage(
					str_server
							+ SharedPreferencesUtil.getPrefString(mContext,
									"headSmall", "", "personal"),
					holderRight.img_imageView, options);

			showChatTime(msgDateTime, holderRight.txt_chatDatetime);

			break;
		}

		tag_loading = true;

		return convertView;

	}

	/**
	 * A long press on a text bubble opens a one-item menu. Choosing the item copies the bubble's
	 * text to the clipboard as plain text. Returning true consumes the long press, so no click
	 * follows it.
	 */
	private OnLongClickListener txtLongClick = new OnLongClickListener() {
		private String[] str_menu = new String[] { "复制到剪贴板" };

		@Override
		public boolean onLongClick(final View v) {

			new AlertDialog.Builder(mContext).setIcon(null).setTitle(null)
					.setItems(str_menu, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								TextView txt_msg = (TextView) v;
								ClipData clip = ClipData.newPlainText("39度5",
										txt_msg.getText().toString());

								ClipboardManager cmb = (ClipboardManager) mContext
										.getSystemService(mContext.CLIPBOARD_SERVICE);
								cmb.setPrimaryClip(clip);
								break;
							}
						}

					}).show();

			return true;
		}
	};

	/**
	 * Plays the file if it is on disk. Otherwise it asks the server for the attachment record by
	 * voice name, downloads the returned filesrc into the app voice directory, then rewrites the
	 * local_voice_path element in the message XML. The download target and the path written are
	 * both built from the voice name.
	 */
	private OnClickListener voiceClickListenerMine = new OnClickListener() {

		@Override
		public void onClick(View v) {

			EntityMsgVoice mg = (EntityMsgVoice) v.getTag();
			TextView txt = (TextView) v;
			Drawable[] drsDrawables = txt.getCompoundDrawables();
			L.d(drsDrawables.length + "个");

			/* 检查文件是否存在，如果不存在，则自动去下载文件 */
			String local_voice = mg.getLocal_voice_path();
			final String voice = mg.getVoice();
			File voiceFile = new File(local_voice);
			System.out.println("voiceFile:" + voiceFile);
			if (voiceFile.exists()) {
				// 文件存在
				L.d("ChatAdapter", "文件存在时的BODY：" + mg.getAllMessage());
				L.i("ChatAdapter", "播放本地文件");
				playChatVoiceMine(local_voice, v.getTag(R.id.tag_first)
						.toString(), txt);

			} else {
				// 文件不存在，自动下载

				L.d("ChatAdapter", "文件不存在时的BODY：" + mg.getAllMessage());
				L.i("ChatAdapter", "去下载服务器文件，然后播放");

				final MyTools mT = MyTools.getInstance();
				final Handler getVoiceHandler = new Handler() {
					public void handleMessage(android.os.Message msg) {
						super.handleMessage(msg);
						// The handler reads the result MyTools stored for the request. Any state
						// other than "200" ends here with no playback.
						JsonElement jsonReturn = mT.getJsonDownloadReturn();
						JsonObject jO = jsonReturn.getAsJsonObject();

						if (jO.get("state").getAsString()
								.equals("200")) {
							// 下载成功

							final String str_localFile = MainApplication
									.getInstance().getAppVoiceDirectory()
									+ "/"
									+ voice + ".amr";

							// The server file path comes from the filesrc field of the first
							// element of the body array.
							String str_serverFile = jO.get("body")
									.getAsJsonArray().get(0).getAsJsonObject()
									.get("filesrc").getAsString();

							System.out.println("str_localFile:"
									+ str_localFile);
							Handler downloadFileHandler = new Handler() {

								public void handleMessage(
										android.os.Message msg) {
									super.handleMessage(msg);
									String allMessage = mg.getAllMessage();
									// The element text is replaced by splicing. For
									// "<m><local_voice_path>/a</local_voice_path></m>", allMsg1
									// runs through the opening tag, allMsg2 starts at the closing
									// tag, and joining them around str_localFile gives
									// "<m><local_voice_path>" + str_localFile +
									// "</local_voice_path></m>".
									int int_begin = allMessage
											.indexOf("<local_voice_path>");
									int int_end = allMessage
											.indexOf("</local_voice_path>");
									String allMsg1 = allMessage
											.substring(0, int_begin
													+ "<local_voice_path>"
															.length());
									String allMsg2 = allMessage
											.substring(int_end,
													allMessage.length());
									String allMsg = allMsg1 + str_localFile
											+ allMsg2;
									mg.setAllMessage(allMsg);

									L.d("allMsg1", allMsg1);
									L.d("allMsg2", allMsg2);
								}

							};

							// Passes the mode value 1, the server path, the local target, the
							// handler that rewrites the XML, this bubble's hash and the bubble
							// itself.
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
	 * Does nothing when the file is missing, since displayVoiceMessage already started the
	 * download. siID from tag_third is passed on to playback.
	 */
	private OnClickListener voiceClickListenerOthers = new OnClickListener() {

		@Override
		public void onClick(View v) {

			EntityMsgVoice mg = (EntityMsgVoice) v.getTag();
			TextView txt = (TextView) v;
			Drawable[] drsDrawables = txt.getCompoundDrawables();
			L.d(drsDrawables.length + "个");
			final String voice = mg.getVoice();
			/* 文件存在时才播放 */
			String local_voice = MainApplication.getInstance()
					.getAppVoiceDirectory() + "/" + voice + ".amr";

			File voiceFile = new File(local_voice);
			System.out.println("voiceFile:" + voiceFile);
			if (voiceFile.exists()) {
				// 文件存在
				L.d("ChatAdapter", "文件存在时的BODY：" + mg.getAllMessage());
				L.i("ChatAdapter", "播放本地文件");
				playChatVoiceOthers(local_voice, v.getTag(R.id.tag_first)
						.toString(), txt, v.getTag(R.id.tag_third).toString());

			}
		}

	};

	/**
	 * 显示表情消息
	 */
	private View displayGifMessage(int position, View convertView,
			ViewGroup parent, Cursor cursor, EntityMsg msg) {

		// As in the other display methods, a state other than 0 or 1 binds nothing and returns
		// convertView as given.
		int msgtype = cursor.getInt(cursor.getColumnIndex("state")); // 0左边，1右边

		final String msgDateTime = cursor.getString(cursor
				.getColumnIndex("times"));

		ViewHolderGifLeft holderGifLeft;
		ViewHolderGifRight holderGifRight;

		switch (msgtype) {
		case 0:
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
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterOthers.class);
								Bundle theUID = new Bundle();
								theUID.putString("uid", userFriend.getUfID());
								intent.putExtras(theUID);
								mContext.startActivity(intent);
							}
						});
			}

			GifDrawable gifDrawable;
			try {
				// The gif field names a raw resource, which is looked up in this package when the
				// row is bound. An unknown name gives id 0, and GifDrawable then throws
				// NotFoundException, which is only printed. A recycled view keeps its previous GIF
				// in that case.
				gifDrawable = new GifDrawable(res, res.getIdentifier(
						((EntityMsgGif) msg).getGif(), "raw", packetName));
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
		case 1:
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
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterMine.class);
								mContext.startActivity(intent);
							}
						});
			}

			GifDrawable gifDrawable2;
			try {
				gifDrawable2 = new GifDrawable(res, res.getIdentifier(
						((EntityMsgGif) msg).getGif(), "raw", packetName));
				holderGifRight.img_gif.setImageDrawable(gifDrawable2);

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

	/**
	 * 显示文本消息
	 */
	private View displayTextMessage(int position, View convertView,
			ViewGroup parent, Cursor cursor, EntityMsg msg) {

		// The first switch builds or reuses the holder and the second fills it. For a state other
		// than 0 or 1, both holders stay null and neither switch touches them.
		ViewHolderLeft holder2 = null;
		ViewHolderRight holder3 = null;
		String msgDateTime = cursor.getString(cursor.getColumnIndex("times"));
		int msgtype = cursor.getInt(cursor.getColumnIndex("state"));

		switch (msgtype) {
		case 0:
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderLeft) {
				holder2 = (ViewHolderLeft) convertView.getTag();
			} else {

				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_chat_left, parent, false);
				holder2 = new ViewHolderLeft();
				holder2.txt_message = (TextView) convertView
						.findViewById(R.id.txt_chat_msg_left);
				holder2.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_left);
				holder2.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);
				holder2.txt_chat_username_left = (TextView) convertView
						.findViewById(R.id.txt_chat_username_left);
				convertView.setTag(holder2);
				holder2.img_imageView
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterOthers.class);
								Bundle theUID = new Bundle();
								theUID.putString("uid", userFriend.getUfID());
								intent.putExtras(theUID);
								mContext.startActivity(intent);
							}
						});
			}
			break;
		case 1:

			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderRight) {
				holder3 = (ViewHolderRight) convertView.getTag();
			} else {

				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_chat_right, parent, false);
				holder3 = new ViewHolderRight();

				holder3.txt_message = (TextView) convertView
						.findViewById(R.id.txt_chat_msg_right);
				holder3.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_right);
				holder3.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);

				convertView.setTag(holder3);
				holder3.img_imageView
						.setOnClickListener(new OnClickListener() {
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

		switch (msgtype) {
		case 0:
			// The body goes through the MyTools spannable conversion before display, and the
			// long-press copy menu is attached on every bind.
			holder2.txt_message.setText(MyTools.convertNormalStringToSpannableString(
					mContext, msg.getBody(), true));
			holder2.txt_chat_username_left.setText(msg.getUsername());
			holder2.txt_message.setOnLongClickListener(txtLongClick);

			imageLoader.displayImage(str_server + userFriend.getUfPhoto(),
					holder2.img_imageView, options);
			showChatTime(msgDateTime, holder2.txt_chatDatetime);
			break;
		case 1:

			holder3.txt_message.setText(MyTools.convertNormalStringToSpannableString(
					mContext, msg.getBody(), true));
			holder3.txt_message.setOnLongClickListener(txtLongClick);
			imageLoader.displayImage(
					str_server
							+ SharedPreferencesUtil.getPrefString(mContext,
									"headSmall", "", "personal"),
					holder3.img_imageView, options);
			showChatTime(msgDateTime, holder3.txt_chatDatetime);
			break;
		}

		return convertView;

	}

	/**
	 * Row ids are list positions, not database ids, so the id for a message changes when rows are
	 * inserted above it.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holders cache findViewById results for each inflated row. Left variants add a sender name
	 * field because only partner rows show a name.
	 */
	private static class ViewHolderLeft {
		TextView txt_message;
		ImageView img_imageView;
		TextView txt_chatDatetime;
		TextView txt_chat_username_left;
	}

	private static class ViewHolderRight {
		TextView txt_message;
		ImageView img_imageView;
		TextView txt_chatDatetime;
	}

	private static class ViewHolderVoiceLeft {
		TextView txt_message;
		TextView textView_seconds;
		ImageView img_imageView;
		TextView txt_chatDatetime;
		ImageView iv_red_coin;
		TextView txt_chat_username_left;

	}

	private static class ViewHolderVoiceRight {
		TextView txt_message;
		TextView textView_seconds;
		ImageView img_imageView;
		TextView txt_chatDatetime;
	}

	private static class ViewHolderImageLeft {
		ImageView img_chatImage;
		ImageView img_imageView;
		TextView txt_chatDatetime;
		TextView txt_chat_username_left;
	}

	private static class ViewHolderImageRight {
		ImageView img_chatImage;
		ImageView img_imageView;
		TextView textView_progress;
		TextView txt_chatDatetime;
	}

	private static class ViewHolderGifLeft {
		GifImageView img_gif;
		ImageView img_imageView;
		TextView txt_chatDatetime;
		TextView txt_chat_username_left;
	}

	private static class ViewHolderGifRight {
		GifImageView img_gif;
		ImageView img_imageView;
		TextView txt_chatDatetime;
	}

	/**
	 * The handler is bound to one left image holder. When it gets a message it reads the last
	 * download result from mt. On state "200" it shows the small photo with the rounded avatar
	 * options and makes a click open the big photo's full server URL.
	 */
	private class ImgHandler extends Handler {
		ViewHolderImageLeft holderLeft = null;

		public ImgHandler(ViewHolderImageLeft holderLeft) {
			this.holderLeft = holderLeft;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			JsonObject jsReturn = mt.getJsonDownloadReturn()
					.getAsJsonObject();
			if (jsReturn.get("state").getAsString()
					.equals("200")) {
				final String small = jsReturn.get("body").getAsJsonArray()
						.get(0).getAsJsonObject().get("phosmall").getAsString();
				final String big = jsReturn.get("body").getAsJsonArray()
						.get(0).getAsJsonObject().get("phobig").getAsString();
				Log.i("ChatAdapter_" + small, small);

				imageLoader.displayImage(str_server + small,
						holderLeft.img_chatImage, options);

				holderLeft.img_chatImage
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// 跳转到查看大图
								EntityUserPhoto userPhoto = new EntityUserPhoto();
								userPhoto.setAttuid("");
								userPhoto.setPhobig(str_server + big);
								userPhoto.setPhosmall("");
								startImagePagerActivity(userPhoto);
							}
						});
			}
		}
	}

	/**
	 * Only phobig is forwarded, as the "image" extra; any attuid and phosmall the caller set are
	 * dropped.
	 */
	private void startImagePagerActivity(EntityUserPhoto userPhoto) {
		Intent intent = new Intent();
		intent.setClass(mContext, ActivityStandardImage.class);
		intent.putExtra("image", userPhoto.getPhobig());
		mContext.startActivity(intent);
	}

	/**
	 * The update goes through the ChatProvider content URI. Because of the read_state = '0'
	 * condition, a repeat call for the same siID changes no rows. A null sid is passed as the text
	 * "null", since String.valueOf returns that for a null object.
	 */
	private void changeMsgReadStateToRead(String sid) {

		ContentResolver resolver = mContext.getContentResolver();
		ContentValues aContentValues = new ContentValues();
		aContentValues.put("read_state", "1");

		String whereString = " siID= ? AND read_state = '0'";
		L.i(whereString);
		resolver.update(ChatProvider.CONTENT_URI, aContentValues, whereString,
				new String[] { String.valueOf(sid) });

	}
	
	/**
	 * Runs the same update as changeMsgReadStateToRead.
	 */
	private void changeVoiceReadStateToRead(String sid) {

		ContentResolver resolver = mContext.getContentResolver();
		ContentValues aContentValues = new ContentValues();
		aContentValues.put("read_state", "1");

		String whereString = " siID= ? AND read_state = '0'";
		L.i(whereString);
		resolver.update(ChatProvider.CONTENT_URI, aContentValues, whereString,
				new String[] { String.valueOf(sid) });

	}

	/**
	 * The label shows only when getDateDiff puts this message at least 10 after the previous row's
	 * time; the 60 and 1440 cut-offs below read the difference as minutes. Example: a message at
	 * 09:05 viewed at 09:30 gives time 25 and shows "25分钟前". Viewed at 14:00, time is 295 and
	 * sub_time from today's midnight is 545, so it shows "09:05". A message at 22:10 yesterday
	 * gives sub_time -110 and shows "昨天  22:10".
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
			Long time = mt.getDateDiff(str_CurrentTime, msgDateTime);
			Long sub_time = mt.getDateDiff(msgDateTime, date + " 00:00:00"); // 消息时间与今天零点相差

			// Under 60 the label is relative: 0 gives "just now", otherwise "N minutes ago".
			if (time < 60) {
				if (time == 0) {
					tv.setText("刚刚");
				} else {
					tv.setText(time + "分钟前");
				}
			} else if (sub_time > 0 && sub_time < 1440) {
				// Takes hours and minutes from a "yyyy-MM-dd HH:mm:ss" value: "… 09:05:33" splits
				// to "09:05:33", then to "09" and "05".
				tv.setText(msgDateTime.split(" ")[1].split(":")[0] + ":"
						+ msgDateTime.split(" ")[1].split(":")[1]);
			} else if (-1440 < sub_time && sub_time < 0) {
				tv.setText("昨天  " + msgDateTime.split(" ")[1].split(":")[0] + ":"
						+ msgDateTime.split(" ")[1].split(":")[1]);
			}
			else {
				// Older messages in the current year show as "MM-dd HH:mm", and earlier years show
				// the full "yyyy-MM-dd HH:mm". A message exactly at today's midnight (sub_time 0)
				// also lands here.
				try {
					SimpleDateFormat time_all = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					SimpleDateFormat MM_dd_HH_mm = new SimpleDateFormat(
							"MM-dd HH:mm");

					SimpleDateFormat year = new SimpleDateFormat("yyyy",
							Locale.getDefault());
					int int_current_year = Integer.valueOf(year
							.format(new Date()));
					int int_year = Integer.valueOf(year.format(time_all
							.parse(msgDateTime)));

					if (int_current_year > int_year) {
						tv.setText(time_all.format(time_all
								.parse(msgDateTime)));
					}
					System.out.println("..........."
							+ time_all.format(time_all.parse(msgDateTime)));
					if (int_current_year <= int_year) {
						tv.setText(MM_dd_HH_mm.format(time_all.parse(msgDateTime)));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} else {
			// The text is cleared as well as hidden, so a recycled row carries no stale label.
			tv.setVisibility(View.GONE);
			tv.setText("");
		}

	}

}
