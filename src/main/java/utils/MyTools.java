package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Xml;
import android.widget.ImageView;

import app.MainApplication;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import entity.EntityMsg;
import entity.EntityMsgGif;
import entity.EntityMsgGifQuestion;
import entity.EntityMsgImage;
import entity.EntityMsgImageQuestion;
import entity.EntityMsgRouting;
import entity.EntityMsgRoutingCircle;
import entity.EntityMsgText;
import entity.EntityMsgTextQuestion;
import entity.EntityMsgVoice;
import entity.EntityMsgVoiceQuestion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;

/**
 * 文件说明：公共工具（消息解析、MD5、时间和距离显示、表情、下载、语音播放）
 */
public class MyTools {

	/** msg.what of the download handlers: 1 = the server answered, -1 = failed. */
	public static final int DOWNLOAD_OK = 1;
	public static final int DOWNLOAD_FAIL = -1;

	private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String str_requestNameDownload = "down.php";
	/** Face size in px when small icons are asked for; the face panel inserts 50×50. */
	private static final int FACE_SIZE_SMALL = 50;
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

	private static MyTools instance;
	private static final Map<String, Bitmap> faceCache = new HashMap<String, Bitmap>();

	/** Last down.php reply (always a JsonObject with "state"). */
	private JsonElement jsonDownloadReturn;

	// 语音播放：one player for every playMusic* call
	private MediaPlayer mPlayer;
	private ImageView playIcon;

	private MyTools() {
	}

	public static synchronized MyTools getInstance() {
		if (instance == null) {
			instance = new MyTools();
		}
		return instance;
	}

	/* ------------------------------------------------------------ 消息 */

	/**
	 * "10003@host/Android" → "10003". Null gives "".
	 */
	public static String getMessageHiid(String jid) {
		if (jid == null) {
			return "";
		}
		int at = jid.indexOf('@');
		if (at >= 0) {
			return jid.substring(0, at);
		}
		int slash = jid.indexOf('/');
		return slash >= 0 ? jid.substring(0, slash) : jid;
	}

	/**
	 * Builds the entity for a stored or received stanza. Gifs are always EntityMsgGif (category
	 * 4), because the chat adapters cast that category to it. Never returns null.
	 */
	public static EntityMsg getEntityMessageFromXML(String xml) {
		return buildEntityMsg(xml, false);
	}

	/**
	 * As getEntityMessageFromXML, but a question gif becomes EntityMsgGifQuestion so that its
	 * question fields are read (the message lists show getQuestion_Content()).
	 */
	public EntityMsg getWhichEntityMsgByXMLBody(String xml) {
		return buildEntityMsg(xml, true);
	}

	private static EntityMsg buildEntityMsg(String xml, boolean gifQuestion) {
		String str_xml = (xml == null) ? "" : xml;
		Set<String> tags = new HashSet<String>();
		boolean circle = scanTags(str_xml, tags);
		boolean question = tags.contains("question_id");

		EntityMsg msg;
		if (tags.contains("voice")) {
			msg = question ? new EntityMsgVoiceQuestion() : new EntityMsgVoice();
		} else if (tags.contains("gif")) {
			msg = (question && gifQuestion) ? new EntityMsgGifQuestion() : new EntityMsgGif();
		} else if (tags.contains("image")) {
			msg = question ? new EntityMsgImageQuestion() : new EntityMsgImage();
		} else if (tags.contains("Routing")) {
			msg = circle ? new EntityMsgRoutingCircle() : new EntityMsgRouting();
		} else {
			msg = question ? new EntityMsgTextQuestion() : new EntityMsgText();
		}
		try {
			msg.setAllMessage(str_xml);
		} catch (Exception e) {
			L.e("MyTools", "setAllMessage: " + e);
		}
		return msg;
	}

