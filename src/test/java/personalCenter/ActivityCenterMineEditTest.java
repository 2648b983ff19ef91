/*
 * Tests the profile edit screen ActivityCenterMineEdit, reached from the user's own profile
 * through the Profiles helpers. Each test seeds a user and a location, opens the profile, and
 * edits fields through dialogs, child screens and the good-at picker GarbeVik. It then saves and
 * checks the texts on the edit and profile screens and the values Stands.stored reads back from
 * the backend. The picker has an upper grid of chosen fields, read by chosen, and a lower grid of
 * all fields, tapped by pick.
 */
package personalCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static personalCenter.Profiles.cell;
import static personalCenter.Profiles.choose;
import static personalCenter.Profiles.click;
import static personalCenter.Profiles.count;
import static personalCenter.Profiles.goodAt;
import static personalCenter.Profiles.locate;
import static personalCenter.Profiles.openMine;
import static personalCenter.Profiles.tapRow;
import static testsupport.Host.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.app.askschoolfellow.R;

import garbevik.GarbeVik;
import garbevik.GoodAtInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class ActivityCenterMineEditTest {

	@Test
	public void editedNameSexSignatureEducationAndGoodAtFieldsShowOnMyProfile() {
		Stands.User fay = Stands.user("Fay", "2");
		// Seeds one good-at field, so the edit screen and the picker start with 英语 already chosen.
		goodAt(fay, "1", "英语");
		locate(39.99, 116.31);
		Host host = Host.loggedIn(fay);
		ActivityCenterMine mine = openMine(host, "Fay");
		click(mine, R.id.btn_edit);
		ActivityCenterMineEdit edit = host.top(ActivityCenterMineEdit.class);
		assertEquals("女", text(edit, R.id.tv_sex));
		assertEquals("北京大学", text(edit, R.id.tv_school));
		assertEquals("英语", text(edit, R.id.tv_specialty));

		click(edit, R.id.btn_username);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Fiona");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(edit, R.id.btn_sex);
		// Choosing index 0 changes the sex from 女 to 男, as the check below expects.
		choose(0);
		click(edit, R.id.btn_pa_signature);
		ActivityCenterMineSignature signature = host.top(ActivityCenterMineSignature.class);
		((EditText) signature.findViewById(R.id.et_content)).setText("好好学习");
		click(signature, R.id.btn_save);
		host.top(ActivityCenterMineEdit.class);
		// The education dialog is identified by its title, then answered with index 1, which the
		// later check reads as 研究生.
		click(edit, R.id.btn_state);
		assertEquals("选择学历", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		choose(1);
		assertEquals("Fiona", text(edit, R.id.tv_username));
		assertEquals("男", text(edit, R.id.tv_sex));
		assertEquals("好好学习", text(edit, R.id.tv_pa_signature));
		assertEquals("研究生", text(edit, R.id.tv_state));

		click(edit, R.id.btn_specialty);
		GarbeVik fields = host.top(GarbeVik.class);
		// The picker must first show Fay's existing field in the upper grid before more are
		// picked.
		host.until("my good-at field chosen", 10, () -> chosen(fields).equals(List.of("英语")));
		pick(fields, "数学");
		pick(fields, "写作");
		// A fourth pick is refused with the three-tag limit toast, and the chosen grid keeps the
		// first three in pick order.
		pick(fields, "摄影");
		assertEquals("最多只能选择三个标签", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("英语", "数学", "写作"), chosen(fields));
		click(fields, R.id.btn_save);
		host.top(ActivityCenterMineEdit.class);
		// The picker saves by itself; the backend keeps the names comma-joined in pick order.
		host.until("the good-at fields saved", 10, () -> "英语,数学,写作".equals(Stands.stored(fay, "goodAtNameList")));

		click(edit, R.id.btn_save);
		host.top(ActivityCenterMine.class);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		host.until("the edited profile", 10, () -> text(mine, R.id.tv_name).equals("Fiona"));
		// The sex icon is checked by the drawable resource it was created from, the boy icon after
		// the change to 男.
		assertEquals(R.drawable.icon_boy_index,
				shadowOf(mine.findViewById(R.id.iv_sex).getBackground()).getCreatedFromResId());
		assertEquals(3, count(mine, R.id.gv_specialty));
		assertEquals("好好学习", Stands.stored(fay, "sign"));
		assertEquals("研究生", Stands.stored(fay, "uedu"));
	}

	@Test
	public void aFirstGoodAtFieldShowsOnMyProfile() {
		Stands.User hal = Stands.user("Hal", "1");
		locate(39.99, 116.31);
		Host host = Host.loggedIn(hal);
		ActivityCenterMine mine = openMine(host, "Hal");
		// With no field yet the profile grid is INVISIBLE; after one is saved it must turn
		// VISIBLE.
		assertEquals(View.INVISIBLE, mine.findViewById(R.id.gv_specialty).getVisibility());
		click(mine, R.id.btn_edit);
		ActivityCenterMineEdit edit = host.top(ActivityCenterMineEdit.class);

		click(edit, R.id.btn_specialty);
		GarbeVik fields = host.top(GarbeVik.class);
		host.until("the fields", 10, () -> ((GridView) fields.findViewById(R.id.gv_goodat_more)).getAdapter() != null
				&& ((GridView) fields.findViewById(R.id.gv_goodat_more)).getAdapter().getCount() > 0);
		host.settle();
		pick(fields, "数学");
		click(fields, R.id.btn_save);
		host.top(ActivityCenterMineEdit.class);
		host.until("the field saved", 10, () -> "数学".equals(Stands.stored(hal, "goodAtNameList")));
		click(edit, R.id.btn_save);
		host.top(ActivityCenterMine.class);
		host.until("the field on my profile", 10, () -> count(mine, R.id.gv_specialty) == 1);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.gv_specialty).getVisibility());
	}

	@Test
	public void theSchoolChainAndTheCollegeAndYearPickersFillTheEditScreen() {
		Stands.User gus = Stands.user("Gus", "1");
		locate(39.99, 116.31);
		Host host = Host.loggedIn(gus);
		ActivityCenterMine mine = openMine(host, "Gus");
		click(mine, R.id.btn_edit);
		ActivityCenterMineEdit edit = host.top(ActivityCenterMineEdit.class);
		// Year rows count back from the current year: row 1 is last year and row 0 is this year,
		// as the assertions compute.
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);

		click(edit, R.id.btn_department);
		ActivitySelroVelEdit college = host.top(ActivitySelroVelEdit.class);
		host.until("the colleges", 10, () -> count(college, R.id.lv_collegelist) > 0);
		// Changing only the college returns straight to the edit screen, showing 理学院.
		tapRow(college, R.id.lv_collegelist, 1);
		host.top(ActivityCenterMineEdit.class);
		assertEquals("理学院", text(edit, R.id.tv_department));
		click(edit, R.id.btn_time_entrance);
		tapRow(host.top(ActivitySelectYearEdit.class), R.id.lv_yearlist, 1);
		host.top(ActivityCenterMineEdit.class);
		assertEquals(String.valueOf(thisYear - 1), text(edit, R.id.tv_time_entrance));

		click(edit, R.id.btn_school);
		// Picking a school starts a chain: its colleges, then a year, then the education screen,
		// each opened by the previous choice.
		tapRow(host.top(ActivitySelectSchoolEdit.class), R.id.lv_hot_school, 1);
		ActivitySelroVelEdit schoolColleges = host.top(ActivitySelroVelEdit.class);
		host.until("the colleges", 10, () -> count(schoolColleges, R.id.lv_collegelist) > 0);
		tapRow(schoolColleges, R.id.lv_collegelist, 3);
		tapRow(host.top(ActivitySelectYearEdit.class), R.id.lv_yearlist, 0);
		click(host.top(ActivitySelectEducationEdit.class), R.id.btn_ungraduate);
		// assertSame shows the chain came back to the original edit activity, which still keeps
		// the name shown before.
		assertSame(edit, host.top(ActivityCenterMineEdit.class));
		assertEquals("Gus", text(edit, R.id.tv_username));
		assertEquals("清华大学", text(edit, R.id.tv_school));
		assertEquals("计算机学院", text(edit, R.id.tv_department));
		assertEquals(String.valueOf(thisYear), text(edit, R.id.tv_time_entrance));
		assertEquals("研究生", text(edit, R.id.tv_state));

		click(edit, R.id.btn_save);
		host.top(ActivityCenterMine.class);
		host.until("the new school", 10, () -> text(mine, R.id.tv_school_name).equals("清华大学"));
		assertEquals("计算机学院", text(mine, R.id.tv_school_department));
		assertEquals(String.valueOf(thisYear), text(mine, R.id.tv_time_entrance_content));
		// The backend stores the chosen school by its id.
		assertEquals("1002", Stands.stored(gus, "schoolID"));
	}

	/** The good-at fields in the upper grid. */
	private static List<String> chosen(GarbeVik screen) {
		GridView grid = (GridView) screen.findViewById(R.id.gv_goodat_select);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView name = (TextView) cell(grid, i).findViewById(R.id.item_tv_ask_tag);
			// Cells whose name is not VISIBLE are left out, so only filled slots count as chosen.
			if (name.getVisibility() == View.VISIBLE) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	/** Taps the field in the lower grid. */
	private static void pick(GarbeVik screen, String field) {
		GridView grid = (GridView) screen.findViewById(R.id.gv_goodat_more);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((GoodAtInfo) grid.getAdapter().getItem(i)).getName().equals(field)) {
				// Clicks the cell at the matching index, passing that index as both position and
				// id.
				grid.performItemClick(cell(grid, i), i, i);
				return;
			}
		}
		// A missing field fails the test by name instead of passing silently.
		throw new AssertionError("no field " + field);
	}
}
