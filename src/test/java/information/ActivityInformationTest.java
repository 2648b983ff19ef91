/*
 * Robolectric tests of the messages centre as Ann, with Bob and Cat sending over XMPP through Peer
 * and notices sent as the system sender 10000. Each test waits for messages to reach the local
 * store, checked through ChatProvider queries, then opens the centre from the mine page with
 * open() or one of its question tabs with tab(). It then checks rows, read marks, the activities
 * that taps start and, for follow and group replies, the backend's store. chatLogin() waits for
 * the chat login before each test so that the messages sent afterwards are received.
 */
package information;

import static chat.Chats.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.text;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import activityMain.ActivityMain;

import answer.ActivityAnswerReplyShow;
import answer.chat.ActivityChatAnswer;

import backend.BackendServer;

import chat.ActivityChat;
import chat.Chats;

import com.app.askschoolfellow.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import db.ChatProvider;

import entity.UserFriend;

import java.util.Collections;
import java.util.Map;

import myquestion.ActivityMyQuestionReply;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import personalCenter.ActivityCenterOthers;

import testsupport.AnnAndBob;
import testsupport.Peer;
import testsupport.Stands;

/**
 * The messages centre: the chat list, the follow and group notices of the system sender, and the
 * tabs of question messages (answers to my questions, questions I chat about, pushed questions).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityInformationTest extends AnnAndBob {

	@Before
	public void chatLogin() {
		host.awaitChatLogin();
	}

	@Test
	public void theChatListShowsEachConversationWithItsUnreadCountAndOpensIt() throws Exception {
		// Cat is a second Peer, closed once the three messages are stored, so the centre works
		// only from what was stored.
		try (Peer cat = new Peer(Stands.user("Cat", "2"))) {
			bob.send(ann, "第一条", Collections.emptyMap());
			bob.send(ann, "第二条", Collections.emptyMap());
			cat.send(ann, "我是Cat", Collections.emptyMap());
			// Waits for the three messages with state '0' to be stored before the centre opens.
			host.until("three messages", 10, () -> Chats.messages(host, "state='0'").size() == 3);
		}
		ListView list = open();
		host.until("two conversations", 10, () -> rows(list).size() == 2);
		View bobs = rowOf(list, "Bob");
		// Bob's row counts his two messages and shows the red mark, while Cat's counts one and
		// shows his text and the just-now time.
		assertEquals("2", text(bobs, R.id.item_n_count));
		assertEquals(View.VISIBLE, bobs.findViewById(R.id.rl_red).getVisibility());
		View cats = rowOf(list, "Cat");
		assertEquals("1", text(cats, R.id.item_n_count));
		assertEquals("我是Cat", text(cats, R.id.item_n_content));
		assertEquals("刚刚", text(cats, R.id.item_n_time));

		// Opening Bob's chat clears only his red mark, and Cat's stays visible.
		list.performItemClick(bobs, list.getPositionForView(bobs), 0);
		ActivityChat chat = host.top(ActivityChat.class);
		assertEquals("Bob", ((TextView) chat.findViewById(R.id.txt_titile)).getText().toString());
		host.until("Bob's two messages", 10, () -> Chats.rows(chat).size() == 2);
		host.back();
		host.until("Bob's read", 10, () -> rowOf(list, "Bob").findViewById(R.id.rl_red).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, rowOf(list, "Cat").findViewById(R.id.rl_red).getVisibility());

		// The avatar opens the profile of the uid stored as hi_id on Cat's messages.
		rowOf(list, "Cat").findViewById(R.id.item_n_photo_btn).performClick();
		assertEquals(Chats.messages(host, "name='Cat'").get(0).getAsString("hi_id"),
				host.top(ActivityCenterOthers.class).getIntent().getStringExtra("uid"));
	}

	@Test
	public void deletingAConversationRemovesItsMessagesAndItsRow() throws Exception {
		try (Peer cat = new Peer(Stands.user("Cat", "2"))) {
			bob.send(ann, "第一条", Collections.emptyMap());
			cat.send(ann, "我是Cat", Collections.emptyMap());
			host.until("two messages", 10, () -> Chats.messages(host, "state='0'").size() == 2);
		}
		ListView list = open();
		host.until("two conversations", 10, () -> rows(list).size() == 2);
		View bobs = rowOf(list, "Bob");

		// The long-click listener is called directly, and the first item of its menu deletes the
		// conversation.
		list.getOnItemLongClickListener().onItemLongClick(list, bobs, list.getPositionForView(bobs), 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除该聊天记录", shadowOf(menu).getItems()[0].toString());
		shadowOf(menu).clickOnItem(0);

		// Deleting removes Bob's stored messages and leaves Cat's one, and the list drops to Cat's
		// row alone.
		assertTrue(Chats.messages(host, "hi_id=?", bob.user.uid).isEmpty());
		assertEquals(1, Chats.messages(host, null).size());
		host.until("Bob's row gone", 10, () -> rows(list).size() == 1);
		assertEquals("Cat", text(rows(list).get(0), R.id.item_n_name));
	}

	@Test
	public void aFollowNoticeIsFollowedBackFromTheNoticeList() throws Exception {
		Stands.User cat = Stands.user("Cat", "2");
		Stands.follow(cat, ann);
		// A follow produces one notice from sender 10000, listed as a single row whose text names
		// Cat.
		host.until("the notice", 10, () -> Chats.messages(host, "hi_id='10000'").size() == 1);
		ListView list = open();
		host.until("the notice row", 10, () -> rows(list).size() == 1);
		assertEquals("Cat关注了你", text(rows(list).get(0), R.id.item_n_content));

		// Opening the notice list sets read_state to 1 on the notice at once.
		list.performItemClick(rows(list).get(0), list.getPositionForView(rows(list).get(0)), 0);
		ActivityInformationFollow notices = host.top(ActivityInformationFollow.class);
		assertEquals("1", Chats.messages(host, "hi_id='10000'").get(0).getAsString("read_state"));
		ListView follows = ((PullToRefreshListView) notices.findViewById(R.id.list_pulltorefresh)).getRefreshableView();
		host.until("Cat's notice", 10, () -> rows(follows).size() == 1);
		View row = rows(follows).get(0);
		assertEquals("Cat", text(row, R.id.item_n_name));
		// A follow notice shows the follow-back button and hides the group buttons, and a group
		// invitation does the reverse.
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_follow).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.btn_agreeintogroup).getVisibility());

		row.findViewById(R.id.btn_follow).performClick();

		host.until("the reply", 10, () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		BackendServer server = Stands.backend();
		// The backend keys a follow as follower, '>', followed, so Ann's follow back is ann.uid
		// before cat.uid.
		synchronized (server.store) {
			assertTrue(server.store.follows.containsKey(ann.uid + ">" + cat.uid));
		}
		String body = Chats.messages(host, "hi_id='10000'").get(0).getAsString("body");
		// The stored notice body now carries a Routing element of type '1', and the follow-back
		// button is hidden.
		assertTrue(body, body.matches("(?s).*<Routing[^>]* type='1'.*"));
		assertEquals(View.GONE, row.findViewById(R.id.btn_follow).getVisibility());

		// Tapping the notice row itself opens a chat with Cat.
		follows.performItemClick(row, follows.getPositionForView(row), 0);
		ActivityChat chat = host.top(ActivityChat.class);
		assertEquals("Cat", ((TextView) chat.findViewById(R.id.txt_titile)).getText().toString());
	}

	@Test
	public void groupInvitationsAreAcceptedOrIgnored() {
		// The two invitations from the system sender share one row in the chat list but show as
		// two rows inside it.
		invite("801", "读书会");
		invite("802", "跑步团");
		host.until("the invitations", 10, () -> Chats.messages(host, "hi_id='10000'").size() == 2);
		ListView list = open();
		host.until("the notice row", 10, () -> rows(list).size() == 1);
		list.performItemClick(rows(list).get(0), list.getPositionForView(rows(list).get(0)), 0);
		ActivityInformationFollow notices = host.top(ActivityInformationFollow.class);
		ListView invitations = ((PullToRefreshListView) notices.findViewById(R.id.list_pulltorefresh)).getRefreshableView();
		host.until("two invitations", 10, () -> rows(invitations).size() == 2);
		// The later invitation, 802, is listed first, so older is 801.
		View newest = rows(invitations).get(0);
		View older = rows(invitations).get(1);
		assertEquals(View.GONE, newest.findViewById(R.id.btn_follow).getVisibility());
		assertEquals(View.VISIBLE, newest.findViewById(R.id.btn_agreeintogroup).getVisibility());
		assertEquals(View.VISIBLE, newest.findViewById(R.id.btn_ignoreintogroup).getVisibility());

		// Accepting 801 and ignoring 802 each end in a toast, and the backend then keys a group
		// row by guid, ':', uid.
		older.findViewById(R.id.btn_agreeintogroup).performClick();
		host.until("joined", 10, () -> "已加入群".equals(ShadowToast.getTextOfLatestToast()));
		newest.findViewById(R.id.btn_ignoreintogroup).performClick();
		host.until("declined", 10, () -> "已拒绝入群邀请".equals(ShadowToast.getTextOfLatestToast()));

		BackendServer server = Stands.backend();
		synchronized (server.store) {
			assertEquals("member", server.store.groups.get("801:" + ann.uid).get("state").getAsString());
			assertEquals("读书会", server.store.groups.get("801:" + ann.uid).get("gname").getAsString());
			assertEquals("refused", server.store.groups.get("802:" + ann.uid).get("state").getAsString());
		}
	}

	@Test
	public void theAnswersTabListsMyQuestionAnsweredOverXmppAndOpensIt() throws Exception {
		String qtid = Stands.ask(ann, "哪本书好？", null, null);
		bob.send(ann, "看这本", Peer.question(qtid, "哪本书好？", ann.uid));
		// The message carries Ann's question, so one row for qtid appears in
		// tb_question_information.
		host.until("the answer", 10, () -> questionRows("qs_id=?", qtid) == 1);
		// The answers tab lists the question under its title with a count of one.
		ListView list = tab(R.id.tv_answer_me);
		host.until("the question's row", 10, () -> rows(list).size() == 1);
		View row = rows(list).get(0);
		assertEquals("哪本书好？", text(row, R.id.tv_title));
		assertEquals("1", text(row, R.id.item_n_count));

		list.performItemClick(row, list.getPositionForView(row), 0);
		ActivityMyQuestionReply page = host.top(ActivityMyQuestionReply.class);
		assertEquals(qtid, page.getIntent().getStringExtra("qtid"));
		// The reply page prefixes the question text with 问：.
		host.until("the question", 10, () -> "问：哪本书好？".equals(text(page, R.id.tv_contentofask)));
	}

	@Test
	public void theAskedTabListsAQuestionIChatAboutAndOpensTheAnswerChatWithTheAsker() throws Exception {
		String qtid = Stands.ask(bob.user, "周末去哪儿自习？", null, null);
		bob.send(ann, "你说的图书馆几点开门？", Peer.question(qtid, "周末去哪儿自习？", bob.user.uid));
		host.until("the message", 10, () -> questionRows("qs_id=?", qtid) == 1);
		ListView left = tab(R.id.tv_ask_me);
		host.until("the question's row", 10, () -> rows(left).size() == 1);
		// Tapped, and the centre left before the question comes: nothing opens.
		synchronized (Stands.backend().store) {
			left.performItemClick(rows(left).get(0), left.getPositionForView(rows(left).get(0)), 0);
			host.back();
		}
		// Once the lock is released and everything settles, ActivityMain is still on top, so the
		// late reply opened nothing.
		host.settle();
		assertTrue(host.top() instanceof ActivityMain);

		// A fresh visit to the tab then works normally.
		ListView list = tab(R.id.tv_ask_me);
		host.until("the question's row", 10, () -> rows(list).size() == 1);
		View row = rows(list).get(0);
		assertEquals("周末去哪儿自习？", text(row, R.id.tv_title));

		// The chat gets tag 1 and a UserFriend for Bob with the question text, and its title names
		// Bob's question.
		list.performItemClick(row, list.getPositionForView(row), 0);
		ActivityChatAnswer chat = host.top(ActivityChatAnswer.class);
		assertEquals(qtid, chat.getIntent().getStringExtra("question_id"));
		assertEquals("1", chat.getIntent().getStringExtra("tag"));
		UserFriend asker = (UserFriend) chat.getIntent().getSerializableExtra("com.askSchoolFellow.UserFriend");
		assertEquals(bob.user.uid, asker.getUfID());
		assertEquals("Bob", asker.getUfName());
		assertEquals("周末去哪儿自习？", asker.getQuestion_Content());
		assertEquals("Bob的问题", text(chat, R.id.txt_titile));
	}

	@Test
	public void thePushTabListsAPushedQuestionAndMarksItReadWhenOpened() throws Exception {
		String qtid = Stands.ask(bob.user, "线代怎么复习？", null, null);
		Map<String, String> push = Peer.question(qtid, "线代怎么复习？", bob.user.uid);
		// With isquestion_push set, the message is stored with qs_push '1'.
		push.put("isquestion_push", "1");
		bob.send(ann, "线代怎么复习？", push);
		host.until("the push", 10, () -> questionRows("qs_id=? AND qs_push='1'", qtid) == 1);
		ListView list = tab(R.id.tv_push);
		host.until("the question's row", 10, () -> !rows(list).isEmpty());
		// Exactly one pushed row is listed, with the red mark, and the failure message reports how
		// many pushed rows are stored.
		assertEquals("rows of tb_question_information pushed: " + questionRows("qs_push='1'"), 1, rows(list).size());
		View row = rows(list).get(0);
		assertEquals("线代怎么复习？", text(row, R.id.tv_title));
		assertEquals(View.VISIBLE, row.findViewById(R.id.rl_red).getVisibility());

		list.performItemClick(row, list.getPositionForView(row), 0);
		ActivityAnswerReplyShow page = host.top(ActivityAnswerReplyShow.class);
		assertEquals(qtid, page.getIntent().getStringExtra("qtid"));
		// Opening the question sets read_state to 1 right away, and coming back clears the red
		// mark.
		assertEquals(1, questionRows("qs_id=? AND read_state='1'", qtid));
		host.until("the question", 10, () -> "问：线代怎么复习？".equals(text(page, R.id.tv_contentofask)));
		host.back();
		host.until("the row read", 10, () -> rows(list).get(0).findViewById(R.id.rl_red).getVisibility() == View.GONE);
	}

	/** The number of rows of tb_question_information (what the question tabs list) that match. */
	private int questionRows(String selection, String... args) {
		// A null projection returns every column, only the count is used, and the try closes the
		// cursor.
		try (Cursor c = host.app.getContentResolver().query(ChatProvider.CONTENT_URI_QUESTION_INFORMATION, null,
				selection, args, null)) {
			return c.getCount();
		}
	}

	/** The messages centre, then one of its tabs: the list of the fragment the container shows. */
	private ListView tab(int id) {
		// Every call starts from open(), so the centre is opened afresh.
		open();
		ActivityInformation centre = host.top(ActivityInformation.class);
		centre.findViewById(id).performClick();
		host.run(100);
		// The container must show exactly one visible child, and assertNull fails if a second
		// visible one is found.
		ViewGroup content = (ViewGroup) centre.findViewById(R.id.active_main_content);
		View shown = null;
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
				assertNull(shown);
				shown = content.getChildAt(i);
			}
		}
		return ((PullToRefreshListView) shown.findViewById(R.id.list_pulltorefresh)).getRefreshableView();
	}

	/** The system sender invites Ann into a group (a Routing notice of type 14). */
	private void invite(String guid, String gname) {
		// Here host is the XMPP service domain, not the Host field, and it builds Ann's and Bob's
		// addresses.
		String host = Stands.backend().xmpp.service;
		// The extension carries Bob's phone as name, his user name and head, and the group's guid
		// and gname, which the backend later stores with Ann's state.
		Stands.backend().xmpp.sendAs("10000", "<message id='inv" + guid + "' to='" + ann.uid + "@" + host
				+ "' type='chat'><body>邀请你加入" + gname + "</body><Routing type='14' from='" + bob.user.uid + "@"
				+ host + "'><MyExtension><name>" + bob.user.phone + "</name><username>Bob</username><uhead>"
				+ bob.head + "</uhead><guid>" + guid + "</guid><gname>" + gname
				+ "</gname></MyExtension></Routing></message>");
	}

	/** Mine page, then 消息: the chat list of the messages centre. */
	private ListView open() {
		// Checking the radio button switches ActivityMain to the mine page, and the short runs let
		// each screen lay out before its views are used.
		ActivityMain main = host.top(ActivityMain.class);
		((RadioGroup) main.findViewById(R.id.rg_main)).check(R.id.rd_main_tb_mine);
		host.run(100);
		main.findViewById(R.id.btn_myinformation).performClick();
		ActivityInformation centre = host.top(ActivityInformation.class);
		host.run(100);
		return ((PullToRefreshListView) centre.findViewById(R.id.list_pulltorefresh)).getRefreshableView();
	}

	private static View rowOf(ListView list, String name) {
		for (View row : rows(list)) {
			if (name.equals(text(row, R.id.item_n_name))) {
				return row;
			}
		}
		// Fails with the missing name instead of returning null.
		throw new AssertionError("no row of " + name);
	}
}
