/*
 * Tests of the circle feed: paging both ways, the title menu's lists of own, liked and commented
 * posts, logging in without a sex, a row's like, voice, pictures and poster, and the offline
 * fallback. Posts, likes and comments are made on the backend before or while the feed runs; the
 * feed is read through Circle's helpers as the adapter's post objects. Likes are checked in the
 * backend store under its lock by the liked helper, keyed by the post and Ann's uid.
 */
package dorrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Host.text;

import activityMain.ActivityMain;

import activityViewPager.ActivityViewPager;

import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.MainApplication;

import com.app.askschoolfellow.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import login.ActivityLogin;

import personalCenter.ActivityCenterOthers;

import testsupport.Device;
import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class CircleFeedTest {

	/**
	 * Fresh users are made before each test, so the backend holds only that test's posts.
	 */
	private Stands.User ann;
	private Stands.User bob;

	@Before
	public void users() {
		ann = Stands.user("Ann", "2");
		bob = Stands.user("Bob", "1");
	}

	@Test
	public void feedPagesBothWaysAndItsMenuShowsMyLikedAndCommentedPosts() {
		// With Bob's ten posts the newest, the first page of ten is all his, and Ann's post and
		// the two she reacts to come on the second page, newest first.
		String mine = Circle.post(ann, "我的第一条动态");
		String liked = Circle.post(bob, "喜欢的动态");
		String commented = Circle.post(bob, "评论过的动态");
		Circle.comment(ann, commented, "同意");
		for (int i = 1; i <= 10; i++) {
			Circle.post(bob, "动态" + i);
		}
		Host host = Circle.loggedIn(ann);
		ActivityDorraBex feed = Circle.openFeed(host);
		ListView list = Circle.list(feed);

		assertEquals("the nearest page, newest first", 10, Circle.posts(list).size());
		assertEquals("动态10", Circle.texts(list).get(0));
		// The pull-up appends the three older posts after the first ten, in order 评论过的动态, 喜欢的动态,
		// 我的第一条动态.
		feed.onPullUpToRefresh(Circle.pull(feed));
		host.until("the second page", 10, () -> Circle.posts(list).size() > 10);
		assertEquals(Arrays.asList("评论过的动态", "喜欢的动态", "我的第一条动态"), Circle.texts(list).subList(10, 13));
		// A pull-down reloads from the first page and drops the appended posts.
		Circle.pull(feed).setRefreshing();
		host.until("the first page again", 10, () -> Circle.posts(list).size() == 10);

		// The like is made after the feed loaded, so the liked list must come from a new request.
		Circle.like(ann, liked);
		Circle.menu(host, feed, R.id.btn_myfellow_circle);
		host.until("my posts", 10, () -> Circle.texts(list).equals(Arrays.asList("我的第一条动态")));
		assertEquals("我的学友圈", ((TextView) feed.findViewById(R.id.txt_title)).getText().toString());
		// Pulling up on the single-post list of own posts ends with the 没有更多了 toast and leaves the
		// list at one post.
		feed.onPullUpToRefresh(Circle.pull(feed));
		host.until("the end of my posts", 5, () -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, Circle.posts(list).size());

		Circle.menu(host, feed, R.id.btn_mypraise);
		host.until("posts I liked", 10, () -> Circle.texts(list).equals(Arrays.asList("喜欢的动态")));
		Circle.menu(host, feed, R.id.btn_mycomment);
		host.until("posts I commented", 10, () -> Circle.texts(list).equals(Arrays.asList("评论过的动态")));
		Circle.menu(host, feed, R.id.btn_fellow_circle);
		host.until("the nearby posts", 10, () -> Circle.posts(list).size() == 10);
		assertEquals("学友圈", ((TextView) feed.findViewById(R.id.txt_title)).getText().toString());
		// Back on the nearby list, its first page holds Bob's ten newest posts, so Ann's older
		// post is absent.
		assertTrue(Circle.position(list, mine) < 0);
	}

	@Test
	public void someoneWhoGaveNoSexLogsInAndOpensTheCircle() {
		Circle.post(bob, "没填性别也能看");
		// Gus is made with an empty value in the place the other users give "1" or "2".
		Stands.User gus = Stands.user("Gus", "");
		// Gus logs in through the login screen with his phone and password rather than starting
		// logged in.
		Host host = Host.loggedOut();
		ActivityLogin login = host.top(ActivityLogin.class);
		((EditText) login.findViewById(R.id.et_username)).setText(gus.phone);
		((EditText) login.findViewById(R.id.et_password)).setText(gus.pwd);
		login.findViewById(R.id.btn_login).performClick();
		host.top(ActivityMain.class);
		// Located after login, as Circle.loggedIn does, so the feed loads nearby posts.
		Device.locate(31.2304, 121.4737);
		ActivityDorraBex feed = Circle.openFeed(host);
		assertTrue(Circle.texts(Circle.list(feed)).contains("没填性别也能看"));
	}

	@Test
	public void aRowLikesAndUnlikesPlaysItsVoiceAndOpensItsPicturesAndItsPoster() throws Exception {
		String voice = Circle.voice(bob, 4);
		String nid = Circle.post(bob, "图书馆见", Circle.picture(bob), Circle.picture(bob), voice);
		Host host = Circle.loggedIn(ann);
		ActivityDorraBex feed = Circle.openFeed(host);
		ListView list = Circle.list(feed);
		View row = Circle.row(list, nid);
		assertEquals("Bob", text(row, R.id.tv_nameofask));
		assertEquals("图书馆见", text(row, R.id.tv_contentofask));
		// The four-second clip shows as "4 ''", and the two pictures as two children of the first
		// picture row.
		assertEquals("4 ''", text(row, R.id.tv_voice_length));
		assertEquals(2, ((LinearLayout) row.findViewById(R.id.ll_picture_1)).getChildCount());
		assertEquals("0", text(row, R.id.tv_praise_num));

		row.findViewById(R.id.cb_praise).performClick();
		host.until("the like", 10, () -> liked(nid));
		// The row view is built again from the adapter after each like, since a view bound earlier
		// shows the old count.
		row = Circle.row(list, nid);
		assertEquals("1", text(row, R.id.tv_praise_num));
		assertTrue(((CheckBox) row.findViewById(R.id.cb_praise)).isChecked());
		row.findViewById(R.id.cb_praise).performClick();
		host.until("the like taken back", 10, () -> !liked(nid));
		row = Circle.row(list, nid);
		assertEquals("0", text(row, R.id.tv_praise_num));
		assertFalse(((CheckBox) row.findViewById(R.id.cb_praise)).isChecked());

		// The clip is expected in the app's voice directory under its attuid; registering 4000 ms
		// lets the shadow player play it.
		File clip = new File(MainApplication.getInstance().getAppVoiceDirectory(), voice);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		row.findViewById(R.id.iv_voice).performClick();
		ImageView playing = (ImageView) row.findViewById(R.id.iv_voice_play);
		// The play animation running is taken as the sign the clip is playing.
		host.until("the clip playing", 10, () -> ((AnimationDrawable) playing.getBackground()).isRunning());
		assertEquals(326, clip.length());

		((LinearLayout) row.findViewById(R.id.ll_picture_1)).getChildAt(1).performClick();
		// Tapping the second picture opens a pager of both pictures, positioned at the second.
		ViewPager pages = (ViewPager) host.top(ActivityViewPager.class).findViewById(R.id.view_pager);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());
		host.back();

		// After going back, the feed activity is fetched again from the top before its row is
		// rebuilt; the poster's avatar opens Bob's profile.
		Circle.row(Circle.list(host.top(ActivityDorraBex.class)), nid).findViewById(R.id.btn_head).performClick();
		assertEquals(bob.uid, host.top(ActivityCenterOthers.class).getIntent().getStringExtra("uid"));
	}

	@Test
	public void aChosenListDoesNotReplaceTheNearbyFeedShownOffline() {
		String theirs = Circle.post(bob, "附近的动态");
		Circle.post(ann, "只有我的");
		Host host = Circle.loggedIn(ann);
		ActivityDorraBex feed = Circle.openFeed(host);
		// The nearby page's texts are kept before the user's own list replaces it on screen.
		List<String> nearby = Circle.texts(Circle.list(feed));
		Circle.menu(host, feed, R.id.btn_myfellow_circle);
		host.until("my posts", 10, () -> Circle.texts(Circle.list(feed)).equals(Arrays.asList("只有我的")));
		host.back();

		// The server address is pointed at a local port the test expects to refuse, so the
		// reopened circle's requests fail with the server error toast.
		host.prefs("ipconfig", "URL", "http://127.0.0.1:9/i_wxy/");
		host.top(ActivityMain.class).findViewById(R.id.btn_circle_fellow).performClick();
		ActivityDorraBex offline = host.top(ActivityDorraBex.class);
		host.until("the failed request", 10,
				() -> offline.getString(R.string.desc_server_error).equals(ShadowToast.getTextOfLatestToast()));
		ListView list = Circle.list(offline);
		// Offline, the list shows the cached nearby page, not the list of own posts loaded last.
		assertEquals("the last nearby page, from the cache", nearby, Circle.texts(list));
		assertTrue(Circle.position(list, theirs) >= 0);
	}

	/**
	 * Reads the store under its lock; a like is keyed by the post's nid and Ann's uid joined with
	 * ":".
	 */
	private boolean liked(String nid) {
		synchronized (Stands.backend().store) {
			return Stands.backend().store.likes.containsKey(nid + ":" + ann.uid);
		}
	}
}
