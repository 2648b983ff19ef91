/*
 * Robolectric tests of the screen that lists the questions another user answered, and of the
 * exchange each row opens. Each test first builds backend state through Stands, then starts the
 * app logged in as a third user and reaches the list from the answerer's profile through
 * openAnswersOf. Loads are asynchronous, so every check on loaded content waits with host.until
 * before asserting. The list helper returns the ListView inside the pull-to-refresh widget, which
 * both tests and openAnswersOf read rows and positions from.
 */
package dallazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Host.text;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import answer.ActivityAnswerReplyShow;
import answer.Answering;

import com.app.askschoolfellow.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import personalCenter.ActivityCenterOthers;

import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class ActivityDallaZoTest {

	@Test
	public void listsTheQuestionsAnotherPersonAnsweredAndOpensEachExchange() {
		// Ann only reads: Bea asks and Cid answers, so Ann sees Cid's answers as someone outside
		// the exchange.
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		Stands.User cid = Stands.user("Cid", "1");
		String qtid = Stands.ask(bea, "校车几点发车？", null, null, "303");
		Stands.answer(cid, qtid, "七点半");

		Host host = Host.loggedIn(ann);
		ActivityDallaZo his = openAnswersOf(host, qtid, cid);
		ListView list = list(his);
		// The row is built from the adapter at the question's position instead of taken from the
		// screen's children, so it can be read whether or not it is laid out.
		View row = list.getAdapter().getView(Answering.position(list, qtid), null, list);
		assertEquals("校车几点发车？", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		// The answer was created moments before, so the time column is expected to show the label
		// for just now.
		assertEquals("刚刚", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());

		// Clicking the same position the row was built for opens that question's exchange.
		list.performItemClick(row, Answering.position(list, qtid), 0);
		ActivityDallaZoChat exchange = host.top(ActivityDallaZoChat.class);
		ListView chat = ((PullToRefreshListView) exchange.findViewById(R.id.list_chat)).getRefreshableView();
		// The exchange holds two rows, the question first and Cid's answer second, which is why
		// the answer is read from the row at index 1 in its left bubble.
		host.until("the question and Cid's answer", 10, () -> Answering.rows(chat).size() == 2);
		assertEquals("七点半", ((TextView) Answering.rows(chat).get(1).findViewById(R.id.txt_chat_msg_left))
				.getText().toString());
		assertEquals(View.VISIBLE, exchange.findViewById(R.id.rl_detail).getVisibility());
		// The detail button leads to the question's own screen, whose content text is prefixed
		// with "问：".
		exchange.findViewById(R.id.btn_detail).performClick();
		ActivityAnswerReplyShow question = host.top(ActivityAnswerReplyShow.class);
		host.until("the question", 10, () -> "问：校车几点发车？".equals(text(question, R.id.tv_contentofask)));
	}

	@Test
	public void aPullUpAddsTheNextPageAndAPullDownStartsAgainFromTheFirst() {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		Stands.User cid = Stands.user("Cid", "1");
		List<String> asked = new ArrayList<>();
		// Eleven answered questions are one more than the first page holds, so exactly one arrives
		// with the second page.
		for (int i = 1; i <= 11; i++) {
			String qtid = Stands.ask(bea, "问题" + i, null, null, "101");
			Stands.answer(cid, qtid, "回答" + i);
			asked.add(qtid);
		}

		Host host = Host.loggedIn(ann);
		// The last question asked is the one openAnswersOf waits for, so the first page must
		// contain it.
		ActivityDallaZo his = openAnswersOf(host, asked.get(10), cid);
		ListView list = list(his);
		host.until("the first page", 10, () -> Answering.rows(list).size() == 10);

		PullToRefreshListView pull = (PullToRefreshListView) his.findViewById(R.id.pull_refresh_list_index);
		// Calling the pull-up listener directly stands for the gesture; the count going from 10 to
		// 11 shows the next page is appended rather than replacing the first.
		his.onPullUpToRefresh(pull);
		host.until("the second page", 10, () -> Answering.rows(list).size() == 11);
		for (String qtid : asked) {
			assertTrue(Answering.position(list, qtid) >= 0);
		}

		// A pull-down reloads from the first page, so the list drops back to ten rows instead of
		// growing.
		pull.setRefreshing();
		host.until("the first page again", 10, () -> Answering.rows(list).size() == 10);
	}

	/** Cid's answers, as Ann reaches them: a question Cid answered, Cid's avatar, TA的回答. */
	static ActivityDallaZo openAnswersOf(Host host, String qtid, Stands.User cid) {
		// openAnswerer leads from the question to its answerer's profile; the uid extra confirms
		// the profile is Cid's before going further.
		ActivityCenterOthers profile = Answering.openAnswerer(host, qtid);
		assertEquals(cid.uid, profile.getIntent().getExtras().getString("uid"));
		profile.findViewById(R.id.rl_3).performClick();
		ActivityDallaZo his = host.top(ActivityDallaZo.class);
		ListView list = list(his);
		// Returning only once the given question is listed lets callers look up its position
		// straight away.
		host.until("the question Cid answered", 10, () -> Answering.position(list, qtid) >= 0);
		return his;
	}

	static ListView list(android.app.Activity screen) {
		return ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list_index)).getRefreshableView();
	}
}
