/*
 * Robolectric tests of the first tab of the question hall, always seen by Ann logged in through
 * Host. Each test seeds questions through Stands as Bob or Ann, opens tab 0 with Hall, and then
 * checks either the rows that the tab builds or what tapping their parts starts. The tests cover
 * row contents, paging and the cached first page, the activities and extras that taps launch along
 * with the local copy of a question, voice playback, and the full-screen picture viewer. The ann
 * and bob fields are set afresh by users() before each test.
 */
package fragmentIndex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Host.text;

import activityMain.ActivityMain;

import activityViewPager.ActivityViewPager;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import answer.ActivityAnswerReplyShow;
import answer.chat.ActivityChatAnswer;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.ChatProvider;

import entity.UserFriend;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import myquestion.ActivityMyQuestionReply;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import personalCenter.ActivityCenterMine;
import personalCenter.ActivityCenterOthers;

import testsupport.Device;
import testsupport.Host;
import testsupport.Stands;

import utils.CacheUtil;

@RunWith(RobolectricTestRunner.class)
public class QuestionHallTest {

	/**
	 * Ann is the logged-in viewer in every test, and Bob asks most of the questions she sees.
	 */
	private Stands.User ann;
	private Stands.User bob;

	@Before
	public void users() {
		ann = Stands.user("Ann", "2");
		bob = Stands.user("Bob", "1");
	}

