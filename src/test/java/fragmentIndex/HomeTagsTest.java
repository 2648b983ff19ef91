/*
 * Tests GarbeVikIndex, the tag chooser opened from the main screen's category icon. It covers hot
 * tags near a location fix, paging through them with change_batch, moving tags between the hot
 * grid and the chosen grid, the limit of fifteen, and the all-tags tree of ActivityAllLabel and
 * ActivityLebalThird. Going back saves the choice into the "personal" preferences and the server's
 * navTags, and the chosen tags become the hall's tabs. The Host is made inside each test rather
 * than in the @Before method, because home tags seeded through Stands.homeTags reach the app only
 * at login.
 */
package fragmentIndex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import activityMain.ActivityMain;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.app.askschoolfellow.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.Device;
import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class HomeTagsTest {

	private Stands.User ann;
	private Host host;

	@Before
	public void user() {
		// Only the user is made here; each test logs in after doing its own seeding.
		ann = Stands.user("Ann", "2");
	}

	@Test
	public void hotTagsNearMeAreChosenSavedAndBecomeTheHallsTabs() {
		Stands.User bob = Stands.user("Bob", "1");
		host = Host.loggedIn(ann);
		// The fix is set before the chooser opens, so hot tags can load.
		Device.locate(31.2304, 121.4737);

		GarbeVikIndex tags = openTags();
		AdapterView<?> hot = (AdapterView<?>) tags.findViewById(R.id.gv_goodat_more);
		AdapterView<?> chosen = (AdapterView<?>) tags.findViewById(R.id.gv_goodat_select);
		host.until("the hot tags", 10, () -> names(hot).size() == 18);
		// The fix reaches the server as the user's lat and longitude.
		synchronized (backend().store) {
			JsonObject me = backend().store.users.get(ann.uid);
			assertEquals("the fix was sent", 31.2304, me.get("lat").getAsDouble(), 1e-6);
			assertEquals(121.4737, me.get("longitude").getAsDouble(), 1e-6);
		}
		List<String> first = names(hot);
		tags.findViewById(R.id.change_batch).performClick();
		List<String> second = names(hot);
		// A batch shows 18 of 23 hot tags: the first shows tags 0 to 17, the second shows 18 to 22
		// and then wraps to 0 to 12. So the second batch's positions 5 to 17 repeat the first
		// batch's first 13.
		assertEquals("the other 5 of the 23 hot tags, then the first ones again", first.subList(0, 13),
				second.subList(5, 18));
		HashSet<String> all = new HashSet<>(first);
		all.addAll(second);
		assertEquals(23, all.size());

		String a = second.get(0), b = second.get(1), c = second.get(2);
		pick(hot, a);
		pick(hot, b);
		pick(hot, c);
		assertEquals(Arrays.asList(a, b, c), names(chosen));
		// Picking moves a tag from hot to chosen, in pick order: 18 minus 3 leaves 15 hot.
		assertEquals(15, names(hot).size());
		// Tapping a chosen tag moves it back to the hot grid.
		pick(chosen, b);
		assertEquals(Arrays.asList(a, c), names(chosen));
		assertTrue(names(hot).contains(b));

		tags.findViewById(R.id.btn_back).performClick();
		ActivityMain main = host.top(ActivityMain.class);
		// Back saves the chosen names comma-joined, in order, with their ids under tid.
		host.until("the tags kept", 10, () -> (a + "," + c).equals(personal("tagName")));
		List<String> tids = Arrays.asList(personal("tid").split(","));
		assertEquals(2, tids.size());
		host.until("the tags saved", 10, () -> navTags(ann).equals(tids));
		// The strip's first child holds the tabs: the fixed first tab, then the chosen tags in
		// order.
		ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.category_strip)).getChildAt(0);
		assertEquals(3, strip.getChildCount());
		assertEquals("推荐", tabTitle(strip, 0));
		assertEquals(a, tabTitle(strip, 1));
		assertEquals(c, tabTitle(strip, 2));

		// Only the first question carries the first chosen tag's id; the hall's tab 1 has to list
		// it and never the plain one.
		String tagged = Stands.ask(bob, "这个标签的问题", null, null, tids.get(0));
		String plain = Stands.ask(bob, "随便问问", null, null);
		FragmentQuestionItem tab = Hall.tab(host, 1);
		Hall.refreshable(tab).setRefreshing();
		Hall.row(host, tab, tagged);
		for (int i = 0; i < Hall.count(tab); i++) {
			assertFalse("only tagged questions", plain.equals(Hall.question(tab, i).get("qtID").getAsString()));
		}
	}

	@Test
	public void changingTheBatchNeverFailsAndAtMostFifteenTagsAreChosen() {
		// Home tags saved earlier (on another phone): the app gets them at login.
		Stands.homeTags(ann, "10101", "10102", "10103", "10201", "10202", "10203", "10301", "10302", "10303", "20101");
		host = Host.loggedIn(ann);

		GarbeVikIndex tags = openTags();
		AdapterView<?> hot = (AdapterView<?>) tags.findViewById(R.id.gv_goodat_more);
		AdapterView<?> chosen = (AdapterView<?>) tags.findViewById(R.id.gv_goodat_select);
		assertEquals(10, names(chosen).size());
		tags.findViewById(R.id.change_batch).performClick();
		// With no fix yet, change_batch finds no hot tags and shows an empty grid without failing.
		assertEquals("no hot tags before a fix", 0, names(hot).size());
		tags.findViewById(R.id.btn_back).performClick();
		host.top(ActivityMain.class);

		Device.locate(39.9042, 116.4074);
		tags = openTags();
		AdapterView<?> hot2 = (AdapterView<?>) tags.findViewById(R.id.gv_goodat_more);
		AdapterView<?> chosen2 = (AdapterView<?>) tags.findViewById(R.id.gv_goodat_select);
		// With ten tags already chosen, 13 hot tags remain to show once the fix is in.
		host.until("the 13 hot tags not chosen yet", 10, () -> names(hot2).size() == 13);
		// Un-choosing one tag returns it to the hot grid and leaves 9 chosen.
		pick(chosen2, "英语");
		assertEquals(14, names(hot2).size());
		for (int i = 0; i < 3; i++) {
			tags.findViewById(R.id.change_batch).performClick();
			List<String> page = names(hot2);
			// Each batch shows 13 tags with no repeats, because the pool is smaller than a full
			// batch.
			assertEquals("a small pool is shown once: " + page, 13, new HashSet<>(page).size());
			assertEquals(13, page.size());
		}

		// Six picks raise the chosen tags from 9 to the limit of 15.
		for (int i = 0; i < 6; i++) {
			pick(hot2, names(hot2).get(0));
		}
		assertEquals(15, names(chosen2).size());
		String refused = names(hot2).get(0);
		// A sixteenth pick is refused with a toast, and the tag stays in the hot grid.
		pick(hot2, refused);
		assertEquals("最多只能选择十五个标签", ShadowToast.getTextOfLatestToast());
		assertEquals(15, names(chosen2).size());
		assertTrue(names(hot2).contains(refused));
	}

	@Test
	public void allTagsTreeTicksLeafTagsUnderSeveralCategoriesUpToFifteen() {
		// Thirteen tags seeded, so two more ticks reach fifteen.
		Stands.homeTags(ann, "10102", "10103", "10202", "10301", "10302", "10303", "20101", "20102", "20201", "20202",
				"20301", "20302", "20303");
		host = Host.loggedIn(ann);
		GarbeVikIndex tags = openTags();
		tags.findViewById(R.id.btn_checkall).performClick();
		ActivityAllLabel all = host.top(ActivityAllLabel.class);
		ViewGroup firstLevel = (ViewGroup) all.findViewById(R.id.tools);
		host.until("the first level", 10, () -> firstLevel.getChildCount() == 3);
		assertEquals("学习", ((TextView) firstLevel.getChildAt(0).findViewById(R.id.text)).getText().toString());

		ActivityLebalThird third = openLeaves(all, "外语");
		assertEquals("外语", ((TextView) third.findViewById(R.id.tv_headTitle)).getText().toString());
		ListView leaves = (ListView) third.findViewById(R.id.lv_lebalthird);
		host.until("the leaf tags", 10, () -> leaves.getChildCount() == 3);
		// Boxes start ticked for tags chosen earlier.
		assertTrue("chosen before", box(leaves, "日语").isChecked());
		assertTrue(box(leaves, "四六级").isChecked());
		assertFalse(box(leaves, "英语").isChecked());
		assertTrue(tick(leaves, "英语").isChecked());
		third.findViewById(R.id.btn_back).performClick();

		all = host.top(ActivityAllLabel.class);
		third = openLeaves(all, "计算机");
		ListView leaves2 = (ListView) third.findViewById(R.id.lv_lebalthird);
		host.until("the leaf tags", 10, () -> leaves2.getChildCount() == 3);
		assertTrue(box(leaves2, "Python").isChecked());
		// Java is the fifteenth tag; the tick on 算法 after it is refused and its box stays
		// unticked.
		assertTrue("the fifteenth", tick(leaves2, "Java").isChecked());
		assertFalse("a sixteenth is refused", tick(leaves2, "算法").isChecked());
		assertEquals("最多选取十五个标签", ShadowToast.getTextOfLatestToast());
		third.findViewById(R.id.btn_back).performClick();

		host.top(ActivityAllLabel.class).findViewById(R.id.btn_back).performClick();
		tags = host.top(GarbeVikIndex.class);
		List<String> picked = names((AdapterView<?>) tags.findViewById(R.id.gv_goodat_select));
		assertEquals(15, picked.size());
		assertTrue(picked.containsAll(Arrays.asList("英语", "Java", "日语")));
		tags.findViewById(R.id.btn_back).performClick();
		host.top(ActivityMain.class);
		host.until("the tags saved", 10, () -> navTags(ann).size() == 15);
		// Neither id was seeded, so both come from the two ticks made in the tree.
		assertTrue(navTags(ann).containsAll(Arrays.asList("10101", "10201")));
	}

	// ---- steps ----

	private GarbeVikIndex openTags() {
		host.top(ActivityMain.class).findViewById(R.id.icon_category).performClick();
		return host.top(GarbeVikIndex.class);
	}

	/** Opens a second-level category's leaf tags from the tag tree. */
	private ActivityLebalThird openLeaves(ActivityAllLabel all, String category) {
		ViewPager pages = (ViewPager) all.findViewById(R.id.goods_pager);
		host.until("the categories", 10, () -> pages.getChildCount() > 0);
		// Searches each laid-out page of the pager; a page without the second-level list gives
		// null and is skipped. Items are compared with equals against the category name.
		for (int p = 0; p < pages.getChildCount(); p++) {
			ListView list = (ListView) pages.getChildAt(p).findViewById(R.id.lv_lebal_second);
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
				if (category.equals(list.getAdapter().getItem(i))) {
					list.performItemClick(list.getChildAt(i), i, 0);
					return host.top(ActivityLebalThird.class);
				}
			}
		}
		throw new AssertionError("no category " + category);
	}

	/** Taps a leaf tag's check box and returns it. */
	private CheckBox tick(ListView leaves, String name) {
		CheckBox box = box(leaves, name);
		box.performClick();
		return box;
	}

	/** The check box of a leaf tag. */
	private static CheckBox box(ListView leaves, String name) {
		// Only laid-out rows are searched; a missing name throws AssertionError.
		for (int i = 0; i < leaves.getChildCount(); i++) {
			View row = leaves.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.item_content)).getText().toString())) {
				return (CheckBox) row.findViewById(R.id.cb_label);
			}
		}
		throw new AssertionError("no leaf tag " + name);
	}

	/** Taps a tag in a grid. */
	private void pick(AdapterView<?> grid, String name) {
		List<String> shown = names(grid);
		int at = shown.indexOf(name);
		assertTrue(name + " in " + shown, at >= 0);
		// Clicks with no child view, then runs the looper briefly so the grids update.
		grid.performItemClick(null, at, 0);
		host.run(20);
	}

	/** The tag names a grid shows. */
	private static List<String> names(AdapterView<?> grid) {
		List<String> out = new ArrayList<>();
		// Each cell view is built from the adapter; a cell whose name is hidden is left out, so
		// only shown tags are counted.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, (ViewGroup) grid);
			TextView name = (TextView) cell.findViewById(R.id.item_tv_ask_tag);
			if (name.getVisibility() == View.VISIBLE) {
				out.add(name.getText().toString());
			}
		}
		return out;
	}

	private static String tabTitle(ViewGroup strip, int i) {
		return ((TextView) strip.getChildAt(i).findViewById(R.id.category_text)).getText().toString();
	}

	private String personal(String key) {
		// Returns an empty string for a key that was never saved.
		return host.app.getSharedPreferences("personal", Context.MODE_PRIVATE).getString(key, "");
	}

	private static BackendServer backend() {
		return Stands.backend();
	}

	/** The home tags the server holds for the user. */
	private static List<String> navTags(Stands.User user) {
		List<String> out = new ArrayList<>();
		synchronized (backend().store) {
			// Returns an empty list when the user has no navTags or they are not an array; the
			// store is read under its monitor.
			JsonElement tags = backend().store.users.get(user.uid).get("navTags");
			if (tags != null && tags.isJsonArray()) {
				for (JsonElement t : tags.getAsJsonArray()) {
					out.add(t.getAsString());
				}
			}
		}
		return out;
	}
}
