/*
 * Robolectric tests of the user's own profile screen. Each test first creates users and data on
 * the backend through Stands and gives the device a GPS fix. It then logs in through Host and
 * opens the profile from the main screen's mine tab. Loads and uploads are asynchronous, so the
 * tests wait with host.until before asserting. The helpers answerWithPhoto and answerCrop stand in
 * for the gallery, camera and crop screens. Each one waits for the intent the app sent, writes a
 * picture to the URI it names, and answers RESULT_OK. The photos helper reads attachment ids of a
 * type back from the backend, so uploads and deletions can be checked.
 */
package personalCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static personalCenter.Profiles.cell;
import static personalCenter.Profiles.choose;
import static personalCenter.Profiles.click;
import static personalCenter.Profiles.count;
import static personalCenter.Profiles.goodAt;
import static personalCenter.Profiles.locate;
import static personalCenter.Profiles.openMine;
import static testsupport.Host.text;

import activityMain.ActivityMain;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import myanswer.ActivityMyAnswer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import testsupport.Device;
import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class ActivityCenterMineTest {

	@Test
	public void myProfileShowsMyDetailsAndOpensMyAnswers() {
		Stands.User bob = Stands.user("Bob", "1");
		Stands.User amy = Stands.user("Amy", "2");
		// Amy answers Bob's question, so her profile has one answer to count and show.
		Stands.answer(amy, Stands.ask(bob, "哪本书适合入门?", null, null), "先读《论语》");
		goodAt(amy, "3,4", "数学,写作");
		locate(39.99, 116.31);

		Host host = Host.loggedIn(amy);
		ActivityCenterMine mine = openMine(host, "Amy");

		// Amy was created with "2", and the screen shows that with the girl icon; in the other
		// test, Hal with "1" gets the boy icon.
		assertEquals(R.drawable.icon_girl_index,
				shadowOf(mine.findViewById(R.id.iv_sex).getBackground()).getCreatedFromResId());
		assertEquals("1", text(mine, R.id.iv_answer_num));
		assertEquals("先读《论语》", text(mine, R.id.tv_my_answer_content));
		assertEquals("北京大学", text(mine, R.id.tv_school_name));
		assertEquals("文学院", text(mine, R.id.tv_school_department));
		assertEquals("2024", text(mine, R.id.tv_time_entrance_content));
		GridView tags = (GridView) mine.findViewById(R.id.gv_specialty);
		// The specialty grid shows the names saved by goodAt, in the order of the comma-separated
		// list.
		assertEquals("数学", tags.getAdapter().getItem(0));
		assertEquals("写作", tags.getAdapter().getItem(1));
		assertEquals("the head photo and the add cell", 2, count(mine, R.id.gv_photo_list));

		click(mine, R.id.rl_3);
		// Tapping rl_3 must bring the answers screen to the top.
		host.top(ActivityMyAnswer.class);
	}

	@Test
	public void theProfileComesFromItsCacheWhenTheServerFails() {
		Stands.User cai = Stands.user("Cai", "1");
		locate(39.99, 116.31);
		Host host = Host.loggedIn(cai);
		// Keeps the working server URL so it can be put back after the unreachable one.
		String server = host.app.getSharedPreferences("ipconfig", 0).getString("URL", "");

		// Nothing arrived yet: leaving must not break the screen.
		host.prefs("ipconfig", "URL", "http://127.0.0.1/nowhere/");
		host.tapOnMain(R.id.rd_main_tb_mine, R.id.btn_mine);
		click(host.top(ActivityCenterMine.class), R.id.btn_back);
		// Back on the main screen: the profile closed although no data had loaded.
		host.top(ActivityMain.class);

		// With the real server the load succeeds, which also fills the cache read in the last
		// step.
		host.prefs("ipconfig", "URL", server);
		click(host.top(ActivityMain.class), R.id.btn_mine);
		ActivityCenterMine loaded = host.top(ActivityCenterMine.class);
		host.until("my profile", 10, () -> text(loaded, R.id.tv_name).equals("Cai"));
		click(loaded, R.id.btn_back);

		host.prefs("ipconfig", "URL", "http://127.0.0.1/nowhere/");
		click(host.top(ActivityMain.class), R.id.btn_mine);
		ActivityCenterMine cached = host.top(ActivityCenterMine.class);
		// Waits for the progress bar to hide, which marks the end of the failed reload; the name
		// and school then can only come from the cache.
		host.until("the failed reload", 10, () -> !cached.findViewById(R.id.img_progressBar).isShown());
		assertEquals("Cai", text(cached, R.id.tv_name));
		assertEquals("北京大学", text(cached, R.id.tv_school_name));
	}

	@Test
	public void aGalleryPhotoBecomesMyHeadTheOldOneIsDeletedAndTheCoverChanges() throws Exception {
		Stands.User dan = Stands.user("Dan", "1");
		String oldHead = Stands.stored(dan, "head");
		locate(39.99, 116.31);
		Host host = Host.loggedIn(dan);
		ActivityCenterMine mine = openMine(host, "Dan");

		// Cell 0 is the head photo and cell 1 the add cell; in its dialog, item 0 is the gallery
		// (ACTION_GET_CONTENT) and item 1 the camera.
		cell(grid(mine), 1).findViewById(R.id.item_ask_picture).performClick();
		choose(0);
		answerWithPhoto(host, Intent.ACTION_GET_CONTENT);
		// Three cells: the head, the new photo and the add cell.
		host.until("the new photo", 10, () -> count(mine, R.id.gv_photo_list) == 3);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		// photos lists oldest first, so index 0 is the old head and index 1 the upload.
		List<String> photos = photos(dan, "1");
		assertEquals(2, photos.size());
		String added = photos.get(1);

		// A long click on a photo opens a dialog in which item 0 makes it the head and item 1
		// deletes it.
		photoCell(mine, added).performLongClick();
		choose(0);
		host.until("the profile reloaded with the new head", 10, () -> "设置头像成功".equals(ShadowToast.getTextOfLatestToast())
				&& !mine.findViewById(R.id.img_progressBar).isShown());
		assertEquals(added, Stands.stored(dan, "head"));

		photoCell(mine, oldHead).performLongClick();
		choose(1);
		host.until("the deleted photo", 10, () -> count(mine, R.id.gv_photo_list) == 2);
		assertEquals(List.of(added), photos(dan, "1"));

		// rl_1 opens the cover dialog; the upload lands as an attachment of type "4".
		click(mine, R.id.rl_1);
		choose(0);
		answerWithPhoto(host, Intent.ACTION_GET_CONTENT);
		host.until("the cover", 10, () -> photos(dan, "4").size() == 1);
		String cover = photos(dan, "4").get(0);
		// The cover path saved under "ucover" starts with "files/" plus the attachment id and a
		// dot, as in "files/<id>.jpg".
		host.until("the cover shown", 10, () -> mine.getSharedPreferences("personal", 0).getString("ucover", "")
				.startsWith("files/" + cover + "."));

		click(mine, R.id.btn_back);
		// Leaving returns the new head's small image to the caller; its path contains the id
		// followed by "_s".
		assertTrue(shadowOf(mine).getResultIntent().getStringExtra("headSmall").contains("files/" + added + "_s"));
	}

	@Test
	public void cameraPicturesAreCroppedSquarePhotosTo300AndCoversTo500() throws Exception {
		Stands.User eve = Stands.user("Eve", "2");
		locate(39.99, 116.31);
		Host host = Host.loggedIn(eve);
		ActivityCenterMine mine = openMine(host, "Eve");

		cell(grid(mine), 1).findViewById(R.id.item_ask_picture).performClick();
		choose(1);
		answerWithPhoto(host, MediaStore.ACTION_IMAGE_CAPTURE);
		assertEquals(300, answerCrop(host));
		host.until("the new photo", 10, () -> count(mine, R.id.gv_photo_list) == 3);
		assertEquals(2, photos(eve, "1").size());

		click(mine, R.id.rl_1);
		choose(1);
		answerWithPhoto(host, MediaStore.ACTION_IMAGE_CAPTURE);
		assertEquals(500, answerCrop(host));
		host.until("the cover", 10, () -> photos(eve, "4").size() == 1);
	}

	private static GridView grid(Activity mine) {
		return (GridView) mine.findViewById(R.id.gv_photo_list);
	}

	/** The photo cell showing the attachment. */
	private static android.view.View photoCell(Activity mine, String attuid) {
		// Scans every cell and matches the picture view's tag against the attachment id; if none
		// matches, it throws AssertionError and the test fails.
		GridView grid = grid(mine);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			android.view.View picture = cell(grid, i).findViewById(R.id.item_ask_picture);
			if (attuid.equals(picture.getTag())) {
				return picture;
			}
		}
		throw new AssertionError("no photo " + attuid);
	}

	/** The gallery or camera writes a picture where the app asked, and returns. */
	private static void answerWithPhoto(Host host, String action) throws IOException {
		// Waits up to 5 s for the app's outgoing request and takes the first pending one.
		host.until(action, 5, () -> !host.external.isEmpty());
		IntentForResult request = host.external.get(0);
		assertEquals(action, request.intent.getAction());
		// Writes the picture to the EXTRA_OUTPUT URI and answers with an empty intent, so the app
		// has to read the file it named itself.
		Device.photo((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		host.answer(Activity.RESULT_OK, new Intent());
	}

	/** The crop screen writes its square over the picture and returns; gives the size asked. */
	private static int answerCrop(Host host) throws IOException {
		// The crop request must name the same URI as both input and output, so the crop overwrites
		// the picture in place.
		host.until("the crop screen", 5, () -> !host.external.isEmpty());
		Intent crop = host.external.get(0).intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(crop.getData(), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Device.photo(crop.getData());
		host.answer(Activity.RESULT_OK, new Intent());
		// Returns the requested width, or 0 if the app set no outputX.
		return crop.getIntExtra("outputX", 0);
	}

	/** The ids of the user's attachments of a type, oldest first. */
	private static List<String> photos(Stands.User user, String typeid) {
		List<String> ids = new ArrayList<>();
		for (JsonObject att : Stands.attachments(user, typeid)) {
			// Each attachment's "attuid" becomes one id string in the backend's order.
			ids.add(att.get("attuid").getAsString());
		}
		return ids;
	}
}
