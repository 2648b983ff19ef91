package app;

import android.os.Environment;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowEnvironment;

import testsupport.Host;

/**
 * The app as Robolectric hosts it (found by name): the device's storage is mounted before the
 * app creates its folders, as on a phone with its SD card in; after each test the test's app
 * ends as its process would.
 */
public class TestMainApplication extends MainApplication implements TestLifecycleApplication {

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		Host.endOfTest();
	}
}
