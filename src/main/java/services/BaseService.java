/*
 * A base service that turns incoming messages into status-bar notifications, one for each sender.
 * onCreate must run first, because it sets up the "wiper" preferences, the vibrator, a partial
 * wake lock and the notification manager that notifyClient uses. Each sender key maps to a fixed
 * notification id and a running message count. That way repeat messages update one entry, and its
 * number shows how many have arrived. Ticker, LED, sound and vibration are each switched by
 * preferences. resetNotificationCounter and clearNotification let callers reset the count or
 * remove the posted entry.
 */
package services;

import activityMain.ActivityMain;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import com.app.askschoolfellow.R;

import entity.EntityMsg;
import entity.UserFriend;

import java.util.HashMap;
import java.util.Map;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;

public abstract class BaseService extends Service {
    private static final String TAG = "BaseService";
    private static final String APP_NAME = "xx";
    private static final int MAX_TICKER_MSG_LEN = 50;

    /**
     * The first sender gets id 3, because mLastNotificationId starts at 2 and is incremented
     * before use, so sender ids stay above this value.
     */
    protected static int SERVICE_NOTIFICATION = 1;

    protected PowerManager.WakeLock mWakeLock;

    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private Vibrator mVibrator;

    private SharedPreferences sp;

    /**
     * Keyed by sender; holds how many messages have been notified since the last
     * resetNotificationCounter.
     */
    private Map<String, Integer> mNotificationCount = new HashMap<String, Integer>(2);
    /**
     * Keyed by sender; an entry is never removed, so a sender keeps the same notification id for
     * the life of the service.
     */
    private Map<String, Integer> mNotificationId = new HashMap<String, Integer>(2);
    private int mLastNotificationId = 2;

