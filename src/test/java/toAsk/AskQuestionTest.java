package toAsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activityMain.ActivityMain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import entity.EntityUserPhoto;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import db.ChatProvider;

import fragmentIndex.GoodAtInfoIndex;

import testsupport.Device;
import testsupport.Host;
import testsupport.Peer;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class AskQuestionTest {

	/**
	 * Registered anew before each test, so the only upload Stands.user makes is the typeid "1"
	 * head. Counts of her type "21" and "22" attachments therefore start at zero in every test.
	 */
	private Stands.User ann;
	private Host host;

	@Before
	public void logIn() {
		// Ann is registered with sex "2"; openAsk then expects ActivityMain on top of what
		// Host.loggedIn opened.
		ann = Stands.user("Ann", "2");
		host = Host.loggedIn(ann);
		host.awaitChatLogin();
	}

	/** Leaves the success page, as a person does, which stops its pushes. */
	@After
	public void leave() {
		// Runs only for tests that end on the success page; any other final screen is left as it
		// is.
		if (host.top() instanceof ActivityToAskSuccess) {
			// Once the recipients have come, which the count of pushes shows.
			TextView sent = (TextView) host.top().findViewById(R.id.tv_num_send);
			// Waits up to 10 seconds for tv_num_send to show any text before tapping btn_back.
			host.until("the recipients", 10, () -> sent.getText().length() > 0);
			host.top().findViewById(R.id.btn_back).performClick();
			host.run(50);
		}
	}

	@Test
	public void composeTakesPhotosFromGalleryAndCameraAndAVoiceClip() throws Exception {
		ActivityToAsk ask = openAsk();
		((EditText) ask.findViewById(R.id.et_qst_content)).setText("食堂几点关门？");

		// Each add-photo step waits until Ann's type "21" attachments grow by one and the latest
		// dialog is closed, so the second add starts from a finished first one.
		addPhotoFromGallery(ask);
		addPhotoFromCamera(ask);
		GridView grid = (GridView) ask.findViewById(R.id.gv_ask_picture);
		// The grid's last cell is always the add cell (the helpers tap getCount() - 1), so two
		// photos give a count of 3.
		assertEquals("two photos and the add cell", 3, grid.getAdapter().getCount());
		assertEquals(2, Stands.attachments(ann, "21").size());
		// the uploaded photo is kept under its attachment's name, and the grid points at that file
		EntityUserPhoto first = (EntityUserPhoto) grid.getAdapter().getItem(0);
		assertTrue(first.getPhobig(), new File(first.getPhobig()).exists());
		// a cancelled camera asks for no crop and adds no photo
		host.pictureCell(grid, grid.getAdapter().getCount() - 1).performClick();
		choose(1);
		host.answer(Activity.RESULT_CANCELED, null);
		assertTrue(host.external.isEmpty());
		assertEquals(3, grid.getAdapter().getCount());

		// Tapping photo 1 opens the pager on page 1 of 2, the page of the tapped photo.
		host.pictureCell(grid, 1).performClick();
		ImagePagerActivity2 pager = host.top(ImagePagerActivity2.class);
		ViewPager pages = (ViewPager) pager.findViewById(R.id.viewPager_bigImage);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());
		host.back();

		ask = host.top(ActivityToAsk.class);
		grid = (GridView) ask.findViewById(R.id.gv_ask_picture);
		// A long press on cell 0 and menu item 0 remove the gallery photo. The camera photo stays,
		// which is why the kept attuid below is attachments(..).get(1), the second upload.
		host.pictureCell(grid, 0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.run(50);
		assertEquals("one photo and the add cell", 2, grid.getAdapter().getCount());

		// A 3-second hold gives the label 3'' and one type "22" attachment whose videolong is 3.
		recordVoice(ask, 3);
		assertEquals("3''", ((TextView) ask.findViewById(R.id.tv_voice_time)).getText().toString());
		List<JsonObject> voices = Stands.attachments(ann, "22");
		assertEquals(1, voices.size());
		assertEquals(3, voices.get(0).get("videolong").getAsInt());

		// The next screen's intent carries the content, img_id as a JSON array holding only the
		// kept photo's attID, and voice_id as a JSON object.
		ask.findViewById(R.id.btn_next_step).performClick();
		NewGarbeVikAsk tags = host.top(NewGarbeVikAsk.class);
		Intent next = tags.getIntent();
		assertEquals("食堂几点关门？", next.getStringExtra("ask_content"));
		String kept = Stands.attachments(ann, "21").get(1).get("attuid").getAsString();
		assertEquals("[{\"attID\":\"" + kept + "\"}]", next.getStringExtra("img_id"));
		assertEquals("{\"attID\":\"" + voices.get(0).get("attuid").getAsString() + "\"}",
				next.getStringExtra("voice_id"));
	}

	@Test
	public void publishStoresTheQuestionWithItsPicturesVoiceAndTags() throws Exception {
		ActivityToAsk ask = openAsk();
		((EditText) ask.findViewById(R.id.et_qst_content)).setText("先学Java还是Python？");
		addPhotoFromGallery(ask);
		recordVoice(ask, 3);
		// next() switches GPS on, gives a fix and waits for the hot tags.
		NewGarbeVikAsk tags = next(ask);

		String hot = pickHotTag(tags, 0);
		// Picks a tree leaf different from the hot tag, so two distinct tags are chosen. If the
		// hot tag is "Python" the leaf is "算法"; otherwise it is "Python".
		String fromTree = hot.equals("Python") ? "算法" : "Python";
		tags.findViewById(R.id.btn_checkall).performClick();
		// The tree is left by its btn_back buttons, leaf screen first; the chosen grid then lists
		// the hot pick before the tree pick.
		ActivityLebalThird leafs = openLeafs(host.top(ActivityAllLabel.class), "学习", "计算机");
		tick(leafs, fromTree);
		leafs.findViewById(R.id.btn_back).performClick();
		host.top(ActivityAllLabel.class).findViewById(R.id.btn_back).performClick();
		tags = host.top(NewGarbeVikAsk.class);
		assertEquals(Arrays.asList(hot, fromTree), chosen(tags));

		tags.findViewById(R.id.btn_save).performClick();
		host.top(ActivityToAskSuccess.class);
		// The stored question holds the one gallery photo, the clip's attuid, and two tags, the
		// second being the tree leaf.
		JsonObject q = lastQuestion();
		assertEquals("先学Java还是Python？", q.get("qtContent").getAsString());
		assertEquals(Stands.attachments(ann, "21").get(0).get("attuid").getAsString(),
				q.getAsJsonArray("imgs").get(0).getAsString());
		assertEquals(1, q.getAsJsonArray("imgs").size());
		assertEquals(Stands.attachments(ann, "22").get(0).get("attuid").getAsString(), q.get("voice").getAsString());
		assertEquals(2, q.getAsJsonArray("tags").size());
		assertEquals(fromTree, q.getAsJsonArray("tags").get(1).getAsJsonObject().get("tagname").getAsString());
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextRefusesAnEmptyQuestion() {
		ActivityToAsk ask = openAsk();
		((EditText) ask.findViewById(R.id.et_qst_content)).setText("   ");
		ask.findViewById(R.id.btn_next_step).performClick();
		host.run(100);
		assertEquals(ask.getString(R.string.pleaseselectpicture), ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof ActivityToAsk);
	}

	@Test
	public void aDeletedOrTooShortClipIsNotPublished() throws Exception {
		ActivityToAsk ask = openAsk();
		recordVoice(ask, 3);
		// Deleting the clip brings back the record button. The 1-second take is refused as too
		// short and uploads nothing, so only the deleted clip's attachment exists.
		ask.findViewById(R.id.btn_voice_delete_r).performClick();
		assertEquals(View.VISIBLE, ask.findViewById(R.id.btn_send_voice).getVisibility());
		recordVoice(ask, 1);
		assertEquals("语音时间太短！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Stands.attachments(ann, "22").size());
		((EditText) ask.findViewById(R.id.et_qst_content)).setText("宿舍几点熄灯？");
		NewGarbeVikAsk tags = next(ask);
		tags.findViewById(R.id.btn_save).performClick();

		ActivityToAskSuccess done = host.top(ActivityToAskSuccess.class);
		// The published question carries an empty voice, and the success page hides rl_voice.
		assertEquals("", lastQuestion().get("voice").getAsString());
		assertEquals(View.GONE, done.findViewById(R.id.rl_voice).getVisibility());
	}

	@Test
	public void atMostThreeTagsAndTappingAChosenTagPutsItBack() {
		ActivityToAsk ask = openAsk();
		((EditText) ask.findViewById(R.id.et_qst_content)).setText("考研报什么班？");
		NewGarbeVikAsk tags = next(ask);
		// Position 0 is tapped four times, and each tap takes a different tag, since a chosen tag
		// leaves the hot grid (it reappears there after being put back). The fourth tap is refused
		// with a toast, leaving three.
		String first = pickHotTag(tags, 0);
		pickHotTag(tags, 0);
		pickHotTag(tags, 0);
		pickHotTag(tags, 0);
		assertEquals("最多只能选择三个标签", ShadowToast.getTextOfLatestToast());
		assertEquals(3, chosen(tags).size());

		GridView chosenGrid = (GridView) tags.findViewById(R.id.gv_goodat_select);
		// Tapping chosen cell 0 removes the first pick, leaving two, and returns it to the hot
		// grid.
		chosenGrid.performItemClick(null, 0, 0);
		assertEquals(2, chosen(tags).size());
		assertTrue(shown((GridView) tags.findViewById(R.id.gv_goodat_more)).contains(first));

		// Back to three picks, so ticking a tree leaf is refused with the tree's own toast text,
		// and its box stays unchecked.
		pickHotTag(tags, 0);
		tags.findViewById(R.id.btn_checkall).performClick();
		ActivityLebalThird leafs = openLeafs(host.top(ActivityAllLabel.class), "生活", "运动");
		CheckBox box = tick(leafs, "篮球");
		assertEquals("最多选取三个标签", ShadowToast.getTextOfLatestToast());
		assertFalse(box.isChecked());
	}

	@Test
	public void theBackKeyOnTheTagTreeKeepsThePicksOfEveryTab() {
		ActivityToAsk ask = openAsk();
		((EditText) ask.findViewById(R.id.et_qst_content)).setText("周末去哪玩？");
		NewGarbeVikAsk tags = next(ask);
		tags.findViewById(R.id.btn_checkall).performClick();
		ActivityAllLabel tree = host.top(ActivityAllLabel.class);
		// Picks under two first-level tabs; the back key leaves each leaf screen and finally the
		// tree. Both picks survive, in the order they were made.
		tick(openLeafs(tree, "学习", "外语"), "英语");
		pressBack();
		tree = host.top(ActivityAllLabel.class);
		tick(openLeafs(tree, "生活", "旅行"), "背包游");
		pressBack();
		host.top(ActivityAllLabel.class);
		pressBack();
		tags = host.top(NewGarbeVikAsk.class);
		assertEquals(Arrays.asList("英语", "背包游"), chosen(tags));
	}

	@Test
	public void theSuccessPageShowsTheQuestionAndPushesItToAMatchingSchoolfellowAlsoAfterHomeAndBack() throws Exception {
		Stands.User bob = Stands.user("Bob", "1");
		// Bob is made the sole holder of this home tag, so he is the only expected recipient and
		// the count shown is "1".
		onlyOneWithHomeTag(bob, "30102");
		try (Peer bobsPhone = new Peer(bob)) {
			ActivityToAsk ask = openAsk();
			((EditText) ask.findViewById(R.id.et_qst_content)).setText("科技社招新吗？");
			NewGarbeVikAsk tags = next(ask);
			tags.findViewById(R.id.btn_checkall).performClick();
			// "校园" takes the default branch of sons().
			tick(openLeafs(host.top(ActivityAllLabel.class), "校园", "社团"), "科技社");
			pressBack();
			pressBack();
			host.top(NewGarbeVikAsk.class).findViewById(R.id.btn_save).performClick();

			ActivityToAskSuccess done = host.top(ActivityToAskSuccess.class);
			// Home at once, while the recipients are asked for; the push goes on on return.
			host.homeAndBack(1500);
			assertEquals("问：科技社招新吗？", ((TextView) done.findViewById(R.id.tv_contentofask)).getText().toString());
			assertEquals(Arrays.asList("科技社"), texts((GridView) done.findViewById(R.id.gv_ask_tag)));
			TextView status = (TextView) done.findViewById(R.id.tv_introduce1);
			host.until("the push", 15, () -> status.getText().toString().equals("已完成推送问题,请耐心等待学友回答！"));
			assertEquals("1", ((TextView) done.findViewById(R.id.tv_num_send)).getText().toString());

			// received(m -> true) matches any received message that has a body.
			host.until("Bob's phone to get it", 10, () -> bobsPhone.received(m -> true) != null);
			Message got = bobsPhone.received(m -> true);
			assertEquals("科技社招新吗？", got.getBody());
			// field() reads the MyExtension children from the stanza's XML. The question id must
			// equal the qtID stored for Ann's newest question.
			assertEquals(lastQuestion().get("qtID").getAsString(), field(got, "question_id"));
			assertEquals(ann.uid, field(got, "question_uid"));
			assertEquals("1", field(got, "isquestion_push"));
		}
	}

	@Test
	public void aQuestionPushedToMeIsStoredAsAPushedQuestion() throws Exception {
		Stands.User cid = Stands.user("Cid", "1");
		// Cid asks through the backend directly: no pictures, no voice, no tags.
		String qtID = Stands.ask(cid, "操场晚上开放吗？", null, null);
		try (Peer cidsPhone = new Peer(cid)) {
			Map<String, String> question = Peer.question(qtID, "操场晚上开放吗？", cid.uid);
			// The question fields plus isquestion_push "1" make the message a push to Ann.
			question.put("isquestion_push", "1");
			cidsPhone.send(ann, "操场晚上开放吗？", question);

			// Waits for one row in the question information table. The question table must then
			// hold one row whose push flag is "1", whose asker and hi_id are Cid, and whose
			// read_state is "0".
			host.until("the stored push", 10, () -> count(ChatProvider.CONTENT_URI_QUESTION_INFORMATION, qtID) == 1);
			try (Cursor row = host.app.getContentResolver().query(ChatProvider.CONTENT_URI_QUESTION, null,
					"qs_id=?", new String[] { qtID }, null)) {
				assertTrue(row.moveToFirst());
				assertEquals(1, row.getCount());
				assertEquals("1", row.getString(row.getColumnIndex("qs_push")));
				assertEquals(cid.uid, row.getString(row.getColumnIndex("qs_uid")));
				assertEquals(cid.uid, row.getString(row.getColumnIndex("hi_id")));
				assertEquals("0", row.getString(row.getColumnIndex("read_state")));
			}
		}
	}

	@Test
	public void offlineThePushStillFinishesAndGoesOutOnceOnline() throws Exception {
		Stands.User bob = Stands.user("Bob", "1");
		onlyOneWithHomeTag(bob, "30102");
		ActivityToAsk ask = openAsk();
		((EditText) ask.findViewById(R.id.et_qst_content)).setText("科技社在哪活动？");
		NewGarbeVikAsk tags = next(ask);
		tags.findViewById(R.id.btn_checkall).performClick();
		tick(openLeafs(host.top(ActivityAllLabel.class), "校园", "社团"), "科技社");
		pressBack();
		pressBack();
		// The phone loses the chat server: logged out, and logging in again is refused.
		host.service().logout();
		host.prefs("userinfo", "pwd", "changed-elsewhere");
		host.top(NewGarbeVikAsk.class).findViewById(R.id.btn_save).performClick();

		ActivityToAskSuccess done = host.top(ActivityToAskSuccess.class);
		TextView status = (TextView) done.findViewById(R.id.tv_introduce1);
		host.until("the push", 15, () -> status.getText().toString().equals("已完成推送问题,请耐心等待学友回答！"));
		assertEquals("没有可连接的网络", ShadowToast.getTextOfLatestToast());

		// Bob's client connects before Ann's service logs in again with the restored pwd, so he is
		// online when her message goes out.
		try (Peer bobsPhone = new Peer(bob)) {
			host.prefs("userinfo", "pwd", ann.pwd);
			host.service().Login(ann.uid, ann.pwd);
			host.until("Bob's phone to get it", 10, () -> bobsPhone.received(m -> true) != null);
			assertEquals("科技社在哪活动？", bobsPhone.received(m -> true).getBody());
		}
	}

	// ---- steps ----

	private ActivityToAsk openAsk() {
		host.top(ActivityMain.class).findViewById(R.id.btn_main_ask).performClick();
		return host.top(ActivityToAsk.class);
	}

	/**
	 * Taps an item of the latest AlertDialog. In the picture menu item 0 leads to
	 * ACTION_GET_CONTENT and item 1 to ACTION_IMAGE_CAPTURE, as the add-photo steps assert.
	 */
	private void choose(int item) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(item);
		host.run(50);
	}

	private void addPhotoFromGallery(ActivityToAsk ask) throws IOException {
		GridView grid = (GridView) ask.findViewById(R.id.gv_ask_picture);
		int before = Stands.attachments(ann, "21").size();
		host.pictureCell(grid, grid.getAdapter().getCount() - 1).performClick();
		choose(0);
		// The pending external request is read at index 0. Device.jpeg writes a picture into its
		// EXTRA_OUTPUT uri before the request is answered with RESULT_OK.
		Intent pick = host.external.get(0).intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The gallery crops the chosen picture into the file the app asked for.
		Device.jpeg((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		host.answer(Activity.RESULT_OK, new Intent());
		host.until("the photo's upload", 10, () -> Stands.attachments(ann, "21").size() == before + 1
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	private void addPhotoFromCamera(ActivityToAsk ask) throws IOException {
		GridView grid = (GridView) ask.findViewById(R.id.gv_ask_picture);
		int before = Stands.attachments(ann, "21").size();
		host.pictureCell(grid, grid.getAdapter().getCount() - 1).performClick();
		choose(1);
		// Two requests in turn: the capture is answered first, and then the crop request is the
		// one at index 0. Both answers are RESULT_OK.
		Intent shot = host.external.get(0).intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		Device.jpeg((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		host.answer(Activity.RESULT_OK, null);
		Intent crop = host.external.get(0).intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		host.answer(Activity.RESULT_OK, new Intent());
		host.until("the photo's upload", 10, () -> Stands.attachments(ann, "21").size() == before + 1
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Holds the record button for the given seconds, with the microphone writing the clip. */
	private void recordVoice(ActivityToAsk ask, int seconds) {
		// A long press starts recording and must set voicePath; Device.clip then writes the clip
		// there.
		View button = ask.findViewById(R.id.btn_send_voice);
		int before = Stands.attachments(ann, "22").size();
		button.performLongClick();
		assertNotNull(ask.voicePath);
		Device.clip(ask.voicePath);
		// Advances the main looper by the held time plus 500 ms (3 seconds gives 3500 ms) before
		// the release at (10, 10).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L + 500));
		Device.release(button, 10, 10);
		// Only holds of 2 seconds or more wait for an upload and the delete button. A 1-second
		// hold just runs the host for 100 ms, since aDeletedOrTooShortClipIsNotPublished expects
		// no upload for it.
		if (seconds >= 2) {
			host.until("the clip's upload", 10, () -> Stands.attachments(ann, "22").size() == before + 1
					&& ask.findViewById(R.id.btn_voice_delete_r).getVisibility() == View.VISIBLE);
		} else {
			host.run(100);
		}
	}

	/**
	 * Gives the user this home tag (setNavTags.php) and takes it from everyone else, such as the
	 * recipients of earlier runs, so the question goes to this one schoolfellow.
	 */
	private static void onlyOneWithHomeTag(Stands.User user, String tid) {
		// Sets the tag through setNavTags.php, then removes tid from every other user's navTags in
		// the store. JsonArray.remove takes out the first equal element; users without navTags are
		// skipped.
		Stands.homeTags(user, tid);
		synchronized (Stands.backend().store) {
			for (JsonObject other : Stands.backend().store.users.values()) {
				JsonArray has = other.getAsJsonArray("navTags");
				if (!other.get("uid").getAsString().equals(user.uid) && has != null) {
					has.remove(new JsonPrimitive(tid));
				}
			}
		}
	}

	/** The text of an element of a received stanza (inside MyExtension). */
	private static String field(Message msg, String name) {
		// The first <name>text</name> in the message's XML; [^<]* takes text only, so an element
		// holding child elements gives no match and null.
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">")
				.matcher(msg.toXML());
		return m.find() ? m.group(1) : null;
	}

	/** The texts of a grid's cells. */
	private static List<String> texts(GridView grid) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh cell for each position, not reading
			// one that is laid out.
			View cell = grid.getAdapter().getView(i, null, grid);
			names.add(((TextView) cell.findViewById(R.id.item_tv_ask_tag)).getText().toString());
		}
		return names;
	}

	private int count(Uri table, String qtID) {
		// Counts the rows of the given table whose qs_id equals qtID.
		try (Cursor rows = host.app.getContentResolver().query(table, null, "qs_id=?", new String[] { qtID }, null)) {
			return rows.getCount();
		}
	}

	private NewGarbeVikAsk next(ActivityToAsk ask) {
		// GPS is switched on and given the fix (31.23, 121.47) before the tap. The wait then needs
		// the hot grid to have an adapter with at least one tag.
		Device.gpsOn();
		Device.locate(31.23, 121.47);
		ask.findViewById(R.id.btn_next_step).performClick();
		NewGarbeVikAsk tags = host.top(NewGarbeVikAsk.class);
		GridView hot = (GridView) tags.findViewById(R.id.gv_goodat_more);
		host.until("hot tags", 10, () -> hot.getAdapter() != null && hot.getAdapter().getCount() > 0);
		return tags;
	}

	/** Taps a hot tag and returns its name. */
	private String pickHotTag(NewGarbeVikAsk tags, int position) {
		GridView hot = (GridView) tags.findViewById(R.id.gv_goodat_more);
		// The name is read before the tap, since a chosen tag leaves the hot grid.
		String name = shown(hot).get(position);
		hot.performItemClick(null, position, position);
		host.run(50);
		return name;
	}

	/** The names a grid of tags shows. */
	private static List<String> shown(GridView grid) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((GoodAtInfoIndex) grid.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private static List<String> chosen(NewGarbeVikAsk tags) {
		GridView grid = (GridView) tags.findViewById(R.id.gv_goodat_select);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			TextView name = (TextView) cell.findViewById(R.id.item_tv_ask_tag);
			// Only cells with a visible name count as chosen; cells whose name view is hidden are
			// skipped.
			if (name.getVisibility() == View.VISIBLE) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	/** On the whole tag tree: taps the first-level tab, then the second-level tag. */
	private ActivityLebalThird openLeafs(ActivityAllLabel tree, String first, String second) {
		LinearLayout tabs = (LinearLayout) tree.findViewById(R.id.tools);
		// Waits for the tabs, then clicks every tab whose text equals first.
		host.until("first-level tags", 10, () -> tabs.getChildCount() > 0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (((TextView) tabs.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(first)) {
				tabs.getChildAt(i).performClick();
			}
		}
		ViewPager pager = (ViewPager) tree.findViewById(R.id.goods_pager);
		ListView[] found = new ListView[1];
		// Searches the pager's child pages for a second-level list whose first item equals the
		// tab's first expected son, so the list of the clicked tab is used.
		host.until("second-level tags of " + first, 10, () -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.lv_lebal_second);
				if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0
						&& list.getAdapter().getItem(0).equals(sons(first).get(0))) {
					found[0] = list;
					return true;
				}
			}
			return false;
		});
		// The second tag's index among the expected sons: "学习" and "计算机" give 1.
		int position = sons(first).indexOf(second);
		found[0].performItemClick(null, position, 0);
		return host.top(ActivityLebalThird.class);
	}

	private static List<String> sons(String first) {
		// The expected second-level names of each tab; any other tab, such as "校园", gets the
		// default list.
		switch (first) {
		case "学习":
			return Arrays.asList("外语", "计算机", "数学");
		case "生活":
			return Arrays.asList("美食", "旅行", "运动");
		default:
			return Arrays.asList("社团", "考试", "就业");
		}
	}

	/** Taps the check box of a leaf tag and returns it. */
	private CheckBox tick(ActivityLebalThird leafs, String name) {
		ListView list = (ListView) leafs.findViewById(R.id.lv_lebalthird);
		// Only rows currently laid out are searched; a name not among them throws an
		// AssertionError.
		host.until("leaf tags", 10, () -> list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.item_content)).getText().toString().equals(name)) {
				CheckBox box = (CheckBox) row.findViewById(R.id.cb_label);
				box.performClick();
				host.run(50);
				return box;
			}
		}
		throw new AssertionError("no leaf tag " + name);
	}

	/** Presses and releases the device's back key on the top screen. */
	private void pressBack() {
		Activity top = host.top();
		// A down event and then an up event of KEYCODE_BACK, sent straight to the top activity.
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.run(50);
	}

	/** Ann's newest question on the backend. */
	private JsonObject lastQuestion() {
		JsonObject last = null;
		synchronized (Stands.backend().store) {
			// Keeps the last of Ann's questions in the store's iteration order. deepCopy lets
			// callers read it after the lock is released, and there must be at least one.
			for (JsonObject q : Stands.backend().store.questions.values()) {
				if (q.get("uid").getAsString().equals(ann.uid)) {
					last = q.deepCopy();
				}
			}
		}
		assertNotNull("a question of Ann's", last);
		return last;
	}
}
