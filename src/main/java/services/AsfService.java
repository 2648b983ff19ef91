package services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import app.MainApplication;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import db.ChatProvider;

import delegate.IConnectionStatusCallback;

import entity.EntityMsg;
import entity.EntityMsgRoutingCircle;
import entity.HiChatMessage;
import entity.UserFriend;

import java.io.StringReader;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.xmlpull.v1.XmlPullParser;

import utils.L;
import utils.MessageUtil;
import utils.MyTools;
import utils.SharedPreferencesUtil;

/**
 * The chat service: logs in to the PHP server and to XMPP, sends and stores messages, and reports
 * the connection state to the one bound screen that registered for it.
 * States: 1 connecting, 0 logged in, -1 the PHP server refused the credentials, 2 any other
 * failure. Callbacks always run on the main thread.
 */
public class AsfService extends BaseService implements XXBroadcastReceiver.EventHandler {
	private static final String TAG = "AsfService";

	private static final String LOGIN_ACTION = "com.yonchat.action.LOGIN";

	private static final int CONNECTED = 0;
	private static final int CONNECTING = 1;
	private static final int LOGIN_FAILED = -1;
	private static final int DISCONNECTED = 2;
	/** Nothing tried yet, or logged out. Never reported. */
	private static final int IDLE = 3;

	private static final int PORT = 5222;
	private static final String RESOURCE = "Android";
	/** Children of a message inherit the stream's namespace. */
	private static final String NS_CLIENT = "jabber:client";
	private static final Uri URI_QUESTION_RECEIVED = Uri.parse("content://"
			+ ChatProvider.AUTHORITY + "/" + ChatProvider.TABLE_NAME_QUESTION + "_update_received");
	private static final Uri URI_QUESTION_UNRECEIVED = Uri.parse("content://"
			+ ChatProvider.AUTHORITY + "/" + ChatProvider.TABLE_NAME_QUESTION + "_select_unreceived");
	private static final long RETRY_MIN = 2000;
	private static final long RETRY_MAX = 60000;
	private static final String AUTH_REFUSED = "聊天服务器登录失败：账号或密码错误";

	static {
		// Keep MyExtension and Routing as received: Smack's default parsing drops empty children
		// and flattens Routing with its attributes.
		RawProvider raw = new RawProvider();
		ProviderManager.addExtensionProvider("MyExtension", NS_CLIENT, raw);
		ProviderManager.addExtensionProvider("Routing", NS_CLIENT, raw);
	}

	private final IBinder mBinder = new XXBinder();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/** Connects, logs in and resends, one job at a time; also times the retries. */
	private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
	private XXBroadcastReceiver mNetReceiver;

	/** The uid whose db this service had ChatProvider open. */
	private static volatile String sDbUser;

	private volatile XMPPTCPConnection mConnection;
	/** uid and password of mConnection's login. Written on the executor only. */
	private volatile String mUser, mPwd;

	// The fields below are used on the main thread only.
	private IConnectionStatusCallback mCallback;
	private int mState = IDLE;
	private String mReason = "";
	/** Number of the last report, of the last one a screen got, and of the last the current screen got. */
	private int mSeq, mSeenSeq, mCallbackSeq;
	/** Number of the current login; results of older ones are dropped. */
	private volatile int mAttempt;
	private boolean mLoggingIn;
	/** The running login is a background retry that reports nothing but its success. */
	private boolean mQuiet;
	/** Log in again with the stored account after a drop or a network change. */
	private boolean mWantOnline;
	private long mRetryDelay = RETRY_MIN;
	private ScheduledFuture<?> mRetryTimer;

