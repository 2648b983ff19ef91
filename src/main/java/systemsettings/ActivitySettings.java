/*
 * Settings hub that opens the about, message-notification and safety screens and handles logout.
 * It stays bound to AsfService for its whole lifetime, binding in onCreate and unbinding in
 * onDestroy. Once connected, it registers itself for connection-status callbacks, which it
 * ignores. Confirming the exit dialog logs out through the bound service, stops the service,
 * clears the "guid" preferences, writes config flags and starts ActivityLogin with an "exit" extra
 * of 1.
 */
package systemsettings;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import delegate.IConnectionStatusCallback;

import java.util.HashMap;

import login.ActivityLogin;

import services.AsfService;

import utils.SharedPreferencesUtil;

public class ActivitySettings extends ActivityBasic implements
		View.OnClickListener, IConnectionStatusCallback {

	/**
	 * 返回按钮
	 */
	private Button btn_back;
	/**
	 * 关于我
	 */
	private Button btn_about;
	/**
	 * 消息提醒
	 */
	private Button btn_msg_inform;
	/**
	 * 安全设置
	 */
	private Button btn_safesetting;
	/**
	 * 退出
	 */
	private Button btn_exit;
	/**
	 * 退出时候进行解绑和中断service
	 */
	private AsfService mXxService;
	/**
	 * mXxService is set only after the asynchronous bind completes and is cleared on disconnect,
	 * so it stays null until onServiceConnected runs.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			mXxService = ((AsfService.XXBinder) iBinder).getService();
			// 注册连接状态的回调函数
			mXxService.registerConnectionStatusCallback(ActivitySettings.this);
			
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initcomp();
		bindXMPPService();//绑定服务
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindXMPPService();//解绑服务

	}

	/**
	 * unbindService throws IllegalArgumentException when the connection is not bound, for example
	 * if binding never succeeded; that case is swallowed so onDestroy still completes.
	 */
	private void unbindXMPPService() {
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			
		}

	}

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, AsfService.class);
		// BIND_AUTO_CREATE starts the service if it is not running, and BIND_DEBUG_UNBIND keeps
		// debug info about unbind calls; the two are distinct bit flags, so adding them equals
		// OR-ing them.
		bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE
				+ Context.BIND_DEBUG_UNBIND);

	}

	private void initcomp() {
		btn_about = (Button) findViewById(R.id.btn_about);
		btn_msg_inform = (Button) findViewById(R.id.btn_msg_inform);
		btn_exit = (Button) findViewById(R.id.btn_exit);
		btn_about.setOnClickListener(this);
		btn_msg_inform.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_safesetting = (Button) findViewById(R.id.btn_safesetting);
		btn_safesetting.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_about:
			Intent intent_about = new Intent(
					ActivitySettings.this,ActivityAbout.class);
			startActivity(intent_about);
			break;
		case R.id.btn_msg_inform:
			Intent intent_msgInform = new Intent(
					ActivitySettings.this,ActivityMsgInform.class);
			startActivity(intent_msgInform);
			break;
		case R.id.btn_safesetting:
			Intent btn_safesettingIntent = new Intent(
					ActivitySettings.this,ActivitySafeSetting.class);
			startActivity(btn_safesettingIntent);
			break;
		// Exit goes through a confirmation dialog; only the positive button runs okClick, and the
		// negative button just dismisses the dialog.
		case R.id.btn_exit:
			new AlertDialog.Builder(ActivitySettings.this)
			.setTitle(R.string.confirm)
			.setMessage(R.string.confirmExit)
			.setPositiveButton(R.string.yes, okClick)
			.setNegativeButton(R.string.no, null).show();
			break;
		default:
			break;		
				
		}
	}

	/**
	 * 退出软件是否确定
	 */
	private DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Logout runs through the bound service before the service is stopped, so the service
			// must already be connected at this point.
			mXxService.logout();
			mXxService.stopSelf();
			SharedPreferencesUtil
					.ClearSharedPreferences(ActivitySettings.this, "guid");
			
			HashMap<String,String> hashmap = new HashMap<>();
			hashmap.put("autologin", "login");
			hashmap.put("isstarted", "false");
			SharedPreferencesUtil.setPrefString(ActivitySettings.this, hashmap, "config");
			Intent intent = new Intent(ActivitySettings.this, ActivityLogin.class);
			// Login is started with an "exit" extra of 1, but this settings screen does not finish
			// itself.
			intent.putExtra("exit", 1);
			startActivity(intent);
			
		}
	};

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
		
	}
	
	

}
