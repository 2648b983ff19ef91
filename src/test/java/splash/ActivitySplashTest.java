package splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.app.askschoolfellow.R;

import guidepager.ActivityGuidePager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

	@Before
	public void startBackend() {
		Stands.backend();
	}

	@Test
	public void firstStartResolvesTheServerChecksTheVersionAndShowsTheGuide() {
		Host host = Host.launch();
		assertEquals("ver:1.0", ((TextView) host.top(ActivitySplash.class).findViewById(R.id.textView_version))
				.getText().toString());

		host.top(ActivityGuidePager.class);
		assertEquals("http://127.0.0.1/i_wxy/",
				host.app.getSharedPreferences("ipconfig", Context.MODE_PRIVATE).getString("URL", ""));
		assertEquals("127.0.0.1", host.app.getSharedPreferences("ipconfig", Context.MODE_PRIVATE).getString("ip_39", ""));
	}

	@Test
	public void laterStartWithAStoredSessionLogsInByItself() {
		Stands.User user = Stands.user("Ann", "2");

		Host host = Host.loggedIn(user);

		assertTrue(host.service().isAuthenticated());
		assertEquals(user.uid, host.app.getSharedPreferences("uid", Context.MODE_PRIVATE).getString("uid", ""));
		assertEquals("Ann", host.app.getSharedPreferences("personal", Context.MODE_PRIVATE).getString("username", ""));
	}
}
