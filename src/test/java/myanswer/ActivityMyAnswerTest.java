/*
 * Exercises the my-answers list and the screens it opens. Each test seeds users, questions and
 * answers through Stands, logs one user in through Host, and reaches ActivityMyAnswer from the
 * mine tab or from the profile. Rows are found by question id with Answering.position. The tests
 * check titles, paging, deletion, recycled rows and the chat opened from an answer. Two tests act
 * while holding the backend store's lock, so the screen is inspected before the backend's reply
 * comes in.
 */
package myanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.text;

import activityMain.ActivityMain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import answer.Answering;
import answer.chat.ActivityChatAnswer;

import com.app.askschoolfellow.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dallazo.ActivityDallaZo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import personalCenter.ActivityCenterMine;

import testsupport.Device;
import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class ActivityMyAnswerTest {

	@Test
	public void listsTheQuestionsIAnsweredOpensOneWithItsAnswersAndDeletesItFromMyAnswers() {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		String qtid = Stands.ask(bea, "二手自行车哪里买？", null, null, "202");
		Stands.answer(ann, qtid, "后街车行");

		Host host = Host.loggedIn(ann);
		host.tapOnMain(R.id.rd_main_tb_mine, R.id.btn_myanswer);
		ActivityMyAnswer mine = host.top(ActivityMyAnswer.class);
		ListView list = list(mine);
		host.until("the question I answered", 10, () -> Answering.position(list, qtid) >= 0);
		View row = row(list, qtid);
		assertEquals("二手自行车哪里买？", text(row, R.id.tv_title));
		// A freshly created answer shows the relative time text 刚刚 rather than a date.
		assertEquals("刚刚", text(row, R.id.tv_time));

		list.performItemClick(row, Answering.position(list, qtid), 0);
		ActivityMyAnswerReply reply = host.top(ActivityMyAnswerReply.class);
		host.until("the question", 10, () -> "Bea".equals(((TextView) reply.findViewById(R.id.tv_nameofask)).getText().toString()));
		ListView answers = ((PullToRefreshListView) reply.findViewById(R.id.pull_list)).getRefreshableView();
		List<View> rows = Answering.rows(answers);
		// Exactly one row means Ann's answer is listed and nothing else is.
		assertEquals(1, rows.size());
		assertEquals("Ann", text(rows.get(0), R.id.tv_nameofask));
		assertEquals("后街车行", text(rows.get(0), R.id.tv_answer_content));

		// delete: the popup, the question, then the server's answer: it leaves my answers, not Bea's questions
		reply.findViewById(R.id.btn_edit).performClick();
		// The edit button opens a popup window, found as the application's latest popup; its
		// delete button raises the confirmation dialog.
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除该问题么？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming finishes the reply screen and returns to my answers with the success toast.
		host.top(ActivityMyAnswer.class);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// The store is read under its own lock. The question id must still be a key, which
		// separates removing the answer from removing the question.
		synchronized (Stands.backend().store) {
			assertTrue(Stands.backend().store.questions.containsKey(qtid));
		}
		((PullToRefreshListView) host.top(ActivityMyAnswer.class).findViewById(R.id.pull_refresh_list_index)).setRefreshing();
		host.until("the question gone from my answers", 10, () -> Answering.position(list, qtid) == -1);
	}

	@Test
	public void myProfileOpensThemTooAndAPullShowsANewAnswer() {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		String first = Stands.ask(bea, "期末考试几号？", null, null, "302");
		Stands.answer(ann, first, "六月二十号");

		Host host = Host.loggedIn(ann);
		// Here the route goes through the profile screen, whose rl_3 row opens the same my-answers
		// list.
		host.tapOnMain(R.id.rd_main_tb_mine, R.id.btn_mine);
		ActivityCenterMine profile = host.top(ActivityCenterMine.class);
		profile.findViewById(R.id.rl_3).performClick();
		ActivityMyAnswer mine = host.top(ActivityMyAnswer.class);
		ListView list = list(mine);
		host.until("the question I answered", 10, () -> Answering.position(list, first) >= 0);

		// The second question and answer are added after the first load, so only the pull-down
		// refresh can bring them in. A count of two also shows the first row was not duplicated.
		String second = Stands.ask(bea, "图书馆几点开？", null, null, "302");
		Stands.answer(ann, second, "八点");
		((PullToRefreshListView) mine.findViewById(R.id.pull_refresh_list_index)).setRefreshing();
		host.until("the new answer", 10, () -> Answering.position(list, second) >= 0);
		assertEquals(2, Answering.rows(list).size());
	}

	@Test
	public void pullingUpAtTheEndShowsMyOlderAnswers() {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		// Eleven answered questions make a first page of ten and one left over for the next page.
		for (int i = 1; i <= 11; i++) {
			Stands.answer(ann, Stands.ask(bea, "第" + i + "个问题", null, null, "302"), "答" + i);
		}

		Host host = Host.loggedIn(ann);
		host.tapOnMain(R.id.rd_main_tb_mine, R.id.btn_myanswer);
		ActivityMyAnswer mine = host.top(ActivityMyAnswer.class);
		ListView list = list(mine);
		host.until("the first page", 10, () -> Answering.rows(list).size() == 10);

		// Calls the pull-up handler directly instead of simulating the gesture; the list must
		// reach exactly 11, so the page is appended, not swapped in.
		mine.onPullUpToRefresh((PullToRefreshListView) mine.findViewById(R.id.pull_refresh_list_index));
		host.until("the next page", 10, () -> Answering.rows(list).size() == 11);
	}

	@Test
	public void myAnswersNeverShowFirstTheAnswersOfAnotherPersonILookedAt() {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		Stands.User cid = Stands.user("Cid", "1");
		String qtid = Stands.ask(bea, "哪里可以打印？", null, null, "301");
		Stands.answer(cid, qtid, "学生超市");

		Host host = Host.loggedIn(ann);
		// Cid's answers, from Cid's profile
		Answering.openAnswerer(host, qtid).findViewById(R.id.rl_3).performClick();
		ListView his = list(host.top(ActivityDallaZo.class));
		host.until("Cid's answers", 10, () -> Answering.position(his, qtid) >= 0);
		// Backing out three times must leave ActivityMain on top, as the next step requires.
		host.back();
		host.back();
		host.back();

		// my answers, while the server is slow to reply: what shows first is mine or nothing
		ActivityMain main = host.top(ActivityMain.class);
		main.findViewById(R.id.rd_main_tb_mine).performClick();
		// Lets the tab switch finish before the store is locked.
		host.run(50);
		ActivityMyAnswer mine;
		// The click and first check happen under the store's lock, before the backend's reply. So
		// anything shown is left over from an earlier list, and Cid's question must not be among
		// it.
		synchronized (Stands.backend().store) {
			main.findViewById(R.id.btn_myanswer).performClick();
			mine = host.top(ActivityMyAnswer.class);
			assertEquals(-1, Answering.position(list(mine), qtid));
		}
		View loading = mine.findViewById(R.id.img_progressBar);
		// The progress image turning GONE marks the end of the load; only then is the absence a
		// real result.
		host.until("my own list", 10, () -> loading.getVisibility() == View.GONE);
		assertEquals(-1, Answering.position(list(mine), qtid));
	}

	@Test
	public void aQuestionWithoutTextShowsTheHintAlsoInARecycledRow() {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		// This question has one picture and empty text, so its row must fall back to the hint.
		String[] imgs = { Stands.upload(bea, "3", 0, Device.PICTURE) };
		String blank = Stands.ask(bea, "", imgs, null, "201");
		Stands.answer(ann, blank, "好看");
		String worded = Stands.ask(bea, "哪家奶茶好喝？", null, null, "201");
		Stands.answer(ann, worded, "一点点");

		Host host = Host.loggedIn(ann);
		host.tapOnMain(R.id.rd_main_tb_mine, R.id.btn_myanswer);
		ListView list = list(host.top(ActivityMyAnswer.class));
		host.until("both questions", 10, () -> Answering.position(list, blank) >= 0
				&& Answering.position(list, worded) >= 0);
		View recycled = row(list, worded);
		// Passing the worded question's row as convertView makes the adapter rebind a view whose
		// title already holds text. Empty text plus the hint proves the old title was cleared.
		View row = list.getAdapter().getView(Answering.position(list, blank), recycled, list);
		TextView title = (TextView) row.findViewById(R.id.tv_title);
		assertEquals("", title.getText().toString());
		assertEquals("该问题没有文字描述", title.getHint().toString());
	}

	@Test
	public void theQuestionCopiedIntoTheAnswerChatShowsUnderTheAskersName() {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		String qtid = Stands.ask(bea, "公交卡在哪里办？", null, null, "202");
		Stands.answer(ann, qtid, "南门");

		Host host = Host.loggedIn(ann);
		host.tapOnMain(R.id.rd_main_tb_mine, R.id.btn_myanswer);
		ListView list = list(host.top(ActivityMyAnswer.class));
		host.until("the question I answered", 10, () -> Answering.position(list, qtid) >= 0);
		list.performItemClick(row(list, qtid), Answering.position(list, qtid), 0);
		ActivityMyAnswerReply reply = host.top(ActivityMyAnswerReply.class);
		View answer = reply.findViewById(R.id.rl_answer);
		// The test waits until the answer row is clickable before clicking it, so the click is not
		// lost.
		host.until("the question", 10, answer::isClickable);
		// while the chat's history is on its way, the chat shows the question as the asker's
		synchronized (Stands.backend().store) {
			// Under the lock the chat's history has not arrived, so its single row is the question
			// the chat adds itself, on the left side under Bea's name.
			answer.performClick();
			ActivityChatAnswer chat = host.top(ActivityChatAnswer.class);
			ListView messages = ((PullToRefreshListView) chat.findViewById(R.id.list_chat)).getRefreshableView();
			host.until("the question in the chat", 10, () -> Answering.rows(messages).size() == 1);
			View question = Answering.rows(messages).get(0);
			assertEquals("公交卡在哪里办？", text(question, R.id.txt_chat_msg_left));
			assertEquals("Bea", text(question, R.id.txt_chat_username_left));
		}
		// Once the lock is released the history can load; waiting for it lets the test end with no
		// request still pending.
		Answering.waitForHistory(host, host.top(ActivityChatAnswer.class));
	}

	/**
	 * My answers and ActivityDallaZo both use pull_refresh_list_index, so one helper serves both.
	 */
	static ListView list(android.app.Activity screen) {
		return ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list_index)).getRefreshableView();
	}

	static View row(ListView list, String qtid) {
		// Builds a fresh row with no convertView; callers first wait until the id has a position
		// of 0 or more.
		return list.getAdapter().getView(Answering.position(list, qtid), null, list);
	}
}
