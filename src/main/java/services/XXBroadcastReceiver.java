/*
 * Reacts to system broadcasts. A connectivity change is passed to every handler in the static
 * mListeners list. A shutdown stops AsfService. Any other action starts AsfService with
 * BOOT_COMPLETED_ACTION, but only when a password and uid are stored and the auto_start preference
 * is not false. When connectivity changes and no listeners are registered, nothing happens.
 */
package services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import java.util.ArrayList;

import utils.L;
import utils.SharedPreferencesUtil;

/**
 * 监听网络连接BroadcastReceiver
 */
public class XXBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Set as the action on the start intent, so the service can tell a receiver-triggered start
	 * from other starts.
	 */
	public static final String BOOT_COMPLETED_ACTION = "com.yonchat.action.BOOT_COMPLETED";
	/**
	 * Shared by every receiver instance; other code adds or removes handlers, and every one is
	 * called on each connectivity change.
	 */
	public static ArrayList<EventHandler> mListeners=new  ArrayList<EventHandler>();
	public XXBroadcastReceiver() {
    }

    public interface EventHandler {
        void onNetChange();
    }

    public interface BackPressHandler {
        void activityOnPause();

        void activityOnResume();

    }


	@Override
    public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
        L.i("action = " + action);//打印收到的action（方便调试）
        if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
        	//遍历已注册的监听者，通知网络变化
        	if (mListeners.size() > 0)
			{
				// Handlers run on the receiver's thread in the order they were added.
				for (EventHandler handler : mListeners) {
					handler.onNetChange();
				}
				return ;
			}
        } else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            L.d("System shutdown, stopping service.");//收到关机广播，停止服务
            Intent xmppServiceIntent = new Intent(context, AsfService.class);
            context.stopService(xmppServiceIntent);
        }
        else {//其他广播：已登录且允许自启动时启动服务
            // A missing password or uid means there is no logged-in user, so the service is not
            // started.
            if (TextUtils.isEmpty(SharedPreferencesUtil.getPrefString(
                    context, "pwd",
                    "", "userinfo"))) {
                return;
            }
            if (TextUtils.isEmpty(SharedPreferencesUtil.getPrefString(
                    context, "uid",
                    "", "uid"))) {
                return;
            }

            // auto_start defaults to "true", so a missing preference still allows the service to
            // start.
            if (!Boolean.valueOf(SharedPreferencesUtil
                    .getPrefString(context, "auto_start", "true", "notify"))) {
                return;
            }

            Intent i = new Intent(context, AsfService.class);
            i.setAction(BOOT_COMPLETED_ACTION);
            context.startService(i);
        }
	}

}
