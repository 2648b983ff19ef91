/*
 * Tests of the splash screen. It shows the version, resolves the server address, and checks the
 * app version with the backend. It then goes on to the guide, the profile input or the start
 * screen, or offers an update. Before each test, the backend's version settings are saved, and
 * after it they are restored and the served APK is deleted. newerApk makes the server offer
 * version 2.0 with a random APK body. archive sets what Robolectric's package manager reports for
 * the downloaded file, and gives the installed app the same signature. updateDialog waits for the
 * update dialog and checks its title.
 */
package splash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import app.MainApplication;

import backend.BackendServer;

import com.app.askschoolfellow.R;

import guidepager.ActivityGuidePager;

import inputUsername.ActivityInputUsername;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import start.ActivityStart;

import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

	/**
	 * The same signature goes on the installed app and on the downloaded archive, so the archive's
	 * package name is the only thing that can differ.
	 */
	private static final Signature KEY = new Signature("0a1b2c3d4e5f");

	private BackendServer backend;
	private String serverVersion;
	private int serverMustUpdate;
	/**
	 * The file the backend serves as the update; only newerApk creates it.
	 */
	private File served;

	@Before
	public void startBackend() {
		// Saves the backend's version values so that noUpdate can put back whatever a test
		// changed.
		backend = Stands.backend();
		serverVersion = backend.appVersion;
		serverMustUpdate = backend.mustUpdate;
		served = new File(backend.dataDir, "AskSchoolFellow.apk");
	}

	@After
	public void noUpdate() {
		backend.appVersion = serverVersion;
		backend.mustUpdate = serverMustUpdate;
		// Deleting a file that was never created just returns false.
		served.delete();
	}

	@Test
	public void firstStartResolvesTheServerChecksTheVersionAndShowsTheGuide() {
		Host host = Host.launch();
		// The screen launched, read before the app runs on (it leaves as soon as the check is done).
		assertTrue(host.top() instanceof ActivitySplash);
		// The installed app reports version 1.0.
		assertEquals("ver:1.0", ((TextView) host.top().findViewById(R.id.textView_version)).getText().toString());

		host.top(ActivityGuidePager.class);
		// After the check, the resolved server URL and address are saved in the "ipconfig"
		// preferences.
		assertEquals("http://127.0.0.1/i_wxy/",
				host.app.getSharedPreferences("ipconfig", Context.MODE_PRIVATE).getString("URL", ""));
		assertEquals("127.0.0.1", host.app.getSharedPreferences("ipconfig", Context.MODE_PRIVATE).getString("ip_39", ""));
	}

	@Test
	public void aDeviceWithoutMobileDataStartsToo() {
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing mobile network info must not stop the launch from reaching the guide.
		shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Host.launch().top(ActivityGuidePager.class);
	}

	@Test
	public void laterStartWithAStoredSessionLogsInByItself() {
		Stands.User user = Stands.user("Ann", "2");

		Host host = Host.loggedIn(user);

		// The stored session logs the chat service in, and the uid and user name are saved.
		assertTrue(host.service().isAuthenticated());
		assertEquals(user.uid, host.app.getSharedPreferences("uid", Context.MODE_PRIVATE).getString("uid", ""));
		assertEquals("Ann", host.app.getSharedPreferences("personal", Context.MODE_PRIVATE).getString("username", ""));
	}

	@Test
	public void laterStartWithAnUnfinishedProfileOpensTheProfileScreen() {
		// A random phone number, "17" plus nine zero-padded digits, so it has never been
		// registered; for example, 42 gives "17000000042".
		String phone = "17" + String.format("%09d", new Random().nextInt(1_000_000_000));
		Stands.register(phone, "secret77");
		// Preferences seeded as if an earlier start had saved an autologin; the account was
		// registered without a name.
		stored("show", "y", "1");
		stored("config", "autologin", "true");
		stored("userinfo", "uname", phone);
		stored("userinfo", "pwd", "secret77");

		Host host = Host.launch();

		host.top(ActivityInputUsername.class);
		assertTrue(host.service().isAuthenticated());
	}

	@Test
	public void laterStartWithASessionTheServerRefusesOpensTheStartScreen() {
		Stands.User user = Stands.user("Ivy", "2");
		stored("show", "y", "1");
		stored("config", "autologin", "true");
		stored("userinfo", "uname", user.phone);
		// The stored password no longer matches the server's, so autologin fails and the start
		// screen opens.
		stored("userinfo", "pwd", user.pwd + "-changed-elsewhere");

		Host host = Host.launch();

		host.top(ActivityStart.class);
		assertFalse(host.service().isAuthenticated());
	}

	@Test
	public void aForcedUpdateDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
		byte[] apk = newerApk();
		String downloaded = archive(RuntimeEnvironment.getApplication().getPackageName());
		// mustUpdate 1 makes the update forced, so the dialog shows no visible negative button.
		backend.mustUpdate = 1;

		Host host = Host.launch();
		AlertDialog dialog = updateDialog(host);
		assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Waits up to 20 s for the download to finish and the installer intent to go out.
		host.until("the installer", 20, () -> !host.external.isEmpty());
		Intent install = host.external.get(0).intent;
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets the file at the path the app saves to, holding exactly the served
		// bytes.
		assertEquals(downloaded, install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(new File(downloaded).toPath()));
		ActivitySplash splash = host.top(ActivitySplash.class);
		// 1,572,864 bytes is 1.5 MiB, shown as "1.50m/1.50m"; the download panel is hidden
		// afterwards.
		assertEquals("1.50m/1.50m", ((TextView) splash.findViewById(R.id.textView_down)).getText().toString());
		assertEquals(View.GONE, splash.findViewById(R.id.RelativeLayout_down).getVisibility());
		// A forced update never goes on to the guide.
		assertFalse(host.opened.contains(ActivityGuidePager.class.getName()));
	}

	@Test
	public void anUpdateOfAnotherPackageIsDeletedNotInstalled() throws Exception {
		newerApk();
		// The archive reports another package, so the app deletes the file, sends no installer
		// intent and shows a failed check.
		String downloaded = archive("com.example.other");

		Host host = Host.launch();
		updateDialog(host).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		host.until("the refusal", 20, () -> "安装文件校验失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(downloaded).exists());
		assertTrue(host.external.isEmpty());
	}

	@Test
	public void anOptionalUpdateCanBePutOff() throws Exception {
		newerApk();

		Host host = Host.launch();
		// Putting an optional update off goes on to the guide, with no download.
		updateDialog(host).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		host.top(ActivityGuidePager.class);
		assertTrue(host.external.isEmpty());
	}

	/** The server offers version 2.0, whose APK (1.5 MiB) it serves. */
	private byte[] newerApk() throws Exception {
		// 3 × 512 × 1024 = 1,572,864 bytes of random data.
		byte[] apk = new byte[3 * 512 * 1024];
		new Random().nextBytes(apk);
		Files.write(served.toPath(), apk);
		// 2.0 is newer than the installed 1.0, so the update dialog appears.
		backend.appVersion = "2.0";
		return apk;
	}

	/**
	 * What Android reads from the downloaded file: the given package, signed with the key the
	 * installed app is signed with. Returns where the app saves the download.
	 */
	private static String archive(String packageName) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Gives the installed package KEY as its signature, for the app to compare with the
		// archive's.
		shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures =
				new Signature[] { KEY };
		// The same path the app saves the download to, so package manager lookups on that file
		// return this archive.
		String path = MainApplication.getInstance().getAppApkDirectory() + "/AskSchoolFellow.apk";
		PackageInfo archive = new PackageInfo();
		archive.packageName = packageName;
		archive.signatures = new Signature[] { KEY };
		shadowOf(pm).setPackageArchiveInfo(path, archive);
		return path;
	}

	private static AlertDialog updateDialog(Host host) {
		// Waits for any alert dialog to appear, then checks that it is the update dialog.
		host.until("the update dialog", 10, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件版本更新", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private static void stored(String file, String key, String value) {
		// commit writes synchronously, so the value is stored before the app launches.
		RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}
}
