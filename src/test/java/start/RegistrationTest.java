/*
 * Drives the app's sign-up under Robolectric through Host, which stacks the screens each click
 * starts and pumps the main looper until replies arrive. Each test starts either from notLoggedIn
 * or from a single screen opened with Host.open. toTelephone walks the school, college, year and
 * education pickers in order, and pick waits for a list row with a given text before tapping it.
 * Field checks read the latest toast, so each assertion must come right after the click that
 * should raise it, and the full path ends by reading the stored user from the Stands backend.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activityMain.ActivityMain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import inputPassword.ActivityInputPassword;
import inputTelephone.ActivityInputTelephone;
import inputUsername.ActivityInputUsername;

import java.util.Calendar;
import java.util.Random;

import lorriRio.ActivitySelectEducation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import selectSchool.ActivitySelectSchoolNew;
import selectYear.ActivitySelectYear;
import selroVel.ActivitySelroVel;

import testsupport.Device;
import testsupport.Host;
import testsupport.Stands;

/** Registration from the start screen: school, college, year, education, telephone, password, profile. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * newPhone draws from this shared generator, so each registration uses a fresh number rather
	 * than one already stored.
	 */
	private static final Random RANDOM = new Random();

	@Before
	public void freshPhone() {
		// Only the call's effect is wanted here; its return value is ignored.
		Stands.backend();
		// Screens of earlier tests in this JVM are gone: none of them listens for SMS results.
		SMSSDK.unregisterAllEventHandler();
	}

	@Test
	public void aNewStudentRegistersThroughEveryScreenAndReachesTheMainScreen() throws Exception {
		Host host = notLoggedIn();
		ActivityInputTelephone telephone = toTelephone(host);
		String phone = newPhone();
		// toTelephone taps the same value in the year list, so the stored year is checked against
		// it: a current year of N gives N-1 on both sides.
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);

		type(telephone, R.id.et_getcode, phone);
		click(telephone, R.id.btn_getcode);
		// The SMS arrives asynchronously as a notification, and smsCode returns null until then,
		// so the test polls for up to 10 seconds instead of reading it right after the click.
		host.until("the SMS code", 10, () -> host.smsCode(phone) != null);
		type(telephone, R.id.et_confirmcode, host.smsCode(phone));
		click(telephone, R.id.btn_ok);

		ActivityInputPassword password = host.top(ActivityInputPassword.class);
		type(password, R.id.et_pwd, "secret123");
		type(password, R.id.et_pwd2, "secret123");
		click(password, R.id.btn_ok);

		ActivityInputUsername profile = host.top(ActivityInputUsername.class);
		type(profile, R.id.txt_username, "Bob");
		click(profile, R.id.rb_boy);
		click(profile, R.id.btn_photo);
		// The chooser's first item sends an intent to another app, which Host keeps in external
		// instead of starting, so the test waits for that list to fill.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.until("the gallery", 5, () -> !host.external.isEmpty());
		// The app names the file it wants written in the output extra; Device.photo puts the
		// sample picture there before the result is answered, so the app finds the file when it
		// handles RESULT_OK.
		Uri output = host.external.get(0).intent.getParcelableExtra("output");
		Device.photo(output);
		// answer removes the oldest external intent, delivers the result to the top screen and
		// then pumps the looper.
		host.answer(Activity.RESULT_OK, null);
		click(profile, R.id.btn_ok);

		host.top(ActivityMain.class);
		assertTrue(host.service().isAuthenticated());
		// Each expected value follows a choice made earlier: the school, academy and year from
		// toTelephone, the education from the button label, and usex 1 from tapping rb_boy.
		JsonObject user = userByPhone(phone);
		assertEquals("1022", user.get("schoolID").getAsString());
		assertEquals("4", user.get("academyID").getAsString());
		assertEquals(year, user.get("year").getAsString());
		assertEquals("研究生", user.get("uedu").getAsString());
		assertEquals("secret123", user.get("pwd").getAsString());
		assertEquals("Bob", user.get("username").getAsString());
		assertEquals("1", user.get("usex").getAsString());
		assertFalse(user.get("head").getAsString().isEmpty());
		// The uid kept in the uid preference file must equal the stored user's uid.
		assertEquals(user.get("uid").getAsString(),
				host.app.getSharedPreferences("uid", Context.MODE_PRIVATE).getString("uid", ""));
	}

	@Test
	public void aHotSchoolTappedAfterAClearedSearchIsTheOneSentOn() {
		// Typing a search and then clearing it must not stop a tapped hot-school row from passing
		// that row's school id on to the college screen.
		Host host = notLoggedIn();
		click(host.top(ActivityStart.class), R.id.btn_select_school);
		ActivitySelectSchoolNew school = host.top(ActivitySelectSchoolNew.class);

		type(school, R.id.et_school, "华南");
		type(school, R.id.et_school, "");
		pick(host, school, R.id.lv_hot_school, "清华大学");

		assertEquals("1002", host.top(ActivitySelroVel.class).getIntent().getStringExtra("schoolId"));
	}

	@Test
	public void theTelephoneIsRegisteredOnlyWithTheCodeSentToIt() {
		// An existing user's phone is used to check that a number already registered is refused.
		Stands.User existing = Stands.user("Ann", "2");
		Host host = notLoggedIn();
		ActivityInputTelephone telephone = toTelephone(host);

		// A number already registered gets the server's reason and no code.
		type(telephone, R.id.et_getcode, existing.phone);
		click(telephone, R.id.btn_getcode);
		// The test polls for the server's refusal toast; afterwards smsCode must still be null for
		// that number.
		host.until("the reason", 10, () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(host.smsCode(existing.phone));

		String phone = newPhone();
		type(telephone, R.id.et_getcode, phone);
		click(telephone, R.id.btn_getcode);
		host.until("the SMS code", 10, () -> host.smsCode(phone) != null);
		String code = host.smsCode(phone);

		// A wrong code is refused.
		type(telephone, R.id.et_confirmcode, code.equals("0000") ? "1111" : "0000");
		click(telephone, R.id.btn_ok);
		host.until("the refusal", 5, () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// top() without a class does not wait, so this checks that the telephone screen stays on
		// top at the moment the refusal appears.
		assertTrue(host.top() instanceof ActivityInputTelephone);

		// The number edited after the code was sent is not the one passed on.
		type(telephone, R.id.et_getcode, newPhone());
		type(telephone, R.id.et_confirmcode, code);
		click(telephone, R.id.btn_ok);
		assertEquals(phone, host.top(ActivityInputPassword.class).getIntent().getStringExtra("telephone"));
	}

	@Test
	public void aPasswordTooShortOrNotRepeatedIsRefused() {
		// Host.open starts the password screen alone, with the telephone extra it expects.
		Host host = Host.open(ActivityInputPassword.class, new Intent().putExtra("telephone", newPhone()));
		ActivityInputPassword password = host.top(ActivityInputPassword.class);

		type(password, R.id.et_pwd, "abc12");
		type(password, R.id.et_pwd2, "abc12");
		click(password, R.id.btn_ok);
		assertEquals("密码长度为6-20位字符", ShadowToast.getTextOfLatestToast());

		// The repeat is set before the password, and both are six characters long, so only the
		// mismatch rule can fire.
		type(password, R.id.et_pwd2, "abc123");
		type(password, R.id.et_pwd, "abc124");
		click(password, R.id.btn_ok);
		assertEquals(host.app.getString(R.string.desc_pwd_is_not_same), ShadowToast.getTextOfLatestToast());

		// Running for 300 ms gives any delayed navigation time to start before the screen is
		// checked.
		host.run(300);
		assertTrue(host.top() instanceof ActivityInputPassword);
	}

	@Test
	public void theProfileNeedsANameASexAndAPhoto() {
		// Each click fills in one more field, so each toast names the next rule: no name, a
		// 21-character name, no sex, and finally no photo.
		Host host = Host.open(ActivityInputUsername.class, new Intent());
		ActivityInputUsername profile = host.top(ActivityInputUsername.class);

		click(profile, R.id.btn_ok);
		assertEquals(host.app.getString(R.string.desc_please_input_username), ShadowToast.getTextOfLatestToast());
		type(profile, R.id.txt_username, "123456789012345678901");
		click(profile, R.id.btn_ok);
		assertEquals(host.app.getString(R.string.desc_username_too_long), ShadowToast.getTextOfLatestToast());
		// After this padded name, the next refusal concerns the sex, so the name itself was
		// accepted.
		type(profile, R.id.txt_username, "  Bob  ");
		click(profile, R.id.btn_ok);
		assertEquals(host.app.getString(R.string.desc_please_choose_sex), ShadowToast.getTextOfLatestToast());
		click(profile, R.id.rb_girl);
		click(profile, R.id.btn_ok);
		assertEquals(host.app.getString(R.string.desc_please_choose_photo), ShadowToast.getTextOfLatestToast());
	}

	/** A start after the guide was seen, with nobody logged in: the start screen. */
	private static Host notLoggedIn() {
		// Setting y in the show preferences marks the guide as seen; commit writes synchronously,
		// before Host.launch starts the app.
		RuntimeEnvironment.getApplication().getSharedPreferences("show", Context.MODE_PRIVATE).edit()
				.putString("y", "1").commit();
		Host host = Host.launch();
		host.top(ActivityStart.class);
		return host;
	}

	/** 开始选择学校, then 华南理工大学 by search, 计算机学院, last year, the 研究生 button. */
	private static ActivityInputTelephone toTelephone(Host host) {
		click(host.top(ActivityStart.class), R.id.btn_select_school);
		ActivitySelectSchoolNew school = host.top(ActivitySelectSchoolNew.class);
		// Search results come from a reply, and pick waits for the matching row.
		type(school, R.id.et_school, "华南");
		pick(host, school, R.id.lv_schoollist, "华南理工大学");
		pick(host, host.top(ActivitySelroVel.class), R.id.lv_collegelist, "计算机学院");
		pick(host, host.top(ActivitySelectYear.class), R.id.lv_yearlist,
				String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1));
		ActivitySelectEducation education = host.top(ActivitySelectEducation.class);
		// The label is checked before the tap because the education stored for the user is
		// compared against this same text.
		assertEquals("研究生", ((Button) education.findViewById(R.id.btn_ungraduate)).getText().toString());
		click(education, R.id.btn_ungraduate);
		return host.top(ActivityInputTelephone.class);
	}

	/** Taps the row showing the text once the list has it. */
	private static void pick(Host host, Activity screen, int list, String text) {
		ListView lv = (ListView) screen.findViewById(list);
		// A list filled by an asynchronous reply may have no adapter or no matching row yet;
		// position returns -1 until the row appears.
		host.until(text, 10, () -> position(lv, text) >= 0);
		int position = position(lv, text);
		// performItemClick needs a row view, so a new one is built from the adapter, and the
		// position also serves as the item id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	/**
	 * Builds every row through the adapter instead of reading laid-out children, so rows not yet
	 * on screen count too; a row that is itself a TextView is read directly, otherwise its
	 * item_content child is.
	 */
	private static int position(ListView lv, String text) {
		if (lv.getAdapter() == null) {
			return -1;
		}
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView label = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.item_content);
			if (text.equals(label.getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void click(Activity screen, int id) {
		// Fails with an assertion when the id is not on this screen, instead of a
		// NullPointerException from performClick.
		assertNotNull(screen.findViewById(id));
		screen.findViewById(id).performClick();
	}

	private static String newPhone() {
		// Always 11 digits: 15 followed by the random number zero-padded to nine, so 42 gives
		// 15000000042.
		return "15" + String.format("%09d", RANDOM.nextInt(1_000_000_000));
	}

	private static JsonObject userByPhone(String phone) {
		// Holds the store's monitor while iterating, matches uname against the phone, and returns
		// a deep copy so later changes to the store cannot alter what the test asserts.
		synchronized (Stands.backend().store) {
			for (JsonObject u : Stands.backend().store.users.values()) {
				if (phone.equals(u.get("uname").getAsString())) {
					return u.deepCopy();
				}
			}
		}
		// Reached only when no stored user has that uname.
		throw new AssertionError("no user " + phone);
	}
}
