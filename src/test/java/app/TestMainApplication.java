package app;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app as Robolectric hosts it (found by name): the device's storage is mounted before the
 * app creates its folders, as on a phone with its SD card in.
 */
public class TestMainApplication extends MainApplication {

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}