	@Test
	public void recommendedTabShowsEachQuestionWithItsParts() {
		// Two pictures are uploaded as Bob, and the values returned go into the question; the
		// row's picture strip shows one thumbnail for each of them.
		String[] pictures = { Hall.upload(bob, Hall.picture("splash")), Hall.upload(bob, Hall.picture("asf_logo")) };
		// Bob's question carries a face token in its text, both pictures, a three-second voice
		// clip and two tag ids; the answer count checked below comes from Ann's answer just after.
		String bobs = Stands.ask(bob, "食堂几点开门[表情1]", pictures, Hall.uploadVoice(bob, 3), "10101", "20101");
		String mine = Stands.ask(ann, "谁有高数笔记？", null, null);
		Stands.answer(ann, bobs, "七点");

		Host host = Host.loggedIn(ann);
		FragmentQuestionItem hall = Hall.tab(host, 0);

		View row = Hall.row(host, hall, bobs);
		assertEquals("Bob", text(row, R.id.tv_nameofask));
		// A question asked within the test shows the just-now label instead of a time.
		assertEquals("刚刚", text(row, R.id.tv_time));
		CharSequence content = ((TextView) row.findViewById(R.id.tv_contentofask)).getText();
		// The text keeps the face token as written, while exactly one ImageSpan laid over it draws
		// the face.
		assertEquals("食堂几点开门[表情1]", content.toString());
		assertEquals("the face is drawn", 1, ((Spanned) content).getSpans(0, content.length(), ImageSpan.class).length);
		assertEquals("1人回答", text(row, R.id.tv_num_answer));
		assertEquals(2, ((LinearLayout) row.findViewById(R.id.ll_picture_1)).getChildCount());
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_picture_all).getVisibility());
		LinearLayout tags = (LinearLayout) row.findViewById(R.id.ll_tag);
		// The two tag ids give two tag views, in the order asserted below.
		assertEquals(2, tags.getChildCount());
		assertEquals("英语", ((TextView) tags.getChildAt(0).findViewById(R.id.item_tv_ask_tag)).getText().toString());
		assertEquals("食堂", ((TextView) tags.getChildAt(1).findViewById(R.id.item_tv_ask_tag)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.rl_voice).getVisibility());
		// The length is the clip's seconds followed by a space and two quotes, so 3 seconds reads
		// 3 ''.
		assertEquals("3 ''", text(row, R.id.tv_voice_length));
		// The button reads 回答 on another user's question and 查看 on Ann's own.
		assertEquals("回答", text(row, R.id.tv_answer));

		View own = Hall.row(host, hall, mine);
		assertEquals("Ann", text(own, R.id.tv_nameofask));
		assertEquals("查看", text(own, R.id.tv_answer));
		// With no pictures, voice or tags, the row hides the picture strip and the voice bar and
		// adds no tag views.
		assertEquals(View.GONE, own.findViewById(R.id.ll_picture_all).getVisibility());
		assertEquals(0, ((LinearLayout) own.findViewById(R.id.ll_tag)).getChildCount());
		assertEquals(View.GONE, own.findViewById(R.id.rl_voice).getVisibility());
	}

	@Test
	public void lastRowLoadsTheNextPagePullDownReloadsTheFirstAndOnlyTheFirstIsCached() {
		// Twelve questions are two more than a first page of ten, so the second page holds exactly
		// asked[1] and asked[0].
		String[] asked = new String[12];
		for (int i = 0; i < asked.length; i++) {
			asked[i] = Stands.ask(bob, "问题" + i, null, null);
		}
		Host host = Host.loggedIn(ann);
		FragmentQuestionItem hall = Hall.tab(host, 0);
		ListView list = Hall.list(hall);
		// The list is newest first: asked[11] heads the first page and asked[2] ends it.
		host.until("the first page", 10, () -> Hall.count(hall) == 10);
		assertEquals(asked[11], Hall.question(hall, 0).get("qtID").getAsString());

		// Selecting the last row asks for the next page, and its rows are appended, so the count
		// goes past ten.
		list.setSelection(list.getCount() - 1);
		host.until("the second page", 10, () -> Hall.count(hall) > 10);
		assertEquals("the next page is appended after the first", asked[1],
				Hall.question(hall, 10).get("qtID").getAsString());
		assertEquals(asked[0], Hall.question(hall, 11).get("qtID").getAsString());
		// Only the first page is cached under the list request's name: its body has ten entries
		// starting at asked[11], not twelve.
		JsonObject cached = new JsonParser().parse(new CacheUtil(host.app).getDataFromFile("questionListByTagid.php"))
				.getAsJsonObject();
		assertEquals(10, cached.getAsJsonArray("body").size());
		assertEquals(asked[11], cached.getAsJsonArray("body").get(0).getAsJsonObject().get("qtID").getAsString());

		// With thirteen questions, a reload of the first page gives newer, then asked[11] down to
		// asked[3], so index 9 is asked[3] and the count returns to exactly ten instead of
		// growing.
		String newer = Stands.ask(bob, "新问题", null, null);
		// a pull down starts at the top of the list
		list.setSelection(0);
		// Lets the list settle at the top before the refresh starts.
		host.run(100);
		Hall.refreshable(hall).setRefreshing();
		host.until("the first page again", 10, () -> Hall.count(hall) == 10);
		assertEquals(newer, Hall.question(hall, 0).get("qtID").getAsString());
		assertEquals(asked[3], Hall.question(hall, 9).get("qtID").getAsString());
	}

	@Test
	public void rowsOpenMyQuestionTheAnswerChatWithTheQuestionStoredAndTheAskersProfile() {
		String[] pictures = { Hall.upload(bob, Hall.picture("splash")), Hall.upload(bob, Hall.picture("asf_logo")) };
		String bobs = Stands.ask(bob, "哪里能借到自行车？", pictures, Hall.uploadVoice(bob, 4));
		String mine = Stands.ask(ann, "谁有高数笔记？", null, null);
		Host host = Host.loggedIn(ann);
		FragmentQuestionItem hall = Hall.tab(host, 0);
		ListView list = Hall.list(hall);

		// On Ann's own row, a tap and the answer button both open ActivityMyQuestionReply, with
		// the button adding her name as username_me, and her avatar opens her own centre.
		View own = Hall.row(host, hall, mine);
		list.performItemClick(own, list.getPositionForView(own), 0);
		assertEquals(mine, Hall.started(host, ActivityMyQuestionReply.class).getStringExtra("qtid"));
		own.findViewById(R.id.rl_answer).performClick();
		Intent look = Hall.started(host, ActivityMyQuestionReply.class);
		assertEquals(mine, look.getStringExtra("qtid"));
		assertEquals("Ann", look.getStringExtra("username_me"));
		own.findViewById(R.id.btn_head).performClick();
		Hall.started(host, ActivityCenterMine.class);

		// Bob's row opens ActivityAnswerReplyShow instead, and both his avatar and his name open
		// ActivityCenterOthers with his uid.
		View other = Hall.row(host, hall, bobs);
		list.performItemClick(other, list.getPositionForView(other), 0);
		assertEquals(bobs, Hall.started(host, ActivityAnswerReplyShow.class).getStringExtra("qtid"));
		other.findViewById(R.id.btn_head).performClick();
		assertEquals(bob.uid, Hall.started(host, ActivityCenterOthers.class).getStringExtra("uid"));
		other.findViewById(R.id.tv_nameofask).performClick();
		assertEquals(bob.uid, Hall.started(host, ActivityCenterOthers.class).getStringExtra("uid"));

		// Answering Bob's question opens ActivityChatAnswer with a UserFriend for Bob that also
		// carries the question's asker uid and text.
		other.findViewById(R.id.rl_answer).performClick();
		Intent chat = Hall.started(host, ActivityChatAnswer.class);
		assertEquals(bobs, chat.getStringExtra("question_id"));
		UserFriend asker = (UserFriend) chat.getSerializableExtra("com.askSchoolFellow.UserFriend");
		assertEquals("Bob", asker.getUfName());
		assertEquals(bob.uid, asker.getUfID());
		assertEquals(bob.uid, asker.getQuestion_uid());
		assertEquals("哪里能借到自行车？", asker.getQuestion_Content());
		// Opening the chat also writes the question into the local question table as one row per
		// part (text, each picture in order, then a voice marker), each under Bob's uid and name.
		List<String[]> stored = storedQuestion(host, bobs);
		assertEquals("the text, each picture and the voice", 4, stored.size());
		assertTrue(stored.get(0)[0], stored.get(0)[0].contains("哪里能借到自行车？"));
		assertTrue(stored.get(1)[0], stored.get(1)[0].contains(pictures[0]));
		assertTrue(stored.get(2)[0], stored.get(2)[0].contains(pictures[1]));
		assertTrue(stored.get(3)[0], stored.get(3)[0].contains("[语音]"));
		for (String[] r : stored) {
			assertEquals(bob.uid, r[1]);
			assertEquals("Bob", r[2]);
		}

		// A second tap opens the chat again without adding rows.
		other.findViewById(R.id.rl_answer).performClick();
		Hall.started(host, ActivityChatAnswer.class);
		assertEquals("stored once", 4, storedQuestion(host, bobs).size());
	}

	@Test
	public void voiceClipIsDownloadedTheFirstTimeAndPlaysUntilTappedAgain() throws Exception {
		String voice = Hall.uploadVoice(bob, 5);
		// The question has empty text and only a voice clip, and the row still shows the
		// five-second length.
		String bobs = Stands.ask(bob, "", null, voice);
		Host host = Host.loggedIn(ann);
		View row = Hall.row(host, Hall.tab(host, 0), bobs);
		assertEquals("5 ''", text(row, R.id.tv_voice_length));
		// The clip is kept in the app's voice directory under the name the upload returned, and it
		// is absent until first played.
		File local = new File(MainApplication.getInstance().getAppVoiceDirectory(), voice);
		// Robolectric's ShadowMediaPlayer needs media info registered for a data source before it
		// can prepare it; 5000 ms matches the five-second clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The play indicator is an AnimationDrawable background, and whether it runs is how
		// playback is observed.
		AnimationDrawable playing = (AnimationDrawable) row.findViewById(R.id.iv_voice_play).getBackground();
		assertFalse(local.exists());

		// The first tap downloads the clip, byte for byte equal to Device.clip(), and then plays
		// it.
		row.findViewById(R.id.iv_voice).performClick();
		host.until("the clip playing", 10, playing::isRunning);
		assertArrayEquals(Files.readAllBytes(Device.clip().toPath()), Files.readAllBytes(local.toPath()));
		row.findViewById(R.id.iv_voice).performClick();
		assertFalse("a second tap stops it", playing.isRunning());
		// No wait is needed here because the file is already on disk, so playback starts within
		// the click.
		row.findViewById(R.id.iv_voice).performClick();
		assertTrue("the kept file plays at once", playing.isRunning());
	}

	@Test
	public void thumbnailShowsThePicturesFullScreenFromItsOwnAndSwipingMovesTheCounter() {
		// There are three pictures, and the second thumbnail (child 1) is the one tapped.
		String[] pictures = { Hall.upload(bob, Hall.picture("splash")), Hall.upload(bob, Hall.picture("asf_logo")),
				Hall.upload(bob, Hall.picture("defaultman")) };
		String bobs = Stands.ask(bob, "宿舍的照片", pictures, null);
		Host host = Host.loggedIn(ann);
		View row = Hall.row(host, Hall.tab(host, 0), bobs);

		((LinearLayout) row.findViewById(R.id.ll_picture_1)).getChildAt(1).performClick();
		// The viewer opens on the tapped position, 1, and its counter shows position plus one, 2/,
		// beside the picture count, 3.
		ActivityViewPager viewer = host.top(ActivityViewPager.class);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/", text(viewer, R.id.tv_current));
		assertEquals("3", text(viewer, R.id.tv_count));
		// Each pager page is tagged with its position, and the test waits for page 1's ImageView
		// to hold a bitmap 48 pixels wide.
		ImageView shown = (ImageView) pager.findViewWithTag(1);
		host.until("the full picture", 10, () -> shown.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 48);

		// The counter follows setCurrentItem: item 2 gives 3/ and item 0 gives 1/.
		pager.setCurrentItem(2);
		assertEquals("3/", text(viewer, R.id.tv_current));
		pager.setCurrentItem(0);
		assertEquals("1/", text(viewer, R.id.tv_current));
		// Back closes the viewer and leaves ActivityMain on top.
		host.back();
		host.top(ActivityMain.class);
	}

	/** The question's rows in the local question table, in order: body, asker's uid, asker's name. */
	private static List<String[]> storedQuestion(Host host, String qtID) {
		// Columns are read by their position in the projection, sorting by _id gives the fixed
		// order that the index checks rely on, and the try closes the cursor.
		List<String[]> rows = new ArrayList<>();
		try (Cursor c = host.app.getContentResolver().query(ChatProvider.CONTENT_URI_QUESTION,
				new String[] { "body", "hi_id", "name" }, "qs_id=?", new String[] { qtID }, "_id")) {
			while (c.moveToNext()) {
				rows.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
			}
		}
		return rows;
	}
}
