/*
 * Drives ActivityCircleWrite, opened from the feed's write button: typed text, photos added
 * through the grid's add cell, voice clips recorded by holding a button, then publishing. Results
 * are checked on the screen and in the backend store; photos come back as attachments of kind "5"
 * and clips as kind "6". Timed behaviour such as the recording timer and the playback countdown is
 * advanced by idling the main looper by hand. The steps at the bottom keep the test bodies short:
 * openWrite, addPhoto and record act, while shown, blogs and newestBlog read state.
 */
package dorrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import testsupport.Device;
import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class CircleWriteTest {

	private Stands.User ann;
	/**
	 * Built by logIn before each test, and shared by every step helper.
	 */
	private Host host;

	@Before
	public void logIn() {
		ann = Stands.user("Ann", "2");
		host = Circle.loggedIn(ann);
	}

	@Test
	public void aPostWithTextPhotosAndAVoiceClipIsPublishedAndShowsInTheFeed() throws Exception {
		ActivityDorraBex feed = Circle.openFeed(host);
		ActivityCircleWrite write = openWrite(feed);
		((EditText) write.findViewById(R.id.et_qst_content)).setText("周末去爬山");

		// One photo from the gallery and one from the camera, which is then cropped.
		addPhoto(write, false);
		addPhoto(write, true);
		GridView grid = (GridView) write.findViewById(R.id.gv_ask_picture);
		// The grid shows each photo plus the trailing add cell.
		assertEquals("two photos and the add cell", 3, grid.getAdapter().getCount());
		host.pictureCell(grid, 0).performLongClick();
		// Dialog item 0 on a long-pressed photo removes it. The camera photo, Ann's second upload,
		// is the one that stays, which is why the published imgs holds photos.get(1).
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.run(50);
		assertEquals("one photo and the add cell", 2, grid.getAdapter().getCount());

		// Three seconds is past the two-second minimum, so the clip is kept and uploaded.
		record(write, 3);
		assertEquals("3''", ((TextView) write.findViewById(R.id.tv_voice_time)).getText().toString());
		assertEquals(View.VISIBLE, write.findViewById(R.id.btn_play_voice).getVisibility());
		assertEquals(View.GONE, write.findViewById(R.id.btn_send_voice).getVisibility());
		List<JsonObject> voices = Stands.attachments(ann, "6");
		assertEquals(1, voices.size());
		assertEquals(3, voices.get(0).get("videolong").getAsInt());

		// ShadowMediaPlayer must have a MediaInfo for a data source before it can play it; 3000 ms
		// matches the three-second clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(write.voicePath), new ShadowMediaPlayer.MediaInfo(3000, 0));
		write.findViewById(R.id.btn_play_voice).performClick();
		assertEquals(R.drawable.icon_voice_stop, shown(write));
		// One second into playback the label counts down from 3'' to 2''.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("counting down", "2''", ((TextView) write.findViewById(R.id.tv_voice_time)).getText().toString());
		// Four seconds in total outlasts the 3000 ms clip, so the icon returns to play and the
		// label resets to the full length.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(R.drawable.icon_voice_play, shown(write));
		assertEquals("3''", ((TextView) write.findViewById(R.id.tv_voice_time)).getText().toString());

		write.findViewById(R.id.btn_publish).performClick();
		host.until("the feed again", 10, () -> host.top() instanceof ActivityDorraBex);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		JsonObject blog = newestBlog();
		assertEquals("周末去爬山", blog.get("ncontent").getAsString());
		List<JsonObject> photos = Stands.attachments(ann, "5");
		// Only one attachment id is left in imgs, because the first photo was removed.
		assertEquals("[\"" + photos.get(1).get("attuid").getAsString() + "\"]", blog.get("imgs").toString());
		assertEquals(voices.get(0).get("attuid").getAsString(), blog.get("voice").getAsString());
		String nid = blog.get("nid").getAsString();
		// Position 2 is the first post row, below the feed's leading entries; the new post shows
		// there.
		host.until("the post on top of the feed", 10, () -> Circle.position(Circle.list(feed), nid) == 2);
		View row = Circle.row(Circle.list(feed), nid);
		assertEquals("周末去爬山", text(row, R.id.tv_contentofask));
		// The feed writes the length with a space, "3 ''", unlike the write screen's "3''".
		assertEquals("3 ''", text(row, R.id.tv_voice_length));
	}

	@Test
	public void anEmptyPostIsRefusedAndBackAsksBeforeDroppingWhatWasWritten() {
		ActivityCircleWrite write = openWrite(Circle.openFeed(host));
		// Post count taken beforehand, so refused or dropped posts can be shown to add none.
		int blogs = blogs();
		((EditText) write.findViewById(R.id.et_qst_content)).setText("   ");
		write.findViewById(R.id.btn_publish).performClick();
		host.run(100);
		assertEquals(write.getString(R.string.pleaseselectpicture), ShadowToast.getTextOfLatestToast());
		assertEquals(blogs, blogs());

		((EditText) write.findViewById(R.id.et_qst_content)).setText("草稿");
		write.findViewById(R.id.btn_back).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(write.getString(R.string.yesoron_giveupeditor), shadowOf(ask).getTitle().toString());
		// The negative button keeps the screen and its draft open.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run(50);
		assertFalse(write.isFinishing());
		write.findViewById(R.id.btn_back).performClick();
		// The positive button drops the draft and returns to the feed, still without a new post.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until("the feed again", 5, () -> host.top() instanceof ActivityDorraBex);
		assertEquals(blogs, blogs());
	}

	@Test
	public void aClipUnderTwoSecondsIsDroppedOneHeldLongerStopsAtSixtyAndARemovedOneIsNotPublished()
			throws Exception {
		ActivityCircleWrite write = openWrite(Circle.openFeed(host));
		// A one-second clip is too short: a toast shows, the file is deleted, nothing is uploaded
		// and the record button comes back.
		record(write, 1);
		assertEquals("语音时间太短！", ShadowToast.getTextOfLatestToast());
		assertFalse("the short clip is deleted", new File(write.voicePath).exists());
		assertEquals(0, Stands.attachments(ann, "6").size());
		assertEquals(View.VISIBLE, write.findViewById(R.id.btn_send_voice).getVisibility());

		// Held for 65 seconds, the recording still stops at 60, and 60 is the length that gets
		// uploaded.
		record(write, 65);
		assertEquals("60''", ((TextView) write.findViewById(R.id.tv_voice_time)).getText().toString());
		assertEquals(60, Stands.attachments(ann, "6").get(0).get("videolong").getAsInt());

		// Deleting the clip brings back the record button, and the post published afterwards
		// carries an empty voice field.
		write.findViewById(R.id.btn_voice_delete_r).performClick();
		assertEquals(View.VISIBLE, write.findViewById(R.id.btn_send_voice).getVisibility());
		assertEquals(View.GONE, write.findViewById(R.id.btn_play_voice).getVisibility());
		((EditText) write.findViewById(R.id.et_qst_content)).setText("没有语音");
		write.findViewById(R.id.btn_publish).performClick();
		host.until("the feed again", 10, () -> host.top() instanceof ActivityDorraBex);
		assertEquals("没有语音", newestBlog().get("ncontent").getAsString());
		assertEquals("", newestBlog().get("voice").getAsString());
	}

	@Test
	public void theAddCellGoesOnceEightPhotosAreIn() throws Exception {
		ActivityCircleWrite write = openWrite(Circle.openFeed(host));
		for (int i = 0; i < 8; i++) {
			addPhoto(write, false);
		}
		GridView grid = (GridView) write.findViewById(R.id.gv_ask_picture);
		// At eight photos the add cell goes away, so the grid count equals the photo count.
		assertEquals("eight photos, no add cell", 8, grid.getAdapter().getCount());
		assertEquals(8, Stands.attachments(ann, "5").size());
	}

	@Test
	public void aPostPublishedFromALaterPageShowsOnTopOfTheFirstPageOnce() {
		Stands.User bob = Stands.user("Bob", "1");
		// Eleven posts by Bob are one more than the feed's first page, so pulling up loads a
		// second page.
		for (int i = 1; i <= 11; i++) {
			Circle.post(bob, "动态" + i);
		}
		ActivityDorraBex feed = Circle.openFeed(host);
		ListView list = Circle.list(feed);
		// The page is loaded by calling the pull-up handler directly.
		feed.onPullUpToRefresh(Circle.pull(feed));
		host.until("the second page", 10, () -> Circle.posts(list).size() > 10);

		ActivityCircleWrite write = openWrite(feed);
		((EditText) write.findViewById(R.id.et_qst_content)).setText("新鲜事");
		write.findViewById(R.id.btn_publish).performClick();
		host.until("the feed again", 10, () -> host.top() instanceof ActivityDorraBex);
		// Also waits for the progress bar to hide, so the reload has finished before the list is
		// counted.
		host.until("the new post", 10, () -> Circle.texts(list).contains("新鲜事")
				&& feed.findViewById(R.id.img_progressBar).getVisibility() == View.GONE);
		// After publishing, the feed is back to a single page of 10 posts: the new one on top,
		// then Bob's newest, each shown once.
		assertEquals(10, Circle.posts(list).size());
		assertEquals("新鲜事", Circle.texts(list).get(0));
		assertEquals("动态11", Circle.texts(list).get(1));
	}

	// ---- steps ----

	private ActivityCircleWrite openWrite(ActivityDorraBex feed) {
		feed.findViewById(R.id.btn_write).performClick();
		return host.top(ActivityCircleWrite.class);
	}

	/** Adds a photo through the add cell, from the gallery or the camera (then cropped). */
	private void addPhoto(ActivityCircleWrite write, boolean camera) throws IOException {
		GridView grid = (GridView) write.findViewById(R.id.gv_ask_picture);
		int before = Stands.attachments(ann, "5").size();
		// The add cell is always the last grid cell.
		host.pictureCell(grid, grid.getAdapter().getCount() - 1).performClick();
		// Item 1 of the source dialog is the camera and item 0 the gallery; the asserted actions
		// below confirm which was asked for.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 1 : 0);
		host.run(50);
		Intent asked = host.external.get(0).intent;
		assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_GET_CONTENT, asked.getAction());
		// The gallery (or camera) writes the picture into the file the app asked for.
		Device.jpeg((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		host.answer(Activity.RESULT_OK, new Intent());
		if (camera) {
			// A camera photo is followed by a crop request, which is answered the same way.
			assertEquals("com.android.camera.action.CROP", host.external.get(0).intent.getAction());
			host.answer(Activity.RESULT_OK, new Intent());
		}
		host.until("the photo's upload", 10, () -> Stands.attachments(ann, "5").size() == before + 1);
		// The add cell stays until the eighth photo. For example, before = 0 waits for more than 1
		// entry (photo and add cell), while before = 7 waits for more than 7 (eight photos, no add
		// cell).
		host.until("the photo in the grid", 5, () -> grid.getAdapter().getCount() > before + (before < 7 ? 1 : 0));
	}

	/**
	 * Holds the record button, the microphone writing the clip, until the screen's timer has
	 * counted the given seconds (it stops by itself at 60), then goes on holding for what is left.
	 */
	private void record(ActivityCircleWrite write, int seconds) {
		View button = write.findViewById(R.id.btn_send_voice);
		TextView timer = (TextView) write.findViewById(R.id.txt_time);
		int before = Stands.attachments(ann, "6").size();
		button.performLongClick();
		// The long click sets voicePath, and the clip's bytes are written there.
		assertNotNull(write.voicePath);
		Device.clip(write.voicePath);
		// Target timer text, capped at 60; for example, 3 seconds gives 3"0 and 65 gives 60"0.
		String counted = Math.min(seconds, 60) + "\"0";
		// Idles 100 ms at a time, at most 1000 ticks (100 s of looper time), until the timer shows
		// the target.
		for (int tick = 0; tick < 1000 && !counted.equals(timer.getText().toString()); tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(counted, timer.getText().toString());
		if (seconds > 60) {
			// Idles the seconds past 60 and checks that the timer did not move.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 60));
			assertEquals("the recording stopped at 60 s", counted, timer.getText().toString());
		}
		Device.release(button, 10, 10);
		// Under two seconds no upload is expected, so the looper only runs briefly.
		if (seconds >= 2) {
			host.until("the clip's upload", 10, () -> Stands.attachments(ann, "6").size() == before + 1);
			host.until("the clip shown", 5, () -> write.findViewById(R.id.tv_voice_time).getVisibility() == View.VISIBLE);
		} else {
			host.run(100);
		}
	}

	private static int shown(ActivityCircleWrite write) {
		ImageView icon = (ImageView) write.findViewById(R.id.img_send_voice);
		// Returns the drawable's resource id, so tests can compare it with R.drawable constants.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static int blogs() {
		synchronized (Stands.backend().store) {
			return Stands.backend().store.blogs.size();
		}
	}

	/** Ann's newest post on the backend. */
	private JsonObject newestBlog() {
		JsonObject newest = null;
		synchronized (Stands.backend().store) {
			for (JsonObject b : Stands.backend().store.blogs.values()) {
				if (b.get("uid").getAsString().equals(ann.uid)) {
					// The last of Ann's blogs in the map's iteration order; the deep copy is read
					// after the lock is released.
					newest = b.deepCopy();
				}
			}
		}
		assertTrue("Ann has a post", newest != null);
		return newest;
	}
}
