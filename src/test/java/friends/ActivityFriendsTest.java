/*
 * Robolectric tests of the friends screen, which is reached as Ann from the discover tab of
 * ActivityMain. The follows made before each test make Bob her mutual friend, Bob and Cat her
 * fans, and Bob and Dan the people she follows, which fixes the names each tab must list. open()
 * enters the screen, tab() waits for a tab's list to load with every row laid out, and names()
 * reads those rows; the tests then tap rows or pull to refresh.
 */
package friends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import activityMain.ActivityMain;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import chat.ActivityChat;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import entity.UserFriend;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import personalCenter.ActivityCenterOthers;

import testsupport.Device;
import testsupport.Host;
import testsupport.Stands;

import utils.CacheUtil;

@RunWith(RobolectricTestRunner.class)
public class ActivityFriendsTest {

	/**
	 * Ann is always the user logged in, and the others exist only to follow or be followed.
	 */
	private Stands.User ann, bob, cat, dan;
	private Host host;
	private ActivityFriends friends;

	@Before
	public void people() {
		ann = Stands.user("Ann", "2");
		bob = Stands.user("Bob", "1");
		cat = Stands.user("Cat", "2");
		dan = Stands.user("Dan", "1");
		Stands.follow(ann, bob);
		Stands.follow(bob, ann);
		Stands.follow(cat, ann);
		Stands.follow(ann, dan);
	}

	@Test
	public void threeTabsListFriendsFansAndFollowedAndARowOpensAChatTheAvatarAProfile() {
		open();
		// Tab 0 lists mutual follows, and the fans and follow labels switch the pager to tabs 1
		// and 2.
		assertEquals(Arrays.asList("Bob"), names(tab(0)));
		friends.findViewById(R.id.textView_fans).performClick();
		assertEquals(Arrays.asList("Bob", "Cat"), names(tab(1)));
		friends.findViewById(R.id.textView_follow).performClick();
		ListView followed = tab(2);
		assertEquals(Arrays.asList("Bob", "Dan"), names(followed));

		// Dan's row comes after the headers and Bob's row, at the header count plus one.
		View danRow = followed.getChildAt(followed.getHeaderViewsCount() + 1);
		followed.performItemClick(danRow, followed.getPositionForView(danRow), 0);
		UserFriend friend = (UserFriend) host.started(ActivityChat.class)
				.getSerializableExtra("com.askSchoolFellow.UserFriend");
		assertEquals("Dan", friend.getUfName());
		assertEquals(dan.uid, friend.getUfID());
		danRow.findViewById(R.id.btn_head).performClick();
		assertEquals(dan.uid, host.started(ActivityCenterOthers.class).getStringExtra("uid"));

		// The back button finishes the screen and leaves ActivityMain on top.
		friends.findViewById(R.id.btn_back).performClick();
		host.top(ActivityMain.class);
	}

	@Test
	public void pullingDownReloadsATabAndItsListIsKeptForThisUser() {
		open();
		friends.findViewById(R.id.textView_fans).performClick();
		ListView fans = tab(1);
		assertEquals(Arrays.asList("Bob", "Cat"), names(fans));
		// Dan follows Ann only after the fans tab has loaded, so only a reload can show him.
		Stands.follow(dan, ann);
		// The refresh shown for the first load ends half a second after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		((PullToRefreshListView) ((View) fans.getParent()).findViewById(R.id.pull_refresh_list)).setRefreshing();
		host.until("the new fan", 10, () -> names(fans).size() == 3);
		assertEquals(Arrays.asList("Bob", "Cat", "Dan"), names(fans));
		// The fans list is kept under a key that adds Ann's uid to the request name, and it now
		// holds all three fans.
		JsonObject kept = new JsonParser().parse(new CacheUtil(host.app).getDataFromFile("fans.php#" + ann.uid))
				.getAsJsonObject();
		assertEquals(3, kept.getAsJsonObject("body").getAsJsonArray("personlist").size());
	}

	// ---- steps ----

	private void open() {
		host = Host.loggedIn(ann);
		Device.locate(30.0, 120.0);
		ActivityMain main = host.top(ActivityMain.class);
		main.findViewById(R.id.rd_main_tb_discover).performClick();
		host.run(20);
		main.findViewById(R.id.btn_friend).performClick();
		friends = host.top(ActivityFriends.class);
		// A tab without a kept list starts loading half a second after it is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** The list of a tab once it has loaded. */
	private ListView tab(int position) {
		ViewPager pager = (ViewPager) friends.findViewById(R.id.viewPager_friend);
		// The pager must already show this tab, so a caller clicks the tab's label first.
		assertEquals(position, pager.getCurrentItem());
		FragmentFriendsBasic page = (FragmentFriendsBasic) ((MyFragmentPagerAdapter) pager.getAdapter()).getItem(position);
		host.until("tab " + position, 5, () -> page.getView() != null);
		// This is the same half-second wait as in open(), here for a tab just switched to.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ListView list = ((PullToRefreshListView) page.getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Every item must be a laid-out child, because names() reads the list's children, not its
		// adapter.
		host.until("tab " + position + " loaded", 10, () -> list.getCount() > list.getHeaderViewsCount()
				&& list.getChildCount() == list.getCount());
		return list;
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<>();
		// Starts past the header views so that pull-to-refresh headers are not read as rows.
		for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
		}
		return out;
	}
}
