/*
 * Checks what ChatAdapter's rows do with the messages Bob sends and with Ann's own messages in an
 * open chat. Each attachment is put on the backend with Stands.upload, and Bob's stanza refers to
 * it by the returned id. The tests then follow it through the message store, the row's views and
 * the activities that a tap opens. Store rows are found by a LIKE match on the body, and a
 * picture's local path is parsed back out of the stored body.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import personalCenter.ActivityCenterMine;
import personalCenter.ActivityCenterOthers;

import testsupport.AnnAndBob;
import testsupport.Device;
import testsupport.Stands;

/** What a chat does with its rows: received clips and pictures, copying, the avatars. */
@RunWith(RobolectricTestRunner.class)
public class ChatAdapterTest extends AnnAndBob {

	@Test
	public void aReceivedClipIsFetchedMarkedUnheardAndPlaysOnATap() throws Exception {
		File clip = Device.clip();
		// Uploaded as type "2" with a length of 3; the returned id is what the stanza's voice
		// element carries.
		String att = Stands.upload(bob.user, "2", 3, clip);
		Map<String, String> voice = new HashMap<>();
		voice.put("voice", att);
		voice.put("voice_length", "3");
		voice.put("local_voice_path", "/sdcard/AskSchoolFellow/voice/b.amr");
		// the chat is open and laid out when the clip comes: the row keeps the view it is fetched for
		ActivityChat chat = Chats.openFromNotification(host, bob, ann, "听听这首");
		host.run(300);
		bob.send(ann, "[语音]", voice);
		// The clip is fetched into the app's voice directory as <id>.amr, not to the
		// local_voice_path from Bob's stanza.
		File local = new File(MainApplication.getInstance().getAppVoiceDirectory(), att + ".amr");
		// The fetch is complete when the local file has the uploaded clip's length and the row
		// shows its red dot.
		host.until("the clip fetched", 10, () -> local.length() == clip.length()
				&& Chats.lastRowWith(chat, R.id.iv_red_coin).findViewById(R.id.iv_red_coin).getVisibility() == View.VISIBLE);
		// The row's download column is "12" after the fetch and "13" after the clip has played.
		assertEquals("12", row("%<voice>" + att + "<%").getAsString("download"));
		View row = Chats.lastRowWith(chat, R.id.txt_chat_voice_left);
		assertEquals("3\"", ((TextView) row.findViewById(R.id.textView_seconds)).getText().toString());

		// ShadowMediaPlayer needs media info registered for this path before the player can
		// prepare and start. The 3000 ms given matches the 3 second clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		row.findViewById(R.id.txt_chat_voice_left).performClick();

		// The adapter sits behind the list's HeaderViewListAdapter, so it is unwrapped to reach
		// the player it holds.
		MediaPlayer player = ((ChatAdapter) ((HeaderViewListAdapter) ((PullToRefreshListView) chat
				.findViewById(R.id.list_chat)).getRefreshableView().getAdapter()).getWrappedAdapter()).getMediaPlayer();
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(local.getPath()), shadowOf(player).getDataSource());
		assertEquals(View.GONE, row.findViewById(R.id.iv_red_coin).getVisibility());
		assertEquals("13", row("%<voice>" + att + "<%").getAsString("download"));
	}

	@Test
	public void aReceivedPictureIsFetchedOnATapShownFullScreenAndSaved() throws Exception {
		// A type "3" picture whose local_image_path is empty, so the row has nothing local to
		// show.
		String att = Stands.upload(bob.user, "3", 0, Device.PICTURE);
		Map<String, String> image = new HashMap<>();
		image.put("image", att);
		image.put("local_image_path", "");
		bob.send(ann, "[图片]", image);

		ActivityChat chat = Chats.openFromNotification(host, bob);
		ImageView picture = Chats.lastRowWith(chat, R.id.img_chat_image_left).findViewById(R.id.img_chat_image_left);
		// Until the picture is tapped, the row shows the imgclickload drawable instead of fetching
		// the picture.
		assertEquals(R.drawable.imgclickload, shadowOf(picture.getDrawable()).getCreatedFromResId());

		picture.performClick();

		// The fetch is complete once the stored body holds a non-empty local_image_path.
		host.until("the picture fetched", 10, () -> !local(row("%<image>" + att + "<%")).isEmpty());
		File file = new File(local(row("%<image>" + att + "<%")));
		assertEquals(Device.PICTURE.length(), file.length());
		host.run(200);
		// The row is looked up again after the fetch. This second tap opens the full-screen
		// activity with the local path as its image extra.
		Chats.lastRowWith(chat, R.id.img_chat_image_left).findViewById(R.id.img_chat_image_left).performClick();
		ActivityStandardImage full = host.top(ActivityStandardImage.class);
		assertEquals(file.getPath(), full.getIntent().getStringExtra("image"));

		full.findViewById(R.id.img_donwload).performClick();
		// The download button in the full-screen view saves the picture and confirms it with this
		// toast.
		assertEquals("图片成功保存到相册", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLongPressCopiesATextAndTheAvatarsOpenTheProfiles() throws Exception {
		ActivityChat chat = Chats.openFromNotification(host, bob, ann, "图书馆三楼见");
		View received = Chats.lastRowWith(chat, R.id.txt_chat_msg_left);

		// A long press opens a menu whose first item copies the message text to the clipboard.
		received.findViewById(R.id.txt_chat_msg_left).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("复制到剪贴板", shadowOf(menu).getItems()[0].toString());
		shadowOf(menu).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("图书馆三楼见", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Bob's avatar opens ActivityCenterOthers for Bob's uid, and going back returns to the
		// chat.
		received.findViewById(R.id.img_chat_photo_left).performClick();
		assertEquals(bob.user.uid, host.top(ActivityCenterOthers.class).getIntent().getStringExtra("uid"));
		host.back();
		ActivityChat again = host.top(ActivityChat.class);
		((TextView) again.findViewById(R.id.Editx_chat_text)).setText("好的");
		again.findViewById(R.id.btn_chat_sendmsg).performClick();
		// Ann's own avatar only appears once she has a sent row, so a text is sent first. host.top
		// then checks that tapping the avatar opened ActivityCenterMine.
		host.until("my text on screen", 10, () -> Chats.lastRowWith(again, R.id.img_chat_photo_right) != null);
		Chats.lastRowWith(again, R.id.img_chat_photo_right).findViewById(R.id.img_chat_photo_right).performClick();
		host.top(ActivityCenterMine.class);
	}

	private ContentValues row(String body) {
		List<ContentValues> rows = Chats.messages(host, "body LIKE ?", body);
		// The pattern must match exactly one row, so a duplicate or a missing message fails here.
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	/** The local path the row's body gives its picture ("" until fetched). */
	private static String local(ContentValues row) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<local_image_path>([^<]*)</local_image_path>")
				.matcher(row.getAsString("body"));
		// Returns an empty string both when the tag is missing and when it is empty.
		return m.find() ? m.group(1) : "";
	}
}
