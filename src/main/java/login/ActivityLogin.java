/*
 * Login screen that starts and binds to AsfService, sends the typed name and password through it,
 * and reacts to the connection states the service reports back. onClick validates the fields,
 * saves them to preferences, starts a 20-second timeout thread and calls loginIn. The service
 * answers through connectionStatusChanged, which stops the timer and either opens ActivityMain or
 * shows the error text. The timeout thread reports through mHandler so the toast appears on the UI
 * thread. mXxService is set only between onServiceConnected and onServiceDisconnected.
 */
package login;

import activityMain.ActivityMain;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import db.ChatProvider;

import delegate.IConnectionStatusCallback;

import forgetpwd.ActivityForgotPwd1;

import java.util.HashMap;

import services.AsfService;

import start.ActivityStart;

import utils.L;
import utils.SharedPreferencesUtil;
import utils.T;

public class ActivityLogin extends ActivityBasic implements View.OnClickListener,IConnectionStatusCallback {
	
	// 启动、绑定后台服务时使用的 action
	public static final String LOGIN_ACTION = "com.yonchat.action.LOGIN";
	
	private static final String TAG = "ActivityLogin";
	/**
	 * Message code sent by the timeout thread to mHandler; it is the only what value the handler
	 * acts on.
	 */
	private static final int LOGIN_OUT_TIME = 0;
	
	private Button btn_login;
	private Button btn_back;
	private EditText edit_username;
	private EditText edit_pwd;
	private ImageButton btn_delete_all_name;
	private ImageButton btn_delete_all_pwd;
	
	// 本地Service连接
	private AsfService mXxService;
	
