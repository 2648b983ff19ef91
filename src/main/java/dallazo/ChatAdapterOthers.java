/*
 * Turns a list of chat rows, each a JsonObject, into list item views. getView parses the row's
 * "stanza" XML into an EntityMsg, and its category picks the display method for voice (11), gif
 * (4), text (12) or image (15). Each display method puts a row on the right only when the
 * signed-in user m_uid equals qt_uid and the row's "fuid" is also qt_uid; every other row goes on
 * the left. Recycled views carry a holder as their tag and are inflated again when the holder type
 * does not match. Image and voice downloads run through MyTools and inherited helpers with
 * Handlers, and tags on views link late results and playback state back to the row that asked for
 * them.
 */
package dallazo;

import android.annotation.SuppressLint;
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
 * The caller's list is passed to the superclass and also kept here by reference, so getCount,
 * getItem and getView read that same list, and edits to it show after notifyDataSetChanged.
 */
public class ChatAdapterOthers extends PlayVoiceQuestionOhters {

	private final String TAG = "ChatAdapter";
	private Context mContext;
	/**
	 * The user whose own messages may be drawn on the right; a row is right-aligned only if the
	 * viewer is this user and the row's fuid matches it.
	 */
	private String qt_uid = "";
	private LayoutInflater mInflater;
	/**
	 * Each entry must carry "stanza", "creationDate", "fuid" and "fromphosmall" as strings, since
	 * the display methods read them with getAsString.
	 */
	private List<JsonObject> datalist = new ArrayList<JsonObject>();
	private Resources res = null;
	private String packetName = "";
	private boolean voice_playing;
	/**
	 * Set to true at the end of each voice row bind.
	 */
	private boolean tag_loading;
	private String CurrentTime;
	private boolean data_complete;
	private List<VoiceContral> arr_vc = new ArrayList<VoiceContral>();
	/**
	 * Voice ids whose .amr file was missing when a left voice row was bound; an id is added only
	 * if it is not already present.
	 */
	private List<String> Voicequeue = new ArrayList<String>();
	/**
	 * Tap handler for right-side voice rows. When the path stored in the message exists, it plays
	 * at once; otherwise it asks the server for the file's location by voice id, downloads it into
	 * the app voice directory as <voice>.amr, and writes that path back into the message XML.
	 */
	private View.OnClickListener voiceClickListenerMine = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// displayVoiceMessage sets the entity as the default tag and the MD5 tag under
			// tag_first before attaching this listener, so both are present on any tapped view.
			EntityMsgVoiceQuestion mg = (EntityMsgVoiceQuestion) v.getTag();
			TextView txt = (TextView) v;
			Drawable[] drsDrawables = txt.getCompoundDrawables();
			L.d(new StringBuilder().append(drsDrawables.length).append("个")
			.toString());
			String local_voice = mg.getLocal_voice_path();
			final String voice = mg.getVoice();
			// The file path comes from the message's own local_voice_path element, unlike left
			// rows, which build the path from the voice id.
			File voiceFile = new File(local_voice);
			if (voiceFile.exists()) {
				L.d(TAG, "文件存在时的BODY：" + mg.getAllMessage());
				L.i(TAG, "播放本地文件");
				// The MD5 tag lets the playback code match this row when it is rebound.
				playChatVoiceMine(local_voice, v.getTag(R.id.tag_first).toString(), txt);
			} else {
				L.d(TAG, "文件不存在时的BODY：" + mg.getAllMessage());
				L.i(TAG, "去下载服务器文件，然后播放");
				final MyTools mT = MyTools.getInstance();
				@SuppressLint("HandlerLeak")
				Handler getVoiceHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						JsonElement jsonReturn = mT.getJsonDownloadReturn();
						JsonObject jO = jsonReturn.getAsJsonObject();
						// Only state "200" goes on; any other state ends the tap with no download
						// and no playback.
						if (jO.get("state").getAsString().equals("200")) {
							final String str_localFile = new StringBuilder()
							.append(MainApplication.getInstance()
									.getAppVoiceDirectory())
									.append("/").append(voice).append(".amr")
									.toString();
							// The server path is the "filesrc" of the first element of the "body"
							// array.
							final String str_serverFile = jO.get("body")
									.getAsJsonArray().get(0).getAsJsonObject()
									.get("filesrc").getAsString();
							System.out.println("str_localFile:" + str_localFile);
							@SuppressLint("HandlerLeak") 
							Handler downloadFileHandler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									String allMessage = mg.getAllMessage();
									// Splices the new path between the element tags: int_begin +
									// 18 skips past "<local_voice_path>", which is 18 characters
									// long, and allMsg2 starts at the closing tag. For
									// "<x><local_voice_path>old</local_voice_path></x>" the result
									// is "<x><local_voice_path>" + str_localFile +
									// "</local_voice_path></x>".
									int int_begin = allMessage.indexOf("<local_voice_path>");
									int int_end = allMessage.indexOf("</local_voice_path>");
									String allMsg1 = allMessage.substring(0, int_begin + 18);
									String allMsg2 = allMessage.substring(int_end, allMessage.length());
									String allMsg = new StringBuilder()
									.append(allMsg1)
									.append(str_localFile)
									.append(allMsg2).toString();
									// The row's message now names the downloaded file, so the next
									// tap plays it.
									mg.setAllMessage(allMsg);
									L.d("allMsg1", allMsg1);
									L.d("allMsg2", allMsg2);
								}
							};
							// Hands the server path, the local target, the splice handler, the
							// row's MD5 tag and the tapped view to the inherited download helper.
							autoDownLoadChatVoiceMine(str_serverFile, 1,
									str_localFile, downloadFileHandler, v.getTag(R.id.tag_first).toString(), txt);
						}
					}
				};
				// The lookup starts here; getVoiceHandler above runs when MyTools posts its reply.
				mT.downLoadFileByAttuid(voice, getVoiceHandler, mContext);
			}
		}
	};

	/**
	 * Tap handler for left-side voice rows. It builds the path from the voice id the same way
	 * displayVoiceMessage does, and plays only when that file exists; when it does not, the tap
	 * does nothing here, because the download was already started when the row was bound.
	 */
	private View.OnClickListener voiceClickListenerOthers = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EntityMsgVoiceQuestion mg = (EntityMsgVoiceQuestion) v.getTag();
			TextView txt = (TextView) v;
			Drawable[] drsDrawables = txt.getCompoundDrawables();
			L.d(new StringBuilder().append(drsDrawables.length).append("个")
					.toString());
			final String voice = mg.getVoice();
			final String local_voice = new StringBuilder()
			.append(MainApplication.getInstance()
					.getAppVoiceDirectory()).append("/")
					.append(voice).append(".amr")
					.toString();
			File voiceFile = new File(local_voice);
			if (voiceFile.exists()) {
				L.d(TAG, "文件存在时的BODY：" + mg.getAllMessage());
				L.i(TAG, "播放本地文件");
				// tag_third is the "1" set for left rows in displayVoiceMessage and is passed on
				// to the playback call.
				playChatVoiceOthers(local_voice, v.getTag(R.id.tag_first).toString(), txt, v.getTag(R.id.tag_third).toString());
			}
		}
	};

	/**
	 * Avatar options, drawn round through a 500 px corner radius, with the default-person drawable
	 * while loading, for an empty URI and on failure; options2 shows chat pictures unrounded with
	 * the mountain placeholder. Both decode as RGB_565 with power-of-two sampling and cache in
	 * memory and on disk.
	 */
	private DisplayImageOptions options;
	private DisplayImageOptions options2;

	private MyTools mt;
	/**
	 * Reference time for showChatTime, which labels a message only when it is at least 10 minutes
	 * away from this value; with this starting value nearly any real timestamp gets a label.
	 */
	private String CurrentDateTime = "1970-01-01 00:00:01";
	private static final int DELAY_NEWMSG = 2000;
	protected ImageLoader imageLoader;
	/**
	 * Base URL read once from preferences; every avatar and picture path from the server is
	 * appended to it.
	 */
	private String str_server;

	/**
	 * Signed-in user id, read once in the constructor and compared with qt_uid by every display
	 * method.
	 */
	private String m_uid = "";

	/**
	 * Reads the server URL and the user id from preferences once, so later changes to them are not
	 * seen by this adapter.
	 */
	public ChatAdapterOthers(Context context, List<JsonObject> datalist2,
			String qt_uid) {
		super(context, datalist2);
		this.mContext = context;
		this.qt_uid = qt_uid;
		this.datalist = datalist2;
		mInflater = LayoutInflater.from(context);
		res = context.getResources();
		packetName = context.getPackageName();
		str_server = SharedPreferencesUtil.getPrefString(mContext, "URL", "", "ipconfig");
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
		.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageOnLoading(R.drawable.img_moutain_150)
				.showImageForEmptyUri(R.drawable.img_moutain_150)
				.showImageOnFail(R.drawable.img_moutain_150)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();
		mt = MyTools.getInstance();
		m_uid = SharedPreferencesUtil.getPrefString(mContext, "uid", "", "uid");
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	} 

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The stanza is parsed again on every bind; nothing caches the parsed EntityMsg between
		// binds.
		JsonObject job = datalist.get(position).getAsJsonObject();
		String body = job.get("stanza").getAsString();
		EntityMsg msg = MyTools.getEntityMessageFromXML(body);
		int i = msg.getMessageCategory();
		// A category not listed here leaves convertView as given, which is null when the list has
		// no view to recycle.
		switch (i) {
		case 11:
			// A throw while binding is logged and swallowed, and an empty view stands in for the
			// row.
			try {
				convertView = displayVoiceMessage(position, convertView, parent,
						job, msg);
				if(Voicequeue.size() > 0) {
					System.out.println("Voicequeue.size():" + Voicequeue.size());
				}
			} catch (Exception e) {
				Log.d(TAG, "内存溢出了吗？"+e.getMessage());
				convertView = new View(mContext);
			}
			break;
		case 4:
			try {
				convertView = displayGifMessage(position, convertView, parent,
						job, msg);
			} catch (Exception e) {
				Log.d(TAG, "内存溢出了吗？"+e.getMessage());
				convertView = new View(mContext);
			}
			break;
		case 12:
			try {
				convertView = displayTextMessage(position, convertView, parent,
						job, msg);
			} catch (Exception e) {
				Log.d(TAG, "内存溢出了吗？"+e.getMessage());
				convertView = new View(mContext);
			}
			break;
		case 15:
			try {
				convertView = displayImageMessage(position, convertView, parent,
						job, msg);
			} catch (Exception e) {
				Log.d(TAG, "内存溢出了吗？"+e.getMessage());
				convertView = new View(mContext);
			}
			break;
		}
		return convertView;
	}

	/**
	 * One holder type per layout; a recycled view is reused only when its tag is an instance of
	 * the holder the new row needs.
	 */
	private static class ViewHolderLeft {
		TextView txt_message;
		TextView txt_chatDatetime;
		TextView txt_chat_username_left;
		ImageView img_imageView;
	}

	private static class ViewHolderRight {
		TextView txt_message;
		TextView txt_chatDatetime;
		ImageView img_imageView;
	}

	private static class ViewHolderImageLeft {
		ImageView img_chatImage;
		TextView txt_chatDatetime;
		TextView txt_chat_username_left;
		ImageView img_imageView;
	}

	private static class ViewHolderGifLeft {
		GifImageView img_gif;
		TextView txt_chatDatetime;
		TextView txt_chat_username_left;
		ImageView img_imageView;
	}

	private static class ViewHolderGifRight {
		GifImageView img_gif;
		TextView txt_chatDatetime;
		ImageView img_imageView;
	}

	/**
	 * iv_red_coin is the red dot shown while the voice's hash is in mtag_redCoin.
	 */
	private static class ViewHolderVoiceLeft {
		TextView txt_message;
		TextView txt_chatDatetime;
		TextView txt_chat_username_left;
		TextView textView_seconds;
		ImageView img_imageView;
		ImageView iv_red_coin;
	}

	/**
	 * Handles image results for left rows. It keeps the entity rather than a holder, so the
	 * picture goes into the row view stored on the entity when the request was made, unless
	 * that row has since been rebound to another image.
	 */
	private class ImgHandlerLeft extends Handler {
		EntityMsgImageQuestion imageMsg = null;

		@SuppressLint("HandlerLeak")
		public ImgHandlerLeft(EntityMsgImageQuestion imageMsg) {
			super();
			this.imageMsg = imageMsg;
		}

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (!String.valueOf(imageMsg.getImage()).equals(String.valueOf(imageMsg
					.getChatImageView().findViewById(R.id.img_chat_image_left).getTag()))) {
				return;
			}
			if (msg.obj != null) {
				// 将返回的值msg.obj提取出来，转成JsonObject
				JsonObject jsReturn = (JsonObject) msg.obj;
				// 状态为200，则获取成功
				if (jsReturn.get("state").getAsString().equals("200")) {
					final String small = jsReturn.get("body").getAsJsonArray()
							.get(0).getAsJsonObject().get("phosmall")
							.getAsString();
					final String big = jsReturn.get("body").getAsJsonArray()
							.get(0).getAsJsonObject().get("phobig")
							.getAsString();
					Log.i("ChatAdapter_" + small, small);

					imageLoader
					.displayImage(
							str_server + big,
							(ImageView) imageMsg.getChatImageView()
							.findViewById(
									R.id.img_chat_image_left),
									options2);
					final String img_path = imageLoader
							.getDiskCache()
							.get(str_server + big)
							.getAbsolutePath();

					imageMsg.getChatImageView()
					.findViewById(R.id.img_chat_image_left)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EntityUserPhoto userPhoto = new EntityUserPhoto();
							userPhoto.setAttuid("");
							userPhoto.setPhobig(img_path);
							userPhoto.setPhosmall("");
							startImagePagerActivity(userPhoto);
						}
					});
				}
			}
		};
	};

	/**
	 * Handles image results for right rows; it keeps the holder and the image id asked for, and
	 * drops the result if the holder's picture view has since been tagged with another id.
	 */
	private class ImgHandlerRight extends Handler {
		/**
		 * The holder belongs to a recycled view, so the tag check below is what keeps a late reply
		 * out of a row now showing another message.
		 */
		ViewHolderImageRight holderRight = null;
		String image;

		public ImgHandlerRight(ViewHolderImageRight holderRight, String image) {
			super();
			this.holderRight = holderRight;
			this.image = image;
		}

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (!String.valueOf(image).equals(String.valueOf(holderRight.img_chatImage.getTag()))) {
				return;
			}
			// 将返回的值msg.obj提取出来，转成JsonObject
			JsonObject jsReturn = (JsonObject) msg.obj;
			// 状态为200，则获取成功
			if (jsReturn.get("state").getAsString().equals("200")) {
				// Both sizes are read, but only the big one is displayed and opened on tap.
				final String small = jsReturn.get("body").getAsJsonArray()
						.get(0).getAsJsonObject().get("phosmall").getAsString();
				final String big = jsReturn.get("body").getAsJsonArray()
						.get(0).getAsJsonObject().get("phobig").getAsString();
				Log.i("ChatAdapter_" + big, big);

				imageLoader.displayImage(str_server + big,
						holderRight.img_chatImage
						, options2);
				// The disk cache is queried right after displayImage starts, and the tap opens the
				// path it returns.
				final String img_path = imageLoader
						.getDiskCache()
						.get(str_server + big)
						.getAbsolutePath();
				holderRight.img_chatImage
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EntityUserPhoto userPhoto = new EntityUserPhoto();
						userPhoto.setAttuid("");
						userPhoto.setPhobig(img_path);
						userPhoto.setPhosmall("");
						startImagePagerActivity(userPhoto);
					}
				});
			}
		};
	};

	private static class ViewHolderImageRight {
		ImageView img_chatImage;
		ImageView img_imageView;
		TextView textView_progress;
		TextView txt_chatDatetime;
	}

	private static class ViewHolderVoiceRight {
		TextView txt_message;
		TextView txt_chatDatetime;
		TextView textView_seconds;
		ImageView img_imageView;
	}

	/**
	 * Builds or reuses an image row and starts the picture download. Example: with m_uid "7" and
	 * qt_uid "7", a row with fuid "7" is drawn on the right and fuid "9" on the left; with m_uid
	 * "8" every row is on the left.
	 */
	private View displayImageMessage(final int position, View convertView,
			ViewGroup parent, JsonObject job, final EntityMsg msg) {
		ViewHolderImageRight holderRight = null;
		ViewHolderImageLeft holderLeft = null;
		final String msgDateTime = job.get("creationDate").getAsString();
		/**
		 * 0:标头在左边的图片，1:标头在右边的图片
		 */
		int msgtype = 0;
		if (m_uid.equals(qt_uid)) {
			if (job.get("fuid").getAsString().equals(qt_uid)) {
				msgtype = 1;
			} else {
				msgtype = 0;
			}
		} else {
			msgtype = 0;
		}
		final EntityMsgImageQuestion imageMsg = (EntityMsgImageQuestion) msg;
		// The context is set on the entity before it is bound.
		imageMsg.setContext(mContext);
		switch (msgtype) {
		case 0: // 图片在左边
			if (convertView == null
			|| !(convertView.getTag() instanceof ViewHolderImageLeft)) {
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
				// The listener is attached only when the view is inflated and reads the uid from
				// the avatar's tag on each click, so it follows whatever row the view is later
				// rebound to.
				holderLeft.img_imageView
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(mContext,
								ActivityCenterOthers.class);
						Bundle theUID = new Bundle();
						theUID.putString("uid", (String) v.getTag(R.id.tag_first));
						
						intent.putExtras(theUID);
						mContext.startActivity(intent);
					}
				});
				convertView.setTag(holderLeft);
			} else {
				holderLeft = (ViewHolderImageLeft) convertView.getTag();
			}
			holderLeft.txt_chat_username_left
			.setText(msg.getUsername());
			// The sender of this row, for the avatar's profile link.
			holderLeft.img_imageView.setTag(R.id.tag_first, job.get("fuid").getAsString());
			imageLoader.displayImage(
					str_server
					+ job.get("fromphosmall").getAsString(),
					holderLeft.img_imageView, options);
			
			showChatTime(msgDateTime, holderLeft.txt_chatDatetime);

			// The entity is pointed at this row view and the picture view is tagged with the image
			// id before the request starts, so ImgHandlerLeft's check compares against this
			// binding.
			imageMsg.setChatImageView(convertView);
			holderLeft.img_chatImage.setTag(imageMsg.getImage());
			ImgHandlerLeft getImagehandlerLeft = new ImgHandlerLeft(imageMsg);
			// A request is made on every bind, including rebinding the same row while scrolling.
			mt.downLoadImageByAttuid(imageMsg.getImage(), getImagehandlerLeft,
					mContext);
			break;
		case 1: // 图片在右边
			if (convertView == null
			|| !(convertView.getTag() instanceof ViewHolderImageRight)) {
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
						intent.setClass(mContext,
								ActivityCenterMine.class);
						mContext.startActivity(intent);
					}
				});
				convertView.setTag(holderRight);
			} else {
				holderRight = (ViewHolderImageRight) convertView.getTag();
			}
			// The right avatar comes from the "headSmall" preference in "personal", not from the
			// row's fromphosmall.
			imageLoader
			.displayImage(
					str_server
							+ SharedPreferencesUtil
									.getPrefString(
											mContext,
											"headSmall",
											"",
											"personal"),
					holderRight.img_imageView, options);

			// The tag must be set before the request, because ImgHandlerRight drops any reply
			// whose id differs from the current tag.
			holderRight.img_chatImage.setTag(imageMsg.getImage());
			ImgHandlerRight getImagehandler = new ImgHandlerRight(holderRight, imageMsg.getImage());
			mt.downLoadImageByAttuid(imageMsg.getImage(), getImagehandler,
					mContext);

			showChatTime(msgDateTime, holderRight.txt_chatDatetime);
			break;
		}
		return convertView;
	}

	/**
	 * Shared by all text rows: a long press opens a one-item menu whose item 0 puts the TextView's
	 * text on the clipboard, and returning true consumes the press.
	 */
	private View.OnLongClickListener txtLongClick = new View.OnLongClickListener() {
		private String[] str_menu = { "复制到剪贴板" };

		@SuppressLint("NewApi")
		public boolean onLongClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setIcon(null);
			builder.setTitle(null);
			builder.setItems(str_menu, new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// 获取剪贴板管理器：
						ClipData clip = ClipData.newPlainText("39度5",
								((TextView) v).getText().toString());
						ClipboardManager cmb = (ClipboardManager) mContext
								.getSystemService(Context.CLIPBOARD_SERVICE);
						// 设置内容到剪贴板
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
	 * A fresh digest is fetched into this field on each voice bind, then fed the path and read
	 * once.
	 */
	private MessageDigest md5;

	/**
	 * Builds or reuses a voice row: sets the bar width from the clip length, restores the playing
	 * animation when this row matches the one playing, and starts a download for left rows whose
	 * file is missing.
	 */
	private View displayVoiceMessage(final int position, View convertView,
			ViewGroup parent, JsonObject job, final EntityMsg msg) {
		final String msgDateTime = job.get("creationDate").getAsString();
		/**
		 * 0:标头在左边的语音，1:标头在右边的语音
		 */
		int msgtype = 0;
		if (m_uid.equals(qt_uid)) {
			if (job.get("fuid").getAsString().equals(qt_uid)) {
				msgtype = 1;
			} else {
				msgtype = 0;
			}
		} else {
			msgtype = 0;
		}

		ViewHolderVoiceLeft holderLeft;
		 ViewHolderVoiceRight holderRight;
		switch (msgtype) {
		case 0:
			if (convertView == null
					|| !(convertView.getTag() instanceof ViewHolderVoiceLeft)) {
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
								theUID.putString("uid", (String) v.getTag(R.id.tag_first));
								
								intent.putExtras(theUID);
								mContext.startActivity(intent);
							}
						});
				convertView.setTag(holderLeft);
			} else {
				holderLeft = (ViewHolderVoiceLeft) convertView.getTag();
			}
			holderLeft.txt_chat_username_left
					.setText(msg.getUsername());
			EntityMsgVoiceQuestion mg = (EntityMsgVoiceQuestion) msg;
			// The seconds count is shown followed by a double-quote mark.
			holderLeft.textView_seconds.setText(mg.getVoice_length() + "\"");

			// 根据语音时长计算语音条宽度
			Resources resources = mContext.getResources();
			// The bar grows with length up to 60 seconds. The width is screenWidth / 2 in integer
			// math, times w, plus 100. Example: screenWidth 1080 and a 30 s clip give w = 0.5 and
			// 540 * 0.5 + 100 = 370 px; a 90 s clip is capped at w = 1 and gives 640 px; with the
			// default "0" the bar is 100 px.
			float w = mg.getVoice_length() / 60f;
			if (w >= 1) {
				w = 1;
			}
			int width = (int) (1
					* Integer.parseInt(SharedPreferencesUtil.getPrefString(
							mContext, "screenWidth", "0", "config")) / 2 * w)
					+ 100;
			// 播放的时间越长，语音柱的长度也就越长
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					width, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The bar sits right of the avatar with a 10 px left margin.
			params.addRule(RelativeLayout.RIGHT_OF, R.id.img_chat_photo_left);
			params.setMargins(10, 0, 0, 0);
			holderLeft.txt_message.setLayoutParams(params);

			final String voice = mg.getVoice();
			// Left rows build the path from the voice id, the same path voiceClickListenerOthers
			// checks.
			String local_voice = new StringBuilder()
					.append(MainApplication.getInstance()
							.getAppVoiceDirectory()).append("/")
					.append(voice).append(".amr")
					.toString();
			File voiceFile = new File(local_voice);
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			md5.update(local_voice.getBytes());
			// The tag is the MD5 of the path as unsigned hex; toString(16) drops leading zeros.
			// The same path always gives the same tag, which is how state survives view recycling.
			final String tag = new BigInteger(1, md5.digest()).toString(16);
			// When mtag equals this row's tag, the row is the one playing, so the playing drawable
			// is set and restarted from frame 0; any other row gets the idle drawable.
			if (TextUtils.equals(mtag, tag)) {
				L.d("赋值了");
				holderLeft.txt_message.setCompoundDrawables(
						animationDrawableOthers2, null, null, null);
				if(animationDrawableOthers2 !=null){
					animationDrawableOthers2.stop();
					animationDrawableOthers2.selectDrawable(0);
					Drawable[] drsDrawables = holderLeft.txt_message
							.getCompoundDrawables();
					((AnimationDrawable) drsDrawables[0]).start();// 联系人语音播放中的动画效果
				}
			} else {
				holderLeft.txt_message.setCompoundDrawables(animationDrawableOthers,
						null, null, null);
			}

			// The Message carries the red-dot ImageView; the dot is shown only if that view's tag
			// is still in mtag_redCoin when the reply arrives.
			Handler downloadFileHandler = new Handler() {
				public void handleMessage(android.os.Message msg1) {
					super.handleMessage(msg1);
					ImageView iv_redcoin = (ImageView) msg1.obj;
					String tag_redcoin = (String) iv_redcoin.getTag(R.id.tag_first);
					if(mtag_redCoin.contains(tag_redcoin)) {
						L.d("小红点可见");
						iv_redcoin.setVisibility(View.VISIBLE);
					}
				};
			};
			// Tags read elsewhere: the entity as the default tag, the hash under tag_first, "1"
			// under tag_third, the position under tag_forth and the red-dot view under tag_second.
			holderLeft.txt_message.setTag(mg);
			holderLeft.txt_message.setTag(R.id.tag_first, tag);
			holderLeft.txt_message.setTag(R.id.tag_third, "1");
			holderLeft.txt_message.setTag(R.id.tag_forth, position);
			holderLeft.txt_message.setText("");
			holderLeft.txt_message.setTag(R.id.tag_second,holderLeft.iv_red_coin);
			holderLeft.iv_red_coin.setTag(R.id.tag_first, tag);
			// Visibility is set on every bind because a recycled view keeps the dot state of the
			// row it last showed.
			holderLeft.iv_red_coin.setVisibility(mtag_redCoin.contains(tag) ? View.VISIBLE : View.GONE);
			// A download starts on each bind while the file is missing, but the voice id goes into
			// Voicequeue only once.
			if (!voiceFile.exists()) {
				downLoadFileByAttuid(voice, mContext, downloadFileHandler, tag, holderLeft.txt_message, "1");
				if(!Voicequeue.contains(voice)) {
					Voicequeue.add(voice);
				}
			} 
			holderLeft.txt_message
					.setOnClickListener(voiceClickListenerOthers);

			showChatTime(msgDateTime, holderLeft.txt_chatDatetime);
			// The sender of this row, for the avatar's profile link.
			holderLeft.img_imageView.setTag(R.id.tag_first, job.get("fuid").getAsString());
			imageLoader.displayImage(
					str_server
							+ job.get("fromphosmall").getAsString(),
					holderLeft.img_imageView, options);
			break;
		case 1:
			if (convertView == null
					|| !(convertView.getTag() instanceof ViewHolderVoiceRight)) {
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
			} else {
				holderRight = (ViewHolderVoiceRight) convertView.getTag();
			}
			holderRight.txt_message.setText("");
			// This intrinsic drawable is then replaced by one of the animation drawables below.
			holderRight.txt_message.setCompoundDrawablesWithIntrinsicBounds(0,
					0, R.drawable.img_voice4_mine, 0);
			EntityMsgVoiceQuestion mg2 = (EntityMsgVoiceQuestion) msg;
			holderRight.txt_message.setText("");
			holderRight.textView_seconds.setText(mg2.getVoice_length() + "\"");

			// 根据语音时长计算语音条宽度
			float w2 = mg2.getVoice_length() / 60f;
			if (w2 >= 1) {
				w2 = 1;
			}
			String str_screenwidth = SharedPreferencesUtil.getPrefString(
					mContext, "screenWidth", "0", "config");
			int screenwidth = Integer.parseInt(str_screenwidth);
			// Same width rule as the left row: 1080 px and a 15 s clip give 540 * 0.25 + 100 = 235
			// px.
			int width2 = (int) (1 * screenwidth / 2 * w2) + 100;
			// 播放的时间越长，语音柱的长度也就越长
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					width2, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The bar sits left of the avatar with a 10 px right margin.
			params2.addRule(RelativeLayout.LEFT_OF, R.id.img_chat_photo_right);
			params2.setMargins(0, 0, 10, 0);
			holderRight.txt_message.setLayoutParams(params2);
			// Right rows hash the path stored in the message, so the tag matches what
			// voiceClickListenerMine passes for playback.
			String local_voice2 = mg2.getLocal_voice_path();

			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			md5.update(local_voice2.getBytes());
			final String tag2 = new BigInteger(1, md5.digest()).toString(16);
			// Same restore as the left row, using animationDrawable2 on the right-hand side.
			if (TextUtils.equals(mtag, tag2)) {
				L.d("赋值了");
				holderRight.txt_message.setCompoundDrawables(null, null,
						animationDrawable2, null);
				if(animationDrawable2 !=null){
					animationDrawable2.stop();
					animationDrawable2.selectDrawable(0);
					Drawable[] drsDrawables = holderRight.txt_message
							.getCompoundDrawables();
					((AnimationDrawable) drsDrawables[2]).start();// 我的语音播放中的动画效果
				}
			} else {
				holderRight.txt_message.setCompoundDrawables(null, null,
						animationDrawable, null);
			}

			holderRight.txt_message.setTag(mg2);
			holderRight.txt_message.setTag(R.id.tag_first, tag2);
			holderRight.txt_message.setOnClickListener(voiceClickListenerMine);
			imageLoader.displayImage(
					str_server
							+ job.get("fromphosmall").getAsString(),
					holderRight.img_imageView, options);

			showChatTime(msgDateTime, holderRight.txt_chatDatetime);
			break;
		}
		tag_loading = true;
		return convertView;
	}

	/**
	 * Builds or reuses a gif row; the gif is a raw resource looked up by the name the message
	 * carries.
	 */
	private View displayGifMessage(final int position, View convertView,
			ViewGroup parent, JsonObject job, final EntityMsg msg) {
		final String msgDateTime = job.get("creationDate").getAsString();
		/**
		 * 0:标头在左边的动图，1:标头在右边的动图
		 */
		int msgtype = 0;
		if (m_uid.equals(qt_uid)) {
			if (job.get("fuid").getAsString().equals(qt_uid)) {
				msgtype = 1;
			} else {
				msgtype = 0;
			}
		} else {
			msgtype = 0;
		}

		final ViewHolderGifLeft holderGifLeft;
		final ViewHolderGifRight holderGifRight;
		switch (msgtype) {
		case 0:
			if (convertView == null
					|| !(convertView.getTag() instanceof ViewHolderGifLeft)) {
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
								theUID.putString("uid", (String) v.getTag(R.id.tag_first));
								
								intent.putExtras(theUID);
								mContext.startActivity(intent);
							}
						});
			} else {
				holderGifLeft = (ViewHolderGifLeft) convertView.getTag();
			}
			// When the name has no raw resource, the error is printed and the GifImageView keeps
			// whatever drawable it already had, which on a recycled row is the previous gif.
			try {
				// 根据 raw 资源名称创建 GifDrawable
				GifDrawable gifDrawable = new GifDrawable(res,
						res.getIdentifier(((EntityMsgGif) msg).getGif(),
								"raw", packetName));
				holderGifLeft.img_gif.setImageDrawable(gifDrawable);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			holderGifLeft.txt_chat_username_left
					.setText(msg.getUsername());

			showChatTime(msgDateTime, holderGifLeft.txt_chatDatetime);
			// The sender of this row, for the avatar's profile link.
			holderGifLeft.img_imageView.setTag(R.id.tag_first, job.get("fuid").getAsString());
			imageLoader.displayImage(
					str_server
							+ job.get("fromphosmall").getAsString(),
							holderGifLeft.img_imageView, options);
			break;
		case 1:
			if (convertView == null
					|| !(convertView.getTag() instanceof ViewHolderGifRight)) {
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
			} else {
				holderGifRight = (ViewHolderGifRight) convertView.getTag();
			}
			try {
				// 根据 raw 资源名称创建 GifDrawable
				GifDrawable gifDrawable = new GifDrawable(res,
						res.getIdentifier(((EntityMsgGif) msg).getGif(),
								"raw", packetName));
				holderGifRight.img_gif.setImageDrawable(gifDrawable);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Unlike image rows, the right avatar here uses the row's fromphosmall.
			imageLoader.displayImage(
					str_server
							+ (job.get("fromphosmall").getAsString()),
							holderGifRight.img_imageView, options);

			showChatTime(msgDateTime, holderGifRight.txt_chatDatetime);
			break;
		}
		return convertView;
	}

	/**
	 * The first switch gets a holder for the chosen side and the second binds it; only the holder
	 * for msgtype is non-null when the second switch reads it.
	 */
	private View displayTextMessage(final int position, View convertView,
			ViewGroup parent, JsonObject job, final EntityMsg msg) {
		ViewHolderLeft holderLeft = null;
		ViewHolderRight holderRight = null;
		final String msgDateTime = job.get("creationDate").getAsString();
		/**
		 * 0:标头在左边的文本，1:标头在右边的文本
		 */
		int msgtype = 0;
		if (m_uid.equals(qt_uid)) {
			if (job.get("fuid").getAsString().equals(qt_uid)) {
				msgtype = 1;
			} else {
				msgtype = 0;
			}
		} else {
			msgtype = 0;
		}
		switch (msgtype) {
		case 0:
			if (convertView == null
					|| !(convertView.getTag() instanceof ViewHolderLeft)) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_chat_left, parent, false);
				holderLeft = new ViewHolderLeft();
				holderLeft.txt_message = (TextView) convertView
						.findViewById(R.id.txt_chat_msg_left);
				holderLeft.img_imageView = (ImageView) convertView
						.findViewById(R.id.img_chat_photo_left);
				holderLeft.txt_chatDatetime = (TextView) convertView
						.findViewById(R.id.textView_chat_datetime);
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
								theUID.putString("uid", (String) v.getTag(R.id.tag_first));
								
								intent.putExtras(theUID);
								mContext.startActivity(intent);
							}
						});
			}else {
				holderLeft = (ViewHolderLeft) convertView.getTag();
			}
			break;
		case 1:
			if (convertView == null
					|| !(convertView.getTag() instanceof ViewHolderRight)) {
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
			} else {
				holderRight = (ViewHolderRight) convertView.getTag();
			}
			break;
		}
		switch (msgtype) {
		case 0:
			// The body is turned into a spannable string through MyTools before display.
			holderLeft.txt_message
					.setText(MyTools
							.convertNormalStringToSpannableString(mContext,
									msg.getBody(), true));
			holderLeft.txt_chat_username_left
					.setText(msg.getUsername());
			holderLeft.txt_message.setOnLongClickListener(txtLongClick);

			// The sender of this row, for the avatar's profile link.
			holderLeft.img_imageView.setTag(R.id.tag_first, job.get("fuid").getAsString());
			imageLoader.displayImage(
					str_server
							+ job.get("fromphosmall").getAsString(),
							holderLeft.img_imageView, options);
			showChatTime(msgDateTime, holderLeft.txt_chatDatetime);
			break;
		case 1:
			holderRight.txt_message
					.setText(MyTools
							.convertNormalStringToSpannableString(mContext,
									msg.getBody(), true));
			holderRight.txt_message.setOnLongClickListener(txtLongClick);

			imageLoader.displayImage(
					str_server
							+ (job.get("fromphosmall").getAsString()),
							holderRight.img_imageView, options);

			showChatTime(msgDateTime, holderRight.txt_chatDatetime);
			break;
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return datalist.size();
	}

	@Override
	public Object getItem(int position) {
		return datalist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	/**
	 * Only the big picture path goes to the viewer, as the "image" extra; the other fields of
	 * EntityUserPhoto are not used.
	 */
	private void startImagePagerActivity(EntityUserPhoto userPhoto) {
		Intent intent = new Intent();
		intent.setClass(mContext, ActivityStandardImageAnswer.class);
		intent.putExtra("image", userPhoto.getPhobig());
		mContext.startActivity(intent);
	}

	/**
	 * 时间显示更加智能（只显示距离最后一个时间相隔10分钟以上的时间）
	 */
	private void showChatTime(String msgDateTime, TextView tv) {
		// getDateDiff is read here as minutes, first argument minus second, as the branches below
		// treat it; a difference under 10 hides the label.
		if (mt.getDateDiff(msgDateTime, CurrentDateTime) >= 10) {
			tv.setVisibility(View.VISIBLE);
			// date is today at midnight, so sub_time is minutes from that midnight to the message:
			// positive for today, negative for earlier.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());
			String date = sdf.format(new Date());
			SimpleDateFormat currentTime = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String str_CurrentTime = currentTime.format(new Date());
			Long time = mt.getDateDiff(str_CurrentTime ,msgDateTime);
			Long sub_time = mt.getDateDiff(msgDateTime,date + " 00:00:00");
			// Under an hour, 0 gives "刚刚" and anything else gives "N分钟前".
			if (time < 60) {
				if (time == 0) {
					tv.setText("刚刚");
				} else {
					tv.setText(time + "分钟前");
				}
			} else {
				// Example: with the time now at 11:00, a message today at 09:05 gives time 115 and
				// sub_time 545, so it shows "09:05"; one yesterday at 22:30 gives sub_time -90 and
				// falls into the "昨天" branch.
				if (sub_time > 0 && sub_time < 24 * 60) {
					// Splits "yyyy-MM-dd HH:mm:ss" at the space and then at colons, keeping hour
					// and minute; a time part of 09:05:33 shows as "09:05".
					tv.setText(msgDateTime.split(" ")[1].split(":")[0] + ":"
							+ msgDateTime.split(" ")[1].split(":")[1]);
				} else if (-24 * 60 < sub_time && sub_time < 0) {
					tv.setText("昨天" + "  " + msgDateTime.split(" ")[1].split(":")[0]
							+ ":" + msgDateTime.split(" ")[1].split(":")[1]);
				} else {
					// Older messages show the full date when from an earlier year and month-day
					// otherwise. The parse reads the leading "yyyy-MM-dd HH:mm" and ignores the
					// trailing seconds; on a parse failure the text is left as it was.
					try {
						SimpleDateFormat time_all = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						SimpleDateFormat MM_dd_HH_mm = new SimpleDateFormat("MM-dd HH:mm");
						SimpleDateFormat year = new SimpleDateFormat("yyyy",
								Locale.getDefault());
						int int_current_year = Integer.valueOf(year.format(new Date()));
						int int_year = Integer.valueOf(year.format(time_all.parse(msgDateTime)));
						if(int_current_year > int_year){
							tv.setText(time_all.format(time_all.parse(msgDateTime)));
						} else {
							tv.setText(MM_dd_HH_mm.format(time_all.parse(msgDateTime)));
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// The text is cleared as well as hidden so a recycled row does not keep an old label.
			tv.setVisibility(View.GONE);
			tv.setText("");
		}
	}
}
