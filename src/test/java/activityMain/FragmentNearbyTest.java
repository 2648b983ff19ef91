/*
 * Robolectric tests of the nearby tab. People are placed at known distances north of a random spot
 * by calling nearPerson.php as them. The signed-in user's device is then located at that spot and
 * the tab is opened. The tests read the rows as laid out on screen: distance, school, last-seen
 * and level texts, and whether a tap opens the chat or the profile. They also check that pulling
 * up past the end, a pull-down reload, and a pull right after reaching the last row keep or reload
 * the list as expected.
 */
package activityMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Host.text;

import android.view.View;
import android.widget.ListView;

import chat.ActivityChat;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import entity.UserFriend;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import personalCenter.ActivityCenterOthers;

import testsupport.Device;
import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class FragmentNearbyTest {

	/** A spot of its own for each run, so that people placed by other runs are far away. */
	private final double lat = -50 + new Random().nextDouble() * 100;
	/**
	 * Latitude falls between -50 and 50 and longitude between -170 and 170.
	 */
	private final double longitude = -170 + new Random().nextDouble() * 340;
	private Stands.User ann;
	private Host host;
	private ActivityMain main;

	@Before
	public void people() {
		// Ann is created fresh before each test; the people near her are placed inside each test.
		ann = Stands.user("Ann", "2");
	}

	@Test
	public void peopleNearMeShowDistanceSchoolAndLastSeenAndOpenAChatOrTheirProfile() {
		// One degree of latitude is about 111 km, so 0.0045 degrees is about 0.5 km and 0.018
		// degrees about 2.0 km, the distances the rows must show.
		Stands.User bob = placed("Bob", "1", 0.0045);
		Stands.User cat = placed("Cat", "2", 0.018);
		ListView list = openNearby();
		host.until("the people nearby", 10, () -> count(list) >= 2);
		synchronized (Stands.backend().store) {
			// Opening the tab sends Ann's own fix; her stored latitude must equal the spot to
			// within 1e-6.
			assertEquals("my fix was sent", lat, Stands.backend().store.users.get(ann.uid).get("lat").getAsDouble(), 1e-6);
		}

		// Bob, at 0.0045 degrees, is nearer than Cat, so he is in row 0.
		View first = row(list, 0);
		assertEquals("Bob", text(first, R.id.tv_name));
		assertEquals("0.5km", text(first, R.id.tv_location));
		assertEquals("北京大学", text(first, R.id.tv_school));
		assertEquals("刚刚", text(first, R.id.tv_time));
		assertEquals("本科/专科", text(first, R.id.tv_read_state));
		View second = row(list, 1);
		assertEquals("Cat", text(second, R.id.tv_name));
		assertEquals("2.0km", text(second, R.id.tv_location));

		// Tapping Cat's row starts a chat with her as a serialized UserFriend; her photo must be a
		// server path beginning with files/.
		list.performItemClick(second, list.getPositionForView(second), 0);
		UserFriend friend = (UserFriend) host.started(ActivityChat.class)
				.getSerializableExtra("com.askSchoolFellow.UserFriend");
		assertEquals("Cat", friend.getUfName());
		assertEquals(cat.uid, friend.getUfID());
		assertTrue(friend.getUfPhoto(), friend.getUfPhoto().startsWith("files/"));
		// The head button inside Bob's row opens his profile instead, carrying his uid.
		first.findViewById(R.id.btn_head).performClick();
		assertEquals(bob.uid, host.started(ActivityCenterOthers.class).getStringExtra("uid"));
	}

	@Test
	public void pullingUpPastTheLastPageOrReachingItKeepsThePeopleAndPullingDownReloadsThem() {
		placed("Bob", "1", 0.0045);
		ListView list = openNearby();
		PullToRefreshListView refreshable = (PullToRefreshListView) main.findViewById(R.id.pull_refresh_list_nearby);
		host.until("the people nearby", 10, () -> count(list) >= 1);
		// everyone is whatever the first page held: Bob plus anyone the backend already had near
		// this spot.
		int everyone = count(list);
		FragmentNearby nearby = (FragmentNearby) main.getSupportFragmentManager().findFragmentById(R.id.ly_main);

		// Calling the pull-up handler directly asks for the next page. That page comes back empty,
		// and the list must not be cleared.
		nearby.onPullUpToRefresh(refreshable);
		// Waiting for the fragment's busy flag to drop means the empty answer has been handled.
		host.until("the empty page answered", 10, () -> !nearby.getIsWork());
		assertEquals("nobody more: the list stays", everyone, count(list));
		assertEquals("Bob", text(row(list, 0), R.id.tv_name));

		// Dan, at 0.0009 degrees (about 0.1 km), is nearer than Bob, so the reload must put him
		// first.
		placed("Dan", "1", 0.0009);
		refreshable.setRefreshing();
		host.until("the first page again", 10, () -> count(list) == everyone + 1);
		assertEquals("Dan", text(row(list, 0), R.id.tv_name));
		assertEquals("Bob", text(row(list, 1), R.id.tv_name));

		// reaching the last row, then pulling down at once: the list stays
		nearby.onLastItemVisible();
		// Reaching the last row starts a next-page load, and the pull-down starts a first-page
		// reload straight after. After both answers and a further 600 ms, the count must still be
		// everyone + 1.
		refreshable.setRefreshing();
		host.until("the answers", 10, () -> !nearby.getIsWork());
		host.run(600);
		assertEquals(everyone + 1, count(list));
	}

	// ---- steps ----

	/** A user who was last seen the given degrees of latitude north of the spot. */
	private Stands.User placed(String name, String sex, double north) {
		Stands.User user = Stands.user(name, sex);
		JsonObject where = new JsonObject();
		where.addProperty("lat", lat + north);
		where.addProperty("longitude", longitude);
		where.addProperty("page", 1);
		where.addProperty("percount", 1);
		// Calling nearPerson.php as the user with these coordinates stores that user's position on
		// the backend, which is how each person is placed. Page 1 with one per page keeps the
		// reply small.
		Stands.call(user, "nearPerson.php", where);
		return user;
	}

	private ListView openNearby() {
		host = Host.loggedIn(ann);
		// The device is located before the main screen is reached, so the tab's fix is the spot.
		Device.locate(lat, longitude);
		main = host.top(ActivityMain.class);
		main.findViewById(R.id.rd_main_tb_nearby).performClick();
		host.run(20);
		return ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list_nearby)).getRefreshableView();
	}

	/** How many people the list holds (its own header row aside). */
	private static int count(ListView list) {
		// Headers and footers are subtracted: with one header, one footer and 2 people, getCount
		// is 4 and the result is 2.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The i-th person's row as laid out on screen. */
	private View row(ListView list, int i) {
		int position = list.getHeaderViewsCount() + i;
		// setSelection scrolls toward the row. The wait then polls until a layout pass places the
		// position between the first and last visible positions.
		list.setSelection(position);
		host.until("row " + i + " laid out", 5, () -> list.getFirstVisiblePosition() <= position
				&& position <= list.getLastVisiblePosition());
		// Children are indexed from the first visible position; position 3 with first visible 2 is
		// child 1.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}
}
