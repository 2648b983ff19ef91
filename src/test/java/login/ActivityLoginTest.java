/*
 * Drives the login screen under Robolectric against the Stands backend. Each test creates a user,
 * starts a logged-out Host, types phone and password, and clicks login. It then checks which
 * screen ends on top, whether the service is authenticated, and what landed in shared preferences.
 * One case succeeds, one is refused with a wrong password, and one hits a server that accepts the
 * connection but never replies.
 */
package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import activityMain.ActivityMain;

import android.content.Context;
import android.widget.EditText;

import com.app.askschoolfellow.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

	@Before
	public void startBackend() {
		// Runs before each test, so every test reaches the same backend; the timeout test later
		// points the app elsewhere through the ipconfig preference.
		Stands.backend();
	}

	@Test
	public void afterALogOutTheUserLogsInWithTelephoneAndPassword() {
		Stands.User user = Stands.user("Cai", "1");
		Host host = Host.loggedOut();
		ActivityLogin login = host.top(ActivityLogin.class);

		type(login, R.id.et_username, user.phone);
		type(login, R.id.et_password, user.pwd);
		login.findViewById(R.id.btn_login).performClick();

		// The later assertions read state left behind by login, so the main screen must be on top
		// before they run.
		host.top(ActivityMain.class);
		assertTrue(host.service().isAuthenticated());
		// Each value sits in its own preferences file under its own key; the empty-string default
		// turns a missing entry into a failed equality rather than a null.
		assertEquals(user.uid, host.app.getSharedPreferences("uid", Context.MODE_PRIVATE).getString("uid", ""));
		assertEquals(user.uguid, host.app.getSharedPreferences("guid", Context.MODE_PRIVATE).getString("uguid", ""));
		assertEquals("Cai", host.app.getSharedPreferences("personal", Context.MODE_PRIVATE).getString("username", ""));
	}

	@Test
	public void aWrongPasswordShowsTheReasonAndStaysOnTheLoginScreen() {
		Stands.User user = Stands.user("Dai", "2");
		Host host = Host.loggedOut();
		ActivityLogin login = host.top(ActivityLogin.class);

		type(login, R.id.et_username, user.phone);
		// Appending one character keeps the phone of an existing user but makes the password
		// wrong, so the server's refusal is what gets exercised.
		type(login, R.id.et_password, user.pwd + "x");
		login.findViewById(R.id.btn_login).performClick();

		host.until("the reason", 10, () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// The extra 300 ms lets any navigation that would follow the toast happen before the top
		// screen is checked.
		host.run(300);
		assertTrue(host.top() instanceof ActivityLogin);
		assertFalse(host.service().isAuthenticated());

		login.findViewById(R.id.btn_back).performClick();
		assertTrue("返回 closes the screen", login.isFinishing());
	}

	@Test
	public void aLoginWithNoAnswerTimesOutAfter20Seconds() throws IOException {
		Stands.User user = Stands.user("Fan", "1");
		Host host = Host.loggedOut();
		ActivityLogin login = host.top(ActivityLogin.class);
		// A server that takes the request and never answers.
		List<Socket> held = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port, binding stays on loopback, and 5 is the backlog
		// of pending connections.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			Thread accept = new Thread(() -> {
				try {
					while (true) {
						// Accepted sockets stay open in the list, so the client sees a silent
						// connection rather than a reset. The list is copy-on-write because this
						// thread adds to it while the finally block iterates it.
						held.add(silent.accept());
					}
				} catch (IOException closed) {
				}
			});
			// A daemon thread blocked in accept cannot keep the JVM alive; closing the server
			// socket makes accept throw and ends the loop.
			accept.setDaemon(true);
			accept.start();
			// Overrides the base URL in the ipconfig preferences so the login request goes to the
			// silent socket.
			host.prefs("ipconfig", "URL", "http://127.0.0.1:" + silent.getLocalPort() + "/i_wxy/");

			type(login, R.id.et_username, user.phone);
			type(login, R.id.et_password, user.pwd);
			long start = System.currentTimeMillis();
			login.findViewById(R.id.btn_login).performClick();

			String timeout = host.app.getString(R.string.timeout_try_again);
			host.until("the timeout", 30, () -> timeout.equals(ShadowToast.getTextOfLatestToast()));
			// Timing from just before the click proves the toast came from the 20-second limit and
			// not an earlier failure; the 30-second wait leaves room above it.
			assertTrue(System.currentTimeMillis() - start >= 20000);
			assertTrue(host.top() instanceof ActivityLogin);
		} finally {
			for (Socket s : held) {
				s.close();
			}
		}
	}

	private static void type(ActivityLogin login, int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}
}
