/*
 * Covers the two-step password reset reached from the login screen. Step one sends an SMS code to
 * the entered number and checks the typed code; step two sets and confirms the new password, after
 * which a new login screen appears. Results are checked both against the backend login, where
 * state 200 accepts and 201 refuses, and against XMPP login through Peer. Each test builds its own
 * Host, and freshPhone drops any SMS handlers left registered from earlier tests.
 */
package forgetpwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import activityMain.ActivityMain;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.smssdk.SMSSDK;

import com.app.askschoolfellow.R;

import login.ActivityLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.Host;
import testsupport.Peer;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

	@Before
	public void freshPhone() {
		Stands.backend();
		// Screens of earlier tests in this JVM are gone: none of them listens for SMS results.
		SMSSDK.unregisterAllEventHandler();
	}

	@Test
	public void aForgottenPasswordIsResetBySmsAndOnlyTheNewOneLogsIn() throws Exception {
		Stands.User user = Stands.user("Gao", "1");
		Host host = Host.loggedOut();
		ActivityLogin first = host.top(ActivityLogin.class);
		first.findViewById(R.id.tv_Forgot_pwd).performClick();

		ActivityForgotPwd1 step1 = host.top(ActivityForgotPwd1.class);
		type(step1, R.id.et_getcode, user.phone);
		step1.findViewById(R.id.btn_getcode).performClick();
		// Waits until the host has seen a code sent to this phone, then types that same code.
		host.until("the SMS code", 10, () -> host.smsCode(user.phone) != null);
		type(step1, R.id.et_confirmcode, host.smsCode(user.phone));
		step1.findViewById(R.id.btn_next).performClick();

		ActivityForgotPwd2 step2 = host.top(ActivityForgotPwd2.class);
		type(step2, R.id.et_new_pwd, "brandnew9");
		type(step2, R.id.et_confirm_pwd, "brandnew9");
		step2.findViewById(R.id.btn_ok).performClick();

		// A login screen other than the first one, so the reset has finished and the app has
		// opened a new instance.
		host.until("the login screen again", 10, () -> host.top() instanceof ActivityLogin && host.top() != first);
		ActivityLogin login = (ActivityLogin) host.top();
		type(login, R.id.et_username, user.phone);
		type(login, R.id.et_password, "brandnew9");
		login.findViewById(R.id.btn_login).performClick();
		host.top(ActivityMain.class);
		assertTrue(host.service().isAuthenticated());

		// The old password is now refused (201) and the new one accepted (200) by the backend.
		assertEquals("201", Stands.login(user.phone, user.pwd).get("state").getAsString());
		assertEquals("200", Stands.login(user.phone, "brandnew9").get("state").getAsString());
		// The XMPP account follows the same change as the backend.
		assertFalse("the old password still logs in on XMPP", Peer.logsIn(user.uid, user.pwd));
		assertTrue(Peer.logsIn(user.uid, "brandnew9"));
	}

	@Test
	public void aNumberNotRegisteredGetsNoCode() {
		Host host = Host.loggedOut();
		host.top(ActivityLogin.class).findViewById(R.id.tv_Forgot_pwd).performClick();
		ActivityForgotPwd1 step1 = host.top(ActivityForgotPwd1.class);

		type(step1, R.id.et_getcode, "19900000001");
		step1.findViewById(R.id.btn_getcode).performClick();

		View notRegistered = step1.findViewById(R.id.tv_exist_tel);
		host.until("the notice", 10, () -> notRegistered.getVisibility() == View.VISIBLE);
		// A number with no account gets the "not registered" notice and no code is sent.
		assertNull(host.smsCode("19900000001"));
	}

	@Test
	public void aNewPasswordTooShortOrNotRepeatedIsRefused() {
		Stands.User user = Stands.user("Hu", "2");
		// Opens step two directly; the only input it needs is the telephone extra.
		Host host = Host.open(ActivityForgotPwd2.class, new Intent().putExtra("telephone", user.phone));
		ActivityForgotPwd2 step2 = host.top(ActivityForgotPwd2.class);

		type(step2, R.id.et_new_pwd, "short");
		type(step2, R.id.et_confirm_pwd, "short");
		step2.findViewById(R.id.btn_ok).performClick();
		// Five characters is under the 6 to 20 length, so the reset is refused.
		assertEquals("密码长度为6-20个字符", ShadowToast.getTextOfLatestToast());

		type(step2, R.id.et_new_pwd, "longer1");
		type(step2, R.id.et_confirm_pwd, "longer2");
		step2.findViewById(R.id.btn_ok).performClick();
		// Passwords of valid length that differ are refused too.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

		// After both refusals the old password still logs in, so neither attempt reached the
		// backend.
		host.run(300);
		assertEquals("200", Stands.login(user.phone, user.pwd).get("state").getAsString());
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}
}
