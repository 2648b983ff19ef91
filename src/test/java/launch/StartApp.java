package launch;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Host;

/**
 * Starts the app the way a launcher does, under Robolectric as its host, against the stand-ins
 * that stubs/start runs: the manifest's launcher activity first, then every screen the app
 * opens, for -Dstart.seconds (default 15). Prints the screen reached and the texts it shows.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Host host = Host.launch();
		host.run(Long.getLong("start.seconds", 15) * 1000);
		Activity screen = host.top();
		System.out.println("[start] screens opened: " + String.join(" -> ", host.opened));
		if (screen != null) {
			System.out.println("[start] " + screen.getClass().getName() + " shows:");
			print(screen.getWindow().getDecorView());
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[start]   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
