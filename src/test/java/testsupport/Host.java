package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import activityMain.ActivityMain;

import app.MainApplication;

import com.app.askschoolfellow.R;

import db.ChatProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import login.ActivityLogin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import services.AsfService;

/**
 * Plays the part of Android around the app under Robolectric: it starts the activities the app
 * asks for (in a back stack, delivering results), runs its one AsfService for startService and
 * bindService, and keeps the main looper going while replies and XMPP packets arrive. Intents
 * for other apps (gallery, camera, installer) wait in {@link #external} for a test to answer.
 */
public final class Host {

	private static final class Screen {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final Activity caller;
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, Intent intent, Activity caller, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	public final Application app = RuntimeEnvironment.getApplication();
	/** Intents the app sent to other apps, oldest first. */
	public final List<IntentForResult> external = new ArrayList<>();
	/** The screens started so far, by class name. */
	public final List<String> opened = new ArrayList<>();
	private final List<Screen> stack = new ArrayList<>();
	private ServiceController<AsfService> service;
	private int startId;
	private long clock = System.currentTimeMillis();
	/** The host of the running test, ended when the test ends. */
	private static Host current;

	private Host() {
		// As on Android, unbinding does not report a lost connection.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// As when Android starts the app's process, its content provider exists before the app
		// runs (Robolectric makes it on first use; the app finds it through a static that an
		// earlier test in this JVM has set to that test's provider).
		app.getContentResolver().getType(ChatProvider.CONTENT_URI);
		// Ready before the first bindService, which Robolectric answers with its binder.
		service();
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		current = this;
	}

	/**
	 * Ends the test's app as Android ends a process: its service (and with it the XMPP login)
	 * stops and its requests in flight are dropped, so nothing of it reaches the next test.
	 */
	public static void endOfTest() {
		if (current != null) {
			// Replies still on their way reach this test's app, not the next test's.
			long end = System.currentTimeMillis() + 10000;
			do {
				current.pump();
				sleep(20);
			} while (requestsInFlight() && System.currentTimeMillis() < end);
			current.pump();
			current.service.destroy();
			current = null;
		}
	}

