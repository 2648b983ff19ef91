/*
 * A Robolectric test that a first launch shows the five-page guide, which stays put without swipes
 * and leads to ActivityStart once swiped through, and that a second launch goes straight to
 * ActivityStart without opening the guide.
 */
package guidepager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.app.askschoolfellow.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.ActivityStart;

import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class ActivityGuidePagerTest {

	@Before
	public void startBackend() {
		Stands.backend();
	}

	@Test
	public void theGuideShowsItsPagesOnceThenTheStartScreen() {
		Host host = Host.launch();
		ViewPager pager = (ViewPager) host.top(ActivityGuidePager.class).findViewById(R.id.vp_guidepager);
		assertEquals(5, pager.getAdapter().getCount());
		// After a second and a half of idling the guide is still on top, so it does not move on by
		// time alone.
		host.run(1500);
		assertTrue(host.top() instanceof ActivityGuidePager);

		for (int page = 1; page <= 3; page++) {
			pager.setCurrentItem(page);
			host.run(50);
		}
		host.top(ActivityStart.class);

		Host again = Host.launch();
		again.top(ActivityStart.class);
		assertFalse(again.opened.contains(ActivityGuidePager.class.getName()));
	}
}