	/**
	 * Collects the element names of the stanza. Returns true when the first child of the
	 * MyExtension inside <Routing> is <blogid> (a circle notice).
	 */
	private static boolean scanTags(String xml, Set<String> tags) {
		boolean circle = false;
		try {
			XmlPullParser pull = Xml.newPullParser();
			pull.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
			boolean inRouting = false;
			boolean extSeen = false;
			boolean firstChild = false;
			int type = pull.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG) {
					String name = pull.getName();
					tags.add(name);
					if (firstChild) {
						firstChild = false;
						circle = "blogid".equals(name);
					}
					if ("Routing".equals(name)) {
						inRouting = true;
					} else if ("MyExtension".equals(name) && inRouting && !extSeen) {
						extSeen = true;
						firstChild = true;
					}
				} else if (type == XmlPullParser.END_TAG) {
					firstChild = false;
					if ("Routing".equals(pull.getName())) {
						inRouting = false;
					}
				}
				type = pull.next();
			}
		} catch (Exception e) {
			// keep the names read so far
		}
		return circle;
	}

	/* ------------------------------------------------------------ MD5 / 流 */

	/** Lower-case hex MD5 of the file; "" if it cannot be read. */
	public static String getMd5ByFile(File file) {
		if (file == null) {
			return "";
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				md5.update(buf, 0, len);
			}
			return toHex(md5.digest());
		} catch (Exception e) {
			L.e("MyTools", "getMd5ByFile: " + e);
			return "";
		} finally {
			closeQuietly(in);
		}
	}

	/** Lower-case hex MD5 (32 characters) of the UTF-8 bytes; "" for null. */
	public static String stringToMD5(String string) {
		if (string == null) {
			return "";
		}
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return toHex(md5.digest(string.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/** Reads the whole stream as UTF-8 and closes it. */
	public static String getStringFromInputStream(InputStream is) {
		if (is == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			L.e("MyTools", "getStringFromInputStream: " + e);
			return "";
		} finally {
			closeQuietly(is);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/** 是否有SD卡 */
	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/* ------------------------------------------------------------ 时间、距离 */

	private static Date parseDateTime(String str) {
		if (str == null) {
			return null;
		}
		String s = str.trim();
		String[] patterns = { DATETIME_PATTERN, "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String p : patterns) {
			SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.getDefault());
			sdf.setLenient(false);
			try {
				return sdf.parse(s);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" → 刚刚 / N分钟前 / N小时前 (today) / 昨天 HH:mm / MM-dd HH:mm (this
	 * year) / yyyy-MM-dd. Null gives ""; an unparsable text is returned as it is.
	 */
	public static String beautifulDateTime(String datetime) {
		if (datetime == null) {
			return "";
		}
		Date date = parseDateTime(datetime);
		if (date == null) {
			return datetime;
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		long minutes = (now.getTimeInMillis() - then.getTimeInMillis()) / 60000;

		if (minutes >= -1 && minutes < 1) {
			return "刚刚";
		}
		boolean sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
		boolean today = sameYear
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
		if (minutes > 0 && minutes < 60) {
			return minutes + "分钟前";
		}
		if (minutes > 0 && today) {
			return (minutes / 60) + "小时前";
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
			return "昨天 " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		}
		if (sameYear) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
	}

	/**
	 * Distance in km as text: "<0.1km", "0.5km", "12.3km", "150km". ""/null give "", other
	 * unparsable text is returned as it is.
	 */
	public String beautifulDistance(String km) {
		if (km == null || km.trim().length() == 0) {
			return "";
		}
		double d;
		try {
			d = Double.parseDouble(km.trim());
		} catch (NumberFormatException e) {
			return km;
		}
		if (Double.isNaN(d) || d < 0) {
			return "";
		}
		if (d < 0.1) {
			return "<0.1km";
		}
		if (d < 100) {
			return String.format(Locale.US, "%.1fkm", d);
		}
		return String.format(Locale.US, "%.0fkm", d);
	}

	/** 当前时间 "yyyy-MM-dd HH:mm:ss" */
	public String getDateTimeNow() {
		return new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault())
				.format(new Date());
	}

	/**
	 * Minutes a − b (truncated). An empty or unparsable value gives Long.MAX_VALUE, so a
	 * "stale after N minutes" check always refreshes.
	 */
	public Long getDateDiff(String a, String b) {
		Date da = parseDateTime(a);
		Date db = parseDateTime(b);
		if (da == null || db == null) {
			return Long.MAX_VALUE;
		}
		return (da.getTime() - db.getTime()) / 60000;
	}

	/** 男 → "1", 女 → "2", anything else → "". */
	public String getSexIDBySexName(String sexName) {
		if ("男".equals(sexName)) {
			return "1";
		} else if ("女".equals(sexName)) {
			return "2";
		}
		return "";
	}

	/* ------------------------------------------------------------ 表情 */

	/**
	 * Replaces every "[name]" face code found in the face map with its picture. small = true
	 * draws faces at the size the face panel inserts (50 px); false keeps the picture's own size.
	 * Null text gives an empty string.
	 */
	public static CharSequence convertNormalStringToSpannableString(
			Context context, String message, boolean small) {
		String text = (message == null) ? "" : message;
		SpannableString spannable = new SpannableString(text);
		Map<String, Integer> faceMap = MainApplication.getInstance().getFaceMap();
		if (context == null || faceMap == null || text.indexOf('[') < 0) {
			return spannable;
		}
		Matcher matcher = FACE_PATTERN.matcher(text);
		while (matcher.find()) {
			Integer resId = faceMap.get(matcher.group());
			if (resId == null || resId == 0) {
				continue;
			}
			Bitmap bitmap = getFaceBitmap(context, resId, small);
			if (bitmap != null) {
				spannable.setSpan(new ImageSpan(context, bitmap), matcher.start(),
						matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	private static Bitmap getFaceBitmap(Context context, int resId, boolean small) {
		String key = resId + (small ? "_s" : "_l");
		synchronized (faceCache) {
			Bitmap cached = faceCache.get(key);
			if (cached != null && !cached.isRecycled()) {
				return cached;
			}
		}
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			if (bitmap != null && small) {
				bitmap = Bitmap.createScaledBitmap(bitmap, FACE_SIZE_SMALL,
						FACE_SIZE_SMALL, true);
			}
		} catch (Exception e) {
			L.e("MyTools", "face " + resId + ": " + e);
			return null;
		}
		if (bitmap != null) {
			synchronized (faceCache) {
				faceCache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	/* ------------------------------------------------------------ 下载 */

	public JsonElement getJsonDownloadReturn() {
		return jsonDownloadReturn;
	}

	/**
	 * POST down.php {validator, body:{attuid}}. The reply is kept for getJsonDownloadReturn()
	 * and also sent as msg.obj (a JsonObject). A failure or malformed reply is given as
	 * {"state":"-1"}, so every handler sees a "state".
	 */
	public void downLoadFileByAttuid(String attuid, Handler handler, Context context) {
		postDown(attuid, handler, context);
	}

	/** The same down.php call; the handlers read phosmall/phobig from msg.obj. */
	public void downLoadImageByAttuid(String attuid, Handler handler, Context context) {
		postDown(attuid, handler, context);
	}

	private void postDown(final String attuid, final Handler handler, Context context) {
		final Context ctx = (context != null) ? context : MainApplication.getInstance();
		String str_server = SharedPreferencesUtil.getPrefString(ctx, "URL", "", "ipconfig");
		RequestParams params = new RequestParams();
		params.put("args", getDownloadJsonArgs(attuid, ctx));
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		L.i("serverURL", str_server + str_requestNameDownload);
		client.post(str_server + str_requestNameDownload, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						JsonObject reply = null;
						try {
							String str_jsonReturn = new String(responseBody, "UTF-8");
							L.i("rbody", str_jsonReturn);
							JsonElement je = new JsonParser().parse(str_jsonReturn);
							if (isDownReply(je)) {
								reply = je.getAsJsonObject();
							}
						} catch (Exception e) {
							L.e("MyTools", "down.php: " + e);
						}
						deliverDown(reply, handler);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						L.e("MyTools", "down.php failed: " + statusCode);
						deliverDown(null, handler);
					}
				});
	}

	/** An object with "state"; a "200" one must also have body[0] as an object. */
	private static boolean isDownReply(JsonElement je) {
		if (je == null || !je.isJsonObject()) {
			return false;
		}
		JsonObject jo = je.getAsJsonObject();
		JsonElement state = jo.get("state");
		if (state == null || !state.isJsonPrimitive()) {
			return false;
		}
		if (!"200".equals(state.getAsString())) {
			return true;
		}
		JsonElement body = jo.get("body");
		if (body == null || !body.isJsonArray()) {
			return false;
		}
		JsonArray ary = body.getAsJsonArray();
		return ary.size() > 0 && ary.get(0).isJsonObject();
	}

	/**
	 * Stores the reply and tells the handler. When already on the handler's thread the message
	 * is handled at once, so the handler reads this reply and not that of a later download.
	 */
	private void deliverDown(JsonObject reply, Handler handler) {
		boolean ok = reply != null;
		if (!ok) {
			reply = new JsonObject();
			reply.addProperty("state", "-1");
		}
		jsonDownloadReturn = reply;
		if (handler == null) {
			return;
		}
		Message msg = handler.obtainMessage(ok ? DOWNLOAD_OK : DOWNLOAD_FAIL, reply);
		if (handler.getLooper() == Looper.myLooper()) {
			handler.dispatchMessage(msg);
		} else {
			handler.sendMessage(msg);
		}
	}

	/** The args of a down.php request for the attachment, with the stored user's validator. */
	static String getDownloadJsonArgs(String attuid, Context context) {
		Map<String, Object> validator = new HashMap<String, Object>();
		validator.put("uid", SharedPreferencesUtil.getPrefString(context, "uid", "", "uid"));
		validator.put("uname", SharedPreferencesUtil.getPrefString(context, "uname", "", "userinfo"));
		validator.put("pwd", SharedPreferencesUtil.getPrefString(context, "pwd", "", "userinfo"));
		validator.put("uguid", SharedPreferencesUtil.getPrefString(context, "uguid", "", "guid"));

		Map<String, Object> body = new HashMap<String, Object>();
		body.put("attuid", attuid);

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("validator", validator);
		args.put("body", body);
		return new Gson().toJson(args);
	}

	/**
	 * GET str_server + filePath and save it as localFile. Only on success is the handler told:
	 * msg.what = fileType, msg.obj = localFile (the callers then play the file).
	 */
	public void downLoadFileByFilePath2(String filePath, final int fileType,
			final String localFile, final Handler handler) {
		if (filePath == null || localFile == null) {
			return;
		}
		String str_server = SharedPreferencesUtil.getPrefString(
				MainApplication.getInstance(), "URL", "", "ipconfig");
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		client.get(str_server + filePath, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (responseBody == null || responseBody.length == 0) {
					return;
				}
				if (writeFile(localFile, responseBody) && handler != null) {
					handler.sendMessage(handler.obtainMessage(fileType, localFile));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				L.e("MyTools", "download failed: " + statusCode);
			}
		});
	}

	/** Writes through a temporary file, so a failed write leaves no half file behind. */
	static boolean writeFile(String path, byte[] data) {
		File file = new File(path);
		File tmp = new File(path + ".tmp");
		FileOutputStream fout = null;
		try {
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			fout = new FileOutputStream(tmp);
			fout.write(data);
			fout.flush();
			fout.close();
			fout = null;
			if (file.exists()) {
				file.delete();
			}
			if (!tmp.renameTo(file)) {
				tmp.delete();
				return false;
			}
			return true;
		} catch (IOException e) {
			L.e("MyTools", "writeFile: " + e);
			closeQuietly(fout);
			tmp.delete();
			return false;
		}
	}

	/* ------------------------------------------------------------ 语音播放 */

	/** Plays a local clip; handler (may be null) is told when it ends or cannot play. */
	public void playMusic(String path, Handler handler) {
		startPlay(path, null, handler);
	}

	/**
	 * Plays a local clip and animates the icon's background AnimationDrawable. done is told when
	 * the clip ends or cannot play, not when playStop2 stops it. position is not used here: the
	 * callers keep it themselves.
	 */
	public void playMusic2(String path, String position, ImageView icon, Handler done) {
		startPlay(path, icon, done);
	}

	/** As playMusic; handler is told when the clip ends or cannot play. */
	public void playMusic3(String path, Handler handler) {
		startPlay(path, null, handler);
	}

	/** Stops playback without telling any handler. */
	public void playStop() {
		stopPlayer();
	}

	/** Stops playback and the icon animation without telling the done handler. */
	public void playStop2() {
		stopPlayer();
	}

	private void startPlay(String path, final ImageView icon, final Handler done) {
		stopPlayer();
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		}
		final MediaPlayer player = mPlayer;
		try {
			player.reset();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					playFinished(icon, done);
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					playFinished(icon, done);
					return true;
				}
			});
			player.setDataSource(path);
			player.prepare();
			player.start();
			playIcon = icon;
			setIconAnimation(icon, true);
		} catch (Exception e) {
			L.e("MyTools", "play " + path + ": " + e);
			playFinished(icon, done);
		}
	}

	private void playFinished(ImageView icon, Handler done) {
		setIconAnimation(icon, false);
		if (playIcon == icon) {
			playIcon = null;
		}
		try {
			if (mPlayer != null) {
				mPlayer.reset();
			}
		} catch (Exception e) {
			// ignore
		}
		if (done != null) {
			done.sendEmptyMessage(0);
		}
	}

	private void stopPlayer() {
		if (mPlayer != null) {
			try {
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}
				// drops the listeners' pending state; the next play sets new ones
				mPlayer.reset();
			} catch (Exception e) {
				L.e("MyTools", "stop: " + e);
			}
		}
		setIconAnimation(playIcon, false);
		playIcon = null;
	}

	private static void setIconAnimation(ImageView icon, boolean run) {
		if (icon == null) {
			return;
		}
		Drawable bg = icon.getBackground();
		if (!(bg instanceof AnimationDrawable)) {
			bg = icon.getDrawable();
		}
		if (bg instanceof AnimationDrawable) {
			AnimationDrawable anim = (AnimationDrawable) bg;
			if (run) {
				anim.stop();
				anim.start();
			} else {
				anim.stop();
				anim.selectDrawable(0);
			}
		}
	}
}