	private static boolean requestsInFlight() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("com.loopj.android.http.AsyncHttpRequest")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Android's media store as a camera intent meets it: for an app targeting before Android 11,
	 * starting ACTION_IMAGE_CAPTURE has the file of EXTRA_OUTPUT scanned. The file keeps its own
	 * uri here, so the camera writes where the app asked. A picture saved to the gallery becomes
	 * a file in the app's cache.
	 */
	private static final class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return uri.buildUpon().appendPath(String.valueOf(System.nanoTime())).build();
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File file = new File(getContext().getCacheDir(), "gallery-" + uri.getLastPathSegment());
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Starts the app as its launcher does. */
	public static Host launch() {
		Host host = new Host();
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()), null, -1);
		return host;
	}

	/**
	 * Starts the app for a user who registered and logged in before: it logs in by itself and
	 * opens the main screen.
	 */
	public static Host loggedIn(Stands.User user) {
		Host host = new Host();
		host.prefs("show", "y", "1");
		host.prefs("config", "autologin", "true");
		host.prefs("userinfo", "uname", user.phone);
		host.prefs("userinfo", "pwd", user.pwd);
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()), null, -1);
		host.top(ActivityMain.class);
		return host;
	}

	/** Starts the app after its user logged out in the settings: the login screen. */
	public static Host loggedOut() {
		Host host = new Host();
		host.prefs("show", "y", "1");
		host.prefs("config", "autologin", "login");
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()), null, -1);
		host.top(ActivityLogin.class);
		return host;
	}

	/** Writes one of the app's preferences. */
	public void prefs(String file, String key, String value) {
		app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** Starts one screen directly, as if another app opened it. */
	public static Host open(Class<? extends Activity> screen, Intent intent) {
		Host host = new Host();
		host.start(intent.setComponent(new ComponentName(host.app, screen)), null, -1);
		return host;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> screen) {
		until(screen.getSimpleName(), 10, () -> screen.isInstance(top()));
		return (T) top();
	}

	public AsfService service() {
		if (service == null) {
			service = Robolectric.buildService(AsfService.class).create();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AsfService.class),
					service.get().onBind(new Intent(app, AsfService.class)));
		}
		return service.get();
	}

	/** The code in the latest SMS sent to the number (the SMS stand-in shows it as a notification). */
	public String smsCode(String phone) {
		String code = null;
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			Matcher m = Pattern.compile("验证码是 (\\d+).*" + phone).matcher(
					String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
			if (m.find()) {
				code = m.group(1);
			}
		}
		return code;
	}

	/** Answers the oldest intent sent to another app, as that app would. */
	public void answer(int resultCode, Intent data) {
		IntentForResult request = external.remove(0);
		Activity caller = top();
		shadowOf(caller).receiveResult(request.intent, resultCode, data);
		pump();
	}

	/** Turns the device: Android builds the top screen anew from the state it saved. */
	public void rotate() {
		stack.get(stack.size() - 1).controller.recreate();
		pump();
	}

	/** Presses Home: the top screen is stopped, then the person comes back to it after the wait. */
	public void homeAndBack(long awayMillis) {
		stack.get(stack.size() - 1).controller.windowFocusChanged(false).pause().stop();
		run(awayMillis);
		stack.get(stack.size() - 1).controller.restart().start().resume().windowFocusChanged(true);
		pump();
	}

	/** Presses Back on the top screen. */
	public void back() {
		top().onBackPressed();
		pump();
	}

	/** Waits until the app's chat service has logged in to the XMPP server. */
	public void awaitChatLogin() {
		until("the chat login", 10, () -> service().isAuthenticated());
	}

	/** On the main screen: taps a tab of its bar, lets its page come, and taps a button on it. */
	public void tapOnMain(int tab, int button) {
		ActivityMain main = top(ActivityMain.class);
		main.findViewById(tab).performClick();
		run(50);
		main.findViewById(button).performClick();
	}

	/**
	 * The screen the app asked Android for, taken here before it starts, so the screen on top
	 * stays there.
	 */
	public Intent started(Class<? extends Activity> screen) {
		IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		return next.intent;
	}

	/**
	 * The picture of a cell of a picture grid (the ask and circle compose screens), as laid out
	 * on screen.
	 */
	public View pictureCell(GridView grid, int position) {
		until("grid cell " + position, 5, () -> grid.getChildCount() > position);
		return grid.getChildAt(position).findViewById(R.id.item_ask_picture);
	}

	/** Runs the app until the condition holds, failing after the given seconds. */
	public void until(String what, int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; on screen: " + top());
			}
			sleep(20);
		}
	}

	/** Waits until no request of the app's HTTP client is in flight and every reply has run. */
	public void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) MainApplication.getInstance().getAsyncHttpClient().getThreadPool();
		until("the app's requests to end", 10, () -> pool.getActiveCount() == 0
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Runs the app for the given milliseconds. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			pump();
			sleep(20);
		}
	}

	private void pump() {
		// Android's clock runs as real time does, so delayed work comes due.
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (AsfService.class.getName().equals(started.getComponent().getClassName())) {
					service().onStartCommand(started, 0, ++startId);
				}
				busy = true;
			}
			IntentForResult next;
			while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
				ComponentName component = next.intent.getComponent();
				if (component != null && component.getPackageName().equals(app.getPackageName())) {
					start(next.intent, top(), next.requestCode);
				} else {
					external.add(next);
				}
				busy = true;
			}
			busy |= closeFinished();
			if (!busy) {
				return;
			}
		}
	}

	private void start(Intent intent, Activity caller, int requestCode) {
		if (bringToFront(intent)) {
			return;
		}
		if (!stack.isEmpty() && !top().isFinishing()) {
			stack.get(stack.size() - 1).controller.windowFocusChanged(false).pause().stop();
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, parcelled(intent));
			stack.add(new Screen(controller, intent, caller, requestCode));
			opened.add(cls.getName());
			controller.setup();
			// As on Android, the window on top has the focus.
			controller.windowFocusChanged(true);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The intent as the started screen gets it from Android: a copy, its extras passed through a Parcel. */
	private static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * As Android does for a singleTask screen already in the stack, or a singleTop one on top:
	 * closes the screens above it and hands it the intent through onNewIntent.
	 */
	private boolean bringToFront(Intent intent) {
		int launchMode;
		try {
			launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		int found = stack.size() - 1;
		while (found >= 0 && !stack.get(found).controller.get().getClass().getName()
				.equals(intent.getComponent().getClassName())) {
			found--;
		}
		boolean top = found == stack.size() - 1;
		if (found < 0 || !(launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
				|| launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && top)) {
			return false;
		}
		for (int i = stack.size() - 1; i > found; i--) {
			Screen screen = stack.remove(i);
			Activity activity = screen.controller.get();
			activity.finish();
			if (i == stack.size()) {
				screen.controller.pause().stop();
			}
			screen.controller.destroy();
			deliverResult(screen);
		}
		ActivityController<? extends Activity> controller = stack.get(found).controller;
		if (top) {
			controller.pause();
		} else {
			controller.restart().start();
		}
		controller.newIntent(parcelled(intent)).resume().windowFocusChanged(true);
		return true;
	}

	/** Hands a closed screen's result to the screen that started it for one. */
	private static void deliverResult(Screen screen) {
		if (screen.caller != null && screen.requestCode >= 0 && !screen.caller.isDestroyed()) {
			Intent result = shadowOf(screen.controller.get()).getResultIntent();
			shadowOf(screen.caller).receiveResult(screen.intent, shadowOf(screen.controller.get()).getResultCode(),
					result == null ? null : parcelled(result));
		}
	}

	private boolean closeFinished() {
		boolean closed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			Activity activity = screen.controller.get();
			if (activity.isFinishing() && !activity.isDestroyed()) {
				boolean wasTop = i == stack.size() - 1;
				if (wasTop) {
					screen.controller.pause().stop();
				}
				screen.controller.destroy();
				stack.remove(i);
				deliverResult(screen);
				if (wasTop && !stack.isEmpty()) {
					stack.get(stack.size() - 1).controller.restart().start().resume().windowFocusChanged(true);
				}
				closed = true;
			}
		}
		return closed;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The text of the TextView with this id in the view (a list's row, say). */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The text of the screen's TextView with this id. */
	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