	public class XXBinder extends Binder {
		public AsfService getService() {
			return AsfService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		XXBroadcastReceiver.mListeners.add(this);
		// Receivers in the manifest no longer get CONNECTIVITY_ACTION on recent Android.
		mNetReceiver = new XXBroadcastReceiver();
		registerReceiver(mNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The login screen starts the service with LOGIN_ACTION and calls LoginPHPServer itself.
		// Any other start (splash, boot, a restart with no intent) logs in with the stored account.
		if (intent == null || !LOGIN_ACTION.equals(intent.getAction())) {
			autoLogin();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		super.onBind(intent);
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mCallback = null;
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		XXBroadcastReceiver.mListeners.remove(this);
		try {
			unregisterReceiver(mNetReceiver);
		} catch (IllegalArgumentException e) {
		}
		logout();
		mCallback = null;
		mExecutor.shutdown();
		super.onDestroy();
	}

	/* ------------------------------------------------------------ 状态回调 */

	/**
	 * One slot. The screen gets the current state at once when logged in or logging in, or the
	 * last failure if no screen has seen it.
	 */
	public void registerConnectionStatusCallback(IConnectionStatusCallback cb) {
		mCallback = cb;
		boolean show = mState == CONNECTED || mState == CONNECTING
				|| (mState != IDLE && mSeenSeq < mSeq);
		mCallbackSeq = show ? mSeq - 1 : mSeq;
		if (show) {
			post(mSeq, mState, mReason);
		}
	}

	public void unRegisterConnectionStatusCallback() {
		mCallback = null;
	}

	private void report(int state, String reason) {
		mState = state;
		mReason = reason == null ? "" : reason;
		post(++mSeq, state, mReason);
	}

	private void post(final int seq, final int state, final String reason) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				IConnectionStatusCallback cb = mCallback;
				if (cb == null || seq <= mCallbackSeq) {
					return;
				}
				mCallbackSeq = seq;
				mSeenSeq = Math.max(mSeenSeq, seq);
				cb.connectionStatusChanged(state, reason);
			}
		});
	}

	private boolean onMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/* ------------------------------------------------------------ 登录 */

	public boolean isAuthenticated() {
		XMPPTCPConnection conn = mConnection;
		return conn != null && conn.isAuthenticated();
	}

	/** Logs in to the PHP server (profile into prefs), then to XMPP. Called by the login screen. */
	public void LoginPHPServer(final String uname, final String pwd) {
		if (!onMainThread()) {
			mMainHandler.post(new Runnable() {
				public void run() {
					LoginPHPServer(uname, pwd);
				}
			});
			return;
		}
		phpLogin(uname, pwd, false);
	}

	/** XMPP login. A call while a login runs waits for that one. */
	public void Login(final String uid, final String pwd) {
		if (!onMainThread()) {
			mMainHandler.post(new Runnable() {
				public void run() {
					Login(uid, pwd);
				}
			});
			return;
		}
		if (mLoggingIn) {
			makeHeard();
			return;
		}
		if (isAuthenticated() && TextUtils.equals(uid, mUser)) {
			report(CONNECTED, "");
			return;
		}
		mWantOnline = true;
		xmppLogin(uid, pwd, ++mAttempt, false);
	}

	/** Start by the splash or at boot: the PHP login with the stored account; failures are 2. */
	private void autoLogin() {
		String uname = pref("uname", "userinfo");
		String pwd = pref("pwd", "userinfo");
		if (mLoggingIn) {
			makeHeard();
		} else if (isAuthenticated() && TextUtils.equals(pref("uid", "uid"), mUser)) {
			report(CONNECTED, "");
		} else if (TextUtils.isEmpty(uname) || TextUtils.isEmpty(pwd)) {
			report(DISCONNECTED, "请先登录");
		} else {
			phpLogin(uname, pwd, true);
		}
	}

	/** A quiet retry is running and someone now waits for it: report it like any login. */
	private void makeHeard() {
		if (mQuiet) {
			mQuiet = false;
			report(CONNECTING, "");
		}
	}

	private void phpLogin(final String uname, final String pwd, final boolean auto) {
		final int attempt = ++mAttempt;
		mLoggingIn = true;
		mQuiet = false;
		// A person typing an account: no retries with the stored one until this login succeeds.
		mWantOnline = auto;
		cancelRetry();
		report(CONNECTING, "");
		String server = pref("URL", "ipconfig");
		if (TextUtils.isEmpty(server)) {
			loginFailed(attempt, DISCONNECTED, "服务器地址未知");
			return;
		}
		JsonObject args = new JsonObject();
		args.addProperty("uname", uname);
		args.addProperty("pwd", pwd);
		RequestParams params = new RequestParams();
		params.put("args", args.toString());
		MainApplication.getInstance().getAsyncHttpClient().post(server + "login.php", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						if (attempt == mAttempt) {
							phpReply(attempt, responseBody, uname, pwd, auto);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						L.e(TAG, "login.php: " + error);
						loginFailed(attempt, DISCONNECTED, "网络连接失败，请检查网络");
					}
				});
	}

	private void phpReply(int attempt, byte[] responseBody, String uname, String pwd, boolean auto) {
		JsonObject body;
		String state, desc;
		try {
			JsonObject reply = new JsonParser().parse(new String(responseBody, "UTF-8")).getAsJsonObject();
			state = str(reply, "state");
			desc = str(reply, "desc");
			body = "200".equals(state) ? reply.getAsJsonObject("body") : null;
		} catch (Exception e) {
			L.e(TAG, "login.php reply: " + e);
			loginFailed(attempt, DISCONNECTED, "服务器返回数据有误");
			return;
		}
		if (body == null) {
			if (TextUtils.isEmpty(desc)) {
				desc = "登录失败";
			}
			mWantOnline = false;
			loginFailed(attempt, auto ? DISCONNECTED : LOGIN_FAILED, desc);
			return;
		}
		String uid = str(body, "uid");
		String xmppPwd = TextUtils.isEmpty(str(body, "pwd")) ? pwd : str(body, "pwd");
		String loginName = TextUtils.isEmpty(str(body, "uname")) ? uname : str(body, "uname");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		SharedPreferencesUtil.setPrefString(this, map, "uid");
		map.clear();
		map.put("uguid", str(body, "uguid"));
		SharedPreferencesUtil.setPrefString(this, map, "guid");
		map.clear();
		map.put("uname", loginName);
		map.put("pwd", xmppPwd);
		SharedPreferencesUtil.setPrefString(this, map, "userinfo");
		map.clear();
		for (String key : new String[] { "username", "usex", "headSmall", "headAttuid", "ucover",
				"tid", "tagName" }) {
			map.put(key, str(body, key));
		}
		SharedPreferencesUtil.setPrefString(this, map, "personal");
		xmppLogin(uid, xmppPwd, attempt, false);
	}

	private void loginFailed(int attempt, int state, String reason) {
		if (attempt != mAttempt) {
			return;
		}
		mLoggingIn = false;
		boolean quiet = mQuiet;
		mQuiet = false;
		if (!quiet || mState != DISCONNECTED) {
			report(state, reason);
		}
		scheduleRetry();
	}

	private void xmppLogin(final String uid, final String pwd, final int attempt, boolean quiet) {
		if (mExecutor.isShutdown()) {
			// Called on a destroyed service.
			return;
		}
		mLoggingIn = true;
		mQuiet = quiet;
		cancelRetry();
		if (!quiet && mState != CONNECTING) {
			report(CONNECTING, "");
		}
		final String host = pref("ip_39", "ipconfig");
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				String result;
				try {
					result = connectAndLogin(host, uid, pwd, attempt);
				} catch (RuntimeException e) {
					L.e(TAG, "xmpp login: " + e);
					result = "无法连接聊天服务器";
				}
				final String error = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						xmppResult(attempt, error);
					}
				});
				if (error == null) {
					resendUnreceived();
				}
			}
		});
	}

	/** Runs on the executor. Returns null when logged in, else a readable reason. */
	private String connectAndLogin(String host, String uid, String pwd, int attempt) {
		if (TextUtils.isEmpty(host) || TextUtils.isEmpty(uid)) {
			return "聊天服务器地址或账号未知";
		}
		XMPPTCPConnection conn = mConnection;
		if (conn != null && conn.isAuthenticated() && uid.equals(mUser) && TextUtils.equals(pwd, mPwd)
				&& host.equals(conn.getHost())) {
			return null;
		}
		if (conn != null) {
			mConnection = null;
			close(conn);
		}
		ConnectionConfiguration config = new ConnectionConfiguration(host, PORT, host);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// The service reconnects by itself (onConnectionLost, onNetChange).
		config.setReconnectionAllowed(false);
		conn = new XMPPTCPConnection(config);
		conn.addConnectionListener(new Listener(conn));
		conn.addPacketListener(mPacketListener, new PacketTypeFilter(Message.class));
		DeliveryReceiptManager.getInstanceFor(conn).enableAutoReceipts();
		try {
			conn.connect();
			// Offline messages arrive right after login and are written into this user's db
			// (opened once per user: every createmOpenHelper opens the file anew).
			String dbUser = pref("uid", "uid");
			if (!dbUser.equals(sDbUser)) {
				if (ChatProvider.getInstance() == null) {
					// Has the provider created if nothing has used it yet.
					getContentResolver().getType(ChatProvider.CONTENT_URI);
				}
				ChatProvider.getInstance().createmOpenHelper();
				sDbUser = dbUser;
			}
			conn.login(uid, pwd, RESOURCE);
			if (attempt != mAttempt) {
				// Logged out or superseded meanwhile.
				close(conn);
				return "cancelled";
			}
			mUser = uid;
			mPwd = pwd;
			mConnection = conn;
			return null;
		} catch (SASLErrorException e) {
			L.e(TAG, "xmpp login: " + e);
			close(conn);
			return AUTH_REFUSED;
		} catch (Exception e) {
			L.e(TAG, "xmpp connect: " + e);
			close(conn);
			return "无法连接聊天服务器";
		}
	}

	private void xmppResult(int attempt, String error) {
		if (attempt != mAttempt) {
			return;
		}
		if (error != null) {
			if (AUTH_REFUSED.equals(error)) {
				mWantOnline = false;
			}
			loginFailed(attempt, DISCONNECTED, error);
			return;
		}
		mLoggingIn = false;
		mQuiet = false;
		mWantOnline = true;
		mRetryDelay = RETRY_MIN;
		MainApplication.setService(this);
		report(CONNECTED, "");
	}

	private void close(final XMPPTCPConnection conn) {
		try {
			conn.disconnect();
		} catch (Exception e) {
			L.e(TAG, "disconnect: " + e);
		}
	}

	/** Disconnects and stops reconnecting; the caller then stops the service. */
	public void logout() {
		mWantOnline = false;
		mLoggingIn = false;
		mQuiet = false;
		mAttempt++;
		cancelRetry();
		mState = IDLE;
		mSeenSeq = mSeq;
		final XMPPTCPConnection conn = mConnection;
		mConnection = null;
		if (conn != null && !mExecutor.isShutdown()) {
			mExecutor.execute(new Runnable() {
				public void run() {
					close(conn);
				}
			});
		}
		if (MainApplication.getService() == this) {
			MainApplication.setService(null);
		}
	}

	/* ------------------------------------------------------------ 重连 */

	private final Runnable mRetry = new Runnable() {
		@Override
		public void run() {
			retryNow();
		}
	};

	/** Logs in again with the stored uid and password, reporting only a success. */
	private void retryNow() {
		String uid = pref("uid", "uid");
		String pwd = pref("pwd", "userinfo");
		if (!mWantOnline || mLoggingIn || isAuthenticated() || !reconnectAllowed()
				|| TextUtils.isEmpty(uid) || TextUtils.isEmpty(pwd)) {
			return;
		}
		xmppLogin(uid, pwd, ++mAttempt, true);
	}

	private void scheduleRetry() {
		if (!mWantOnline || !reconnectAllowed()) {
			return;
		}
		cancelRetry();
		// Timed on the executor (real time), then run on the main thread.
		mRetryTimer = mExecutor.schedule(new Runnable() {
			public void run() {
				mMainHandler.post(mRetry);
			}
		}, mRetryDelay, TimeUnit.MILLISECONDS);
		mRetryDelay = Math.min(mRetryDelay * 2, RETRY_MAX);
	}

	private void cancelRetry() {
		mMainHandler.removeCallbacks(mRetry);
		if (mRetryTimer != null) {
			mRetryTimer.cancel(false);
			mRetryTimer = null;
		}
	}

	private boolean reconnectAllowed() {
		return Boolean.valueOf(SharedPreferencesUtil.getPrefString(this, "reconnect", "true", "config"));
	}

	@Override
	public void onNetChange() {
		mRetryDelay = RETRY_MIN;
		retryNow();
	}

	private class Listener extends AbstractConnectionListener {
		private final XMPPTCPConnection conn;

		Listener(XMPPTCPConnection conn) {
			this.conn = conn;
		}

		@Override
		public void connectionClosedOnError(final Exception e) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					onConnectionLost(conn, e);
				}
			});
		}
	}

	private void onConnectionLost(XMPPTCPConnection conn, Exception e) {
		if (conn != mConnection) {
			return;
		}
		L.e(TAG, "connection lost: " + e);
		if (e instanceof XMPPException.StreamErrorException && "conflict".equals(
				((XMPPException.StreamErrorException) e).getStreamError().getCode())) {
			// Another login with this account took over: do not fight it.
			mWantOnline = false;
			report(DISCONNECTED, "账号已在别处登录");
			return;
		}
		report(DISCONNECTED, "与聊天服务器的连接已断开");
		if (!mLoggingIn) {
			scheduleRetry();
		}
	}

	/* ------------------------------------------------------------ 发送 */

	/**
	 * Sends a message the caller has already stored (state 1, received 0), and fills that row's
	 * name and head from the friend. Unsent rows go out after the next login.
	 */
	public void sendMessage(EntityMsg entityMsg, UserFriend userFriend) {
		Message packet = entityMsg.getPacket();
		if (packet == null) {
			return;
		}
		String siID = entityMsg.getMessageID() != null ? entityMsg.getMessageID()
				: packet.getPacketID();
		if (userFriend != null) {
			ContentValues values = new ContentValues();
			values.put("name", userFriend.getUfName());
			values.put("uhead", userFriend.getUfPhoto());
			Uri uri = entityMsg.getQuestion_id() == null ? ChatProvider.CONTENT_URI
					: ChatProvider.CONTENT_URI_QUESTION;
			try {
				getContentResolver().update(uri, values, "siID=? AND state='1'", new String[] { siID });
			} catch (Exception e) {
				L.e(TAG, "sendMessage update: " + e);
			}
		}
		sendMessage2(packet);
	}

	/** Sends a chat message as it is, with a receipt request so its row can be marked received. */
	public void sendMessage2(Message msg) {
		if (!DeliveryReceiptManager.hasDeliveryReceiptRequest(msg)) {
			DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
		}
		sendMessage3(msg);
	}

	public void sendMessage3(Packet packet) {
		XMPPTCPConnection conn = mConnection;
		if (conn == null || !conn.isAuthenticated()) {
			L.i(TAG, "not logged in, not sent: " + packet.getPacketID());
			return;
		}
		try {
			conn.sendPacket(packet);
		} catch (Exception e) {
			L.e(TAG, "send: " + e);
		}
	}

	/** Runs on the executor after a login: sends again the stored XML of unreceived rows. */
	private void resendUnreceived() {
		for (Uri uri : new Uri[] { ChatProvider.CONTENT_URI_SELECT_UNRECEIVEDMSG, URI_QUESTION_UNRECEIVED }) {
			Cursor c = null;
			try {
				c = getContentResolver().query(uri, null, null, null, null);
				while (c != null && c.moveToNext()) {
					String xml = c.getString(c.getColumnIndex("body"));
					// An image row waits for its upload, which sends the message itself.
					if (TextUtils.isEmpty(xml) || xml.contains("<image></image>") || xml.contains("<image/>")) {
						continue;
					}
					xml = xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "").trim();
					if (!xml.contains("urn:xmpp:receipts") && xml.endsWith("</message>")) {
						xml = xml.substring(0, xml.length() - 10)
								+ "<request xmlns='urn:xmpp:receipts'/></message>";
					}
					sendMessage3(new RawPacket(xml));
				}
			} catch (Exception e) {
				L.e(TAG, "resend: " + e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}

	/** A stanza sent as stored. */
	private static class RawPacket extends Packet {
		private final String xml;

		RawPacket(String xml) {
			this.xml = xml;
		}

		@Override
		public CharSequence toXML() {
			return xml;
		}
	}

	/* ------------------------------------------------------------ 接收 */

	/** Runs on Smack's listener thread, one message at a time. */
	private final PacketListener mPacketListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			try {
				receive((Message) packet);
			} catch (Exception e) {
				L.e(TAG, "receive: " + e);
			}
		}
	};

	private void receive(Message packet) {
		if (packet.getType() == Message.Type.error) {
			L.e(TAG, "error message: " + packet.toXML());
			return;
		}
		if (packet.getPacketID() == null) {
			packet.setPacketID(Packet.nextID());
		}
		String xml = packet.toXML().toString();
		String from = packet.getFrom();
		L.i(TAG, "received: " + xml);
		switch (MessageUtil.getMessageType(packet)) {
		case MessageUtil.MESSAGETYPE_RECEIVED:
			markReceived(MessageUtil.getReceivedMsgID(packet));
			break;
		case MessageUtil.MESSAGETYPE_MESSAGE:
			storeChat(packet.getPacketID(), from, xml, "0");
			break;
		case MessageUtil.MESSAGETYPE_GROUP:
			storeChat(packet.getPacketID(), from, xml, "1");
			break;
		case MessageUtil.MESSAGETYPE_QUESTION:
			storeQuestion(packet.getPacketID(), from, xml);
			break;
		case MessageUtil.MESSAGETYPE_CIRCLE:
			storeCircle(packet.getPacketID(), xml);
			break;
		default:
			break;
		}
	}

	private void markReceived(String id) {
		if (id == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("received", "1");
		String[] args = new String[] { id };
		getContentResolver().update(ChatProvider.CONTENT_URI_UPDATE_MESSAGE_RECEIVED, values, "siID=?", args);
		getContentResolver().update(URI_QUESTION_RECEIVED, values, "siID=?", args);
	}

	/** tb_message; a message resent by its sender is stored once. */
	private void storeChat(String id, String from, String xml, String isGroup) {
		String hiid = MyTools.getMessageHiid(from);
		if (stored(ChatProvider.CONTENT_URI, id, hiid)) {
			return;
		}
		EntityMsg msg = MyTools.getEntityMessageFromXML(xml);
		msg.setyUID(hiid);
		msg.setDatetime(MyTools.getInstance().getDateTimeNow());
		msg.setIsGroup(isGroup);
		msg.setQuestion_id(null);
		new HiChatMessage(msg, 0);
		notifySender(from, xml);
	}

	/** tb_question (the question chat) and tb_question_information (the messages centre). */
	private void storeQuestion(String id, String from, String xml) {
		String hiid = MyTools.getMessageHiid(from);
		if (stored(ChatProvider.CONTENT_URI_QUESTION, id, hiid)) {
			return;
		}
		EntityMsg msg = MyTools.getInstance().getWhichEntityMsgByXMLBody(xml);
		msg.setyUID(hiid);
		msg.setDatetime(MyTools.getInstance().getDateTimeNow());
		// Not every question class reads all three.
		if (msg.getQuestion_id() == null) {
			msg.setQuestion_id(firstText(xml, "question_id"));
		}
		if (msg.getQuestion_uid() == null) {
			msg.setQuestion_uid(firstText(xml, "question_uid"));
		}
		if (msg.getIsQuestionPush() == null) {
			msg.setIsQuestionPush(firstText(xml, "isquestion_push"));
		}
		new HiChatMessage(msg, 0);
		ContentResolver resolver = getContentResolver();
		Cursor c = resolver.query(ChatProvider.CONTENT_URI_QUESTION, null, "siID=? AND hi_id=? AND state='0'",
				new String[] { id, hiid }, null);
		try {
			if (c != null && c.moveToLast()) {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, values);
				values.remove("_id");
				resolver.insert(ChatProvider.CONTENT_URI_QUESTION_INFORMATION, values);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		notifySender(from, xml);
	}

	/** tb_circle: praise (type 0) and comment (type 1) notices from 10003. */
	private void storeCircle(String id, String xml) {
		EntityMsgRoutingCircle msg = new EntityMsgRoutingCircle();
		msg.setAllMessage(xml);
		String blogid = msg.getCircle_id() != null ? msg.getCircle_id() : firstText(xml, "blogid");
		ContentValues values = new ContentValues();
		values.put("hi_id", "10003");
		values.put("name", msg.getUsername());
		values.put("uhead", msg.getUhead());
		values.put("body", xml);
		values.put("times", MyTools.getInstance().getDateTimeNow());
		values.put("state", "0");
		values.put("read_state", "0");
		values.put("download", "0");
		values.put("siID", id);
		values.put("sendtimes", "1");
		values.put("received", "0");
		values.put("circle_id", blogid == null ? "0" : blogid);
		values.put("circle_type", msg.getRouting_type() == null ? "0" : msg.getRouting_type());
		// The uid of whoever praised or commented.
		values.put("circle_pid", TextUtils.isEmpty(msg.getRouting_from()) ? "0" : msg.getRouting_from());
		getContentResolver().insert(ChatProvider.CONTENT_URI_CIRCLE, values);
	}

	private boolean stored(Uri uri, String id, String hiid) {
		Cursor c = getContentResolver().query(uri, new String[] { "_id" },
				"siID=? AND hi_id=? AND state='0'", new String[] { id, hiid }, null);
		try {
			return c != null && c.getCount() > 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private void notifySender(String from, String xml) {
		try {
			notifyClient(from, xml, true);
		} catch (Exception e) {
			L.e(TAG, "notify: " + e);
		}
	}

	/* ------------------------------------------------------------ 工具 */

	private String pref(String key, String file) {
		return SharedPreferencesUtil.getPrefString(this, key, "", file);
	}

	/** A JSON member as a string; "" when missing or null. */
	private static String str(JsonObject obj, String key) {
		JsonElement e = obj == null ? null : obj.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** Text of the first element with this name, or null. */
	private static String firstText(String xml, String tag) {
		try {
			XmlPullParser pull = Xml.newPullParser();
			pull.setInput(new StringReader(xml));
			for (int type = pull.getEventType(); type != XmlPullParser.END_DOCUMENT; type = pull.next()) {
				if (type == XmlPullParser.START_TAG && tag.equals(pull.getName())) {
					return pull.nextText();
				}
			}
		} catch (Exception e) {
			L.e(TAG, "firstText: " + e);
		}
		return null;
	}

	/** An extension that writes back the XML it was parsed from. */
	private static class RawExtension implements PacketExtension {
		private final String name;
		private final String xml;

		RawExtension(String name, String xml) {
			this.name = name;
			this.xml = xml;
		}

		@Override
		public String getElementName() {
			return name;
		}

		@Override
		public String getNamespace() {
			return NS_CLIENT;
		}

		@Override
		public CharSequence toXML() {
			return xml;
		}
	}

	/** Copies the element the parser stands on, children, empty ones and attributes included. */
	private static class RawProvider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			String name = parser.getName();
			StringBuilder sb = new StringBuilder();
			java.util.ArrayDeque<String> ns = new java.util.ArrayDeque<String>();
			ns.push(NS_CLIENT);
			while (true) {
				int event = parser.getEventType();
				if (event == XmlPullParser.START_TAG) {
					sb.append('<').append(qName(parser.getPrefix(), parser.getName()));
					String namespace = parser.getNamespace() == null ? "" : parser.getNamespace();
					if (!namespace.equals(ns.peek())) {
						sb.append(parser.getPrefix() == null ? " xmlns" : " xmlns:" + parser.getPrefix());
						sb.append("='").append(escape(namespace)).append('\'');
					}
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						sb.append(' ').append(qName(parser.getAttributePrefix(i), parser.getAttributeName(i)))
								.append("='").append(escape(parser.getAttributeValue(i))).append('\'');
					}
					if (parser.isEmptyElementTag()) {
						// Written as the sender's Smack writes an empty value (<x></x>), which the
						// app splices into (e.g. <local_image_path>); servers send it as <x/>.
						sb.append("></").append(qName(parser.getPrefix(), parser.getName())).append('>');
						parser.next();
						if (ns.size() == 1) {
							break;
						}
					} else {
						sb.append('>');
						ns.push(namespace);
					}
				} else if (event == XmlPullParser.END_TAG) {
					sb.append("</").append(qName(parser.getPrefix(), parser.getName())).append('>');
					ns.pop();
					if (ns.size() == 1) {
						break;
					}
				} else if (event == XmlPullParser.TEXT) {
					sb.append(escape(parser.getText()));
				}
				parser.next();
			}
			return new RawExtension(name, sb.toString());
		}

		private static String qName(String prefix, String name) {
			return TextUtils.isEmpty(prefix) ? name : prefix + ":" + name;
		}

		private static String escape(String s) {
			return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("'", "&apos;").replace("\"", "&quot;");
		}
	}
}
