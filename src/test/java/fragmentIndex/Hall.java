package fragmentIndex;

import static org.robolectric.Shadows.shadowOf;

import activityMain.ActivityMain;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;

import testsupport.Device;
import testsupport.Host;
import testsupport.Stands;

/** What the question hall's tests share: pictures and clips of questions, and the hall's lists. */
final class Hall {

	private Hall() {
	}

	/** A picture as the gallery gives one. */
	static File picture(String name) {
		return new File("src/main/res/drawable/" + name + ".png");
	}

	/** Uploads a question picture and returns its attuid. */
	static String upload(Stands.User user, File picture) {
		return Stands.upload(user, "5", 0, picture);
	}

	/** Uploads a question's voice clip of the given seconds and returns its attuid. */
	static String uploadVoice(Stands.User user, int seconds) {
		return Stands.upload(user, "22", seconds, Device.clip());
	}

	/** The hall's page for a tab, once its view exists. */
	static FragmentQuestionItem tab(Host host, int position) {
		ViewPager pager = (ViewPager) host.top(ActivityMain.class).findViewById(R.id.viewPager_question);
		pager.setCurrentItem(position);
		FragmentQuestionItem page = (FragmentQuestionItem) ((QuestionPagerAdapter) pager.getAdapter()).getItem(position);
		host.until("tab " + position, 5, () -> page.getView() != null);
		return page;
	}

	static PullToRefreshListView refreshable(FragmentQuestionItem page) {
		return (PullToRefreshListView) page.getView().findViewById(R.id.pull_refresh_list_index);
	}

	static ListView list(FragmentQuestionItem page) {
		return refreshable(page).getRefreshableView();
	}

	/** How many questions the list holds. */
	static int count(FragmentQuestionItem page) {
		ListView list = list(page);
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The i-th question of the list (the list's own header row comes first). */
	static JsonObject question(FragmentQuestionItem page, int i) {
		ListView list = list(page);
		return (JsonObject) list.getItemAtPosition(list.getHeaderViewsCount() + i);
	}

	/** Waits until the list shows the question, and returns its row as laid out on screen. */
	static View row(Host host, FragmentQuestionItem page, String qtID) {
		ListView list = list(page);
		int[] at = { -1 };
		host.until("question " + qtID + " in the hall", 10, () -> {
			for (int i = 0; i < count(page); i++) {
				if (qtID.equals(question(page, i).get("qtID").getAsString())) {
					at[0] = list.getHeaderViewsCount() + i;
				}
			}
			return at[0] >= 0;
		});
		list.setSelection(at[0]);
		host.until("row of " + qtID + " laid out", 5, () -> list.getFirstVisiblePosition() <= at[0]
				&& at[0] <= list.getLastVisiblePosition());
		return list.getChildAt(at[0] - list.getFirstVisiblePosition());
	}

	/**
	 * The screen the app asked Android for since the last call, taken here so the hall stays on
	 * top; waits for it while only the main looper runs.
	 */
	static Intent started(Host host, Class<? extends Activity> screen) {
		Stands.until(screen.getSimpleName() + " asked for", 10,
				() -> shadowOf(host.app).peekNextStartedActivityForResult() != null);
		return host.started(screen);
	}
}
