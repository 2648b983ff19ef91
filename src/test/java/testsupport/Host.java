package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import activityMain.ActivityMain;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
	private AsfService service;
	private int startId;

	private Host() {
		// As on Android, unbinding does not report a lost connection.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Ready before the first bindService, which Robolectric answers with its binder.
		service();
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
			service = Robolectric.buildService(AsfService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AsfService.class),
					service.onBind(new Intent(app, AsfService.class)));
		}
		return service;
	}

	/** Answers the oldest intent sent to another app, as that app would. */
	public void answer(int resultCode, Intent data) {
		IntentForResult request = external.remove(0);
		Activity caller = top();
		shadowOf(caller).receiveResult(request.intent, resultCode, data);
		pump();
	}

	/** Presses Back on the top screen. */
	public void back() {
		top().onBackPressed();
		pump();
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

	/** Runs the app for the given milliseconds. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			pump();
			sleep(20);
		}
	}

	private void pump() {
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
		if (!stack.isEmpty() && !top().isFinishing()) {
			stack.get(stack.size() - 1).controller.pause().stop();
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			stack.add(new Screen(controller, intent, caller, requestCode));
			opened.add(cls.getName());
			controller.setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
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
				if (screen.caller != null && screen.requestCode >= 0 && !screen.caller.isDestroyed()) {
					shadowOf(screen.caller).receiveResult(screen.intent, shadowOf(activity).getResultCode(),
							shadowOf(activity).getResultIntent());
				}
				if (wasTop && !stack.isEmpty()) {
					stack.get(stack.size() - 1).controller.restart().start().resume();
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
}
