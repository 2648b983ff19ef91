/*
 * Robolectric tests of another user's profile. The helper openFromTheHall always opens it the way
 * a person does: it taps the asker's head on their question in the main hall list. It then waits
 * until the name shows or the content block is hidden. The follow button is checked in two places:
 * on screen through its label and toast, and on the backend through the users' fans and followed
 * lists, which lists reads. standAt gives the other user a position so distance and time can show.
 * The last test makes requests fail, once with an unreachable server and once with a stale
 * password.
 */
package personalCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static personalCenter.Profiles.cell;
import static personalCenter.Profiles.click;
import static personalCenter.Profiles.locate;
import static testsupport.Host.text;

import activityMain.ActivityMain;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import basic.ActivityBasic;

import chat.ActivityChat;

import com.app.askschoolfellow.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dallazo.ActivityDallaZo;

import entity.UserFriend;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class ActivityCenterOthersTest {

	@Test
	public void aPersonFromTheHallShowsTheirDetailsAndIsFollowedUnfollowedChattedWith() {
		Stands.User hal = Stands.user("Hal", "1");
		Stands.User ivy = Stands.user("Ivy", "2");
		// Hal answers Ivy's question and asks one of his own. His question puts him in the hall,
		// and his answer gives the count of 1.
		Stands.answer(hal, Stands.ask(ivy, "怎样专心学习?", null, null), "用番茄钟");
		Stands.ask(hal, "周末去哪自习?", null, null);
		// Same latitude, longitudes 0.01° apart: at about 40° north, a degree of longitude is
		// about 85 km, so the distance is about 0.85 km, shown as "0.9km"; "刚刚" shows because the
		// position was just sent.
		standAt(hal, 39.99, 116.32);
		locate(39.99, 116.31);
		Host host = Host.loggedIn(ivy);

		ActivityCenterOthers others = openFromTheHall(host, "Hal");
		assertEquals("0.9km", text(others, R.id.tv_location));
		assertEquals("刚刚", text(others, R.id.tv_time));
		assertEquals(R.drawable.icon_boy_index,
				shadowOf(others.findViewById(R.id.iv_sex).getBackground()).getCreatedFromResId());
		assertEquals("1", text(others, R.id.iv_answer_num));
		assertEquals("用番茄钟", text(others, R.id.tv_my_answer_content));
		assertEquals("北京大学", text(others, R.id.tv_school_name));
		assertEquals("关注", text(others, R.id.tv_follow));

		click(others, R.id.btn_follow);
		host.until("followed", 10, () -> text(others, R.id.tv_follow).equals("取消关注"));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		// Following puts Ivy into Hal's fans.php list and Hal into Ivy's gzFans.php list;
		// unfollowing removes both.
		assertTrue(lists(hal, "fans.php", ivy));
		assertTrue(lists(ivy, "gzFans.php", hal));
		click(others, R.id.btn_follow);
		host.until("unfollowed", 10, () -> text(others, R.id.tv_follow).equals("关注"));
		assertEquals("取消关注成功", ShadowToast.getTextOfLatestToast());
		assertFalse(lists(hal, "fans.php", ivy));
		assertFalse(lists(ivy, "gzFans.php", hal));

		click(others, R.id.btn_goto_chat);
		// The chat screen gets the profile's person as a UserFriend extra under this key.
		UserFriend friend = (UserFriend) host.top(ActivityChat.class).getIntent()
				.getSerializableExtra("com.askSchoolFellow.UserFriend");
		assertEquals(hal.uid, friend.getUfID());
		assertEquals("Hal", friend.getUfName());
		host.back();
		click(host.top(ActivityCenterOthers.class), R.id.rl_3);
		// rl_3 opens ActivityDallaZo with Hal's uid as "person_id".
		assertEquals(hal.uid, host.top(ActivityDallaZo.class).getIntent().getStringExtra("person_id"));
	}

	@Test
	public void theFollowLabelFollowsTheRelationEvenWhenItChangedElsewhere() {
		Stands.User jon = Stands.user("Jon", "1");
		Stands.User kim = Stands.user("Kim", "2");
		Stands.ask(jon, "有人一起跑步吗?", null, null);
		Stands.follow(jon, kim);
		locate(39.99, 116.31);
		Host host = Host.loggedIn(kim);

		// Jon follows me, I do not follow Jon.
		ActivityCenterOthers others = openFromTheHall(host, "Jon");
		assertEquals("关注", text(others, R.id.tv_follow));
		// Followed from another phone meanwhile: the server says so, and the label turns.
		Stands.follow(kim, jon);
		click(others, R.id.btn_follow);
		host.until("the label", 10, () -> text(others, R.id.tv_follow).equals("取消关注"));
		// The server answers that Kim already follows Jon, and the screen still turns the label to
		// match.
		assertEquals("已经关注过了", ShadowToast.getTextOfLatestToast());

		host.back();
		ActivityCenterOthers again = openFromTheHall(host, "Jon");
		// Reopening reads the relation from the server again; the hidden progress bar marks the
		// end of that load.
		host.until("the reloaded relation", 10, () -> !again.findViewById(R.id.img_progressBar).isShown());
		assertEquals("取消关注", text(again, R.id.tv_follow));
	}

	@Test
	public void aFailedFollowKeepsTheProfileAndRefusedCredentialsHideIt() throws Exception {
		Stands.User lea = Stands.user("Lea", "2");
		Stands.User max = Stands.user("Max", "1");
		Stands.ask(lea, "食堂哪个窗口好吃?", null, null);
		locate(39.99, 116.31);
		Host host = Host.loggedIn(max);

		ActivityCenterOthers others = openFromTheHall(host, "Lea");
		// Changes str_server only on this screen's instance, so its next request goes to an
		// address where nothing answers, while the rest of the app keeps the real server.
		Field server = ActivityBasic.class.getDeclaredField("str_server");
		server.setAccessible(true);
		server.set(others, "http://127.0.0.1/nowhere/");
		click(others, R.id.btn_follow);
		// Waits for the progress dialog to close, which happens once the follow request has
		// failed.
		host.until("the failed follow", 10, () -> !ShadowDialog.getLatestDialog().isShowing());
		// After the failure the profile stays visible and the label still offers to follow.
		assertEquals(View.VISIBLE, others.findViewById(R.id.ll_1).getVisibility());
		assertEquals("关注", text(others, R.id.tv_follow));
		host.back();

		// The stored credentials no longer match the server's: they are refused.
		host.prefs("userinfo", "pwd", max.pwd + "-stale");
		ActivityCenterOthers refused = openFromTheHall(host, "Lea");
		// With the changed password the server refuses the request; the screen shows this toast
		// and hides its content block ll_1.
		host.until("the refusal", 10, () -> "获取数据失败，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, refused.findViewById(R.id.ll_1).getVisibility());
	}

	/** Taps the asker's head on their question in the hall; the profile once it shows their name. */
	private static ActivityCenterOthers openFromTheHall(Host host, String asker) {
		// Waits up to 10 s for the hall row. The final wait also accepts a hidden ll_1, so refused
		// loads return instead of timing out.
		ActivityMain main = host.top(ActivityMain.class);
		ListView hall = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list_index)).getRefreshableView();
		host.until("the question of " + asker, 10, () -> row(hall, asker) >= 0);
		cell(hall, row(hall, asker)).findViewById(R.id.btn_head).performClick();
		ActivityCenterOthers others = host.top(ActivityCenterOthers.class);
		host.until("the profile of " + asker, 10, () -> text(others, R.id.tv_name).equals(asker)
				|| others.findViewById(R.id.ll_1).getVisibility() == View.GONE);
		return others;
	}

	private static int row(ListView list, String asker) {
		// Checks the adapter on every pass, because the hall may not have one yet. Rows without a
		// tv_nameofask view are skipped, and -1 means no row matches.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) cell(list, i).findViewById(R.id.tv_nameofask);
			if (name != null && asker.equals(name.getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	/** The user's app sends their position (any request with one does). */
	private static void standAt(Stands.User user, double lat, double longitude) {
		// getPerson_ex.php is called as Hal with lat, longitude and uid.
		JsonObject body = new JsonObject();
		body.addProperty("lat", lat);
		body.addProperty("longitude", longitude);
		body.addProperty("uid", user.uid);
		Stands.call(user, "getPerson_ex.php", body);
	}

	/** Whether the user's list (fans.php, gzFans.php) holds the other. */
	private static boolean lists(Stands.User user, String list, Stands.User other) {
		JsonObject body = new JsonObject();
		// One page of 99999 entries is large enough to hold the whole list.
		body.addProperty("page", 1);
		body.addProperty("percount", 99999);
		for (JsonElement person : Stands.call(user, list, body).getAsJsonObject("body").getAsJsonArray("personlist")) {
			if (person.getAsJsonObject().get("uid").getAsString().equals(other.uid)) {
				return true;
			}
		}
		return false;
	}
}
