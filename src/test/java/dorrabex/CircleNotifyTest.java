/*
 * Checks the circle's notices for Ann's own posts: Bob likes and comments through the Circle
 * helper, the notices land in the local provider, and Ann opens them from the feed's notice row.
 * Each test goes from the feed's head row to ActivityCircleNotify and then to a detail screen: the
 * likers grid in ActivityCirclePraiseItem or the comment thread in ActivityCircleCommentNotify.
 * Asynchronous loads are polled with host.until, not waited out for a fixed time. The helpers all
 * use the Host that logIn builds, so logIn has to run first. notices reads the provider directly
 * and sorts its rows, so assertions don't depend on insertion order.
 */
package dorrabex;

import static org.junit.Assert.assertEquals;
import static testsupport.Host.text;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import db.ChatProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class CircleNotifyTest {

	private Stands.User ann;
	private Stands.User bob;
	/**
	 * Built fresh by logIn for each test; noticeRow and notices both read it.
	 */
	private Host host;

	@Before
	public void logIn() {
		ann = Stands.user("Ann", "2");
		// Bob never logs into this host; his likes and comments arrive only through Circle calls
		// made as him.
		bob = Stands.user("Bob", "1");
		host = Circle.loggedIn(ann);
	}

	@Test
	public void aLikeAndACommentOnMyPostArriveAndOpenWhoLikedItAndItsComments() {
		String nid = Circle.post(ann, "新相机");
		Circle.like(bob, nid);
		Circle.comment(bob, nid, "真好看");
		// An empty readState makes notices keep every row, read or not.
		host.until("both notices stored", 10, () -> notices("").size() == 2);
		// Sorted rows differ only in circle_type, 0 and 1; both come from Bob and both end in
		// read_state 0, so neither has been opened yet.
		assertEquals("[" + nid + ":0:" + bob.uid + ":0, " + nid + ":1:" + bob.uid + ":0]", notices("").toString());

		View head = noticeRow();
		// The head row's counter equals the two unread notices stored above.
		assertEquals("2", text(head, R.id.item_n_count));
		head.findViewById(R.id.rl_notify).performClick();
		ActivityCircleNotify notify = host.top(ActivityCircleNotify.class);
		// Opening the list marks every notice read: both rows now match read_state "1".
		assertEquals("all read", 2, notices("1").size());
		ListView rows = rows(notify);
		// The adapter counts three entries for two notices; row() skips the extra one by starting
		// at getHeaderViewsCount().
		host.until("both notices listed", 5, () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
		// Rows are found by their text, because the order of the like and the comment in the list
		// is not asserted.
		int like = row(rows, "赞了你的动态");
		int comment = row(rows, "评论");
		assertEquals("Bob", text(rows.getAdapter().getView(like, null, rows), R.id.item_n_name));

		// No child view is passed; the list resolves the click from the position and its item id.
		rows.performItemClick(null, like, rows.getItemIdAtPosition(like));
		ActivityCirclePraiseItem praise = host.top(ActivityCirclePraiseItem.class);
		GridView likers = (GridView) praise.findViewById(R.id.gd_praise);
		// A count of 1 is not enough: the item must also be loaded (non-null) before its view is
		// read.
		host.until("who liked it", 10, () -> likers.getAdapter() != null && likers.getAdapter().getCount() == 1
				&& likers.getAdapter().getItem(0) != null);
		assertEquals("新相机", ((TextView) praise.findViewById(R.id.tv_contentofask)).getText().toString());
		assertEquals("Bob", text(likers.getAdapter().getView(0, null, likers), R.id.txt_reply_username));
		// Back returns to the notice list, so rows still refers to the list on screen.
		host.back();

		rows.performItemClick(null, comment, rows.getItemIdAtPosition(comment));
		ActivityCircleCommentNotify comments = host.top(ActivityCircleCommentNotify.class);
		ListView replies = ((PullToRefreshListView) comments.findViewById(R.id.pull_list)).getRefreshableView();
		// Three entries, with Bob's comment at position 2 once it has loaded.
		host.until("the comment", 10, () -> replies.getAdapter() != null && replies.getAdapter().getCount() == 3
				&& "真好看".equals(text(replies.getAdapter().getView(2, null, replies), R.id.item_n_content)));
		((EditText) comments.findViewById(R.id.Editx_chat_text)).setText("谢谢");
		comments.findViewById(R.id.btn_chat_sendmsg).performClick();
		// Ann's reply is appended as the fourth entry, at position 3.
		host.until("my reply listed", 10, () -> replies.getAdapter().getCount() == 4);
		assertEquals("谢谢", text(replies.getAdapter().getView(3, null, replies), R.id.item_n_content));
		// Store reads are made under the store's monitor, as every store read in these tests is;
		// the loop keeps the last comment in the map's iteration order.
		synchronized (Stands.backend().store) {
			JsonObject last = null;
			for (JsonObject c : Stands.backend().store.comments.values()) {
				last = c;
			}
			assertEquals(ann.uid + ":" + nid + ":谢谢",
					last.get("uid").getAsString() + ":" + last.get("nid").getAsString() + ":" + last.get("fcontent").getAsString());
		}

		// Two backs pass the notice list and return to the feed.
		host.back();
		host.back();
		host.top(ActivityDorraBex.class);
		// Every notice was read, so the feed hides its notice row.
		host.until("no unread notice", 5, () -> head.findViewById(R.id.rl_notify).getVisibility() == View.GONE);
	}

	@Test
	public void theOpenNoticeListShowsANoticeArrivingMeanwhile() {
		String nid = Circle.post(ann, "操场");
		Circle.like(bob, nid);
		host.until("the notice stored", 10, () -> notices("").size() == 1);
		noticeRow().findViewById(R.id.rl_notify).performClick();
		ListView rows = rows(host.top(ActivityCircleNotify.class));
		host.until("one notice listed", 5, () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);

		Circle.comment(bob, nid, "跑步吗");
		// Entry count goes from 2 to 3 once Bob's comment notice arrives.
		host.until("the new notice listed", 10, () -> rows.getAdapter().getCount() == 3);
		// row() throws an AssertionError when no row shows the text, so this call is itself the
		// check.
		row(rows, "评论");
	}

	@Test
	public void whoLikedAPostLoadsTheNextPageBelowTheFirst() {
		String nid = Circle.post(ann, "三十一个赞");
		Circle.like(bob, nid);
		// Thirty more schoolfellows liked it too (a page holds thirty).
		synchronized (Stands.backend().store) {
			for (int i = 0; i < 30; i++) {
				JsonObject like = new JsonObject();
				like.addProperty("nid", nid);
				like.addProperty("uid", "liker" + i);
				like.addProperty("likeTime", "2026-01-01 08:00:00");
				Stands.backend().store.likes.put(nid + ":liker" + i, like);
			}
		}
		host.until("the notice stored", 10, () -> notices("").size() == 1);
		noticeRow().findViewById(R.id.rl_notify).performClick();
		ListView rows = rows(host.top(ActivityCircleNotify.class));
		host.until("the notice listed", 5, () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		// Position 1 is the single notice, just after the extra first entry.
		rows.performItemClick(null, 1, rows.getItemIdAtPosition(1));

		ActivityCirclePraiseItem praise = host.top(ActivityCirclePraiseItem.class);
		GridView likers = (GridView) praise.findViewById(R.id.gd_praise);
		// The first page holds 30 of the 31 likers, with Bob first.
		host.until("the first page", 10, () -> likers.getAdapter() != null && likers.getAdapter().getCount() == 30);
		assertEquals("Bob", text(likers.getAdapter().getView(0, null, likers), R.id.txt_reply_username));
		PullToRefreshScrollView pull = (PullToRefreshScrollView) praise.findViewById(R.id.pull_scrollview);
		// Pulling from the end asks for the next page; a count of 31 with Bob still at 0 shows it
		// was appended below the first page.
		pull.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pull.setRefreshing();
		host.until("both pages", 10, () -> likers.getAdapter().getCount() == 31);
		assertEquals("Bob", text(likers.getAdapter().getView(0, null, likers), R.id.txt_reply_username));
	}

	/** The feed's row of unread notices, once it shows. */
	private View noticeRow() {
		ActivityDorraBex feed = Circle.openFeed(host);
		// Position 1 of the feed's adapter is the head row with the notice area; a new view is
		// built on each call, and the wait lets it fill in.
		View head = Circle.list(feed).getAdapter().getView(1, null, Circle.list(feed));
		host.until("the notice row", 5, () -> head.findViewById(R.id.rl_notify).getVisibility() == View.VISIBLE);
		return head;
	}

	private static ListView rows(ActivityCircleNotify notify) {
		return ((PullToRefreshListView) notify.findViewById(R.id.list_pulltorefresh)).getRefreshableView();
	}

	/** The position of the notice row showing this text. */
	private static int row(ListView rows, String content) {
		// Starts past the header views and throws when nothing matches.
		for (int i = rows.getHeaderViewsCount(); i < rows.getAdapter().getCount(); i++) {
			if (content.equals(text(rows.getAdapter().getView(i, null, rows), R.id.item_n_content))) {
				return i;
			}
		}
		throw new AssertionError("no notice row " + content);
	}

	/** The circle notices in the local database as blogid:type:from:read, in that order. */
	private List<String> notices(String readState) {
		// Queries every circle notice and keeps those whose read_state equals readState, or all
		// when readState is empty; a null cursor yields an empty list, and try-with-resources
		// closes the cursor.
		List<String> found = new ArrayList<>();
		try (Cursor c = host.app.getContentResolver().query(ChatProvider.CONTENT_URI_UNREAD_CIRCLE, null, null, null,
				null)) {
			while (c != null && c.moveToNext()) {
				String read = c.getString(c.getColumnIndex("read_state"));
				if (readState.isEmpty() || readState.equals(read)) {
					found.add(c.getString(c.getColumnIndex("circle_id")) + ":" + c.getString(c.getColumnIndex("circle_type"))
							+ ":" + c.getString(c.getColumnIndex("circle_pid")) + ":" + read);
				}
			}
		}
		// Sorting makes the string form stable, so an assertion can compare it as one string.
		Collections.sort(found);
		return found;
	}
}
