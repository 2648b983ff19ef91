/*
 * Robolectric tests of the main screen's four tabs. Each tab click must show exactly one of four
 * pages, each found through a view that lives on it. Each button on those pages must request
 * exactly one activity, of the expected class. The second test goes to a chat opened from a
 * notification, backs out to the main screen, picks a tab, rotates, and checks that the recreated
 * screen still shows that tab and still switches tabs.
 */
package activityMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import chat.Chats;

import com.app.askschoolfellow.R;

import dorrabex.ActivityDorraBex;

import friends.ActivityFriends;

import information.ActivityInformation;

import myanswer.ActivityMyAnswer;

import myquestion.ActivityMyQuestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import personalCenter.ActivityCenterMine;

import systemsettings.ActivitySettings;

import testsupport.Host;
import testsupport.Peer;
import testsupport.Stands;

import toAsk.ActivityToAsk;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	private Host host;
	private ActivityMain main;

	@Test
	public void tabsSwitchThePagesAndEveryButtonOpensItsScreen() {
		// The main screen opens on the index tab, whose page holds viewPager_question.
		host = Host.loggedIn(Stands.user("Ann", "2"));
		main = host.top(ActivityMain.class);
		assertPageShown(R.id.viewPager_question);

		main.findViewById(R.id.rd_main_tb_nearby).performClick();
		assertPageShown(R.id.pull_refresh_list_nearby);
		main.findViewById(R.id.rd_main_tb_discover).performClick();
		assertPageShown(R.id.btn_circle_fellow);
		// assertOpens consumes the recorded start, so the next button is checked on its own.
		assertOpens(R.id.btn_circle_fellow, ActivityDorraBex.class);
		assertOpens(R.id.btn_friend, ActivityFriends.class);
		main.findViewById(R.id.rd_main_tb_mine).performClick();
		assertPageShown(R.id.btn_mine);
		assertOpens(R.id.btn_mine, ActivityCenterMine.class);
		assertOpens(R.id.btn_myquestion, ActivityMyQuestion.class);
		assertOpens(R.id.btn_myanswer, ActivityMyAnswer.class);
		assertOpens(R.id.btn_myinformation, ActivityInformation.class);
		assertOpens(R.id.btn_setting, ActivitySettings.class);
		main.findViewById(R.id.rd_main_tb_index).performClick();
		assertPageShown(R.id.viewPager_question);
		assertOpens(R.id.btn_main_ask, ActivityToAsk.class);
	}

	@Test
	public void aTurnedMainScreenShowsOnlyItsPageAndDoesNotOpenTheChatAgain() throws Exception {
		Stands.User ann = Stands.user("Ann", "2");
		try (Peer bob = new Peer(Stands.user("Bob", "1"))) {
			host = Host.loggedIn(ann);
			Chats.openFromNotification(host, bob, ann, "在吗");
			// Backing out of the chat puts the main screen on top again before the tab is changed.
			host.back();
			main = host.top(ActivityMain.class);
			main.findViewById(R.id.rd_main_tb_nearby).performClick();
			host.run(50);

			host.rotate();
			// Rotation recreates the activity, so the reference is fetched again before any views
			// are looked up.
			main = host.top(ActivityMain.class);
			assertPageShown(R.id.pull_refresh_list_nearby);
			main.findViewById(R.id.rd_main_tb_discover).performClick();
			assertPageShown(R.id.btn_circle_fellow);
		}
	}

	/** The page holding the view is the one shown; the other three are hidden. */
	private void assertPageShown(int viewOnPage) {
		host.run(50);
		// One marker view per page: viewPager_question for the index tab, pull_refresh_list_nearby
		// for nearby, btn_circle_fellow for discover and btn_mine for mine.
		int[] pages = { R.id.viewPager_question, R.id.pull_refresh_list_nearby, R.id.btn_circle_fellow, R.id.btn_mine };
		for (int page : pages) {
			// A page that has not been added has no marker view and counts as hidden. isShown also
			// requires every ancestor to be visible.
			boolean shown = main.findViewById(page) != null && main.findViewById(page).isShown();
			if (page == viewOnPage) {
				assertTrue("page of " + main.getResources().getResourceEntryName(page) + " shown", shown);
			} else {
				assertFalse("page of " + main.getResources().getResourceEntryName(page) + " hidden", shown);
			}
		}
	}

	/** The button asks Android for the screen (taken here, so the main screen stays on top). */
	private void assertOpens(int button, Class<? extends Activity> screen) {
		main.findViewById(button).performClick();
		// Takes the next recorded start from the application's shadow. The null check afterwards
		// proves the click started only one screen.
		IntentForResult started = shadowOf(host.app).getNextStartedActivityForResult();
		assertNotNull(main.getResources().getResourceEntryName(button) + " opens nothing", started);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertNull("one screen", shadowOf(host.app).getNextStartedActivityForResult());
	}
}
