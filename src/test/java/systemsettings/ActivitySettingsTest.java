/*
 * Tests the settings screens of a logged-in user under Robolectric: about, message alerts,
 * changing the password and logging out. Each test logs in a fresh Stands user with Host.loggedIn
 * and reaches settings through the main-screen tab rd_main_tb_mine via openSettings. Results are
 * checked in the app's preferences, in the latest toast, in the backend through Stands, and in a
 * chat login through Peer.
 */
package systemsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.text;

import activityMain.ActivityMain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;

import com.app.askschoolfellow.R;

import login.ActivityLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Host;
import testsupport.Peer;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

	@Test
	public void aboutShowsTheVersionAndMessageAlertsSwitchSoundAndVibration() {
		Host host = Host.loggedIn(Stands.user("Ned", "1"));
		ActivitySettings settings = openSettings(host);

		click(settings, R.id.btn_about);
		assertEquals("version:1.0", text(host.top(ActivityAbout.class), R.id.textView_currentversion));
		click(host.top(ActivityAbout.class), R.id.btn_back);

		click(host.top(ActivitySettings.class), R.id.btn_msg_inform);
		ActivityMsgInform alerts = host.top(ActivityMsgInform.class);
		// The switches live in the wiper preference file; each click flips one, so two clicks
		// leave both false and a third turns vibration back on.
		SharedPreferences wiper = alerts.getSharedPreferences("wiper", Context.MODE_PRIVATE);
		click(alerts, R.id.btn_sound);
		click(alerts, R.id.btn_vibrate);
		assertFalse(wiper.getBoolean("soundSwitch", true));
		assertFalse(wiper.getBoolean("vibrateSwitch", true));
		click(alerts, R.id.btn_vibrate);
		assertTrue(wiper.getBoolean("vibrateSwitch", false));
		// Turning vibration back on also vibrates once, and the vibrator shadow must record 400
		// ms.
		assertEquals(400, shadowOf((Vibrator) alerts.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void aChangedPasswordIsTheOnlyOneThatLogsIn() throws Exception {
		Stands.User ola = Stands.user("Ola", "2");
		Host host = Host.loggedIn(ola);
		ActivityChangePwd change = openChangePassword(host);

		type(change, R.id.et_old_pwd, ola.pwd);
		type(change, R.id.et_new_pwd, "brandnew88");
		type(change, R.id.et_confirm_pwd, "brandnew88");
		click(change, R.id.btn_ok);
		host.top(ActivitySafeSetting.class);
		assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
		// The new password also replaces the one kept in userinfo, which Host.loggedIn fills in
		// for logging in at start.
		assertEquals("brandnew88", host.app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("pwd", ""));

		// The backend refuses the old password with state 201 and accepts the new one with 200,
		// and the chat login through Peer must agree.
		assertEquals("201", Stands.login(ola.phone, ola.pwd).get("state").getAsString());
		assertEquals("200", Stands.login(ola.phone, "brandnew88").get("state").getAsString());
		assertFalse(Peer.logsIn(ola.uid, ola.pwd));
		assertTrue(Peer.logsIn(ola.uid, "brandnew88"));
	}

	@Test
	public void theChangePasswordFormRefusesWhatItMustNotSend() {
		Stands.User pam = Stands.user("Pam", "2");
		Host host = Host.loggedIn(pam);
		ActivityChangePwd change = openChangePassword(host);

		// Each case sets all three fields, so exactly one rule is broken: an empty old password, a
		// new one of 5 or of 21 characters, a mismatched repeat, or a wrong old password.
		assertRefused(change, "", "abcdef12", "abcdef12", "原密码不能为空");
		assertRefused(change, pam.pwd, "abc12", "abc12", "密码长度为6-20个字符");
		assertRefused(change, pam.pwd, "abcdefghij0123456789x", "abcdefghij0123456789x", "密码长度为6-20个字符");
		assertRefused(change, pam.pwd, "abcdef12", "abcdef13", "两次输入的密码不一致");
		assertRefused(change, pam.pwd + "x", "abcdef12", "abcdef12", "原密码不正确");
		// After all the refusals, the stored password is still the original.
		assertEquals(pam.pwd, Stands.stored(pam, "pwd"));

		// The last case left text in the new-password field, so its clear button shows; clearing
		// the field hides it again.
		assertEquals(View.VISIBLE, change.findViewById(R.id.btn_delete_all_pwd_2).getVisibility());
		click(change, R.id.btn_delete_all_pwd_2);
		assertEquals("", text(change, R.id.et_new_pwd));
		assertEquals(View.GONE, change.findViewById(R.id.btn_delete_all_pwd_2).getVisibility());
	}

	@Test
	public void loggingOutEndsTheSessionAndTheNextStartAsksForALogin() {
		Stands.User quinn = Stands.user("Quinn", "1");
		Host host = Host.loggedIn(quinn);
		assertTrue(host.service().isAuthenticated());
		ActivitySettings settings = openSettings(host);

		click(settings, R.id.btn_exit);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出登录吗？", shadowOf(confirm).getMessage().toString());
		// Confirming must bring up the login screen, leave the service unauthenticated and empty
		// the uguid preference.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.top(ActivityLogin.class);
		assertFalse(host.service().isAuthenticated());
		assertEquals("", host.app.getSharedPreferences("guid", Context.MODE_PRIVATE).getString("uguid", ""));

		// A second Host models a later start of the app, which must stop at the login screen and
		// never open the main screen.
		Host next = Host.launch();
		next.top(ActivityLogin.class);
		assertFalse(next.service().isAuthenticated());
		assertFalse(next.opened.contains(ActivityMain.class.getName()));
	}

	private static ActivitySettings openSettings(Host host) {
		// tapOnMain waits 50 ms after tapping the tab so its page exists before the button is
		// tapped.
		host.tapOnMain(R.id.rd_main_tb_mine, R.id.btn_setting);
		return host.top(ActivitySettings.class);
	}

	private static ActivityChangePwd openChangePassword(Host host) {
		click(openSettings(host), R.id.btn_safesetting);
		click(host.top(ActivitySafeSetting.class), R.id.btn_setpwd);
		return host.top(ActivityChangePwd.class);
	}

	private static void assertRefused(ActivityChangePwd change, String old, String fresh, String confirm,
			String why) {
		type(change, R.id.et_old_pwd, old);
		type(change, R.id.et_new_pwd, fresh);
		type(change, R.id.et_confirm_pwd, confirm);
		click(change, R.id.btn_ok);
		assertEquals(why, ShadowToast.getTextOfLatestToast());
		// A refusal must leave the form open, which is why the same screen can be reused for the
		// next case.
		assertFalse(change.isFinishing());
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}
}