    @Override
    public IBinder onBind(Intent intent) {
        L.i(TAG, "called onBind()");
        // Returning null means clients cannot bind; the service is used only through start
        // commands.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        L.i(TAG, "called onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        L.i(TAG, "called onRebind()");
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        L.i(TAG, "called onCreate()");
        super.onCreate();

        sp = getSharedPreferences("wiper",
                MODE_PRIVATE);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, APP_NAME);
        addNotificationMGR();
    }

    @Override
    public void onDestroy() {
        L.i(TAG, "called onDestroy()");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.i(TAG, "called onStartCommand()");
        // The intent is not read here; START_STICKY asks the system to recreate the service if it
        // is killed.
        return START_STICKY;
    }

    private void addNotificationMGR() {
        this.mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    protected void notifyClient(String fromJid, String message,
            boolean showNotification) {
        if (showNotification) {
            // Holds the CPU awake while the notification is built, the phone vibrates and the
            // notification is posted.
            mWakeLock.acquire();

            int notifyId;
            if (mNotificationId.containsKey(fromJid)) {
                notifyId = mNotificationId.get(fromJid);
            } else {
                mLastNotificationId++;
                notifyId = mLastNotificationId;
                mNotificationId.put(fromJid, notifyId);
            }
            // This must run before the LED, sound and vibration steps, because it replaces
            // mNotification with a new object and resets its flags, and settings made earlier
            // would be lost.
            setNotification(fromJid, message, notifyId);
            setLEDNotification();
            // The sound switch of the message settings (ActivityMsgInform), in the same "wiper" file.
            if (sp.getBoolean("soundSwitch", true)) {
                mNotification.defaults |= Notification.DEFAULT_SOUND;
            }
            boolean vibraNotify = Boolean
                    .valueOf(SharedPreferencesUtil.getPrefString(this,
                            "vibration_list", "true", "notify"));

            // Vibration needs both the "notify" preference vibration_list and the vibrateSwitch in
            // "wiper"; it lasts 400 ms.
            if (vibraNotify && sp.getBoolean("vibrateSwitch", true)) {
                mVibrator.vibrate(400);
            }

            // Posting under the sender's fixed id replaces that sender's earlier notification
            // instead of adding another one.
            mNotificationManager.notify(notifyId, mNotification);
            mWakeLock.release();
        }
    }

    private void setNotification(String fromJid, String messageAll, int notifyId) {

        EntityMsg msg = MyTools.getEntityMessageFromXML(messageAll);
        String message = msg.getBody();

        int mNotificationCounter = 0;
        if (mNotificationCount.containsKey(fromJid)) {
            mNotificationCounter = mNotificationCount.get(fromJid);
        }
        // With a sender's third message the counter becomes 3, and the check below puts that
        // number on the notification; a first message shows no number.
        mNotificationCounter++;
        mNotificationCount.put(fromJid, mNotificationCounter);

        String author = msg.getUsername();

        String ticker = "";
        String title = "您有新的消息";
        boolean isTicker = Boolean.valueOf(SharedPreferencesUtil
                .getPrefString(this, "ticker", "true", "notify"));
        if (isTicker) {
            // The summary stops at the first newline, or at 50 characters for longer text. For
            // example, "hi\nthere" gives "hi [...]", an 80-character line gives its first 50
            // characters plus " [...]", and "hello" stays whole because limit remains 0.
            int newline = message.indexOf('\n');
            int limit = 0;
            String messageSummary = message;
            if (newline >= 0) {
                limit = newline;
            }
            if (limit > MAX_TICKER_MSG_LEN
                    || message.length() > MAX_TICKER_MSG_LEN) {
                limit = MAX_TICKER_MSG_LEN;
            }
            if (limit > 0) {
                messageSummary = message.substring(0, limit) + " [...]";
            }
            ticker = title + ":\n" + messageSummary;
        } else
            ticker = author;

        UserFriend friend = new UserFriend();
        friend.setUfName(msg.getUsername());
        friend.setUfPhoto(msg.getUhead());
        // These friend details go into the tap intent, so ActivityMain can open a conversation
        // with this sender.
        friend.setUfID(MyTools.getInstance().getMessageHiid(fromJid));

        Bundle bundleUF = new Bundle();
        L.d("xxxxxxxx="+friend.getUfName());
        bundleUF.putSerializable("com.askSchoolFellow.UserFriend", friend);
        Intent notificationIntent = new Intent(this, ActivityMain.class);
        notificationIntent.putExtras(bundleUF);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The sender's notification id is the request code, so each sender keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        this.mNotification = new Notification.Builder(this).setSmallIcon(R.drawable.asf_logo)
                .setTicker(ticker).setWhen(System.currentTimeMillis()).setContentTitle(author)
                .setContentText(message).setContentIntent(pendingIntent).build();

        if (mNotificationCounter > 1)
            mNotification.number = mNotificationCounter;

        // Plain assignment wipes any earlier flags, which is why setLEDNotification, which ORs in
        // FLAG_SHOW_LIGHTS, must be called afterwards.
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
    }

    private void setLEDNotification() {
        // The switch is stored as text, so any value other than "true", ignoring case, turns the
        // LED off; a missing value counts as on.
        boolean isLEDNotify = Boolean
                .valueOf(SharedPreferencesUtil.getPrefString(this,
                        "led", "true", "notify"));
        if (isLEDNotify) {
            mNotification.ledARGB = Color.MAGENTA;
            // The magenta light blinks 300 ms on and 1000 ms off.
            mNotification.ledOnMS = 300;
            mNotification.ledOffMS = 1000;
            mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
    }

    public void resetNotificationCounter(String userJid) {
        // The sender's next message starts counting at 1 again, so no number is shown.
        mNotificationCount.remove(userJid);
    }

    public void clearNotification(String Jid) {
        // Senders that were never notified have no id, so nothing happens for them; the id mapping
        // and the count are both kept.
        if (mNotificationId.containsKey(Jid)) {
            int notifyId = mNotificationId.get(Jid);
            mNotificationManager.cancel(notifyId);
        }
    }

}
