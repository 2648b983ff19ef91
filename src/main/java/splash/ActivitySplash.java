/*
 * Runs app startup: it checks connectivity, prepares the school database, shows a startup image,
 * and on a background thread resolves the chat server host, saving the derived server URLs to
 * preferences. A successful lookup posts to mHandler, which starts the version check; the result
 * arrives at ckVersionHandler, which either continues through gotoRun or offers an APK download
 * that must match this app's package and signature before install. gotoRun picks the guide pager,
 * start screen, login screen or auto-login from stored flags. Auto-login binds the chat service
 * and waits for connectionStatusChanged to decide the next screen.
 */
package splash;

import activityMain.ActivityMain;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.MainApplication;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import db.ChatProvider;

import delegate.IConnectionStatusCallback;

import guidepager.ActivityGuidePager;

import inputUsername.ActivityInputUsername;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import login.ActivityLogin;

import org.apache.http.Header;
import org.jivesoftware.smack.packet.IQ;

import services.AsfService;

import start.ActivityStart;

import utils.Cls_CheckVersion;
import utils.L;
import utils.SchoolDbCreate;
import utils.SharedPreferencesUtil;

/**
 * 程序首页,启动检查版本更新 splash界面
 */
public class ActivitySplash extends ActivityBasic implements
		IConnectionStatusCallback {
	private String loginName;
	private String loginPwd;
	private Bitmap bitmap;
	private Thread thread1;
	private AsfService mXxService;

	private ImageView img_progressBar1;
	private TextView textView_version;
	private ProgressBar progressBar_down;
	private TextView textView_down;
	private RelativeLayout RelativeLayout_down;
	private ImageView iv_bg;
	private String chatIp;
	private String chatOpen;
	private SQLiteDatabase schoolDb;// 学校库
	private static final String DATABASE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/database";
	private static String DATABASE_FILENAME = "school.db";
	private SQLiteDatabase db_2;

	/**
	 * Created in initData on the main thread and used by the lookup thread in initIP, so it must
	 * exist before initIP runs.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Only shows a dialog when offline; the rest of onCreate still runs, and the lookup then
		// fails and shows its error toast.
		examineNet();
		SchoolDbCreate dbManager = new SchoolDbCreate(this);
		// Only the side effects of opening are kept: the handle is closed at once, and no later
		// code here reads schoolDb.
		schoolDb = dbManager.openDatabase();
		schoolDb.close();

		// Order matters: initComp finds the views that initData and later callbacks use, and
		// initData creates mHandler before initIP's thread can post to it.
		initComp();
		initScreenWidth();
		initData();
		initIP();
	}

	/**
	 * Opens Wi-Fi settings and finishes the splash, so startup runs again from the beginning when
	 * the user relaunches after connecting.
	 */
	private DialogInterface.OnClickListener examineNet_okClick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// 直接跳转到系统的网络设置界面
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
			finish();
		}
	};

	private void examineNet() {
		ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnectedOrConnecting();
		NetworkInfo mobileInfo = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// The mobile NetworkInfo can be null on devices without a mobile radio, so it is checked
		// before use.
		boolean internet = mobileInfo != null
				&& mobileInfo.isConnectedOrConnecting();
		boolean net = wifi | internet;
		if (!net) {
			new AlertDialog.Builder(this).setTitle(R.string.setting_net)
					.setMessage(R.string.setting_net_yesorno)
					.setPositiveButton(R.string.setting_help, // 设置确定按钮
							examineNet_okClick)
					.setNegativeButton(R.string.cancel, // 设置取消按钮
							null).show();
		}
	}

	/**
	 * DNS lookups block, so they run off the main thread. Both names must resolve: the second
	 * result is discarded, but a failure there skips saving and the version check and shows
	 * the lookup error.
	 */
	private void initIP() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					InetAddress Address = InetAddress.getByName("c.campus-chat.example");
					InetAddress.getByName("i.campus-chat.example");
					// Both chatIp and chatOpen hold the first host's address, so "ip_39" and
					// "ServerIPS" below store the same value.
					chatIp = Address.getHostAddress();
					chatOpen = Address.getHostAddress();
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("ip_39", chatIp);
					map.put("URL", "http://" + chatIp + "/i_wxy/");
					map.put("domain", "http://campus-chat.example");
					map.put("apkurl", "http://" + chatIp + "/down/AskSchoolFellow.apk");
					map.put("ServerIPS", chatOpen);
					SharedPreferencesUtil.setPrefString(ActivitySplash.this,
							map, "ipconfig");
					Message message = new Message();
					// mHandler treats what == -1 as success and starts the version check.
					message.what = -1;
					mHandler.sendMessage(message);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					// Any other value makes mHandler show the lookup error.
					mHandler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindXMPPService();
		// Releases the splash image decoded in initComp, unless it was never decoded or is already
		// recycled.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			System.gc();
		}
	}

	private void unbindXMPPService() {
		try {
			// Binding happens only on the auto-login path, so unbinding otherwise throws
			// IllegalArgumentException, which is deliberately ignored.
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
		}
	}

	private void bindXMPPService() {
		L.i(ActivityStart.class, "[SERVICE] Unbind");
		Intent mServiceIntent = new Intent(this, AsfService.class);
		// Starting the service before binding keeps it running after onDestroy unbinds.
		startService(mServiceIntent);
		bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE
				| Context.BIND_DEBUG_UNBIND);
	}

	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXxService = ((AsfService.XXBinder) service).getService();
			// Registering routes the service's status changes to connectionStatusChanged, which
			// drives the next screen.
			mXxService.registerConnectionStatusCallback(ActivitySplash.this);
			L.d("服务创建成功，" + loginName);
		}

		public void onServiceDisconnected(ComponentName name) {
			// Unregisters before clearing the reference so the service no longer calls back into
			// this activity.
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
	};

	private void initData() {
		// Shows the stored app version; when none is saved the label reads just "ver:".
		textView_version.setText("ver:" + SharedPreferencesUtil.getPrefString(
				ActivitySplash.this, "app_version", "", "version"));
		img_progressBar1.setImageDrawable(aDrawable);
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// -1 comes from a successful lookup; every other value means resolution failed.
				if (msg.what == -1) {
					startCheckVersion();
				} else {
					Toast.makeText(ActivitySplash.this,
							"域名解析错误", 1).show();
				}
				super.handleMessage(msg);
			}
		};
	}

	private void initComp() {
		textView_version = (TextView) findViewById(R.id.textView_version);
		progressBar_down = (ProgressBar) findViewById(R.id.progressBar_down);
		textView_down = (TextView) findViewById(R.id.textView_down);
		RelativeLayout_down = (RelativeLayout) findViewById(R.id.RelativeLayout_down);
		img_progressBar1 = (ImageView) findViewById(R.id.img_progressBar1);
		iv_bg = (ImageView) findViewById(R.id.iv_bg);

		String str_splash = SharedPreferencesUtil.getPrefString(this,
				"splash", "", "config");
		// The stored value must contain a slash. The segment after the first slash is the file
		// name in the app image directory, so "upload/a.png" loads a.png. If the file is missing
		// or cannot be decoded, iv_bg keeps its layout image.
		if (!str_splash.equals("")) {
			// 存在自定义启动图时从图片目录读取
			String imageFileSrc = MainApplication.getInstance()
					.getAppImageDirectory()
					+ "/"
					+ str_splash.split("/")[1];
			File file = new File(imageFileSrc);

			FileInputStream fis = null;
			if (file.exists()) {
				try {
					fis = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				bitmap = BitmapFactory.decodeStream(fis);
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
				if (bitmap != null) {
					iv_bg.setImageBitmap(bitmap);
				}
			}
		} else {
			// With no custom image saved, the bundled splash drawable is decoded instead, so
			// bitmap is set on both branches for onDestroy to recycle.
			InputStream is = getResources().openRawResource(R.drawable.splash);
			bitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
			}
			if (bitmap != null) {
				iv_bg.setImageBitmap(bitmap);
			}
		}

		// Reset on each launch; connectionStatusChanged opens ActivityMain only while this is
		// "false" and then sets it to "true".
		HashMap<String, String> isloaded = new HashMap<String, String>();
		isloaded.put("isstarted", "false");
		SharedPreferencesUtil.setPrefString(this, isloaded, "config");

	}

	protected void onResume() {
		super.onResume();
	}

	private void startCheckVersion() {
		try {
			img_progressBar1.setVisibility(View.VISIBLE);
			// 让动画开始播放
			aDrawable.start();
			// Cls_CheckVersion runs on thread1 and replies to ckVersionHandler with a bundle
			// carrying "status" and "mustUpdate".
			Cls_CheckVersion c1 = new Cls_CheckVersion(ckVersionHandler, this);
			thread1 = new Thread(c1);
			thread1.start();
		} catch (Exception e) {
			L.d("ck=" + e.toString());
		}
	}

	Handler ckVersionHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Missing keys read as 0, which falls into the default branch as a failed check.
			int status = msg.getData().getInt("status");
			int mustUpdate = msg.getData().getInt("mustUpdate");
			switch (status) {
			// 200 means no update is needed, so startup continues.
			case 200:
				L.d("gotoRun()gotoRun()gotoRun()gotoRun()gotoRun()gotoRun()gotoRun()gotoRun()gotoRun()gotoRun()gotoRun()gotoRun()");
				gotoRun();
				break;
			case 201:
				// A mandatory update offers only the download button, so the user cannot skip it;
				// otherwise "later" proceeds through gotoRun.
				if (mustUpdate == 1) {
					new AlertDialog.Builder(ActivitySplash.this)
							.setTitle("软件版本更新").setMessage("您的软件版本需要更新")
							.setPositiveButton("下载", okClick).show();
				} else {
					new AlertDialog.Builder(ActivitySplash.this)
							.setTitle("软件版本更新")
							.setMessage("您的软件版本需要更新")
							.setPositiveButton("下载", okClick)
							.setNegativeButton("下次再说", cancelClick).show();
				}
				break;
			default:
				// On failure the splash stays open and nothing navigates away.
				Toast.makeText(ActivitySplash.this, "检查版本失败", 1).show();
				break;
			}
		}
	};

	private void initScreenWidth() {
		// 保存屏幕宽度
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int screenWidth = metric.widthPixels;
		HashMap<String, String> map = new HashMap<String, String>();
		// Screen width in pixels is saved as text, for example "1080", along with a reconnect
		// flag, both in "config".
		map.put("screenWidth", String.valueOf(screenWidth));
		map.put("reconnect", "true");
		SharedPreferencesUtil.setPrefString(this, map, "config");
	}

	Runnable gotoLoginAct = new Runnable() {
		@Override
		public void run() {
			startActivity(new Intent(ActivitySplash.this, ActivityStart.class));
			finish();
		}
	};

	private DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
		// Kept as a listener field so that onSuccess can pass the same path to installApk.
		String fsrc;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			fsrc = MainApplication.getInstance().getAppApkDirectory() + "/"
					+ "AskSchoolFellow.apk";
			String apk = SharedPreferencesUtil.getPrefString(
					ActivitySplash.this, "apkurl", "", "ipconfig");
			File file = new File(fsrc);

			System.out.println("apk..............." + apk);

			AsyncHttpClient client = MainApplication.getInstance()
					.getAsyncHttpClient();
			// The timeout is in milliseconds, so 60000 allows 60 seconds.
			client.setTimeout(60000);
			client.post(apk, new FileAsyncHttpResponseHandler(file) {

				@Override
				public void onStart() {
					RelativeLayout_down.setVisibility(View.VISIBLE);
				}

				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					// Shows megabytes to two decimals: 1572864 of 10485760 bytes displays
					// "1.50m/10.00m".
					DecimalFormat df2 = new DecimalFormat("0.00");
					textView_down.setText(df2.format(bytesWritten
							/ (1024.0 * 1024.0))
							+ "m/"
							+ df2.format(totalSize / (1024.0 * 1024.0)) + "m");
					// The bar's maximum is set to the byte total on each callback, so progress and
					// max stay in the same unit.
					progressBar_down.setMax(totalSize);
					progressBar_down.setProgress(bytesWritten);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, File file) {
					L.d("下载出错了。");
					RelativeLayout_down.setVisibility(View.GONE);
					Toast.makeText(ActivitySplash.this, "下载出错了。", 1).show();
					// Rerunning the check brings the update dialog back, so the user can retry the
					// download.
					startCheckVersion();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						File file) {
					RelativeLayout_down.setVisibility(View.GONE);
					// The saved file goes through existence and signature checks in installApk
					// before the installer opens.
					installApk(fsrc);
				}
			});
		}
	};

	private DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			gotoRun();
		}
	};

	private void gotoRun() {
		// Unless "y" in the "show" file equals "1", the guide pager opens instead of any login
		// path.
		String strShow = SharedPreferencesUtil.getPrefString(
				ActivitySplash.this, "y", "", "show");
		L.d("strShow", strShow);
		if (TextUtils.equals(strShow, "1")) {
			String uname = SharedPreferencesUtil.getPrefString(
					ActivitySplash.this, "uname", "", "userinfo");
			String password = SharedPreferencesUtil.getPrefString(
					ActivitySplash.this, "pwd", "", "userinfo");
			// autologin defaults to "false". "true" auto-logs in, "false" opens the start screen,
			// and "login" opens the login screen; any other value leaves the splash open with no
			// navigation.
			String autologin = SharedPreferencesUtil.getPrefString(
					ActivitySplash.this, "autologin", "false",
					"config");
			if (autologin.equals("true")) {
				L.d("自动登陆", uname);
				loginIn(uname, password);
			} else if (autologin.equals("false")) {
				startActivity(new Intent(ActivitySplash.this,
						ActivityStart.class));
				finish();
			} else if (autologin.equals("login")) {
				startActivity(new Intent(ActivitySplash.this, ActivityLogin.class));
				finish();
			}
		} else {
			startActivity(new Intent(ActivitySplash.this, ActivityGuidePager.class));
			finish();
		}
	}

	/**
	 * Stores the credentials in fields and binds the service; what happens next depends on the
	 * states the service reports to connectionStatusChanged.
	 */
	private void loginIn(String loginName, String loginPwd) {
		this.loginName = loginName;
		this.loginPwd = loginPwd;
		bindXMPPService();
	}

	/**
	 * 下载到本地后执行安装
	 */
	private void installApk(String filename) {
		File file = new File(filename);
		// Nothing is launched if the download left no file at the path.
		if (!file.exists()) {
			Toast.makeText(this, "安装文件不存在", Toast.LENGTH_LONG).show();
			return;
		}
		// A mismatched package is deleted so it cannot be installed later from that path.
		if (!hasSameSignatureAsApp(filename)) {
			file.delete();
			Toast.makeText(this, "安装文件校验失败", Toast.LENGTH_LONG).show();
			return;
		}
		// 通过Intent安装APK文件
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		// Hands the file URI to the system installer with the APK MIME type;
		// FLAG_ACTIVITY_NEW_TASK lets it open in its own task.
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}

	/**
	 * 安装包须与当前应用包名一致且签名相同
	 */
	private boolean hasSameSignatureAsApp(String filename) {
		try {
			PackageManager pm = getPackageManager();
			// Returns null when the file cannot be parsed as a package, which leads to false
			// below.
			PackageInfo archive = pm.getPackageArchiveInfo(filename,
					PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| installed.signatures == null
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			// Sets are compared, so signature order does not matter, but both packages must carry
			// exactly the same set.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays
							.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
	}

	@Override
	protected void requestNetworkData(String args) {
	}

	@Override
	protected void requestError(int message) {
	}

	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
		// 1 means login is in progress and is only logged; 0 means connected; 2 returns to the
		// start screen. Other values do nothing.
		if (connectedState == 1) {
			L.d("opfie登陆中");
		}
		if (connectedState == 0) {
			L.d("登陆到openfire");
			ChatProvider.getInstance().createmOpenHelper();
			String uname = SharedPreferencesUtil.getPrefString(
					ActivitySplash.this, "uname", "",
					"userinfo");
			String headsmall = SharedPreferencesUtil.getPrefString(
					ActivitySplash.this, "headSmall", "", "personal");
			String username = SharedPreferencesUtil.getPrefString(
					ActivitySplash.this, "username", "", "personal");
			String usex = SharedPreferencesUtil.getPrefString(
					ActivitySplash.this, "usex", "", "personal");
			// The welcome stanza and main screen need a stored profile name, sex and small head
			// image, with the profile name differing from the login name; otherwise the user is
			// sent to enter a username.
			if (!TextUtils.isEmpty(username)
					&& !TextUtils.equals(username, uname)
					&& !TextUtils.isEmpty(usex)
					&& !TextUtils.isEmpty(headsmall)){
			IQ mIQ = new IQ() {
				@Override
				public CharSequence getChildElementXML() {
					return "<query xmlns=\"jabber:iq:welcome_sight\"></query>";
				}
			};
			String strServerIP = SharedPreferencesUtil.getPrefString(
					ActivitySplash.this, "ip_39", "",
					"ipconfig");
			String from = UID + "@" + strServerIP + "/Android";

			mIQ.setFrom(from);
			mIQ.setType(IQ.Type.SET);
			mIQ.setPacketID(mIQ.getPacketID());
			L.i("mIQ.toXML()", mIQ.toXML().toString());
			mIQ.toXML();
			mXxService.sendMessage3(mIQ);
			aDrawable.stop();
			img_progressBar1.setVisibility(View.GONE);
			// Opens the main screen only on the first connected callback since this launch reset
			// "isstarted"; the flag is then set so later callbacks just finish.
			if (SharedPreferencesUtil.getPrefString(ActivitySplash.this,
					"isstarted", "false", "config").equals("false")) {
				startActivity(new Intent(ActivitySplash.this,
						ActivityMain.class));
			}
			HashMap<String, String> isloaded = new HashMap<String, String>();
			isloaded.put("isstarted", "true");
			SharedPreferencesUtil.setPrefString(ActivitySplash.this, isloaded,
					"config");
			finish();
			}else{
				startActivity(new Intent(ActivitySplash.this,
						ActivityInputUsername.class));
				finish();
			}
		} else if (connectedState == 2) {
			// Stops the loading animation and returns to the start screen so the user can log in
			// manually.
			aDrawable.stop();
			img_progressBar1.setVisibility(View.GONE);
			startActivity(new Intent(this, ActivityStart.class));
			finish();
		}
	}
}
