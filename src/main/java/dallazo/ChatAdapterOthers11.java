/*
 * Renders each row of a chat-message cursor as a text, voice, image or GIF bubble. Rows whose
 * "state" column is 0 go on the left and use the other party's avatar and profile; rows with 1 go
 * on the right and use the user's own avatar. getView first stores the previous row's "times" in
 * CurrentDateTime, then parses the current row's XML "body" into a message entity, marks the row
 * read, and hands it to a per-type display method. That method reuses or inflates a layout and
 * calls showChatTime, which depends on CurrentDateTime. Voice rows share playback and red-dot
 * state (mtag, the animation drawables, mtag_redCoin) with the inherited PlayVoice code. Their
 * click listeners play a local .amr file or fetch it first.
 */
package dallazo;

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

import answer.chat.ActivityStandardImageAnswer;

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
import utils.PlayVoice;
import utils.SharedPreferencesUtil;

public class ChatAdapterOthers11 extends PlayVoice {
	private static final int DELAY_NEWMSG = 2000;
	private final String TAG = "ChatAdapter";
	/**
	 * Timestamp of the row above the one being bound, which showChatTime compares against. It is
	 * reset to this very early value for position 0, so the first row is always compared with a
	 * far-off time.
	 */
	private String CurrentDateTime = "1970-01-01 00:00:01";
	private String CurrentTime;
	private Context mContext;
	private LayoutInflater mInflater;
	private Resources res;
	private String packetName;

	/**
	 * Server prefix read from the "URL" key of the "ipconfig" preferences. It is prepended to
	 * every avatar and remote image path.
	 */
	private String str_server;
	protected ImageLoader imageLoader;
	/**
	 * Options for avatars: rounded, with a default-person placeholder while loading, on an empty
	 * URI and on failure. Both option sets cache in memory and on disk.
	 */
	private DisplayImageOptions options;
	/**
	 * Options for chat images: the same decoding and caching as the avatar options but without
	 * rounding, and with a different placeholder.
	 */
	private DisplayImageOptions options2;

	private MyTools mt;
	/**
	 * Digest reused to turn a voice file path into a hex tag. A fresh instance is fetched before
	 * each use, so no digest state carries over between rows.
	 */
	private MessageDigest md5;
	private boolean data_complete;
	private boolean tag_loading;
	private boolean voice_playing;

	private List<VoiceContral> arr_vc = new ArrayList<VoiceContral>();
	/**
	 * Voice ids whose download was started while binding incoming voice rows. An id is added only
	 * if it is not already present.
	 */
	private List<String> Voicequeue = new ArrayList<String>();

