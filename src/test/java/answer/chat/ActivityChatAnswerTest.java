/*
 * Robolectric tests of the answer chat between an answerer and a question's asker. A Peer signs in
 * as the asker to receive what the screen sends. The tests check the message XML for the question
 * id, gif, voice length or image attuid, the local rows in ChatProvider's question table, and the
 * server's chat archive. Further tests cover history paging from the server, short or cancelled
 * clips, deleting faces, camera capture with cropping, and received clips and pictures being
 * fetched, played and saved. The helpers poll for a received body, count archived messages and
 * read local rows as column maps.
 */
package answer.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.text;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import answer.Answering;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import db.ChatProvider;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import testsupport.Device;
import testsupport.Host;
import testsupport.Peer;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class ActivityChatAnswerTest {

	@Test
	public void sendsTextWithAFaceAGifAVoiceClipAndAPictureToTheAsker() throws Exception {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		String qtid = Stands.ask(bea, "食堂几点关门？", null, null, "201");
		// try-with-resources closes the asker's Peer when the block ends.
		try (Peer asker = new Peer(bea)) {
			Host host = Host.loggedIn(ann);
			ActivityChatAnswer chat = Answering.openAnswerChat(host, qtid);
			assertEquals("Bea的问题", text(chat, R.id.txt_titile));
			host.awaitChatLogin();

			// text with a face from the face panel
			EditText input = (EditText) chat.findViewById(R.id.Editx_chat_text);
			input.setText("九点");
			// Puts the cursor after both characters, so the face is appended at the end.
			input.setSelection(2);
			chat.findViewById(R.id.btn_switchFace).performClick();
			host.run(50);
			assertEquals(View.VISIBLE, chat.findViewById(R.id.face_ll).getVisibility());
			GridView faces = facePage(chat);
			// Face 0 of the visible page is inserted at the cursor as its bracketed code.
			faces.performItemClick(null, 0, 0);
			assertEquals("九点[表情1]", input.getText().toString());
			chat.findViewById(R.id.btn_chat_sendmsg).performClick();
			Message text = received(host, asker, "九点[表情1]");
			// The question id in the message XML ties the message to this question's chat.
			assertTrue(text.toXML().toString().contains("<question_id>" + qtid + "</question_id>"));

			// a gif sticker from the second page of the face bar
			RadioGroup bar = (RadioGroup) chat.findViewById(R.id.radioGroup_faceBar);
			// The face bar's buttons are found by tag; tag "1" is the gif page.
			bar.findViewWithTag("1").performClick();
			host.run(50);
			GridView gifs = (GridView) chat.findViewById(R.id.gridview_gifList);
			gifs.performItemClick(null, 0, 0);
			Message gif = received(host, asker, "[动态表情]");
			assertTrue(gif.toXML().toString().contains("<gif>f1_0.gif</gif>"));

			// a voice clip, held for three seconds
			chat.findViewById(R.id.btn_switch_voice).performClick();
			View record = chat.findViewById(R.id.btn_record);
			// The long click starts recording, after which chat.voicePath names the file.
			// Device.clip fills that file, and 3.5 s on the looper must give a voice_length of 3.
			record.performLongClick();
			Device.clip(chat.voicePath);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
			// Releasing at (-50, -50) is off the cancel button, so the clip is sent.
			Device.release(record, -50, -50);
			Message voice = received(host, asker, "[语音]");
			assertTrue(voice.toXML().toString().contains("<voice_length>3</voice_length>"));

			// a picture from the gallery, uploaded before it is sent
			chat.findViewById(R.id.btn_switch_add).performClick();
			chat.findViewById(R.id.btn_chat_send_img).performClick();
			host.run(50);
			// The gallery request is recorded in host.external instead of being started;
			// host.answer returns the picture as its result.
			assertEquals(Intent.ACTION_PICK, host.external.get(0).intent.getAction());
			host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Device.PICTURE)));
			Message picture = received(host, asker, "[图片]");
			// The attuid is cut from between the image tags and must belong to Ann in the server's
			// attachments.
			String attuid = between(picture.toXML().toString(), "<image>", "</image>");
			synchronized (Stands.backend().store) {
				assertEquals(ann.uid, Stands.backend().store.attachments.get(attuid).get("uid").getAsString());
			}

			// each one stored here with the asker's receipt, and archived for the history
			host.until("four receipts", 10, () -> rows(host, qtid, "state='1' AND received='1'").size() == 4);
			// state='1' rows are the ones sent from here, and exactly one of them carries that
			// attuid.
			assertEquals(1, rows(host, qtid, "state='1' AND body LIKE '%<image>" + attuid + "</image>%'").size());
			// All four messages (text, gif, voice and picture) must be archived on the server.
			host.until("four archived", 10, () -> archived(qtid) == 4);

			// my picture full screen, saved to the gallery
			ListView list = ((PullToRefreshListView) chat.findViewById(R.id.list_chat)).getRefreshableView();
			View mine = null;
			for (View row : Answering.rows(list)) {
				// Keeps the last row with a right-side image, which is the picture just sent.
				mine = row.findViewById(R.id.img_chat_image_right) != null ? row : mine;
			}
			mine.findViewById(R.id.img_chat_image_right).performClick();
			ActivityStandardImageAnswer full = host.top(ActivityStandardImageAnswer.class);
			assertTrue(new File(full.getIntent().getStringExtra("image")).length() > 0);
			full.findViewById(R.id.img_donwload).performClick();
			assertEquals("图片成功保存到相册", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void theHistoryComesFromTheServerAndAPullBringsTheOlderPageBeginningWithTheQuestion() throws Exception {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		String[] pictures = { Stands.upload(bea, "3", 0, Device.PICTURE) };
		String qtid = Stands.ask(bea, "宿舍几点熄灯？", pictures, Stands.upload(bea, "2", 4, Device.clip()), "301");
		Host host = Host.loggedIn(ann);
		host.awaitChatLogin();
		try (Peer asker = new Peer(bea)) {
			for (int i = 1; i <= 12; i++) {
				if (i == 3) {
					// the two oldest a second before the others
					long second = System.currentTimeMillis() / 1000;
					// Polls the wall clock until its whole-second value passes the one read just
					// before.
					host.until("the next second", 2, () -> System.currentTimeMillis() / 1000 > second);
				}
				asker.send(ann, "第" + i + "条", Peer.question(qtid, "宿舍几点熄灯？", bea.uid));
				int sent = i;
				// Each message must be archived before the next is sent.
				host.until("message " + i + " archived", 10, () -> archived(qtid) == sent);
			}
			// state='0' rows are the messages received here; all twelve must be present.
			host.until("the twelve messages here", 10, () -> rows(host, qtid, "state='0'").size() == 12);
		}

		ActivityChatAnswer chat = Answering.openAnswerChat(host, qtid);
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.list_chat)).getRefreshableView();
		// After opening, the local table holds 10 rows for the question and the list shows 10:
		// messages 3 to 12, oldest at the top.
		host.until("the newest page", 10, () -> rows(host, qtid, "1=1").size() == 10 && Answering.rows(list).size() == 10);
		assertEquals("第3条", bubble(Answering.rows(list).get(0)));
		assertEquals("第12条", bubble(Answering.rows(list).get(9)));

		((PullToRefreshListView) chat.findViewById(R.id.list_chat)).setRefreshing();
		// The older page adds 5 rows: the question's text, its picture and its clip, then messages
		// 1 and 2, making 15.
		host.until("the older page", 10, () -> Answering.rows(list).size() == 15);
		List<View> shown = Answering.rows(list);
		assertEquals("宿舍几点熄灯？", bubble(shown.get(0)));
		assertEquals(View.VISIBLE, shown.get(1).findViewById(R.id.img_chat_image_left).getVisibility());
		assertEquals("4\"", text(shown.get(2), R.id.textView_seconds));
		assertEquals("第1条", bubble(shown.get(3)));
		// All 15 rows are stored as received, with hi_id set to the asker's uid.
		assertEquals(15, rows(host, qtid, "state='0' AND hi_id=" + bea.uid).size());
		host.until("the question's clip fetched", 10, () -> rows(host, qtid, "download='12'").size() == 1);
		host.settle();
	}

	@Test
	public void aClipUnderTwoSecondsOrReleasedOnTheCancelButtonIsNotSent() throws Exception {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		String qtid = Stands.ask(bea, "快递站在哪？", null, null, "201");
		Host host = Host.loggedIn(ann);
		ActivityChatAnswer chat = Answering.openAnswerChat(host, qtid);
		chat.findViewById(R.id.btn_switch_voice).performClick();
		host.run(50);
		View record = chat.findViewById(R.id.btn_record);

		record.performLongClick();
		// The first clip's path is kept so its file can be checked after release.
		String shortClip = chat.voicePath;
		Device.clip(shortClip);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Device.release(record, -50, -50);
		// 1.5 s is under two seconds, so the file must be gone and nothing sent.
		assertFalse(new File(shortClip).exists());

		record.performLongClick();
		Device.clip(chat.voicePath);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		View cancel = chat.findViewById(R.id.btn_voice_delete_l);
		int[] at = new int[2];
		// The release point is the centre of the cancel button in screen coordinates. The width is
		// checked first so that the centre lies on a laid-out button.
		cancel.getLocationOnScreen(at);
		assertTrue(cancel.getWidth() > 0);
		Device.release(record, at[0] + cancel.getWidth() / 2f, at[1] + cancel.getHeight() / 2f);

		host.run(1000);
		// After a second, there must be no sent rows and no type "2" attachments for Ann.
		assertEquals(0, rows(host, qtid, "state='1'").size());
		assertEquals(0, Stands.attachments(ann, "2").size());
	}

	@Test
	public void theDeleteKeyRemovesAWholeFaceBeforeTheCursorOrElseOneCharacter() {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		String qtid = Stands.ask(bea, "哪里有自习室？", null, null, "101");
		Host host = Host.loggedIn(ann);
		ActivityChatAnswer chat = Answering.openAnswerChat(host, qtid);
		chat.findViewById(R.id.btn_switchFace).performClick();
		host.run(50);
		EditText input = (EditText) chat.findViewById(R.id.Editx_chat_text);
		GridView faces = facePage(chat);
		// The last cell of a face page is the delete key.
		int delete = faces.getAdapter().getCount() - 1;

		input.setText("好[表情2]吧");
		// In 好[表情2]吧, cursor 6 sits right after the ']' that closes the 5-character code starting
		// at 1, so the whole code is removed.
		input.setSelection(6);
		faces.performItemClick(null, delete, delete);
		assertEquals("好吧", input.getText().toString());

		// A ']' with no '[' before it counts as a single character, so only it is deleted.
		input.setText("好]");
		input.setSelection(2);
		faces.performItemClick(null, delete, delete);
		assertEquals("好", input.getText().toString());
	}

	@Test
	public void aPhotoFromTheCameraIsCroppedThenUploadedAndSent() throws Exception {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		String qtid = Stands.ask(bea, "这是什么花？", null, null, "202");
		try (Peer asker = new Peer(bea)) {
			Host host = Host.loggedIn(ann);
			ActivityChatAnswer chat = Answering.openAnswerChat(host, qtid);
			host.awaitChatLogin();
			chat.findViewById(R.id.btn_switch_add).performClick();
			chat.findViewById(R.id.btn_chat_send_photo).performClick();
			host.run(50);
			Intent camera = host.external.get(0).intent;
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The camera intent names its output Uri; Device.photo writes a picture there before
			// the OK result, as a camera would.
			Device.photo(photo);
			host.answer(Activity.RESULT_OK, null);
			// An OK from the camera leads to a crop request, which is also answered OK.
			assertEquals("com.android.camera.action.CROP", host.external.get(0).intent.getAction());
			host.answer(Activity.RESULT_OK, null);

			Message picture = received(host, asker, "[图片]");
			assertTrue(picture.toXML().toString().contains("<question_id>" + qtid + "</question_id>"));
			host.until("the receipt", 10, () -> rows(host, qtid, "state='1' AND received='1'").size() == 1);
		}
	}

	@Test
	public void aReceivedClipIsFetchedAndPlayedLosingItsDotAndAReceivedPictureIsFetchedOnTapAndSaved() throws Exception {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		String qtid = Stands.ask(bea, "这首歌叫什么？", null, null, "203");
		String clip = Stands.upload(bea, "2", 4, Device.clip());
		String picture = Stands.upload(bea, "3", 0, Device.PICTURE);
		Host host = Host.loggedIn(ann);
		ActivityChatAnswer chat = Answering.openAnswerChat(host, qtid);
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.list_chat)).getRefreshableView();
		host.awaitChatLogin();
		try (Peer asker = new Peer(bea)) {
			Map<String, String> voice = Peer.question(qtid, "这首歌叫什么？", bea.uid);
			voice.put("voice", clip);
			voice.put("voice_length", "4");
			// The asker's local paths are sent along, but the clip is expected to be fetched by
			// its attuid into the app's voice directory.
			voice.put("local_voice_path", "/sdcard/asf/voice/x.amr");
			asker.send(ann, "[语音]", voice);
			// Two received rows: the question and the clip.
			host.until("the clip here", 10, () -> rows(host, qtid, "state='0'").size() == 2);
			Map<String, String> image = Peer.question(qtid, "这首歌叫什么？", bea.uid);
			image.put("image", picture);
			image.put("local_image_path", "/sdcard/asf/image/x.jpg");
			asker.send(ann, "[图片]", image);
			host.until("both here", 10, () -> rows(host, qtid, "state='0'").size() == 3);
		}

		// the clip comes down by itself and waits with a red dot
		String local = MainApplication.getInstance().getAppVoiceDirectory() + "/" + clip + ".amr";
		View[] shown = new View[1];
		host.until("the clip fetched, with its dot", 10, () -> {
			List<View> rows = Answering.onScreen(host, list);
			// Row 0 on screen is the question and row 1 is the clip; the red dot is read from the
			// laid-out row.
			shown[0] = rows.size() < 2 ? null : rows.get(1);
			return new File(local).length() > 0 && rows(host, qtid, "download='12'").size() == 1 && shown[0] != null
					&& shown[0].findViewById(R.id.iv_red_coin) != null
					&& shown[0].findViewById(R.id.iv_red_coin).getVisibility() == View.VISIBLE;
		});
		View clipRow = shown[0];
		assertEquals("4\"", text(clipRow, R.id.textView_seconds));
		// The 4000 ms media info lets the shadow player prepare the fetched file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(4000, 0));
		clipRow.findViewById(R.id.txt_chat_voice_left).performClick();
		// The list's adapter is a HeaderViewListAdapter; the ChatAdapterAnswer it wraps owns the
		// player.
		assertTrue(((ChatAdapterAnswer) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())
				.getMediaPlayer().isPlaying());
		assertEquals(View.GONE, clipRow.findViewById(R.id.iv_red_coin).getVisibility());
		// Playing hides the dot and changes the row's download value from '12' to '13'.
		assertEquals(1, rows(host, qtid, "download='13'").size());

		// the picture: a tap fetches it, the next shows it full screen, where it is saved
		String file = MainApplication.getInstance().getAppImageDirectory() + "/" + ann.uid + "_d_" + picture + ".jpg";
		// The first tap only fetches the picture, to a file named from Ann's uid and the attuid;
		// the wait compares its length with the source picture's.
		Answering.onScreen(host, list).get(2).findViewById(R.id.img_chat_image_left).performClick();
		host.until("the picture fetched", 10, () -> new File(file).length() == Device.PICTURE.length());
		// The second tap, with the file in place, opens the picture full screen.
		Answering.onScreen(host, list).get(2).findViewById(R.id.img_chat_image_left).performClick();
		Activity full = host.top(chat.ActivityStandardImage.class);
		assertEquals(file, full.getIntent().getStringExtra("image"));
		full.findViewById(R.id.img_donwload).performClick();
		assertEquals("图片成功保存到相册", ShadowToast.getTextOfLatestToast());
	}

	// helpers

	/** The visible page of the face panel. */
	static GridView facePage(ActivityChatAnswer chat) {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) chat.findViewById(R.id.face_pager);
		// Takes the child at the current item's index as the visible page.
		return (GridView) pager.getChildAt(pager.getCurrentItem());
	}

	/** The message with this body that the asker received. */
	static Message received(Host host, Peer peer, String body) {
		// Polls the Peer for a message with exactly this body, then looks it up once more to
		// return it.
		host.until("the asker to get " + body, 10, () -> peer.received(m -> m.getBody().equals(body)) != null);
		return peer.received(m -> m.getBody().equals(body));
	}

	/** How many messages of the question chat the server has archived. */
	static long archived(String qtid) {
		synchronized (Stands.backend().store) {
			// Counts the archived chats whose qid is this question, holding the store's lock while
			// streaming over them.
			return Stands.backend().store.chats.values().stream()
					.filter(c -> c.get("qid").getAsString().equals(qtid)).count();
		}
	}

	/** The text of a text bubble, left or right. */
	static String bubble(View row) {
		TextView left = (TextView) row.findViewById(R.id.txt_chat_msg_left);
		return (left != null ? left : (TextView) row.findViewById(R.id.txt_chat_msg_right)).getText().toString();
	}

	static String between(String s, String from, String to) {
		// Returns the text after the first from up to the next to; "<image>ab</image>" gives "ab".
		int a = s.indexOf(from) + from.length();
		return s.substring(a, s.indexOf(to, a));
	}

	/** The question's local chat rows that match, oldest first. */
	static List<Map<String, String>> rows(Host host, String qtid, String where) {
		List<Map<String, String>> rows = new ArrayList<>();
		// where is appended after qs_id=?, so it must be a valid SQL condition such as state='1'.
		// The rows are ordered by _id.
		try (Cursor c = host.app.getContentResolver().query(ChatProvider.CONTENT_URI_QUESTION, null,
				"qs_id=? AND " + where, new String[] {qtid}, "_id")) {
			while (c.moveToNext()) {
				Map<String, String> row = new HashMap<>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Every column is read as a string into a map keyed by the column's name.
					row.put(c.getColumnName(i), c.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
