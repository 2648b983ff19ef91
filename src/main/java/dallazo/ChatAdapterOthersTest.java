/*
 * Renders a chat thread as a ListView adapter: each row's JSON holds a "stanza" XML string that is
 * parsed into an EntityMsg, and its category selects a text, image, GIF or voice renderer. Every
 * renderer picks the left (other party) or right (own) layout from m_uid, qt_uid and the row's
 * fuid, reuses a view holder only when the recycled view's tag has the matching holder type, loads
 * the avatar through ImageLoader and sets the time label through showChatTime. Image rows fetch
 * attachment details through MyTools and apply them in ImgHandlerLeft or ImgHandlerRight only if
 * the ImageView's tag still names the same image. Voice rows size the bubble by duration, tag it
 * with an MD5 of the file path so the inherited playback state can restart the right animation,
 * download missing files, and send taps to two shared click listeners.
 */
package dallazo;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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

import answer.chat.ActivityStandardImageAnswer;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import entity.EntityMsg;
import entity.EntityMsgGif;
import entity.EntityMsgImageQuestion;
import entity.EntityMsgVoiceQuestion;
import entity.EntityUserPhoto;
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
import utils.PlayVoiceQuestionOhters;
import utils.SharedPreferencesUtil;

/**
 * PlayVoiceQuestionOhters supplies the members used here but not declared in this class: mtag,
 * mtag_redCoin, unreadList, userFriend, the four animation drawables, the six-argument
 * downLoadFileByAttuid, playChatVoiceOthers, playChatVoiceMine and autoDownLoadChatVoiceMine.
 */
public class ChatAdapterOthersTest extends PlayVoiceQuestionOhters {
	private final String TAG = "ChatAdapter";
	private List<VoiceContral> arr_vc = new ArrayList<VoiceContral>();
	/**
	 * Names of voice files whose download getView has started; a name is added at most once, and
	 * the list is only read for logging here.
	 */
	private List<String> Voicequeue = new ArrayList<String>();
	private String qt_uid; // 聊天问题的UID
	/**
	 * Snapshot of the rows taken in the constructor; getCount, getItem and getView all index this
	 * array, not the list passed in.
	 */
	private JsonArray qtarray;
	private Context mContext;
	private LayoutInflater mInflater;
	private Resources res;
	private String packetName;
	private String str_server;
	private String CurrentTime;
	/**
	 * Reference moment for the gap check in showChatTime; nothing in this class assigns it after
	 * this initialiser.
	 */
	private String CurrentDateTime = "1970-01-01 00:00:01";// 当前时间初始化值
	private MyTools mt;
	protected ImageLoader imageLoader;
	private DisplayImageOptions options, options2;
	/**
	 * showChatTime divides this by 200, so the threshold it compares against is 2000 / 200 = 10 in
	 * the units getDateDiff returns.
	 */
	private static final int DELAY_NEWMSG = 2000;

	private boolean data_complete;
	/**
	 * Set to true at the end of each displayVoiceMessage call.
	 */
	private boolean tag_loading;
	private boolean voice_playing;
	private String m_uid;// 自己的UID
	/**
	 * Shared digest used by displayVoiceMessage; getInstance replaces it on each call, so each tag
	 * comes from a fresh digest.
	 */
	private MessageDigest md5;

