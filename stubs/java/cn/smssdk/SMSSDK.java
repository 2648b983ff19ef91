// Stand-in for the Mob SMSSDK's SMSSDK, written from this app's calls.
package cn.smssdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SMS verification on the device itself: getVerificationCode makes a random 4-digit code for the
 * number and shows it as an SMS-like notification; submitVerificationCode checks a typed code
 * against it (a code is good for one successful check). Results reach the registered
 * EventHandlers on the main thread.
 */
public class SMSSDK {

    public static final int RESULT_ERROR = 0;
    public static final int RESULT_COMPLETE = 1;

    public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    /** Shown as the sender of the code message. */
    public static final String SENDER = "SMSSDK";

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static Context appContext;
    private static int messageCount;

    private SMSSDK() {
    }

    /** Keeps the context used to show code messages; the key and secret are not checked. */
    public static void initSDK(Context context, String appKey, String appSecret) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public static void registerEventHandler(EventHandler handler) {
        if (handler != null && !handlers.contains(handler)) handlers.add(handler);
    }

    public static void unregisterAllEventHandler() {
        handlers.clear();
    }

    /** Makes and "sends" a new code for the number; reports EVENT_GET_VERIFICATION_CODE. */
    public static void getVerificationCode(String country, String phone) {
        if (appContext == null) {
            report(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new IllegalStateException("SMSSDK.initSDK was not called"));
            return;
        }
        if (phone == null || phone.trim().isEmpty()) {
            report(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new IllegalArgumentException("No phone number given"));
            return;
        }
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        synchronized (codes) {
            codes.put(key(country, phone), code);
        }
        showMessage(country, phone.trim(), code);
        report(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
    }

    /** Checks a typed code against the one sent to the number; reports EVENT_SUBMIT_VERIFICATION_CODE. */
    public static void submitVerificationCode(String country, String phone, String code) {
        String typed = code == null ? "" : code.trim();
        Throwable failure = null;
        synchronized (codes) {
            String sent = phone == null ? null : codes.get(key(country, phone));
            if (sent == null) failure = new IllegalStateException("No verification code was sent to " + phone);
            else if (!sent.equals(typed)) failure = new IllegalArgumentException("Wrong verification code");
            else codes.remove(key(country, phone));
        }
        if (failure != null) {
            report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, failure);
        } else {
            Map<String, Object> data = new HashMap<>();
            data.put("country", country);
            data.put("phone", phone.trim());
            report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
        }
    }

    private static String key(String country, String phone) {
        String c = country == null ? "" : country.trim();
        return (c.startsWith("+") ? c.substring(1) : c) + ":" + phone.trim();
    }

    /** Posts the code the way a phone shows an incoming SMS. */
    private static void showMessage(String country, String phone, String code) {
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        int icon = appContext.getApplicationInfo().icon;
        String text = "【" + SENDER + "】您的验证码是 " + code + "（发送至 +" + key(country, phone).replace(':', ' ') + "）";
        Notification n = new Notification.Builder(appContext)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_action_email)
                .setContentTitle(SENDER)
                .setContentText(text)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .build();
        synchronized (codes) {
            nm.notify(SENDER, ++messageCount, n);
        }
    }

    private static void report(final int event, final int result, final Object data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventHandler h : handlers) h.afterEvent(event, result, data);
            }
        });
    }
}
