package answer;

import static org.robolectric.Shadows.shadowOf;

import activityMain.ActivityMain;

import answer.chat.ActivityChatAnswer;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import personalCenter.ActivityCenterOthers;

import testsupport.Host;

/**
 * What the answer tests share: the way from the question hall of the main screen to a question,
 * its answer chat and its answerers, and the rows of its lists.
 */
public final class Answering {

	private Answering() {
	}

	/** Taps the question's row in the hall of the main screen (推荐), once the hall shows it. */
	public static void openFromHall(Host host, String qtid) {
		ActivityMain main = host.top(ActivityMain.class);
		int[] row = {-1};
		host.until("question " + qtid + " in the hall", 10, () -> {
			PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.pull_refresh_list_index);
			row[0] = list == null ? -1 : position(list.getRefreshableView(), qtid);
			return row[0] >= 0;
		});
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list_index)).getRefreshableView();
		list.performItemClick(null, row[0], list.getItemIdAtPosition(row[0]));
	}

	/**
	 * The profile of the question's only answerer, as a reader opens it: the hall, the question,
	 * the avatar on the answer.
	 */
	public static ActivityCenterOthers openAnswerer(Host host, String qtid) {
		openFromHall(host, qtid);
		ActivityAnswerReplyShow show = host.top(ActivityAnswerReplyShow.class);
		ListView answers = ((PullToRefreshListView) show.findViewById(R.id.pull_list)).getRefreshableView();
		host.until("the answer", 10, () -> rows(answers).size() == 1
				&& rows(answers).get(0).findViewById(R.id.btn_head) != null);
		rows(answers).get(0).findViewById(R.id.btn_head).performClick();
		return host.top(ActivityCenterOthers.class);
	}

	/**
	 * The answer chat with the asker, as the answerer opens it: the hall, the question, 回答; once
	 * the first page of its history has come (the list then keeps to its bottom).
	 */
	public static ActivityChatAnswer openAnswerChat(Host host, String qtid) {
		openFromHall(host, qtid);
		ActivityAnswerReplyShow show = host.top(ActivityAnswerReplyShow.class);
		View answer = show.findViewById(R.id.rl_answer);
		host.until("the question to load", 10, answer::isClickable);
		answer.performClick();
		ActivityChatAnswer chat = host.top(ActivityChatAnswer.class);
		waitForHistory(host, chat);
		return chat;
	}

	/** Waits for the first page of the chat's history. */
	public static void waitForHistory(Host host, ActivityChatAnswer chat) {
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.list_chat)).getRefreshableView();
		host.until("the chat's history", 10, list::isStackFromBottom);
	}

	/** The position of the row whose JSON has this qtID, or -1. */
	public static int position(ListView list, String qtid) {
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount()
				- list.getFooterViewsCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof JsonObject && qtid.equals(((JsonObject) item).get("qtID").getAsString())) {
				return i;
			}
		}
		return -1;
	}

	/** The rows the list draws for its data, headers and footers left out. */
	public static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount()
				- list.getFooterViewsCount(); i++) {
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	/**
	 * The data rows the list shows on screen, as it laid them out (after a frame's time), headers
	 * and footers left out.
	 */
	public static List<View> onScreen(Host host, ListView list) {
		later(host, 50);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			int position = list.getFirstVisiblePosition() + i;
			if (position >= list.getHeaderViewsCount() && position < list.getCount() - list.getFooterViewsCount()) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	/** Lets the given time pass on the app's clock (its delayed messages run). */
	public static void later(Host host, long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run(50);
	}
}
