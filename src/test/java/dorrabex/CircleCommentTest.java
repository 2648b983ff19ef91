/*
 * Tests of the comment page of a circle post: reading comments, replying with a face, the owner's
 * delete, a blank reply, the face panel's delete key, and where the feed lands after a deletion.
 * Posts and comments are made on the backend before login; the page is reached from the feed by an
 * item click or a row's comment button. Results are checked both on screen and in
 * Stands.backend().store, which is read only while holding its lock. Two comments helpers split
 * this: one reads the comment rows the list binds, the other the stored comments of a post as
 * "uid:text".
 */
package dorrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.text;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class CircleCommentTest {

	/**
	 * Fresh users are made before each test, so no test depends on another's posts or comments.
	 */
	private Stands.User ann;
	private Stands.User bob;

	@Before
	public void users() {
		ann = Stands.user("Ann", "2");
		bob = Stands.user("Bob", "1");
	}

	@Test
	public void myPostsPageShowsItsCommentsTakesAReplyWithAFaceAndDeletesThePost() {
		String nid = Circle.post(ann, "明天考试");
		Circle.comment(bob, nid, "加油");
		Host host = Circle.loggedIn(ann);
		ActivityDorraBex feed = Circle.openFeed(host);
		ListView list = Circle.list(feed);
		int row = Circle.position(list, nid);
		// Clicking the post's row with its own item id opens its comment page.
		list.performItemClick(null, row, list.getItemIdAtPosition(row));

		ActivityCircleComment page = host.top(ActivityCircleComment.class);
		ListView replies = replies(page);
		host.until("the comments", 10, () -> comments(replies).size() == 1);
		// Adapter position 1 shows the post's own text and position 2 the first comment, Bob's.
		assertEquals("明天考试", text(replies.getAdapter().getView(1, null, replies), R.id.tv_contentofask));
		View first = replies.getAdapter().getView(2, null, replies);
		assertEquals("Bob", text(first, R.id.txt_reply_username));
		assertEquals("加油", text(first, R.id.item_n_content));
		// The button layout holding the edit action is shown because Ann wrote this post.
		assertEquals("my own post can be deleted", View.VISIBLE, page.findViewById(R.id.button_layout).getVisibility());

		EditText input = (EditText) page.findViewById(R.id.Editx_chat_text);
		input.setText("谢谢");
		// The cursor after the two characters makes the face land at the end, giving "谢谢" plus the
		// face.
		input.setSelection(2);
		page.findViewById(R.id.btn_switchFace).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.face_ll).getVisibility());
		ViewPager pages = (ViewPager) page.findViewById(R.id.face_pager);
		host.until("the faces", 5, () -> pages.getChildCount() > 0);
		GridView faces = (GridView) pages.getChildAt(0);
		// The expected text uses the face map's first key, so the first cell of the first face
		// page is taken to insert that key.
		faces.performItemClick(null, 0, 0);
		String face = MainApplication.getInstance().getFaceMap().keySet().iterator().next();
		assertEquals("谢谢" + face, input.getText().toString());
		page.findViewById(R.id.btn_chat_sendmsg).performClick();
		// The backend stores the reply with Ann's uid and the face text unchanged, in the
		// "uid:text" form the helper builds.
		host.until("the reply on the backend", 10, () -> comments(nid).contains(ann.uid + ":谢谢" + face));
		host.until("the reply in the list", 10, () -> comments(replies).size() == 2);
		// A sent reply clears the input.
		assertEquals("", input.getText().toString());

		// The edit button opens a popup, and its delete button removes the post.
		page.findViewById(R.id.btn_edit).performClick();
		PopupWindow ask = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ask.getContentView().findViewById(R.id.btn_delete).performClick();
		host.until("the feed again", 10, () -> host.top() instanceof ActivityDorraBex);
		assertTrue(ShadowToast.showedToast("删除成功"));
		// The store is read under its own lock, as the backend helper below does.
		synchronized (Stands.backend().store) {
			assertFalse(Stands.backend().store.blogs.containsKey(nid));
		}
		// After deleting, the feed shows the user's own posts, titled 我的学友圈.
		assertEquals("我的学友圈", ((TextView) feed.findViewById(R.id.txt_title)).getText().toString());
		// Waiting also for the progress bar to be gone ensures the check runs on the reloaded
		// list, not the one before it.
		host.until("my list without the post", 10, () -> Circle.position(list, nid) < 0
				&& feed.findViewById(R.id.img_progressBar).getVisibility() == View.GONE);
	}

	@Test
	public void someoneElsesPostOffersNoDeleteAndABlankReplyIsNotSent() {
		String nid = Circle.post(bob, "有人一起自习吗");
		Host host = Circle.loggedIn(ann);
		ActivityDorraBex feed = Circle.openFeed(host);
		Circle.row(Circle.list(feed), nid).findViewById(R.id.btn_comment).performClick();

		ActivityCircleComment page = host.top(ActivityCircleComment.class);
		ListView replies = replies(page);
		// A post with no comments gets three items, with a TextView hint at position 2 in place of
		// a comment.
		host.until("the empty list's hint", 10, () -> replies.getAdapter() != null && replies.getAdapter().getCount() == 3
				&& replies.getAdapter().getView(2, null, replies) instanceof TextView);
		assertEquals("期待您的回复哦",
				((TextView) replies.getAdapter().getView(2, null, replies)).getHint().toString());
		// The delete controls stay hidden on Bob's post.
		assertEquals(View.GONE, page.findViewById(R.id.button_layout).getVisibility());

		((EditText) page.findViewById(R.id.Editx_chat_text)).setText("   ");
		// A reply of only spaces is not sent: after running the main looper for 300 ms no comment
		// is stored and the input still holds the spaces.
		page.findViewById(R.id.btn_chat_sendmsg).performClick();
		host.run(300);
		assertEquals(0, comments(nid).size());
		assertEquals("   ", ((EditText) page.findViewById(R.id.Editx_chat_text)).getText().toString());

		// the face panel's delete key after a "]" that closes no face takes just that character
		EditText input = (EditText) page.findViewById(R.id.Editx_chat_text);
		input.setText("好]");
		input.setSelection(2);
		page.findViewById(R.id.btn_switchFace).performClick();
		ViewPager pages = (ViewPager) page.findViewById(R.id.face_pager);
		host.until("the faces", 5, () -> pages.getChildCount() > 0);
		GridView faces = (GridView) pages.getChildAt(0);
		// The last cell of the face grid is the delete key.
		int delete = faces.getAdapter().getCount() - 1;
		faces.performItemClick(null, delete, delete);
		assertEquals("好", input.getText().toString());
	}

	@Test
	public void deletingAPostReachedOnALaterPageShowsMyPostsFromTheirFirstPage() {
		// Bob's ten posts are newer than Ann's two and fill the first page, so "要删的" is only
		// reachable after a pull-up.
		String kept = Circle.post(ann, "留下的");
		String gone = Circle.post(ann, "要删的");
		for (int i = 1; i <= 10; i++) {
			Circle.post(bob, "动态" + i);
		}
		Host host = Circle.loggedIn(ann);
		ActivityDorraBex feed = Circle.openFeed(host);
		ListView list = Circle.list(feed);
		feed.onPullUpToRefresh(Circle.pull(feed));
		host.until("the second page", 10, () -> Circle.position(list, gone) >= 0);
		int row = Circle.position(list, gone);
		list.performItemClick(null, row, list.getItemIdAtPosition(row));

		ActivityCircleComment page = host.top(ActivityCircleComment.class);
		page.findViewById(R.id.btn_edit).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_delete).performClick();
		host.until("the feed again", 10, () -> host.top() instanceof ActivityDorraBex);
		// Once loading ends the list must hold only Ann's remaining post: the feed restarts at the
		// first page of her posts rather than keeping the second page it was on.
		host.until("my posts", 10, () -> feed.findViewById(R.id.img_progressBar).getVisibility() == View.GONE);
		assertEquals("我的学友圈", ((TextView) feed.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(Arrays.asList("留下的"), Circle.texts(list));
		assertEquals(kept, Circle.posts(list).get(0).getAsJsonObject("personArry").get("nid").getAsString());
	}

	private static ListView replies(ActivityCircleComment page) {
		return ((PullToRefreshListView) page.findViewById(R.id.pull_list)).getRefreshableView();
	}

	/** The comments the list shows. */
	private static List<JsonObject> comments(ListView replies) {
		List<JsonObject> found = new ArrayList<>();
		// Rows start after the list's headers, and the adapter is checked for null on each pass
		// because it may not be set yet while a test waits.
		for (int i = replies.getHeaderViewsCount(); replies.getAdapter() != null && i < replies.getAdapter().getCount(); i++) {
			// An empty list holds only its hint row, which has no item.
			if (!(replies.getAdapter().getView(i, null, replies) instanceof TextView)) {
				// Any row that is not the hint's TextView is taken to have a comment object as its
				// item.
				found.add((JsonObject) replies.getAdapter().getItem(i));
			}
		}
		return found;
	}

	/** The comments of the post on the backend, as "uid:text". */
	private static List<String> comments(String nid) {
		List<String> found = new ArrayList<>();
		// Holds the store's lock while scanning its comments, matching each by nid.
		synchronized (Stands.backend().store) {
			for (JsonObject c : Stands.backend().store.comments.values()) {
				if (c.get("nid").getAsString().equals(nid)) {
					found.add(c.get("uid").getAsString() + ":" + c.get("fcontent").getAsString());
				}
			}
		}
		return found;
	}
}
