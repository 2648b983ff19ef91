/*
 * Drives an open one-to-one chat from Ann's side through each way of sending, and checks every
 * result in three places: the stanza Bob's peer receives, the message rows read back from the
 * app's store, and the last row of the chat list. Uploaded media is also looked up in the
 * backend's attachment store, where uid must be Ann's and typeid must be "2" for a clip or "3" for
 * a picture. The record and release helpers fake holding the record button: they long-click it,
 * advance the main looper's clock, and then dispatch ACTION_UP at the centre of a target view. The
 * gallery and camera paths are driven by answering the external intents the host has captured.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AnnAndBob;
import testsupport.Device;
import testsupport.Peer;
import testsupport.Stands;

/** Sending in a one-to-one chat: text with faces, gif stickers, voice clips, pictures. */
@RunWith(RobolectricTestRunner.class)
public class ActivityChatTest extends AnnAndBob {

	/**
	 * Opened before each test; every test reads its views from this activity.
	 */
	private ActivityChat chat;

	@Before
	public void openChatWithBob() throws Exception {
		// Each test starts in the chat that Chats.openFromNotification opens for Bob's text "在吗".
		chat = Chats.openFromNotification(host, bob, ann, "在吗");
	}

	@Test
	public void aTextWithAFaceReachesTheOtherSideAndItsReceiptMarksItReceived() {
		EditText text = chat.findViewById(R.id.Editx_chat_text);
		text.setText("你好");
		// The cursor is moved to the end so that the face picked next is appended after the typed
		// text, which gives "你好[表情1]".
		text.setSelection(text.length());
		chat.findViewById(R.id.btn_switchFace).performClick();
		// Lets the face panel's posted work run before its visibility and its pager pages are
		// read.
		host.run(100);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.face_ll).getVisibility());
		ViewPager faces = chat.findViewById(R.id.face_pager);
		GridView firstPage = (GridView) faces.getChildAt(0);
		// Clicking position 0 of the first grid page inserts the first face's token at the cursor.
		firstPage.performItemClick(null, 0, 0);
		assertEquals("你好[表情1]", text.getText().toString());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_chat_sendmsg).getVisibility());

		chat.findViewById(R.id.btn_chat_sendmsg).performClick();

		host.until("Bob gets the text", 10, () -> bob.received(m -> m.getBody().equals("你好[表情1]")) != null);
		assertEquals("", text.getText().toString());
		// The receipt shows in the store when the sent row has both state and received set to '1'.
		// The body is matched with % on each side, so a body that holds more than the text still
		// matches.
		host.until("the receipt", 10,
				() -> !Chats.messages(host, "state='1' AND received='1' AND body LIKE ?", "%你好[表情1]%").isEmpty());
		View row = Chats.lastRowWith(chat, R.id.txt_chat_msg_right);
		assertEquals("你好[表情1]", ((TextView) row.findViewById(R.id.txt_chat_msg_right)).getText().toString());
	}

	@Test
	public void aGifStickerFromTheFaceBarIsSent() {
		chat.findViewById(R.id.btn_switchFace).performClick();
		RadioGroup bar = chat.findViewById(R.id.radioGroup_faceBar);
		// Tag "1" picks a tab of the face bar; the gif grid under that tab is read only after the
		// looper has run.
		bar.findViewWithTag("1").performClick();
		host.run(100);
		GridView gifs = chat.findViewById(R.id.gridview_gifList);
		gifs.performItemClick(null, 0, 0);

		host.until("Bob gets the sticker", 10, () -> bob.received(m -> m.getBody().equals("[动态表情]")) != null);
		// The stanza must carry the file name f1_0.gif for the first grid item. The stanza's XML
		// is passed as the assertion message, so a failure shows what was sent.
		assertTrue(xml(bob, "[动态表情]"), xml(bob, "[动态表情]").contains("<gif>f1_0.gif</gif>"));
		// Sending a sticker closes the face panel.
		assertEquals(View.GONE, chat.findViewById(R.id.face_ll).getVisibility());
		host.until("the sticker on screen", 10, () -> Chats.lastRowWith(chat, R.id.img_chat_gif_right) != null);
	}

	@Test
	public void aVoiceClipHeldForTwoSecondsIsUploadedAndSent() {
		chat.findViewById(R.id.btn_switch_voice).performClick();
		View record = chat.findViewById(R.id.btn_record);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_voice_btn).getVisibility());

		// A hold of 2500 ms on the device clock makes the timer read 2" and the stanza's
		// voice_length 2, so both count the whole seconds held.
		String clip = record(record, 2500);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.ly_amp).getVisibility());
		String shown = ((TextView) chat.findViewById(R.id.txt_time)).getText().toString();
		assertTrue(shown, shown.startsWith("2\""));
		// Releasing over the record button itself sends the clip.
		release(record, record);

		host.until("Bob gets the clip", 10, () -> bob.received(m -> m.getBody().equals("[语音]")) != null);
		String xml = xml(bob, "[语音]");
		assertTrue(xml, xml.contains("<voice_length>2</voice_length>"));
		// The <voice> element carries the backend's attachment id, and that id is the key used to
		// find the stored attachment.
		Matcher voice = Pattern.compile("<voice>(\\d+)</voice>").matcher(xml);
		assertTrue(xml, voice.find());
		BackendServer server = Stands.backend();
		synchronized (server.store) {
			JsonObject att = server.store.attachments.get(voice.group(1));
			assertEquals(ann.uid, att.get("uid").getAsString());
			assertEquals("2", att.get("typeid").getAsString());
		}
		// The recorded file stays on disk after it is sent.
		assertTrue(new File(clip).exists());
		// Exactly one sent row holds this attachment id, so the clip went out only once.
		List<ContentValues> sent = Chats.messages(host, "state='1' AND body LIKE ?", "%<voice>" + voice.group(1) + "<%");
		assertEquals(1, sent.size());
		host.until("the clip on screen", 10, () -> Chats.lastRowWith(chat, R.id.txt_chat_voice_right) != null);
		assertEquals("2\"", ((TextView) Chats.lastRowWith(chat, R.id.txt_chat_voice_right)
				.findViewById(R.id.textView_seconds)).getText().toString());
	}

	@Test
	public void aClipUnderTwoSecondsReleasedOverCancelOrTakenAwayIsNotSent() {
		chat.findViewById(R.id.btn_switch_voice).performClick();
		View record = chat.findViewById(R.id.btn_record);

		// A hold of 1000 ms is under the two seconds the test name sets, so releasing it deletes
		// the file and nothing is sent.
		String shortClip = record(record, 1000);
		release(record, record);
		assertFalse("a short clip is deleted", new File(shortClip).exists());

		String cancelled = record(record, 2500);
		// Releasing over btn_voice_delete_l cancels the clip. Its file stays on disk, but the
		// checks at the end show that it is never sent.
		release(record, chat.findViewById(R.id.btn_voice_delete_l));
		assertTrue(new File(cancelled).exists());

		// a gesture taken from the button (a call comes in), then a plain tap on it
		record(record, 2500);
		// ACTION_CANCEL ends the gesture and hides the amplitude panel. The release that follows
		// is then a plain tap, which must not send the clip from before the cancel.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertEquals(View.GONE, chat.findViewById(R.id.ly_amp).getVisibility());
		release(record, record);

		// Gives any send from the three attempts time to arrive. After that, Bob must have no
		// clip, no row may have state '1', and the backend must hold no type "2" attachment of
		// Ann's.
		host.run(1500);
		assertNull(bob.received(m -> m.getBody().equals("[语音]")));
		assertTrue(Chats.messages(host, "state='1'").isEmpty());
		List<JsonObject> clips = Stands.attachments(ann, "2");
		assertTrue(clips.toString(), clips.isEmpty());
	}

	@Test
	public void aPictureFromTheGalleryIsUploadedAndSent() throws Exception {
		chat.findViewById(R.id.btn_switch_add).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.linearlayout_sendOther).getVisibility());

		pickFromGallery();

		assertPictureSent();
	}

	@Test
	public void aPictureGoesOutWithoutAHeadPhotoButNotWhenTheServerRefusesItsUpload() throws Exception {
		// A user who never set a head photo (the login screen lets one in).
		host.prefs("personal", "headSmall", "");
		chat.findViewById(R.id.btn_switch_add).performClick();
		pickFromGallery();
		host.until("Bob gets the picture", 15, () -> bob.received(m -> m.getBody().equals("[图片]")) != null);
		// The sent row's download column is "3" once the upload has succeeded.
		assertEquals("3", Chats.messages(host, "state='1'").get(0).getAsString("download"));

		// The password changed elsewhere: the server refuses this session's upload.
		host.prefs("userinfo", "pwd", "changed-elsewhere");
		pickFromGallery();
		// The second picture gets its own state '1' row, taken here as index 1, whose download
		// column turns "4".
		host.until("the upload refused", 10, () -> Chats.messages(host, "state='1'").size() == 2
				&& "4".equals(Chats.messages(host, "state='1'").get(1).getAsString("download")));
		host.run(500);
		// Bob still has only the first picture, so the refused upload sends no stanza.
		assertEquals(1, bob.inbox.stream().filter(m -> "[图片]".equals(m.getBody())).count());
	}

	/** 图片, then a picture picked in the gallery. */
	private void pickFromGallery() throws Exception {
		chat.findViewById(R.id.btn_chat_send_img).performClick();
		host.run(50);
		// The tap starts an ACTION_PICK intent, which the host records rather than opening a
		// gallery.
		assertEquals(Intent.ACTION_PICK, host.external.get(0).intent.getAction());
		File picked = File.createTempFile("gallery", ".png");
		Device.photo(Uri.fromFile(picked));
		// Answers the captured pick with the picked file's uri as the intent data.
		host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	@Test
	public void aPhotoIsSentAfterTheCameraAndTheCropButNotWhenTheCameraIsCancelled() throws Exception {
		chat.findViewById(R.id.btn_switch_add).performClick();
		chat.findViewById(R.id.btn_chat_send_photo).performClick();
		host.run(50);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, host.external.get(0).intent.getAction());
		// A cancelled camera must not lead to a crop: no external intent is left queued and no row
		// is sent.
		host.answer(Activity.RESULT_CANCELED, null);
		host.run(300);
		assertTrue("no crop after a cancelled photo", host.external.isEmpty());
		assertTrue(Chats.messages(host, "state='1'").isEmpty());

		chat.findViewById(R.id.btn_chat_send_photo).performClick();
		host.run(50);
		// The camera intent names the uri the photo goes to. The test puts a photo there, and the
		// crop must then be started on that same uri.
		Uri output = host.external.get(0).intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Device.photo(output);
		host.answer(Activity.RESULT_OK, null);
		host.run(50);
		Intent crop = host.external.get(0).intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(output, crop.getData());
		// The crop is accepted with no result data, so the picture that is sent comes from the uri
		// the app chose.
		host.answer(Activity.RESULT_OK, null);

		assertPictureSent();
	}

	/** The picture's row uploads it, then the stanza with its attachment id goes to Bob. */
	private void assertPictureSent() {
		// The limit is longer than the text tests' because a picture needs an upload before the
		// stanza goes out.
		host.until("Bob gets the picture", 15, () -> bob.received(m -> m.getBody().equals("[图片]")) != null);
		Matcher image = Pattern.compile("<image>(\\d+)</image>").matcher(xml(bob, "[图片]"));
		assertTrue(xml(bob, "[图片]"), image.find());
		BackendServer server = Stands.backend();
		synchronized (server.store) {
			JsonObject att = server.store.attachments.get(image.group(1));
			assertEquals(ann.uid, att.get("uid").getAsString());
			assertEquals("3", att.get("typeid").getAsString());
		}
		List<ContentValues> rows = Chats.messages(host, "state='1'");
		// Exactly one state '1' row must exist, so this check only suits tests that send a single
		// picture.
		assertEquals(1, rows.size());
		assertEquals("3", rows.get(0).getAsString("download"));
		assertTrue(rows.get(0).getAsString("body"), rows.get(0).getAsString("body")
				.contains("<image>" + image.group(1) + "</image>"));
		assertTrue(Chats.lastRowWith(chat, R.id.img_chat_image_right) != null);
	}

	/** Holds the record button for the given time of the device's clock; returns the clip's path. */
	private String record(View record, long millis) {
		// The long click starts recording and sets chat.voicePath. The path is read right away so
		// that Device.clip can place a clip file there.
		record.performLongClick();
		String path = chat.voicePath;
		Device.clip(path);
		// Advancing the main looper's clock by millis drives the recording timer; for example,
		// 2500 moves it on by 2.5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return path;
	}

	/** Lifts the finger over the given view. */
	private void release(View record, View over) {
		// Runs pending main-thread work first so that the view positions read next are settled.
		host.run(50);
		int[] at = new int[2];
		over.getLocationOnScreen(at);
		// The finger lifts at the centre of over in screen coordinates: a view at 100, 400 that is
		// 80 by 60 gives 140, 430. Where the finger lifts decides whether the clip is sent or
		// cancelled.
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + over.getWidth() / 2f,
				at[1] + over.getHeight() / 2f, 0);
		record.dispatchTouchEvent(up);
		host.run(50);
	}

	private static String xml(Peer peer, String body) {
		Message m = peer.received(x -> x.getBody().equals(body));
		// Returns an empty string when Bob has no such message, so the result can serve directly
		// as an assertion message.
		return m == null ? "" : m.toXML().toString();
	}
}