	/**
	 * 点击自己发出的语音：本地文件存在则直接播放，否则先下载再播放
	 */
	private View.OnClickListener voiceClickListenerMine = new View.OnClickListener() {

		// The clicked TextView carries the voice entity as its plain tag, the playback tag under
		// tag_first and the row's siID under tag_third, all set in displayVoiceMessage. An
		// existing local file is played directly. Otherwise a two-stage fetch runs: the attachment
		// id is resolved to a server path, then the file is downloaded and played.
		@Override
		public void onClick(final View v) {
			final EntityMsgVoiceQuestion mg = (EntityMsgVoiceQuestion) v.getTag();
			final TextView txt = (TextView) v;
			Drawable[] drsDrawables = txt.getCompoundDrawables();
			L.d(drsDrawables.length + "个");
			String local_voice = mg.getLocal_voice_path();
			final String voice = mg.getVoice();
			final String sid = String.valueOf(v.getTag(R.id.tag_third));
			File voiceFile = new File(local_voice);
			System.out.println("voiceFile:" + voiceFile);
			if (voiceFile.exists()) {
				L.d(TAG, "文件存在时的BODY：" + mg.getAllMessage());
				L.i(TAG, "播放本地文件");
				playChatVoiceMine(local_voice, v.getTag(R.id.tag_first).toString(), txt);
			} else {
				L.d(TAG, "文件不存在时的BODY：" + mg.getAllMessage());
				L.i(TAG, "去下载服务器文件，然后播放");
				final MyTools mT = MyTools.getInstance();
				// Runs when downLoadFileByAttuid finishes. It reads the shared MyTools download
				// result, so it sees whatever that singleton last stored.
				Handler getVoiceHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						JsonElement jsonReturn = mT.getJsonDownloadReturn();
						JsonObject jO = jsonReturn.getAsJsonObject();
						// Only state "200" continues. On any other state nothing is downloaded or
						// played.
						if (jO.get("state").getAsString().equals("200")) {
							// The downloaded file is named after the voice id inside the app voice
							// directory, matching the path that voiceClickListenerOthers and
							// displayVoiceMessage compute.
							final String str_localFile = String.valueOf(MainApplication
									.getInstance().getAppVoiceDirectory())
									+ "/" + voice + ".amr";
							String str_serverFile = jO.get("body").getAsJsonArray().get(0)
									.getAsJsonObject().get("filesrc").getAsString();
							System.out.println("str_localFile:" + str_localFile);
							// Called after the download completes. It rewrites the stored message
							// body so the next bind and click find the new local file instead of
							// downloading again.
							Handler downloadFileHandler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									String allMessage = mg.getAllMessage();
									int int_begin = allMessage.indexOf("<local_voice_path>");
									int int_end = allMessage.indexOf("</local_voice_path>");
									// 18 is the length of "<local_voice_path>". For a body
									// "…<local_voice_path>old</local_voice_path>…", allMsg1 ends
									// just after the opening tag, allMsg2 starts at the closing
									// tag, and "old" is replaced by the new path. Both tags must
									// be present in the body.
									String allMsg1 = allMessage.substring(0, int_begin + 18);
									String allMsg2 = allMessage.substring(int_end, allMessage.length());
									String allMsg = allMsg1 + str_localFile + allMsg2;
									ContentValues values = new ContentValues();
									values.put("body", allMsg);
									// Writes the patched body back to the question table for this
									// row's siID, which refreshes the cursor-backed list.
									mContext.getContentResolver().update(
											ChatProvider.CONTENT_URI_QUESTION, values,
											" siID= ?", new String[] { sid });
									L.d("allMsg1", allMsg1);
									L.d("allMsg2", allMsg2);
								}
							};
							autoDownLoadChatVoiceMine(str_serverFile, 1, str_localFile,
									downloadFileHandler, v.getTag(R.id.tag_first).toString(), txt);
						}
					}
				};
				mT.downLoadFileByAttuid(voice, getVoiceHandler, mContext);
			}
		}
	};

	/**
	 * 点击对方发来的语音：本地文件存在时播放
	 */
	private View.OnClickListener voiceClickListenerOthers = new View.OnClickListener() {

		// Unlike the listener for the user's own messages, the path is always derived from the
		// voice id, and nothing happens when the file is missing. The download for incoming voices
		// is started while the row is bound, not here.
		@Override
		public void onClick(View v) {
			EntityMsgVoiceQuestion mg = (EntityMsgVoiceQuestion) v.getTag();
			TextView txt = (TextView) v;
			Drawable[] drsDrawables = txt.getCompoundDrawables();
			L.d(drsDrawables.length + "个");
			String voice = mg.getVoice();
			String local_voice = String.valueOf(MainApplication.getInstance()
					.getAppVoiceDirectory()) + "/" + voice + ".amr";
			File voiceFile = new File(local_voice);
			System.out.println("voiceFile:" + voiceFile);
			if (voiceFile.exists()) {
				L.d(TAG, "文件存在时的BODY：" + mg.getAllMessage());
				L.i(TAG, "播放本地文件");
				// tag_third holds the row's siID, which playChatVoiceOthers receives along with
				// the playback tag.
				playChatVoiceOthers(local_voice, v.getTag(R.id.tag_first).toString(), txt,
						v.getTag(R.id.tag_third).toString());
			}
		}
	};

	/**
	 * 长按文字消息弹出菜单，可复制到剪贴板
	 */
	private View.OnLongClickListener txtLongClick = new View.OnLongClickListener() {

		private String[] str_menu = { "复制到剪贴板" };

		// Shows a one-item menu. Returning true consumes the long press, so no click handling
		// follows it.
		@Override
		public boolean onLongClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setIcon(null);
			builder.setTitle(null);
			builder.setItems(str_menu, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 copies the pressed TextView's current text to the system clipboard as
					// plain text. Other indices do nothing.
					switch (which) {
					case 0:
						ClipData clip = ClipData.newPlainText("39度5",
								((TextView) v).getText().toString());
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
			return true;
		}
	};

	/**
	 * userFriend_left becomes the inherited userFriend; its photo and id serve every incoming row.
	 * Outgoing rows take their avatar from the "headSmall" preference instead.
	 */
	public ChatAdapterOthers11(Context context, Cursor cursor, String[] from,
			UserFriend userFriend_left, UserFriend userFriend_right) {
		// No layout id or target view ids are given to the superclass, because getView builds
		// every row itself.
		super(context, 0, cursor, from, null);

		mContext = context;
		mInflater = LayoutInflater.from(context);
		res = context.getResources();
		packetName = context.getPackageName();
		userFriend = userFriend_left;

		str_server = SharedPreferencesUtil.getPrefString(mContext, "URL", "",
				"ipconfig");
		imageLoader = ImageLoader.getInstance();

		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageOnLoading(R.drawable.defaultman)
				// 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.defaultman)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.defaultman)
				// 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)
				// 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true)
				// 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.displayer(new RoundedBitmapDisplayer(500))// 设置成圆角图片
				.build();
		options2 = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageOnLoading(R.drawable.img_moutain_150)
				// 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.img_moutain_150)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.img_moutain_150)
				// 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)
				// 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true)
				// 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.build();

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

	/**
	 * Ids are list positions, not database keys, so an id changes when rows are inserted above.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The cursor is shared by all rows, and its position is moved twice per call. The previous
		// row's time must be read before moving to the current row.
		Cursor cursor = getCursor();
		System.out.println("position:" + position + "cursor" + cursor.getCount());
		
		// Position 0 has no row above it, so the early default is used.
		if (position == 0) {
			CurrentDateTime = "1970-01-01 00:00:01";
		} else {
			// The previous message's time decides whether this row shows a time header. For
			// example, rows 2 and 3 sent five minutes apart hide row 3's header.
			cursor.moveToPosition(position - 1);
			CurrentDateTime = cursor.getString(cursor
					.getColumnIndex("times"));
		}

		// Moves back to the current row. Without this, body, siID and the display methods would
		// all read the row above.
		cursor.moveToPosition(position);

		String msgBody = cursor.getString(cursor
				.getColumnIndex("body"));

		final EntityMsg msg = MyTools.getEntityMessageFromXML(msgBody);

		String sid = cursor.getString(cursor
				.getColumnIndex("siID"));
		// Runs on every bind, but the update only matches unread rows, so rebinding a read row
		// changes nothing.
		changeMsgReadStateToRead(sid);

		// The category comes from the parsed XML body, not from a cursor column.
		int messageCategory = msg.getMessageCategory();

		try {

			// Category 12 is text, 11 voice, 15 image and 4 gif. Any other category gets an
			// empty view.
			switch (messageCategory) {

			case 12:
				convertView = displayTextMessage(position, convertView, parent,
						cursor, msg);
				break;
			case 11:
				convertView = displayVoiceMessage(position, convertView,
						parent, cursor, msg);
				// This check only logs the queue size; it does not change the view.
				if (Voicequeue.size() > 0) {
					System.out.println("Voicequeue.size():" + Voicequeue.size());
					
				}
				break;
			case 15:
				convertView = displayImageMessage(position, convertView,
						parent, cursor, msg);
				break;
			case 4:
				convertView = displayGifMessage(position, convertView, parent,
						cursor, msg);
				break;
			default:
				// 其它类型消息
				convertView = new View(mContext);
				break;
			}
		} catch (Exception e) {
			Log.d(TAG, "内存溢出了吗？" + e.getMessage());
			convertView = new View(mContext);
		}

		return convertView;
	}

	/**
	 * 显示图片到聊天界面
	 * 
	 * @param position
	 * 
	 * @param convertView
	 * @param parent
	 * @param cursor
	 * @param msg
	 * @return
	 */
	private View displayImageMessage(int position, View convertView,
			ViewGroup parent, Cursor cursor, EntityMsg msg) {
		// 0 marks a received message and 1 a sent one. Any other value falls through and returns
		// convertView as it was passed in.
		int msgtype = cursor.getInt(cursor
				.getColumnIndex("state"));

		final EntityMsgImageQuestion imageMsg = (EntityMsgImageQuestion) msg;
		// 上下文放入实体
		imageMsg.setContext(this.mContext);

		final String msgDateTime = cursor.getString(cursor
				.getColumnIndex("times"));

		switch (msgtype) {
		/*
		 * 从对方发过来的消息
		 */
		case 0:
			ViewHolderImageLeft holderLeft;
			// A recycled view may belong to another message type or side, so its holder class is
			// checked before reuse. On a mismatch a new row is inflated.
			if (null == convertView
					|| !(convertView.getTag() instanceof ViewHolderImageLeft)) {
				convertView = LayoutInflater.from(this.mContext).inflate(
						R.layout.item_chat_left_image, parent, false);
				holderLeft = new ViewHolderImageLeft();
				holderLeft.img_chatImage = (ImageView) convertView
						.findViewById(R.id.img_chat_image_left);
				holderLeft.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_left);

				holderLeft.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);

				// The avatar listener is attached only when the row is inflated. It reads
				// userFriend at click time, so reused rows still open the current friend's
				// profile.
				holderLeft.img_imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent();
						intent.setClass(mContext, ActivityCenterOthers.class);
						Bundle theUID = new Bundle();
						theUID.putString("uid", userFriend.getUfID());
						intent.putExtras(theUID);
						mContext.startActivity(intent);
					}
				});
				// 放入缓存
				convertView.setTag(holderLeft);
			} else {
				holderLeft = (ViewHolderImageLeft) convertView.getTag();
			}

			// 设置头像
			imageLoader.displayImage(str_server + userFriend.getUfPhoto(),
					holderLeft.img_imageView, options);
			showChatTime(msgDateTime, holderLeft.txt_chatDatetime);

			// The entity is given the row view and loads the picture itself through imageShow.
			imageMsg.setChatImageView(convertView);
			imageMsg.imageShow();

			break;

		/*
		 * 发送出去的消息
		 */
		case 1:
			ViewHolderImageRight holderRight;
			if (null == convertView
					|| !(convertView.getTag() instanceof ViewHolderImageRight)) {
				convertView = LayoutInflater.from(this.mContext).inflate(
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
							public void onClick(View v) {// 进入个人中心
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterMine.class);
								mContext.startActivity(intent);
							}
						});

				convertView.setTag(holderRight);
			} else {
				holderRight = (ViewHolderImageRight) convertView.getTag();
			}

			imageMsg.setChatImageView(convertView);

			imageLoader.displayImage(str_server
					+ SharedPreferencesUtil.getPrefString(mContext,
							"headSmall", "", "personal"), holderRight.img_imageView,
					options);
			if (imageMsg.getLocal_image_path().equals("")) {
				imageMsg.imageShowRight();
			} else {
				imageLoader.displayImage("file://"
						+ imageMsg.getLocal_image_path(),
						holderRight.img_chatImage, options2);
				holderRight.img_chatImage.setTag(imageMsg
						.getLocal_image_path());

				holderRight.img_chatImage
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								EntityUserPhoto userPhoto = new EntityUserPhoto();
								userPhoto.setAttuid(imageMsg.getImage());
								userPhoto.setPhobig(imageMsg
										.getLocal_image_path());
								userPhoto.setPhosmall(imageMsg
										.getImageThumbSrc());
								ChatAdapterOthers11.this
										.startImagePagerActivity(userPhoto);

							}
						});

				String str_down = cursor.getString(cursor
						.getColumnIndex("download"));

				L.v("str_down:" + str_down);
				// download "0" with no pending entry in the application-wide list for this message
				// id triggers imageUpload. The id check keeps a rebind from starting a second
				// upload.
				if (TextUtils.equals(str_down, "0")
						&& !MainApplication.getInstance()
								.existDownListQuestion(
										imageMsg.getMessageID())) {
					L.d("图片上传");
					imageMsg.imageUpload();
				}

				// When an entity for this message is already queued, that queued entity, not the
				// freshly parsed one, is pointed at this row's view. Its later updates then land
				// on the visible row.
				if (MainApplication.getInstance().existDownListQuestion(
						imageMsg.getMessageID())) {
					L.d("图片已经在上传队列中");
					EntityMsgImageQuestion eImg = (EntityMsgImageQuestion) MainApplication
							.getInstance().getDownListQuestion()
							.get(imageMsg.getMessageID());
					eImg.setChatImageView(convertView);
				} else {
					imageMsg.setChatImageView(convertView);
				}
			}

			this.showChatTime(msgDateTime, holderRight.txt_chatDatetime);

			break;
		default:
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
	 * @return
	 */
	private View displayVoiceMessage(int position, View convertView,
			ViewGroup parent, Cursor cursor, EntityMsg msg) {
		// Incoming and outgoing voices use different sources for the file path: incoming rows
		// derive it from the voice id, while outgoing rows use the entity's stored local path.
		final int msgtype = cursor.getInt(cursor
				.getColumnIndex("state"));

		final String msgDateTime = cursor.getString(cursor
				.getColumnIndex("times"));
		final String siId = cursor.getString(cursor
				.getColumnIndex("siID"));

		final String state_voice = cursor.getString(cursor
				.getColumnIndex("download"));

		switch (msgtype) {
		/*
		 * 接收到的消息
		 */
		case 0:
			ViewHolderVoiceLeft holderLeft;
			if (null == convertView
					|| !(convertView.getTag() instanceof ViewHolderVoiceLeft)) {
				convertView = LayoutInflater.from(this.mContext).inflate(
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

				// 放入缓存
				convertView.setTag(holderLeft);
			} else {
				holderLeft = (ViewHolderVoiceLeft) convertView.getTag();
			}

			final EntityMsgVoiceQuestion mg = (EntityMsgVoiceQuestion) msg;
			holderLeft.textView_seconds.setText(mg.getVoice_length() + "\"");

			final Resources r = mContext.getResources();
			// Bubble width grows with length up to 60 seconds. For example, screenWidth 1080 and a
			// 15-second clip give ratio 0.25 and a width of 540*0.25+100 = 235 px. Clips of 60
			// seconds or more give 640 px. The half-width uses integer division, and a screenWidth
			// of 0 makes every bubble 100 px.
			float ratio = mg.getVoice_length() / 60f;
			ratio = (ratio >= 1f) ? 1 : ratio;

			int int_screenwidth = Integer.parseInt(SharedPreferencesUtil
					.getPrefString(mContext, "screenWidth", "0", "config"));
			int width = (int) (int_screenwidth * 1 / 2 * ratio) + 100;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					width, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.RIGHT_OF, R.id.img_chat_photo_left);
			params.setMargins(10, 0, 0, 0);
			holderLeft.txt_message.setLayoutParams(params);

			final String voice = mg.getVoice();
			final String local_voice = new StringBuilder(
					String.valueOf(MainApplication.getInstance().getAppVoiceDirectory()))
					.append("/").append(voice).append(".amr").toString();
			File voiceFile = new File(local_voice);
			System.out.println("voiceFile.exists():" + voiceFile.exists() + "Voicequeue.contains(local_voice2):"
					+ Voicequeue.contains(local_voice));

			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e2) {
				e2.printStackTrace();
			}
			md5.update(local_voice.getBytes());
			// A hex MD5 of the file path serves as the row's playback key. BigInteger drops
			// leading zeros, so the string can be shorter than 32 characters, but it is the same
			// each time for the same path, which is what the mtag comparison needs.
			final String tag = new BigInteger(1, md5.digest()).toString(16);

			/*
			 * 当前正在播放的语音显示播放动画
			 */
			if (TextUtils.equals(mtag, tag)) {
				L.d("赋值了");
				System.out.println("animationDrawable2:" + animationDrawable2.isRunning());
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
			if (state_voice.equals("12")) {// 有未读红点
				holderLeft.iv_red_coin.setVisibility(View.VISIBLE);
				// The red dot's plain tag holds the playback key, and tag_first is set to the same
				// key further down.
				holderLeft.iv_red_coin.setTag(tag);
			} else {
				holderLeft.iv_red_coin.setVisibility(View.GONE);
			}

			System.out.println("unreadList.size:" + unreadList.size());
			
			// Posted after a background voice download. msg.obj must be a red-dot ImageView; the
			// dot is shown only if its tag_first key is still in mtag_redCoin.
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

			// 存入消息实体、关键自定义tag、主键sid、位置
			holderLeft.txt_message.setTag(mg);
			// The tags set here are read by the click listener and playback code. tag_first is the
			// playback key, tag_third the siID, tag_forth the position, and tag_second the red-dot
			// view.
			holderLeft.txt_message.setTag(R.id.tag_first, tag);
			holderLeft.txt_message.setTag(R.id.tag_third, siId);
			holderLeft.txt_message.setTag(R.id.tag_forth, position);
			holderLeft.txt_message.setText("");
			holderLeft.txt_message.setTag(R.id.tag_second, holderLeft.iv_red_coin);
			holderLeft.iv_red_coin.setTag(R.id.tag_first, tag);

			// The download is requested on every bind while the file is missing. The queue check
			// below prevents duplicate queue entries only, not repeated download calls.
			if (!voiceFile.exists()) {
				this.downLoadFileByAttuid(voice, mContext, downloadFileHandler,
						tag, holderLeft.txt_message, siId);
				System.out.println("下载第：" + position + "：个");
				if (!Voicequeue.contains(voice)) {
					Voicequeue.add(voice);
				}
			}

			holderLeft.txt_message.setOnClickListener(voiceClickListenerOthers);
			this.showChatTime(msgDateTime, holderLeft.txt_chatDatetime);

			imageLoader.displayImage(str_server + userFriend.getUfPhoto(),
					holderLeft.img_imageView, options);

			break;

		/*
		 * 发送出去的消息
		 */
		case 1:
			ViewHolderVoiceRight holderRight;
			if (null == convertView
					|| !(convertView.getTag() instanceof ViewHolderVoiceRight)) {
				convertView = LayoutInflater.from(this.mContext).inflate(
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
							public void onClick(View v) {// 进入个人中心
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterMine.class);
								mContext.startActivity(intent);
							}
						});

				convertView.setTag(holderRight);
			} else {
				holderRight = (ViewHolderVoiceRight) convertView.getTag();
			}

			holderRight.txt_message.setText("");

			// A static icon is set first and then replaced below by the idle or playing animation
			// drawable on the right side.
			holderRight.txt_message.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.img_voice4_mine, 0);

			final EntityMsgVoiceQuestion msgee = (EntityMsgVoiceQuestion) msg;

			holderRight.txt_message.setText("");
			holderRight.textView_seconds.setText(msgee.getVoice_length() + "\"");

			float ratio2 = msgee.getVoice_length() / 60f;

			ratio2 = (ratio2 >= 1f) ? 1 : ratio2;

			String str_screenwidth = SharedPreferencesUtil.getPrefString(
					mContext, "screenWidth", "0", "config");

			int screenwidth = Integer.parseInt(str_screenwidth);

			int width2 = (int) (screenwidth * 1 / 2 * ratio2) + 100;
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					width2, RelativeLayout.LayoutParams.WRAP_CONTENT);

			params2.addRule(RelativeLayout.LEFT_OF, R.id.img_chat_photo_right);
			params2.setMargins(0, 0, 10, 0);
			holderRight.txt_message.setLayoutParams(params2);// 设置音频消息宽度

			// This path, taken from the message body, may be rewritten by voiceClickListenerMine
			// after a download. The tag then changes with it.
			String local_voice2 = msgee.getLocal_voice_path();

			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e2) {
				e2.printStackTrace();
			}
			md5.update(local_voice2.getBytes());
			final String tag2 = new BigInteger(1, md5.digest()).toString(16);
			// Same playback-key check as for incoming rows. Here the animation sits in the right
			// compound drawable, index 2.
			if (TextUtils.equals(mtag, tag2)) {
				L.d("赋值了");

				System.out.println("animationDrawable2:" + animationDrawable2.isRunning());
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

			// 存入消息实体、关键自定义tag
			holderRight.txt_message.setTag(msgee);
			holderRight.txt_message.setTag(R.id.tag_first, tag2);
			holderRight.txt_message.setTag(R.id.tag_third, siId);
			holderRight.txt_message.setOnClickListener(voiceClickListenerMine);

			imageLoader.displayImage(str_server
					+ SharedPreferencesUtil.getPrefString(mContext,
							"headSmall", "", "personal"), holderRight.img_imageView,
					options);

			this.showChatTime(msgDateTime, holderRight.txt_chatDatetime);
			break;
		default:
			break;
		}
		// Set after every voice bind, whatever the side.
		tag_loading = true;

		return convertView;
	}

	/**
	 * 显示Gif消息
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 * @param cursor
	 * @param msg
	 * @return
	 */
	private View displayGifMessage(int position, View convertView,
			ViewGroup parent, Cursor cursor, EntityMsg msg) {
		final int msgtype = cursor.getInt(cursor
				.getColumnIndex("state"));

		final String msgDateTime = cursor.getString(cursor
				.getColumnIndex("times"));

		// 0 is a received GIF and 1 a sent one. Any other value returns convertView unchanged.
		switch (msgtype) {
		/*
		 * 对方发过来的消息
		 */
		case 0:
			ViewHolderGifLeft holderGifLeft;
			if (null == convertView
					|| !(convertView.getTag() instanceof ViewHolderGifLeft)) {
				convertView = LayoutInflater.from(this.mContext).inflate(
						R.layout.item_chat_left_gif, parent, false);
				holderGifLeft = new ViewHolderGifLeft();
				holderGifLeft.img_gif = (GifImageView) convertView
						.findViewById(R.id.img_chat_gif_left);
				holderGifLeft.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_left);

				holderGifLeft.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);

				// 放入缓存
				convertView.setTag(holderGifLeft);

				holderGifLeft.img_imageView
						.setOnClickListener(new View.OnClickListener() {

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
			} else {
				holderGifLeft = (ViewHolderGifLeft) convertView.getTag();
			}

			// 设置图片
			try {
				// The GIF name in the message is looked up as a raw resource of this package. If
				// the resource cannot be found, the exception is caught and the image view keeps
				// its previous drawable, which on a recycled row is the earlier GIF.
				GifDrawable gifDrawable = new GifDrawable(res, res.getIdentifier(
						((EntityMsgGif) msg).getGif(), "raw", packetName));
				holderGifLeft.img_gif.setImageDrawable(gifDrawable);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			this.showChatTime(msgDateTime, holderGifLeft.txt_chatDatetime);

			imageLoader.displayImage(str_server + userFriend.getUfPhoto(),
					holderGifLeft.img_imageView, options);

			break;

		/*
		 * 发送出去的消息
		 */
		case 1:
			ViewHolderGifRight holderGifRight;
			if (null == convertView
					|| !(convertView.getTag() instanceof ViewHolderGifRight)) {
				convertView = LayoutInflater.from(this.mContext).inflate(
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
							public void onClick(View v) {// 进入个人中心
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterMine.class);
								mContext.startActivity(intent);
							}
						});
			} else {
				holderGifRight = (ViewHolderGifRight) convertView.getTag();
			}

			// 设置图片
			try {
				GifDrawable gifDrawable = new GifDrawable(res, res.getIdentifier(
						((EntityMsgGif) msg).getGif(), "raw", packetName));
				holderGifRight.img_gif.setImageDrawable(gifDrawable);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			imageLoader.displayImage(str_server
					+ SharedPreferencesUtil.getPrefString(mContext,
							"headSmall", "", "personal"), holderGifRight.img_imageView,
					options);

			this.showChatTime(msgDateTime, holderGifRight.txt_chatDatetime);

			break;
		default:
			break;
		}

		return convertView;
	}

	/**
	 * 显示文字消息
	 * 
	 * @param convertView
	 * @param parent
	 * @param cursor
	 * @param msg
	 * @return
	 */
	private View displayTextMessage(int position, View convertView,
			ViewGroup parent, Cursor cursor, EntityMsg msg) {

		// The first switch only obtains or inflates the holder; the second fills it. For a state
		// other than 0 or 1, both holders stay null and the second switch does nothing.
		ViewHolderLeft holderLeft = null;
		ViewHolderRight holderRight = null;

		final String msgDateTime = cursor.getString(cursor
				.getColumnIndex("times"));

		final int msgtype = cursor.getInt(cursor
				.getColumnIndex("state"));

		switch (msgtype) {
		/*
		 * 从队方发过来的消息
		 */
		case 0:
			if (null == convertView
					|| !(convertView.getTag() instanceof ViewHolderLeft)) {
				convertView = LayoutInflater.from(this.mContext).inflate(
						R.layout.item_chat_left, parent, false);
				holderLeft = new ViewHolderLeft();
				holderLeft.txt_message = (TextView) convertView
						.findViewById(R.id.txt_chat_msg_left);
				holderLeft.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_left);

				holderLeft.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);

				// 放入缓存
				convertView.setTag(holderLeft);

				holderLeft.img_imageView
						.setOnClickListener(new View.OnClickListener() {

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
			} else {
				holderLeft = (ViewHolderLeft) convertView.getTag();
			}

			break;
		/*
		 * 发送出去的信息
		 */
		case 1:
			if (null == convertView
					|| !(convertView.getTag() instanceof ViewHolderRight)) {
				convertView = LayoutInflater.from(this.mContext).inflate(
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
							public void onClick(View v) {// 进入个人中心
								Intent intent = new Intent();
								intent.setClass(mContext,
										ActivityCenterMine.class);
								mContext.startActivity(intent);
							}
						});
			} else {
				holderRight = (ViewHolderRight) convertView.getTag();
			}

			break;
		default:
			break;
		}

		// 设置要显示的内容
		switch (msgtype) {
		case 0:
			// The body is converted to a spannable before display. Both sides attach the same
			// long-press copy menu.
			holderLeft.txt_message.setText(MyTools
					.convertNormalStringToSpannableString(mContext,
							msg.getBody(), true));

			holderLeft.txt_message.setOnLongClickListener(txtLongClick);
			imageLoader.displayImage(str_server + userFriend.getUfPhoto(),
					holderLeft.img_imageView, options);

			this.showChatTime(msgDateTime, holderLeft.txt_chatDatetime);
			break;

		case 1:
			holderRight.txt_message.setText(MyTools
					.convertNormalStringToSpannableString(mContext,
							msg.getBody(), true));
			holderRight.txt_message.setOnLongClickListener(txtLongClick);
			imageLoader.displayImage(str_server
					+ SharedPreferencesUtil.getPrefString(mContext,
							"headSmall", "", "personal"), holderRight.img_imageView,
					options);

			this.showChatTime(msgDateTime, holderRight.txt_chatDatetime);
			break;
		default:
			break;
		}

		return convertView;
	}

	/**
	 * Each layout has its own holder class, so the instanceof check in the display methods can
	 * tell which layout a recycled view was inflated from.
	 */
	private static class ViewHolderGifRight {

		GifImageView img_gif;
		ImageView img_imageView;
		TextView txt_chatDatetime;

	}

	private static class ViewHolderImageRight {

		ImageView img_chatImage;

		ImageView img_imageView; // 头像

		TextView txt_chatDatetime;

		TextView textView_progress;

	}

	private static class ViewHolderImageLeft {
		ImageView img_chatImage;

		ImageView img_imageView;

		TextView txt_chatDatetime;
	}

	private static class ViewHolderRight {
		TextView txt_message;
		ImageView img_imageView;
		TextView txt_chatDatetime;
	}

	private static class ViewHolderGifLeft {
		GifImageView img_gif;
		ImageView img_imageView;
		TextView txt_chatDatetime;
	}

	private static class ViewHolderLeft {
		TextView txt_message;
		ImageView img_imageView;
		TextView txt_chatDatetime;
	}

	private static class ViewHolderVoiceLeft {
		TextView txt_message;
		ImageView img_imageView;
		TextView txt_chatDatetime;
		TextView textView_seconds;
		ImageView iv_red_coin;
	}

	private static class ViewHolderVoiceRight {
		TextView txt_message;
		ImageView img_imageView;
		TextView txt_chatDatetime;
		TextView textView_seconds;
	}

	/**
	 * Handles a download reply from the shared MyTools result. On state "200" it shows the small
	 * image with the avatar options and makes a tap open the large image, prefixed with the server
	 * address.
	 */
	private class ImgHandler extends Handler {

		ViewHolderImageLeft holderLeft = null;

		public ImgHandler(ViewHolderImageLeft holderLeft) {
			this.holderLeft = holderLeft;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			JsonObject jsReturn = mt.getJsonDownloadReturn()
					.getAsJsonObject();
			// Only the first element of "body" is read, and it must contain both "phosmall" and
			// "phobig".
			if (jsReturn.get("state").getAsString().equals("200")) {
				// 小图
				final String small = jsReturn.get("body").getAsJsonArray()
						.get(0).getAsJsonObject().get("phosmall").getAsString();
				final String big = jsReturn.get("body").getAsJsonArray().get(0)
						.getAsJsonObject().get("phobig").getAsString();

				Log.i("ChatAdapter" + "_" + small, small);
				imageLoader.displayImage(str_server + small,
						holderLeft.img_chatImage, options);
				holderLeft.img_chatImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						EntityUserPhoto userPhoto = new EntityUserPhoto();
						userPhoto.setAttuid("");
						userPhoto.setPhobig(str_server + big);
						userPhoto.setPhosmall("");
						ChatAdapterOthers11.this.startImagePagerActivity(userPhoto);

					}
				});
			}
		}
	}

	/**
	 * Only the large-image path is passed, as the "image" extra. The id and thumbnail set on the
	 * entity are not forwarded.
	 */
	private void startImagePagerActivity(final EntityUserPhoto userPhoto) {
		Intent intent = new Intent();
		intent.setClass(mContext, ActivityStandardImageAnswer.class);
		intent.putExtra("image", userPhoto.getPhobig());
		mContext.startActivity(intent);
	}

	/**
	 * 改变消息的读取状态至1：已读
	 * 
	 * @param sid
	 *            消息id
	 */
	private void changeMsgReadStateToRead(String sid) {
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues aContentValues = new ContentValues();
		aContentValues.put("read_state", "1");

		// Limiting the update to rows still at '0' makes repeated calls for the same siID no-ops.
		String whereString = " siID= ? AND read_state = '0'";

		L.i(whereString);
		resolver.update(ChatProvider.CONTENT_URI_QUESTION, aContentValues,
				whereString, new String[] { String.valueOf(sid) });
	}

	/**
	 * 改变语音消息的读取状态至1：已读
	 * 
	 * @param sid
	 *            消息id
	 */
	private void changeVoiceReadStateToRead(String sid) {

		ContentResolver resolver = mContext.getContentResolver();
		ContentValues aContentValues = new ContentValues();
		aContentValues.put("read_state", "1");

		// Same update as changeMsgReadStateToRead, applied to the question table by siID.
		String whereString = " siID= ? AND read_state = '0'";

		L.i(whereString);
		resolver.update(ChatProvider.CONTENT_URI_QUESTION, aContentValues,
				whereString, new String[] { String.valueOf(sid) });

	}

	/**
	 * Shows a time header only when this message and the previous row differ by at least 10. The
	 * thresholds 60 and 24*60 below treat the differences returned by getDateDiff as minutes. time
	 * is the gap between now and the message, and sub_time is the gap between the message and
	 * today's midnight. msgDateTime must look like "yyyy-MM-dd HH:mm:ss", since hours and minutes
	 * are cut out after the space.
	 */
	private void showChatTime(String msgDateTime, TextView tv) {

		if (mt.getDateDiff(msgDateTime, CurrentDateTime) >= 10) {// 当发出时间与上一次时间相差10分钟以上
			tv.setVisibility(View.VISIBLE);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());
			String date = sdf.format(new Date());

			SimpleDateFormat currentTime = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String str_CurrentTime = currentTime.format(new Date());

			Long time = mt.getDateDiff(str_CurrentTime, msgDateTime);
			Long sub_time = mt.getDateDiff(msgDateTime, date + " " + "00:00"
					+ ":" + "00");

			// Within an hour: 0 gives "just now", a message from today gives "N minutes ago", and
			// one from before midnight gives "yesterday HH:mm".
			if (time < 60) {// 1小时内
				if (time == 0) {
					tv.setText("刚刚");
				} else if (sub_time > 0) {
					tv.setText(time + "分钟前");
				} else {
					tv.setText("昨天" + "  " + msgDateTime.split(" ")[1].split(":")[0]
							+ ":" + msgDateTime.split(" ")[1].split(":")[1]);
				}
			} else if (sub_time > 0 && sub_time < (24 * 60)) {

					tv.setText(
							msgDateTime.split(" ")[1].split(":")[0]
									+ ":"
									+ msgDateTime.split(" ")[1].split(":")[1]);
				
			} else if (-(24 * 60) < sub_time && sub_time < 0) {
				tv.setText("昨天" + "  " + msgDateTime.split(" ")[1].split(":")[0]
						+ ":" + msgDateTime.split(" ")[1].split(":")[1]);

			} else {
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
						tv.setText(time_all.format(time_all.parse(msgDateTime)));
					}

					System.out.println("..........."
							+ time_all.format(time_all.parse(msgDateTime)));

					// 往年的消息保留年份
					if (int_current_year <= int_year) {
						tv.setText(MM_dd_HH_mm.format(time_all.parse(msgDateTime)));
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Close in time to the row above, so the header is hidden and cleared. A recycled row
			// therefore cannot keep a stale label.
			tv.setVisibility(View.GONE);
			tv.setText("");
		}

	}

}