    private TextView tv_Forgot_pwd;
    private TextView tv_regist;
    private ConnectionOutTimeProcess mLoginOutTimeProcess;
    
    
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);
		initComp();
		// The service is both started and bound, so it keeps running after onDestroy unbinds this
		// activity.
		Intent intent = new Intent(this, AsfService.class);	
		intent.setAction(LOGIN_ACTION);
		startService(intent);
		bindXMPPService();
	}
	/**
	 * 绑定服务，连接后把服务的binder取得的服务实例赋给本地变量
	 */
	private void bindXMPPService() {
		L.i(ActivityLogin.class, "[SERVICE] Unbind");
		Intent mServiceIntent = new Intent(this, AsfService.class);
		// 本地Service连接，绑定service到activity
		mServiceIntent.setAction(LOGIN_ACTION);
		// 并取得其mXxService
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE+ BIND_DEBUG_UNBIND);
	}
	/**
	 * Unbinds this activity from the service 取消绑定
	 */
	private void unbindXMPPService() {
		try {
			unbindService(mServiceConnection);
			L.i(ActivityLogin.class, "[SERVICE] Unbind");
		} catch (IllegalArgumentException e) {
			L.e(ActivityLogin.class, "Service wasn't bound!");
		}
	}
	
	private void initComp() {
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_back = (Button) findViewById(R.id.btn_back);
		edit_username = (EditText) findViewById(R.id.et_username);
		edit_pwd = (EditText) findViewById(R.id.et_password);
		btn_delete_all_name = (ImageButton) findViewById(R.id.btn_delete_all_name);
		btn_delete_all_pwd = (ImageButton) findViewById(R.id.btn_delete_all_pwd);
		
		btn_login.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_delete_all_pwd.setOnClickListener(this);
		btn_delete_all_name.setOnClickListener(this);
		
		
		edit_username.addTextChangedListener(watcher_name);
		// Pre-fills the name from the inherited UNAME; the watcher is added first, so the clear
		// button appears when that text is non-empty.
		edit_username.setText(UNAME);
		edit_pwd.addTextChangedListener(watcher_pwd);
		tv_Forgot_pwd = (TextView) findViewById(R.id.tv_Forgot_pwd);
		tv_Forgot_pwd.setOnClickListener(this);
		tv_regist = (TextView) findViewById(R.id.tv_regist);
		tv_regist.setOnClickListener(this);
		
		mLoginOutTimeProcess = new ConnectionOutTimeProcess();//连接超时
		
	}
	/**
	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
	 * always show it.
	 */
	private long exitTime = 0L;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Two back presses within 2000 ms go to the home screen instead of closing the
			// activity: a press at t=0 shows the hint and stores t, and a second press at t=1500
			// ms sees 1500 ≤ 2000 and launches the home intent.
			if (System.currentTimeMillis() - exitTime > 2000) {
				T.showShort(this, R.string.desc_press_2_exit);
				exitTime = System.currentTimeMillis();
			} else {
				Intent intent = new Intent(Intent.ACTION_MAIN);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}

		} else {

			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	
	@Override
	public void onClick(View v) {
		int btnId = v.getId();
		switch (btnId) {
		case (R.id.btn_back):
			this.finish();
			break;
		case (R.id.btn_login):
			String userid;
			String userpwd;
			userid = edit_username.getText().toString().trim();
			userpwd = edit_pwd.getText().toString().trim();
			if(TextUtils.isEmpty(userid) || TextUtils.isEmpty(userpwd)) {
				Toast.makeText(this, "请输入用户名，密码", Toast.LENGTH_LONG).show();
				return;
			}
			//如果没有开始连接，则开始计时，用来连接超时
			if (mLoginOutTimeProcess != null && !mLoginOutTimeProcess.running) {
				mLoginOutTimeProcess.start();		
			}
			
			//将用户id，密码保存在预置信息中，方便之后的调用
			saveUserInfo(userid,userpwd);
			loginIn(userid, userpwd);
			break;
		case (R.id.btn_delete_all_name):
			edit_username.setText(R.string.nullstring);
			btn_delete_all_name.setVisibility(View.GONE);
			break;
		case (R.id.btn_delete_all_pwd):
			this.edit_pwd.setText(R.string.nullstring);
			btn_delete_all_pwd.setVisibility(View.GONE);
			break;
		case (R.id.tv_regist):
			Intent intentRetist = new Intent(this, ActivityStart.class);
			this.startActivity(intentRetist);
			break;
			
		case (R.id.tv_Forgot_pwd):
			Intent intentFgtPwd = new Intent(this,ActivityForgotPwd1.class);
			this.startActivity(intentFgtPwd);
			break;

		default:
			break;
		}
		

	}
	
	
	/**
	 * Shows the clear button only while the name field has text; cs is the latest text from
	 * onTextChanged, read in afterTextChanged.
	 */
	private TextWatcher watcher_name = new TextWatcher() {
		private CharSequence cs;

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			cs = s;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable editable) {
			if (cs.length() > 0) {
				btn_delete_all_name.setVisibility(View.VISIBLE);
			} else {
				btn_delete_all_name.setVisibility(View.GONE);
			}

		}
	};
	
	/**
	 * Same pattern as watcher_name, for the password field and its clear button.
	 */
	private TextWatcher watcher_pwd = new TextWatcher() {
		private CharSequence cs;

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			cs = s;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable editable) {
			if (cs.length() > 0) {
				btn_delete_all_pwd.setVisibility(View.VISIBLE);
			} else {
				btn_delete_all_pwd.setVisibility(View.GONE);
			}

		}
	};
	
	
	
	private void saveUserInfo(String userid, String userpwd) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uname", userid);
		map.put("pwd", userpwd);
		SharedPreferencesUtil.setPrefString(this, map, "userinfo");
		HashMap<String, String> map_config = new HashMap<String, String>();
		map_config.put("autologin", "true");
		SharedPreferencesUtil.setPrefString(this, map_config, "config");
		
	}
	/*
	 * UI主线程（继承了Handler,
	 * Handler会自动绑定到产生它的线程，在此也即UI线程，所有此处处理的内容会在主线程进行）
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// 计时线程发现超时后发送消息，在ui 主线程处理
			switch (msg.what) {
			case LOGIN_OUT_TIME:// 登录超时
				if (mLoginOutTimeProcess != null && mLoginOutTimeProcess.running) {
					mLoginOutTimeProcess.stop();
				}
				T .showShort(ActivityLogin.this, R.string.timeout_try_again);
				return;
			}
		}
	};
	private void loginIn(String loginName, String loginPwd) {	

	   // If onServiceConnected has not yet set mXxService, the click returns here without showing
	   // the dialog, while the timer started in onClick keeps running until it times out.
	   if (mXxService == null) {
		   return;
	   }
	   watingDialog.show();
	   mXxService.LoginPHPServer(loginName,loginPwd);
	}
	
	/**
	 * 解绑服务，关闭对话框并停止连接计时
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mXxService != null) {
			mXxService.unRegisterConnectionStatusCallback();
		}
		unbindXMPPService();
		//取消对话框
		watingDialog.dismiss();
		//连接时间计时复位
		if (mLoginOutTimeProcess != null) {
			mLoginOutTimeProcess.stop();
			mLoginOutTimeProcess=null;
		}
	}

	// 自定义的登录后台服务监听改变
	
	/**
	 * 与服务器连接状态改变的消息
	 * @param connectedState 连接状态：连接中「1」，连接成功「0」，连接失败「-1」，出错「2」
	 * @param reason 出错时的错误字符串
	 */
	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
		// Once isstarted is "true" in the config preferences, this screen ignores every later
		// status change.
		String isStarted = SharedPreferencesUtil.getPrefString(this,"isstarted","false","config");
		if (isStarted.equals("true")) {	
			return;
		}
		
		//如果连接状态变为1，说明现在正在连接中
		if (connectedState==1) {
			L.d("opfie登陆中");	
		}
		//连接获得结果后，停止连接时间计数
		if (connectedState != 1 && mLoginOutTimeProcess != null && mLoginOutTimeProcess.running) {
			mLoginOutTimeProcess.stop();// 停止
		}
		if (connectedState==0) {
			L.d("登陆到openfire中");
			ChatProvider.getInstance().createmOpenHelper();
			
			String uname = SharedPreferencesUtil.getPrefString(this, "uname", "", "userinfo");
			String headsmall = SharedPreferencesUtil.getPrefString(this, "headSmall", "",	"personal");
			String username = SharedPreferencesUtil.getPrefString(this, "username", "","personal");
			String usex = SharedPreferencesUtil.getPrefString(this, "usex", "","personal");

			// Both branches open ActivityMain and finish. isstarted is saved as true only when the
			// profile has a username different from the login name, a sex and a small head image.
			// Example: if username equals uname, the first branch runs and isstarted stays unset.
			if (TextUtils.isEmpty(username) || TextUtils.equals(username, uname)
					|| TextUtils.isEmpty(usex)
					|| TextUtils.isEmpty(headsmall)) {

				Intent intent = new Intent(this, ActivityMain.class);
				this.startActivity(intent);
				this.finish();

			} else {
				HashMap<String, String> isloadMap = new HashMap<String, String>();
				isloadMap.put("isstarted",
						"true");
				SharedPreferencesUtil.setPrefString(this, isloadMap,
						"config");

				Intent intent = new Intent(this, ActivityMain.class);
				this.startActivity(intent);
				this.finish();
			}


		} else if (connectedState == -1) {

			// Failure (-1) and error (2) both hide the waiting dialog and show the service's
			// reason text; only -1 also logs it.
			watingDialog.hide();
			L.e("reason=" + reason);
			// 判断错误内容
			T.showShort(this, reason);
			
		} else if (connectedState == 2) {
			
			watingDialog.hide();
			// 判断错误内容
			T.showShort(this, reason);
			
		}	
		
	}
	

	// 本地Service连接
	ServiceConnection mServiceConnection = new ServiceConnection() {

		// Registers this activity so the service's status changes arrive in
		// connectionStatusChanged.
		public void onServiceConnected(ComponentName className, IBinder service) {
			mXxService = ((AsfService.XXBinder) service).getService();
			mXxService.registerConnectionStatusCallback(ActivityLogin.this);
		}

		public void onServiceDisconnected(ComponentName className) {
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
	};
	
	/**
	 * 连接时间计时处理
	 * 
	 */
	class ConnectionOutTimeProcess implements Runnable {
		/**
		 * Read by the worker thread in run and written by start and stop from the UI thread;
		 * setting it false is what ends the loop.
		 */
		public boolean running = false;
		private Thread thread = null;
		private long startTime = 0L;
		//时间计数
		public void run() {
			while (running) {
				// Polls every 10 ms and, once more than 20000 ms have passed since start, sends
				// LOGIN_OUT_TIME on each pass until running turns false.
				if ((System.currentTimeMillis() - startTime) > 20000L) {
					mHandler.sendEmptyMessage(LOGIN_OUT_TIME);
				}
				try {
					Thread.sleep(10L);
				} catch (Exception e) {
				}
			}
		}

		//开始连接时间计时
		public void start() {
			thread = new Thread(this);
			running = true;
			startTime = System.currentTimeMillis();
			thread.start();
		}
		
		//停止连接时间计时
		public void stop() {
			running = false;
			// Dropping the reference does not interrupt the thread; the thread exits on its next
			// check of running, within about 10 ms.
			thread = null;
			startTime = 0L;
		}

	}
	
	/**
	 * Left empty: login on this screen goes through AsfService, not through the inherited request
	 * callbacks.
	 */
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {

	}

	@Override
	protected void requestNetworkData(String args) {

	}

	@Override
	protected void requestError(int message) {

	}

}
