/*
 * Tests the my-questions list and the question page ActivityMyQuestionReply. openMyQuestions logs
 * in and reaches the list from the mine tab, setting the host field that every later step uses, so
 * each test must call it or openQuestion first. openQuestion waits for a title and clicks it, and
 * delete drives the edit popup and its confirmation. Row texts are read by building each adapter
 * view past the header views, and backend data is read under the store's lock.
 */
package myquestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activityMain.ActivityMain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import answer.Answering;
import answer.chat.ActivityChatAnswer;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import db.ChatProvider;

import entity.UserFriend;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class MyQuestionTest {

	private Host host;

	@Test
	public void myQuestionsAreListedNewestFirstAndMoreLoadWhenPulledUp() {
		Stands.User ann = Stands.user("Ann", "2");
		// Twelve questions give a first page of ten, newest first from 12 down to 3, and a second
		// page with 2 and 1.
		for (int i = 1; i <= 12; i++) {
			Stands.ask(ann, "第" + i + "个问题", null, null);
		}
		ActivityMyQuestion mine = openMyQuestions(ann);
		ListView list = ((PullToRefreshListView) mine.findViewById(R.id.pull_refresh_list_index)).getRefreshableView();
		host.until("the first page", 10, () -> rows(list).size() == 10);
		assertEquals("第12个问题", rows(list).get(0));
		assertEquals("第3个问题", rows(list).get(9));

		mine.onPullUpToRefresh((PullToRefreshListView) mine.findViewById(R.id.pull_refresh_list_index));
		host.until("the second page", 10, () -> rows(list).size() == 12);
		assertEquals("第2个问题", rows(list).get(10));
		assertEquals("第1个问题", rows(list).get(11));

		((PullToRefreshListView) mine.findViewById(R.id.pull_refresh_list_index)).setRefreshing();
		host.until("the first page again", 10, () -> rows(list).size() == 10);
	}

	@Test
	public void myQuestionShowsItsAnswersAndAnAnswerOpensTheChatWithItsAuthor() {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bob = Stands.user("Bob", "1");
		String qtID = Stands.ask(ann, "图书馆几点开门？", null, null, "30201");
		Stands.answer(bob, qtID, "早上八点");

		ActivityMyQuestionReply page = openQuestion(ann, "图书馆几点开门？");
		View head = page.findViewById(R.id.tv_contentofask);
		// The header prefixes the question with 问： and counts the answers; one tag code produces
		// one tag view.
		assertEquals("问：图书馆几点开门？", ((TextView) head).getText().toString());
		assertEquals("1人回答", ((TextView) page.findViewById(R.id.tv_num_answer)).getText().toString());
		assertEquals(1, ((LinearLayout) page.findViewById(R.id.ll_tag)).getChildCount());
		ListView list = answers(page);
		// Position 2 is the first answer, after the loading header and the question row.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.tv_nameofask)).getText().toString());
		assertEquals("早上八点", ((TextView) row.findViewById(R.id.tv_answer_content)).getText().toString());

		list.performItemClick(row, 2, 0);
		ActivityChatAnswer chat = host.top(ActivityChatAnswer.class);
		// The chat receives the question id and a UserFriend whose ufID is the answerer and whose
		// question content is the question text.
		assertEquals(qtID, chat.getIntent().getStringExtra("question_id"));
		UserFriend friend = (UserFriend) chat.getIntent().getSerializableExtra("com.askSchoolFellow.UserFriend");
		assertEquals(bob.uid, friend.getUfID());
		assertEquals("图书馆几点开门？", friend.getQuestion_Content());
		// After the history loads, the chat provider must hold a row for this question and
		// answerer whose XML body carries the question text.
		Answering.waitForHistory(host, chat);
		try (Cursor rows = host.app.getContentResolver().query(ChatProvider.CONTENT_URI_QUESTION, null,
				"qs_id=? and hi_id=?", new String[] { qtID, bob.uid }, null)) {
			assertTrue(rows.moveToFirst());
			assertTrue(rows.getString(rows.getColumnIndex("body")).contains("<body>图书馆几点开门？</body>"));
		}
	}

	@Test
	public void aReplyIsSentAndTheReloadShowsPicturesAndTagsOnce() {
		Stands.User ann = Stands.user("Ann", "2");
		String[] pictures = new String[2];
		for (int i = 0; i < 2; i++) {
			// Two uploads of the same drawable file give the question two pictures, and the two
			// tag codes give two tags.
			pictures[i] = Stands.upload(ann, "21", 0, new File("src/main/res/drawable/img_moutain_150.png"));
		}
		String qtID = Stands.ask(ann, "这两张图哪张好？", pictures, null, "20101", "20102");

		ActivityMyQuestionReply page = openQuestion(ann, "这两张图哪张好？");
		LinearLayout shownPictures = (LinearLayout) page.findViewById(R.id.ll_picture_1);
		LinearLayout shownTags = (LinearLayout) page.findViewById(R.id.ll_tag);
		assertEquals(2, shownPictures.getChildCount());
		((EditText) page.findViewById(R.id.Editx_chat_text)).setText("补充：要清楚的");
		page.findViewById(R.id.btn_chat_sendmsg).performClick();

		// The reply is stored as an answer to this question, found by qtID among the backend's
		// answers.
		host.until("the reply stored", 10, () -> answerTexts(qtID).contains("补充：要清楚的"));
		// Three adapter rows are the header, the question and the reply, which marks the reload as
		// done.
		host.until("the reload", 10, () -> answers(page).getAdapter().getCount() == 3);
		// The containers captured before sending still hold two children each, so the reload
		// rebuilt them instead of appending a second set.
		assertEquals(2, shownPictures.getChildCount());
		assertEquals(2, shownTags.getChildCount());
	}

	@Test
	public void deletingAQuestionRemovesItAndAQuestionAlreadyGoneFails() {
		Stands.User ann = Stands.user("Ann", "2");
		// One question is deleted through the screen. The other is later deleted directly in the
		// backend to force the failure path.
		String elsewhere = Stands.ask(ann, "这个问题会先被删掉", null, null);
		String here = Stands.ask(ann, "这个问题在这里删除", null, null);

		ActivityMyQuestionReply page = openQuestion(ann, "这个问题在这里删除");
		delete(page);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// A successful delete finishes the page and brings back ActivityMyQuestion.
		host.top(ActivityMyQuestion.class);
		synchronized (Stands.backend().store) {
			assertFalse(Stands.backend().store.questions.containsKey(here));
		}

		ActivityMyQuestion mine = host.top(ActivityMyQuestion.class);
		((PullToRefreshListView) mine.findViewById(R.id.pull_refresh_list_index)).setRefreshing();
		ListView list = ((PullToRefreshListView) mine.findViewById(R.id.pull_refresh_list_index)).getRefreshableView();
		host.until("the list without it", 10, () -> rows(list).size() == 1);
		// Position 1 assumes a single header view, the same offset openQuestion adds through
		// getHeaderViewsCount.
		list.performItemClick(null, 1, 0);
		page = host.top(ActivityMyQuestionReply.class);
		TextView text = (TextView) page.findViewById(R.id.tv_contentofask);
		host.until("the question", 10, () -> text.getText().toString().equals("问：这个问题会先被删掉"));
		// Deleting the question in the backend while its page is open makes the delete below fail,
		// yet the page still finishes back to the list.
		Stands.deleteQuestion(ann, elsewhere);
		delete(page);
		assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
		host.top(ActivityMyQuestion.class);
	}

	// ---- steps ----

	private ActivityMyQuestion openMyQuestions(Stands.User user) {
		host = Host.loggedIn(user);
		ActivityMain main = host.top(ActivityMain.class);
		main.findViewById(R.id.rd_main_tb_mine).performClick();
		// The mine tab may build its buttons after the click, so the test waits until
		// btn_myquestion exists.
		host.until("the mine page", 5, () -> main.findViewById(R.id.btn_myquestion) != null);
		main.findViewById(R.id.btn_myquestion).performClick();
		return host.top(ActivityMyQuestion.class);
	}

	private ActivityMyQuestionReply openQuestion(Stands.User user, String text) {
		ActivityMyQuestion mine = openMyQuestions(user);
		ListView list = ((PullToRefreshListView) mine.findViewById(R.id.pull_refresh_list_index)).getRefreshableView();
		host.until("my questions", 10, () -> rows(list).contains(text));
		// rows skips header views, so adding the header count turns a row index into a list
		// position.
		list.performItemClick(null, rows(list).indexOf(text) + list.getHeaderViewsCount(), 0);
		ActivityMyQuestionReply page = host.top(ActivityMyQuestionReply.class);
		TextView shown = (TextView) page.findViewById(R.id.tv_contentofask);
		host.until("the question", 10, () -> shown.getText().toString().equals("问：" + text));
		return page;
	}

	/** The answer list (its first two rows are the list's loading header and the question). */
	private static ListView answers(ActivityMyQuestionReply page) {
		return ((PullToRefreshListView) page.findViewById(R.id.pull_list)).getRefreshableView();
	}

	/** Edit, delete, and yes in the confirmation. */
	private void delete(ActivityMyQuestionReply page) {
		page.findViewById(R.id.btn_edit).performClick();
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		assertNotNull(popup);
		popup.getContentView().findViewById(R.id.btn_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("删除"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// delete returns once the page is finishing, which happens on both success and failure.
		host.until("the reply", 10, page::isFinishing);
	}

	/** The question texts the list shows. */
	private static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// Starts after the header views and inflates every row fresh, with no convertView.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			texts.add(((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		}
		return texts;
	}

	private static List<String> answerTexts(String qtID) {
		List<String> texts = new ArrayList<>();
		// Walks the store's answers under its lock, keeping the content of each answer whose qtID
		// matches.
		synchronized (Stands.backend().store) {
			for (JsonObject a : Stands.backend().store.answers.values()) {
				if (a.get("qtID").getAsString().equals(qtID)) {
					texts.add(a.get("asContent").getAsString());
				}
			}
		}
		return texts;
	}
}