	public ChatAdapterOthersTest(Context context, List<JsonObject> datalist,
			String qt_uid) {
		super(context, datalist);
		this.mContext = context;
		this.qt_uid = qt_uid;// 聊天问题的UID，不是好友的UID
		// datalist goes to the superclass and is also copied element by element into qtarray, so
		// later changes to datalist itself do not change this adapter's count or rows.
		this.qtarray = new JsonArray();
		for (JsonObject jo : datalist) {
			this.qtarray.add(jo);
		}
		mInflater = LayoutInflater.from(context);
		res = context.getResources();
		packetName = context.getPackageName();
		// Server prefix put in front of every relative avatar and picture path; it is read once,
		// so a changed preference only takes effect in a new adapter.
		this.str_server = SharedPreferencesUtil.getPrefString(mContext, "URL",
				"", "ipconfig");
		// 加载图片
		imageLoader = ImageLoader.getInstance();
		// 圆形头像
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageOnLoading(R.drawable.defaultman)
				.showImageForEmptyUri(R.drawable.defaultman)
				.showImageOnFail(R.drawable.defaultman).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(500)).build();// 设置图片的解码类型
		// options gives round avatars through a RoundedBitmapDisplayer with radius 500 and the
		// defaultman placeholder; options2 is for chat pictures, not rounded, with the mountain
		// placeholder. Both decode as RGB_565, sample down by powers of two and cache in memory
		// and on disk.
		options2 = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageOnLoading(R.drawable.img_moutain_150)
				.showImageForEmptyUri(R.drawable.img_moutain_150)
				.showImageOnFail(R.drawable.img_moutain_150).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();// 设置图片的解码类型
		// 工具类
		mt = MyTools.getInstance();
		// Compared with qt_uid in every renderer to choose the side a row is drawn on.
		m_uid = SharedPreferencesUtil.getPrefString(mContext, "uid", "", "uid");
	}

	/**
	 * Only forwards to the superclass; qtarray is not rebuilt here, so the row count stays at the
	 * constructor's snapshot.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Category 11 is voice, 4 is gif, 15 is image and 12 is text. Any other category returns
	 * convertView unchanged, which may be null. An exception from a display method is only logged,
	 * and an empty view is returned in place of the incoming convertView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each row must carry a "stanza" string. Renderers cast msg to the Entity subtype that
		// matches its category, and a mismatch throws, ending in the catch below.
		JsonObject job = qtarray.get(position).getAsJsonObject();
		String body = job.get("stanza").getAsString();
		EntityMsg msg = MyTools.getEntityMessageFromXML(body);
		int i = msg.getMessageCategory();
		try {
			switch (i) {
			case 11: // 语音消息
				convertView = displayVoiceMessage(position, convertView, parent,
						job, msg);
				if (Voicequeue.size() > 0) {
					System.out.println("Voicequeue.size():" + Voicequeue.size());
				}
				break;
			case 4:// 表情消息
				convertView = displayGifMessage(position, convertView, parent, job,
						msg);
				break;
			case 15:// 图片消息
				System.out.println("图片消息");
				convertView = displayImageMessage(position, convertView, parent,
						job, msg);
				break;
			case 12:// 文字消息
				convertView = displayTextMessage(position, convertView, parent,
						job, msg);
				break;
			}

		} catch (Exception e) {
			Log.d(TAG, "内存溢出了吗？" + e.getMessage());
			convertView = new View(mContext);
		}
		return convertView;
	}

	/**
	 * 加载文字聊天信息
	 */
	private View displayTextMessage(int position, View convertView,
			ViewGroup parent, JsonObject job, EntityMsg msg) {
		ViewHolderLeft holderLeft = null;
		ViewHolderRight holderRight = null;
		// showChatTime splits this text on a space and on colons and parses it as a date with
		// hours and minutes, so it must have that shape.
		String msgDateTime = job.get("creationDate").getAsString();// 用于显示聊天时间
		int msgtype = 0;// 聊天信息的类型(自己发的还是别人发的)，0:别人，1：自己

		// The row goes right only when the current user is qt_uid and the row's fuid is also
		// qt_uid; in every other case, including any user who is not qt_uid, it goes left.
		// Example: m_uid "u1", qt_uid "u1", fuid "u2" keeps msgtype 0, left side.
		if (m_uid.equals(qt_uid)) {
			if (job.get("fuid").getAsString().equals(qt_uid)) {
				msgtype = 1;
			}
		}
		switch (msgtype) {
		case 0:// 对方发的消息
			// The instanceof test stops a recycled row of another layout (image, voice, GIF or the
			// opposite side) from being cast to this holder; such a row is replaced by a freshly
			// inflated one.
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderLeft) {
				holderLeft = (ViewHolderLeft) convertView.getTag();
			} else {
				// 加载左侧聊天样式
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

				// The avatar listener is attached only when the holder is created, and it reads
				// userFriend.getUfID() at tap time, so the uid sent is whatever that returns then.
				holderLeft.img_imageView
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// 好友主页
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
		case 1:// 自己发的消息
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderRight) {
				holderRight = (ViewHolderRight) convertView.getTag();
			} else {
				// 加载右侧聊天样式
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
							public void onClick(View v) {
								// 自己主页
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterMine.class);
								mContext.startActivity(intent);
							}
						});
			}
			break;
		}
		// Fills the holder chosen above; exactly one of holderLeft and holderRight is non-null,
		// matching msgtype.
		switch (msgtype) {
		case 0:
			// The body is converted by convertNormalStringToSpannableString before display, and
			// the long-press listener copies the displayed text rather than msg.getBody().
			holderLeft.txt_message.setText(MyTools
					.convertNormalStringToSpannableString(mContext,
							msg.getBody(), true));
			holderLeft.txt_message.setOnLongClickListener(txtLongClick);
			imageLoader.displayImage(
					str_server + job.get("fromphosmall").getAsString(),
					holderLeft.img_imageView, options);
			showChatTime(msgDateTime, holderLeft.txt_chatDatetime);
			break;
		case 1:
			holderRight.txt_message.setText(MyTools
					.convertNormalStringToSpannableString(mContext,
							msg.getBody(), true));
			holderRight.txt_message.setOnLongClickListener(txtLongClick);
			imageLoader.displayImage(
					str_server + job.get("fromphosmall").getAsString(),
					holderRight.img_imageView, options);
			showChatTime(msgDateTime, holderRight.txt_chatDatetime);
			break;
		}
		return convertView;
	}

	/**
	 * 加载图片聊天信息
	 * 
	 * @param position
	 *            : 位置
	 * @param job
	 *            : 聊天消息JSON对象
	 * @param msg
	 *            : 聊天消息类
	 */
	private View displayImageMessage(int position, View convertView,
			ViewGroup parent, JsonObject job, EntityMsg msg) {
		String msgDateTime = job.get("creationDate").getAsString();// 用于显示聊天时间
		int msgtype = 0;// 聊天信息的类型(自己发的还是别人发的)，0:别人，1：自己

		if (m_uid.equals(qt_uid)) {
			if (job.get("fuid").getAsString().equals(qt_uid)) {
				msgtype = 1;
			}
		}

		// Category 15 messages must be EntityMsgImageQuestion for this cast; the message also
		// receives the context.
		EntityMsgImageQuestion imageMsg = (EntityMsgImageQuestion) msg;
		imageMsg.setContext(mContext);
		switch (msgtype) {
		case 0:
			// 对方发的消息
			ViewHolderImageLeft holderLeft;
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderImageLeft) {
				holderLeft = (ViewHolderImageLeft) convertView.getTag();
			} else {
				// 加载左侧聊天样式
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_chat_left_image, parent, false);
				holderLeft = new ViewHolderImageLeft();
				holderLeft.img_chatImage = (ImageView) convertView
						.findViewById(R.id.img_chat_image_left);
				holderLeft.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_left);
				holderLeft.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);
				holderLeft.img_imageView
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// 好友主页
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
			// 显示头像
			imageLoader.displayImage(
					str_server + job.get("fromphosmall").getAsString(),
					holderLeft.img_imageView, options);

			showChatTime(msgDateTime, holderLeft.txt_chatDatetime);
			// Only the left branch hands the row view to imageMsg.
			imageMsg.setChatImageView(convertView);
			// 显示图片信息
			holderLeft.img_chatImage.setTag(imageMsg.getImage());
			ImgHandlerLeft getImagehandlerLeft = new ImgHandlerLeft(holderLeft, imageMsg.getImage());
			// Asks MyTools for attachment details by id; the handler runs when the request
			// finishes and reads the result from MyTools.
			mt.downLoadFileByAttuid(imageMsg.getImage(), getImagehandlerLeft,
					mContext);
			break;
		case 1:
			// 自己发的消息
			ViewHolderImageRight holderRight;
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderImageRight) {
				holderRight = (ViewHolderImageRight) convertView.getTag();
			} else {
				// 加载右侧聊天样式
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
							public void onClick(View v) {
								// 自己主页
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterMine.class);
								mContext.startActivity(intent);
							}
						});
				convertView.setTag(holderRight);
			}
			// 显示头像
			String mHeadSmall = SharedPreferencesUtil.getPrefString(mContext,
					"headSmall", "", "personal");
			imageLoader.displayImage(str_server + mHeadSmall,
					holderRight.img_imageView, options);

			// The tag is set before the request starts so that any reply, however quick, finds it
			// in place.
			holderRight.img_chatImage.setTag(imageMsg.getImage());
			ImgHandlerRight getImagehandler = new ImgHandlerRight(holderRight, imageMsg.getImage());
			// 显示图片信息
			mt.downLoadFileByAttuid(imageMsg.getImage(), getImagehandler,
					mContext);

			showChatTime(msgDateTime, holderRight.txt_chatDatetime);
			break;
		}

		return convertView;
	}

	/**
	 * 加载语音聊天信息
	 * 
	 * @param position
	 *            : 位置
	 * @param job
	 *            : 聊天消息
	 */
	private View displayVoiceMessage(final int position, View convertView,
			ViewGroup parent, JsonObject job, EntityMsg msg) {
		String msgDateTime = job.get("creationDate").getAsString();// 用于显示聊天时间
		int msgtype = 0;// 聊天信息的类型(自己发的还是别人发的)，0:别人，1：自己
		if (m_uid.equals(qt_uid)) {
			if (job.get("fuid").getAsString().equals(qt_uid)) {
				msgtype = 1;
			}
		}
		switch (msgtype) {
		case 0: { // 对方发的消息
			ViewHolderVoiceLeft holderLeft;
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderVoiceLeft) {
				holderLeft = (ViewHolderVoiceLeft) convertView.getTag();
			} else {
				// 加载左侧聊天样式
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
				holderLeft.img_imageView
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// 好友主页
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

			// 显示聊天语音
			final EntityMsgVoiceQuestion mg = (EntityMsgVoiceQuestion) msg;

			// Duration label, for example a length of 12 shows as 12 followed by a double quote.
			holderLeft.textView_seconds.setText(mg.getVoice_length() + "\"");
			mContext.getResources();
			// Bubble width is length over 60, capped at 1, times half the screen width, plus 100.
			// Example: screen 1080 and length 30 give w2 0.5, width2 540 and width 270 + 100 =
			// 370; length 90 is capped at 1 and gives 640. With the default screen width of "0"
			// every bubble is 100 wide.
			float w2 = (float) mg.getVoice_length() / (float) 60;
			if (w2 >= 1) {
				w2 = (float) 1.0;
			}
			// A non-numeric screenWidth preference makes parseInt throw, which getView turns into
			// an empty view.
			int screenwidth = Integer.parseInt(SharedPreferencesUtil
					.getPrefString(mContext, "screenWidth", "0", "config"));
			int width2 = screenwidth * 1 / 2;
			int width = (int) (width2 * w2) + 100;
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					width, ViewGroup.LayoutParams.WRAP_CONTENT);
			// New params are built on every bind, so RIGHT_OF and the left margin are reapplied
			// each time and replace the params the layout gave the bubble.
			params1.addRule(RelativeLayout.RIGHT_OF, R.id.img_chat_photo_left);
			params1.setMargins(10, 0, 0, 0);
			holderLeft.txt_message.setLayoutParams(params1);
			// 本地不存在语音文件时，自动下载到本地
			String voice = mg.getVoice();
			// Other people's voices are stored as the voice directory plus "/" plus the voice name
			// plus ".amr"; the click listener rebuilds this same path, and the MD5 tag below is
			// taken from it.
			String str_localFile_voice = MainApplication.getInstance()
					.getAppVoiceDirectory() + "/" + voice + ".amr";
			File voiceFile = new File(str_localFile_voice);
			System.out.println("voiceFile.exists():" + voiceFile.exists()
					+ "Voicequeue.contains(local_voice2):"
					+ Voicequeue.contains(str_localFile_voice));
			// The tag is the MD5 of the local path written as lowercase hex, where BigInteger
			// drops any leading zeros, so it can be shorter than 32 characters.
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			md5.update(str_localFile_voice.getBytes());
			final String tag2 = new BigInteger(1, md5.digest()).toString(16);
			// When the tag equals the inherited mtag, the bubble gets animationDrawableOthers2,
			// reset to frame 0 and started; any other bubble gets animationDrawableOthers. The
			// same drawable instance moves to whichever row matches on its latest bind.
			if (TextUtils.equals(mtag, tag2)) {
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

			System.out.println("unreadList.size:" + unreadList.size());
			// Created in getView and so bound to the UI thread's looper. It expects msg.obj to be
			// the red-dot ImageView and shows the dot only if the dot's tag_first value is in
			// mtag_redCoin.
			final Handler downloadFileHandler = new Handler() {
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
			// The bubble carries what the click listener and download need: the message as the
			// default tag, the MD5 under tag_first, "1" under tag_third (passed on to
			// playChatVoiceOthers), the row position under tag_forth and the red-dot view under
			// tag_second.
			holderLeft.txt_message.setTag(mg);
			holderLeft.txt_message.setTag(R.id.tag_first, tag2);
			holderLeft.txt_message.setTag(R.id.tag_third, "1");
			holderLeft.txt_message.setTag(R.id.tag_forth, position);
			holderLeft.txt_message.setText("");
			holderLeft.txt_message.setTag(R.id.tag_second,
					holderLeft.iv_red_coin);
			// The red dot gets the same MD5 so downloadFileHandler can look it up in mtag_redCoin.
			holderLeft.iv_red_coin.setTag(R.id.tag_first, tag2);
		// A download starts only when the file is absent and voice is a bare name, which keeps the
		// built path inside the voice directory; the name enters Voicequeue once.
		if (!voiceFile.exists() && isPlainFileName(voice)) {
			downLoadFileByAttuid(voice, mContext, downloadFileHandler, tag2,
					holderLeft.txt_message,"1");
			System.out.println("下载第：" + position + "：个");
			if (!Voicequeue.contains(voice)) {
				Voicequeue.add(voice);
			}
		}
		// Shared listener; it reads everything it needs from the tags set just above.
		holderLeft.txt_message.setOnClickListener(voiceClickListenerOthers);

			// 显示时间
			showChatTime(msgDateTime, holderLeft.txt_chatDatetime);
			imageLoader.displayImage(
					str_server + job.get("fromphosmall").getAsString(),
					holderLeft.img_imageView, options);
			break;
		}

		case 1:// 自己发的消息
		{
			ViewHolderVoiceRight holderRight;
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderVoiceRight) {
				holderRight = (ViewHolderVoiceRight) convertView.getTag();
			} else {
				// 加载右侧聊天样式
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
							public void onClick(View v) {
								// 自己主页
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterMine.class);
								mContext.startActivity(intent);
							}
						});
				convertView.setTag(holderRight);
			}

			// 显示聊天语音文件
			holderRight.txt_message.setText("");
			// Sets the static icon first; the branch below then replaces the drawables with
			// animationDrawable or animationDrawable2 through setCompoundDrawables.
			holderRight.txt_message.setCompoundDrawablesWithIntrinsicBounds(0,
					0, R.drawable.img_voice4_mine, 0);
			final EntityMsgVoiceQuestion mg = (EntityMsgVoiceQuestion) msg;
			holderRight.txt_message.setText("");

			holderRight.textView_seconds.setText("" + mg.getVoice_length()
					+ "\"");
			// Same width formula as the left side; for example length 6 on a 720 screen gives 360
			// * 0.1 = 36, plus 100, so 136.
			float w = (float) mg.getVoice_length() / (float) 60;
			if (w >= 1) {
				w = (float) 1.0;
			}
			String str_screenwidth = SharedPreferencesUtil.getPrefString(
					mContext, "screenWidth", "0", "config");
			int screenwidth = Integer.parseInt(str_screenwidth);

			int width2 = screenwidth * 1 / 2;
			int width1 = (int) (width2 * w) + 100;
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					width1, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Mirror of the left layout: the bubble sits left of the avatar with a right margin.
			param.addRule(RelativeLayout.LEFT_OF, R.id.img_chat_photo_right);
			param.setMargins(0, 0, 10, 0);
			holderRight.txt_message.setLayoutParams(param);
			// Own voices are tagged by the MD5 of the message's stored local path, not the voice
			// directory path used on the left; a null path throws in getBytes and ends in
			// getView's catch.
			String local_voice = mg.getLocal_voice_path();
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			md5.update(local_voice.getBytes());
			String tag = new BigInteger(1, md5.digest()).toString(16);
			// Same match against mtag as the left side, but the animation sits in the right
			// compound slot, index 2, using animationDrawable2 when matched and animationDrawable
			// otherwise.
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

			// 显示头像
			imageLoader.displayImage(
					str_server + job.get("fromphosmall").getAsString(),
					holderRight.img_imageView, options);

			// 显示消息时间
			showChatTime(msgDateTime, holderRight.txt_chatDatetime);
			break;
		}
		}
		// Set after either branch, so any voice row bind leaves it true.
		tag_loading = true;
		return convertView;

	}

	/**
	 * 加载动画聊天信息
	 * 
	 * @param position
	 *            : 位置
	 * @param job
	 *            : 聊天消息
	 */
	private View displayGifMessage(int position, View convertView,
			ViewGroup parent, JsonObject job, EntityMsg msg) {
		String msgDateTime = job.get("creationDate").getAsString();// 用于显示聊天时间
		int msgtype = 0;// 聊天信息的类型(自己发的还是别人发的)，0:别人，1：自己
		if (m_uid.equals(qt_uid)) {
			if (job.get("fuid").getAsString().equals(qt_uid)) {
				msgtype = 1;
			}
		}
		switch (msgtype) {
		case 0:
			// 对方发的消息
			ViewHolderGifLeft holderGifLeft;
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderGifLeft) {
				holderGifLeft = (ViewHolderGifLeft) convertView.getTag();
			} else {
				// 加载左侧聊天样式
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_chat_left_gif, parent, false);
				holderGifLeft = new ViewHolderGifLeft();
				holderGifLeft.img_gif = (GifImageView) convertView
						.findViewById(R.id.img_chat_gif_left);
				holderGifLeft.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_left);
				holderGifLeft.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);
				convertView.setTag(holderGifLeft);

				holderGifLeft.img_imageView
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// 好友主页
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
			// 显示动画表情
			// 在res==》raw中添加，不能随便到drawable中添加
			GifDrawable gifFromResource;
			// getIdentifier looks the gif name up among raw resources in this package and returns
			// 0 when it is absent. A failed load is only printed, so the GifImageView keeps
			// whatever drawable it had, which on a recycled row is the previous gif.
			try {
				gifFromResource = new GifDrawable(res, res.getIdentifier(
						((EntityMsgGif) msg).getGif(), "raw", packetName));
				holderGifLeft.img_gif.setImageDrawable(gifFromResource);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			showChatTime(msgDateTime, holderGifLeft.txt_chatDatetime);
			// 左侧头像
			imageLoader.displayImage(
					str_server + job.get("fromphosmall").getAsString(),
					holderGifLeft.img_imageView, options);
			break;
		case 1:
			// 自己发的消息
			ViewHolderGifRight holderGifRight;
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolderGifRight) {
				holderGifRight = (ViewHolderGifRight) convertView.getTag();
			} else {
				// 加载右侧聊天样式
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
							public void onClick(View v) {
								// 自己主页
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterMine.class);
								mContext.startActivity(intent);
							}
						});
			}

			// 显示聊天动画表情
			// 在res==》raw中添加，不能随便到drawable中添加
			try {
				// Same raw resource lookup as the left side, with the same outcome on failure.
				gifFromResource = new GifDrawable(res, res.getIdentifier(
						((EntityMsgGif) msg).getGif(), "raw", packetName));
				holderGifRight.img_gif.setImageDrawable(gifFromResource);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 显示头像
			imageLoader.displayImage(
					str_server + job.get("fromphosmall").getAsString(),
					holderGifRight.img_imageView, options);
			showChatTime(msgDateTime, holderGifRight.txt_chatDatetime);
			break;
		}
		return convertView;
	}

	/**
	 * The result is read from mt.getJsonDownloadReturn(), not from the Message. Only state "200"
	 * is handled: body[0].phobig is shown, and a tap opens it full size. A row rebound to another
	 * image since the request is left alone.
	 */
	private class ImgHandlerRight extends Handler {
		ViewHolderImageRight holderRight = null;
		String image;

		public ImgHandlerRight(ViewHolderImageRight holderRight, String image) {
			this.holderRight = holderRight;
			this.image = image;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// String.valueOf lets a null tag compare as the text "null" instead of throwing.
			if (!String.valueOf(image).equals(String.valueOf(holderRight.img_chatImage.getTag()))) {
				return;
			}

			JsonObject jsReturn = mt.getJsonDownloadReturn().getAsJsonObject();
			if (jsReturn.get("state").getAsString().equals("200")) {// 正确返回
				// body must hold at least one element when state is "200"; phosmall is read, but
				// only phobig is displayed.
				String small = jsReturn.get("body").getAsJsonArray().get(0)
						.getAsJsonObject().get("phosmall").getAsString();
				final String big = jsReturn.get("body").getAsJsonArray().get(0)
						.getAsJsonObject().get("phobig").getAsString();
				Log.i(TAG + "_" + big, big);

				// 显示聊天图片
				imageLoader.displayImage(str_server + big,
						holderRight.img_chatImage, options2);
				// The listener captures big, so a tap opens this reply's full-size picture through
				// startImagePagerActivity.
				holderRight.img_chatImage
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								EntityUserPhoto userPhoto = new EntityUserPhoto();
								userPhoto.setAttuid("");
								userPhoto.setPhobig(str_server + big);
								userPhoto.setPhosmall("");
								startImagePagerActivity(userPhoto);
							}
						});
			}// end of 正确返回
		}
	}

	/**
	 * Left-side twin of ImgHandlerRight: the same tag check, the same result read from mt and the
	 * same handling of state "200"; it logs phosmall where the right one logs phobig.
	 */
	private class ImgHandlerLeft extends Handler {
		ViewHolderImageLeft holderLeft = null;
		String image;

		public ImgHandlerLeft(ViewHolderImageLeft holderLeft, String image) {
			this.holderLeft = holderLeft;
			this.image = image;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!String.valueOf(image).equals(String.valueOf(holderLeft.img_chatImage.getTag()))) {
				return;
			}

			JsonObject jsReturn = mt.getJsonDownloadReturn().getAsJsonObject();
			if (jsReturn.get("state").getAsString().equals("200")) {// 正确返回
				String small = jsReturn.get("body").getAsJsonArray().get(0)
						.getAsJsonObject().get("phosmall").getAsString();
				final String big = jsReturn.get("body").getAsJsonArray().get(0)
						.getAsJsonObject().get("phobig").getAsString();
				Log.i(TAG + "_" + small, small);

				// 显示聊天图片
				imageLoader.displayImage(str_server + big,
						holderLeft.img_chatImage, options2);
				holderLeft.img_chatImage
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								EntityUserPhoto userPhoto = new EntityUserPhoto();
								userPhoto.setAttuid("");
								userPhoto.setPhobig(str_server + big);
								userPhoto.setPhosmall("");
								startImagePagerActivity(userPhoto);
							}
						});
			}// end of 正确返回
		}
	}

	// 语音文件名只能是语音目录下的单个文件名
	private static boolean isPlainFileName(String name) {
		// Example: "abc" passes, while "sub/abc" fails because getName gives "abc"; null fails
		// before any File is built.
		return name != null && name.length() > 0
				&& new File(name).getName().equals(name);
	}

	private void startImagePagerActivity(EntityUserPhoto userPhoto) {
		// Only phobig travels to ActivityStandardImageAnswer, as the "image" extra; the other
		// fields set on userPhoto are not read here.
		Intent intent = new Intent();
		intent.setClass(mContext, ActivityStandardImageAnswer.class);
		intent.putExtra("image", userPhoto.getPhobig());
		mContext.startActivity(intent);
	}

	// 显示聊天时间控制
	private void showChatTime(String msgDateTime, TextView tv) {
		// 相差时间
		if (mt.getDateDiff(msgDateTime, CurrentDateTime) >= DELAY_NEWMSG / 200) {// 如果消息时间大于当前设置时间10分钟，就显示
			tv.setVisibility(View.VISIBLE);
			// 获取当前日期
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());
			String date = sdf.format(new Date());

			SimpleDateFormat currentTime = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String str_CurrentTime = currentTime.format(new Date());
			// time is getDateDiff between now and the message, and sub_time between the message
			// and today's 00:00:00; the branches treat time under 60 as recent and the sign of
			// sub_time as today or earlier.
			Long time = mt.getDateDiff(str_CurrentTime, msgDateTime);
			Long sub_time = mt.getDateDiff(
					msgDateTime,
					new StringBuilder().append(date).append(" 00:00:00")
							.toString());
			// Traced examples: time 0 gives "刚刚"; time 5 with sub_time 300 gives "5分钟前"; time 5
			// with sub_time -3 gives "昨天" and HH:mm; time 75 with sub_time 545 gives only HH:mm;
			// time 2000 with sub_time -900 gives "昨天" and HH:mm; anything further back gives a
			// date.
			if (time < 60) { // 显示分钟
				if (time == 0) {
					tv.setText("刚刚");
				} else {
					if (sub_time > 0) {
						tv.setText(time + "分钟前");
					} else {
						// HH:mm is cut from the text by splitting on the space and then on colons,
						// so a time part "14:07:33" yields "14:07"; text without a space or colon
						// throws here.
						tv.setText("昨天" + "  " + msgDateTime.split(" ")[1].split(":")[0]
								+ ":" + msgDateTime.split(" ")[1].split(":")[1]);
					}
				}
			} else {
				// sub_time of exactly 0 with time of 60 or more matches neither range and falls
				// through to the date branch.
				if ((sub_time > 0) && (sub_time < 24 * 60)) {// 显示时间
					tv.setText(msgDateTime.split(" ")[1].split(":")[0] + ":"
							+ msgDateTime.split(" ")[1].split(":")[1]);
				} else if ((-24 * 60 < sub_time) && (sub_time < 0)) {
					tv.setText("昨天" + "  " + msgDateTime.split(" ")[1].split(":")[0]
							+ ":" + msgDateTime.split(" ")[1].split(":")[1]);
				} else {
					// Older messages compare their year with the current year: an earlier year
					// shows yyyy-MM-dd HH:mm, the same year shows MM-dd HH:mm. A ParseException
					// leaves the label visible with the text it had before.
					try {
						SimpleDateFormat time_all = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						SimpleDateFormat MM_dd_HH_mm = new SimpleDateFormat(
								"MM-dd HH:mm");
						SimpleDateFormat year = new SimpleDateFormat("yyyy",
								Locale.getDefault());
						int int_current_year = Integer.valueOf(year
								.format(new Date()));
						int int_year = Integer.valueOf(year
								.format(time_all.parse((msgDateTime))));

						System.out.println("..........."
								+ time_all.format(time_all.parse((msgDateTime))));
						if (int_current_year > int_year) {
							tv.setText(time_all.format(time_all
									.parse((msgDateTime))));
						} else {
							tv.setText(MM_dd_HH_mm.format(time_all
									.parse((msgDateTime))));
						}

					} catch (ParseException e) {
						e.printStackTrace();
					}// 显示日期
				}
			}
		} else {
			tv.setVisibility(View.GONE);
			tv.setText("");
		}
	}

	@Override
	public int getCount() {
		// Counts the snapshot taken in the constructor, not the superclass list.
		return qtarray.size();
	}

	@Override
	public Object getItem(int position) {
		return qtarray.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids.
		return position;
	}

	// 对方发的文字消息
	private static class ViewHolderLeft {
		TextView txt_message;
		ImageView img_imageView;
		TextView txt_chatDatetime;
	}

	// 自己发的文字消息
	private static class ViewHolderRight {
		TextView txt_message;
		ImageView img_imageView;
		TextView txt_chatDatetime;
	}

	// 别人发的图片消息
	private static class ViewHolderImageLeft {
		ImageView img_chatImage;
		ImageView img_imageView;
		TextView txt_chatDatetime;
	}

	// 自己发的图片消息
	private static class ViewHolderImageRight {
		ImageView img_chatImage;
		ImageView img_imageView;
		TextView txt_chatDatetime;
		TextView textView_progress;
	}

	// 别人发的Gif消息
	private static class ViewHolderGifLeft {
		GifImageView img_gif;
		ImageView img_imageView;
		TextView txt_chatDatetime;
	}

	// 自己发的Gif消息
	private static class ViewHolderGifRight {
		GifImageView img_gif;
		ImageView img_imageView;
		TextView txt_chatDatetime;
	}

	// 别人发的语音消息
	private static class ViewHolderVoiceLeft {
		TextView txt_message;
		ImageView img_imageView;
		TextView txt_chatDatetime;
		TextView textView_seconds;
		/**
		 * Holds the row's MD5 under tag_first and is also stored on the bubble under tag_second,
		 * so the download handler can reach it.
		 */
		ImageView iv_red_coin;
	}

	// 自己发的语音消息
	private static class ViewHolderVoiceRight {
		TextView txt_message;
		ImageView img_imageView;
		TextView txt_chatDatetime;
		TextView textView_seconds;
	}

	/**
	 * 对方发送的语音消息监听事件
	 */
	private View.OnClickListener voiceClickListenerOthers = new View.OnClickListener() {

		public void onClick(final View v) {
			// The default tag set in displayVoiceMessage must be the EntityMsgVoiceQuestion; the
			// path is rebuilt exactly as there, so it matches the file that getView checked.
			final EntityMsgVoiceQuestion mg = (EntityMsgVoiceQuestion) v
					.getTag();
			final TextView txt = (TextView) v;
			Drawable[] drsDrawables = txt.getCompoundDrawables();
			L.d(drsDrawables.length + "个");
			String voice = mg.getVoice();
			String local_voice = MainApplication.getInstance()
					.getAppVoiceDirectory() + "/" + voice + ".amr";
			// 本地存在语音文件时播放
			File voiceFile = new File(local_voice);
			System.out.println("voiceFile:" + voiceFile);
			// A tap does nothing while the file is missing, since the download is started from
			// getView. Playback receives the path, the MD5 from tag_first and the "1" flag from
			// tag_third.
			if (isPlainFileName(voice) && voiceFile.exists()) {// 播放
				L.d(TAG, "文件存在时的BODY：" + mg.getAllMessage());
				L.i(TAG, "播放本地文件");
				playChatVoiceOthers((local_voice), v.getTag(R.id.tag_first)
						.toString(), txt, v.getTag(R.id.tag_third).toString());// 播放
			}

		}
	};
	/**
	 * 自己发送的语音消息监听事件
	 */
	private View.OnClickListener voiceClickListenerMine = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final EntityMsgVoiceQuestion mg = (EntityMsgVoiceQuestion) v
					.getTag();
			final TextView txt = (TextView) v;
			Drawable[] drsDrawables = txt.getCompoundDrawables();
			L.d(drsDrawables.length + "个");
			String local_voice = mg.getLocal_voice_path();
			String voice = mg.getVoice();
			File voiceFile = new File(local_voice);
			System.out.println("voiceFile:" + voiceFile);
			// A local file that exists plays at once with its MD5 tag; otherwise two requests run
			// in order: attachment details by voice id, then the file itself.
			if (voiceFile.exists()) {// 播放
				L.d(TAG, "文件存在时的BODY：" + mg.getAllMessage());
				L.i(TAG, "播放本地文件");
				playChatVoiceMine((local_voice), v.getTag(R.id.tag_first)
						.toString(), txt);// 播放
			} else {
				L.d(TAG, "文件不存在时的BODY：" + mg.getAllMessage());
				L.i(TAG, "去下载服务器文件，然后播放");
				MyTools mT = MyTools.getInstance();
				/** 下载语音文件 **/
				Handler getVoiceHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						JsonElement jsonReturn = mT.getJsonDownloadReturn();
						JsonObject jO = jsonReturn.getAsJsonObject();
						// Both state "200" and a bare voice name are needed before a local path is
						// built from voice; the file then goes into the voice directory as on the
						// left side.
						if (jO.get("state").getAsString().equals("200")
								&& isPlainFileName(voice)) {
							String str_localFile = MainApplication
									.getInstance().getAppVoiceDirectory()
									+ "/"
									+ voice
									+ ".amr";
							// filesrc of body[0] is the server path handed to
							// autoDownLoadChatVoiceMine.
							String str_serverFile = jO.get("body")
									.getAsJsonArray().get(0).getAsJsonObject()
									.get("filesrc").getAsString();
							System.out.println("str_localFile:"
									+ str_localFile);

							Handler downloadFileHandler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									// After the download, the local_voice_path element inside the
									// stored XML is rewritten to the new path. Example:
									// "<a><local_voice_path>old</local_voice_path></a>" splits
									// into "<a><local_voice_path>" and "</local_voice_path></a>",
									// which are joined around str_localFile. Both tags must be
									// present, because indexOf returns -1 otherwise and substring
									// throws.
									String allMessage = mg.getAllMessage();
									int int_begin = allMessage
											.indexOf("<local_voice_path>");
									int int_end = allMessage
											.indexOf("</local_voice_path>");
									String allMsg1 = allMessage.substring(0,
											int_begin + "<local_voice_path>"
													.length());
									String allMsg2 = allMessage.substring(
											int_end, allMessage.length());
									String allMsg = allMsg1 + str_localFile
											+ allMsg2;
									mg.setAllMessage(allMsg);
									L.d("allMsg1", allMsg1);
									L.d("allMsg2", allMsg2);
								}
							};
							// Passes the server path, the target local path, the rewrite handler,
							// the bubble's MD5 tag and the bubble itself to the inherited helper.
							autoDownLoadChatVoiceMine(str_serverFile, 1,
									str_localFile, downloadFileHandler,
									v.getTag(R.id.tag_first).toString(), txt);

						}
					}
				};

				// Starts the first request; getVoiceHandler reads its result from mT, not from the
				// Message.
				mT.downLoadFileByAttuid(voice, getVoiceHandler, mContext);
			}

		}
	};
	/**
	 * One-item menu: choosing it copies the TextView's current text as plain clip data under a
	 * fixed label. Returning true marks the long press as handled.
	 */
	private View.OnLongClickListener txtLongClick = new View.OnLongClickListener() {
		private String[] str_menu = { "复制到剪贴板" };

		@Override
		public boolean onLongClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setIcon(null);
			builder.setTitle(null);
			builder.setItems(str_menu, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: {// 复制到剪贴板
						ClipData clip = ClipData.newPlainText("39度5",
								((TextView) v).getText().toString());
						// 把clip对象放在剪贴板中
						ClipboardManager cmb = (ClipboardManager) mContext
								.getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setPrimaryClip(clip);
						break;
					}
					}

				}
			});
			builder.show();

			return true;
		}
	};

}
