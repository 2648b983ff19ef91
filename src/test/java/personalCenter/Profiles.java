package personalCenter;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.Device;
import testsupport.Host;
import testsupport.Stands;

/** What the profile tests share: the device's position, the way to the profile, taps. */
final class Profiles {

	private Profiles() {
	}

	/** Gives the device a position fix (the app asks for one before loading a profile). */
	static void locate(double lat, double longitude) {
		Device.gpsOn();
		Device.locate(lat, longitude);
	}

	/** The mine page's 我的资料 button, and the profile once it shows the user's name. */
	static ActivityCenterMine openMine(Host host, String name) {
		host.tapOnMain(R.id.rd_main_tb_mine, R.id.btn_mine);
		ActivityCenterMine mine = host.top(ActivityCenterMine.class);
		host.until("my profile", 10, () -> text(mine, R.id.tv_name).equals(name));
		return mine;
	}

	/** The user's good-at fields (ids and names, comma-separated), saved earlier on the backend. */
	static void goodAt(Stands.User user, String ids, String names) {
		JsonObject goodAt = new JsonObject();
		goodAt.addProperty("goodAt", ids);
		goodAt.addProperty("goodAtNameList", names);
		Stands.call(user, "updUserInfo.php", goodAt);
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** The cell the grid or list shows at the position. */
	static View cell(AdapterView<?> grid, int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	/** The cells or rows the grid or list has, 0 before it has an adapter. */
	static int count(Activity screen, int grid) {
		AdapterView<?> view = (AdapterView<?>) screen.findViewById(grid);
		return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
	}

	/** Taps a row of a list as a person does. */
	static void tapRow(Activity screen, int list, int position) {
		AdapterView<?> lv = (AdapterView<?>) screen.findViewById(list);
		lv.performItemClick(cell(lv, position), position, position);
	}

	/** Chooses an item of the list dialog on screen. */
	static void choose(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
	}
}
