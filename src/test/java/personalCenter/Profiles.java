package personalCenter;

import static org.robolectric.Shadows.shadowOf;

import activityMain.ActivityMain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.Host;
import testsupport.Stands;

/** What the profile tests share: the device's position, the way to the profile, taps. */
final class Profiles {

	static final File PHOTO = new File("src/main/res/drawable/defaultman.png");

	private Profiles() {
	}

	/** Gives the device a position fix (the app asks for one before loading a profile). */
	static void locate(double lat, double longitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** The mine page's 我的资料 button, and the profile once it shows the user's name. */
	static ActivityCenterMine openMine(Host host, String name) {
		ActivityMain main = host.top(ActivityMain.class);
		main.findViewById(R.id.rd_main_tb_mine).performClick();
		host.run(50);
		main.findViewById(R.id.btn_mine).performClick();
		ActivityCenterMine mine = host.top(ActivityCenterMine.class);
		host.until("my profile", 10, () -> text(mine, R.id.tv_name).equals(name));
		return mine;
	}

	/** A question the user asks, as the ask screen sends it; returns its id. */
	static String ask(Stands.User user, String content) {
		JsonObject args = new JsonObject();
		args.add("validator", user.validator());
		args.addProperty("akContent", content);
		return Stands.post("askQuestion.php", "args", args).getAsJsonObject("body").getAsJsonObject("question")
				.get("qtID").getAsString();
	}

	/** The user's answer to a question, as the answer screen sends it. */
	static void answer(Stands.User user, String qtid, String content) {
		JsonObject args = new JsonObject();
		args.add("validator", user.validator());
		args.addProperty("qtid", qtid);
		args.addProperty("asContent", content);
		Stands.post("answer.php", "args", args);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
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
