/*
 * Tests of the chat service on the receiving side, run with Ann's app as host and Bob as a peer
 * from AnnAndBob. Before each test, the service must finish its chat login. Peers send messages,
 * and the backend triggers follow and like notices. The tests then read what the service stored
 * through the ChatProvider content URIs, using rows, which copies every matching row in _id order.
 * Notifications are read through the Chats helpers. Settings are changed by tapping through the
 * settings screens. The last test closes the service's socket and watches it log in again.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.RadioGroup;
import android.widget.TextView;

import activityMain.ActivityMain;

import chat.ActivityChat;
import chat.Chats;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import db.ChatProvider;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import systemsettings.ActivityMsgInform;
import systemsettings.ActivitySettings;

import testsupport.AnnAndBob;
import testsupport.Peer;
import testsupport.Stands;

/** Receiving: what the chat service stores and shows, and its login again after a drop. */
@RunWith(RobolectricTestRunner.class)
public class AsfServiceTest extends AnnAndBob {

	@Before
	public void chatLogin() {
		// The service has to be logged in before any peer sends, so that what is sent reaches this
		// app.
		host.awaitChatLogin();
	}

	@Test
	public void everyKindOfMessageIsStoredWhereItsScreensReadIt() throws Exception {
		Stands.User cat = Stands.user("Cat", "2");
		// Four chat messages (text with an emoticon, gif, voice and image) followed by a question
		// push; map turns the key/value pairs into the message's extra fields.
		bob.send(ann, "早[表情1]", Collections.emptyMap());
		bob.send(ann, "[动态表情]", map("gif", "f2_1.gif"));
		bob.send(ann, "[语音]", map("voice", "5", "voice_length", "4", "local_voice_path", "/sdcard/b.amr"));
		bob.send(ann, "[图片]", map("image", "6", "local_image_path", ""));
		bob.send(ann, "哪本书好？", map("question_id", "77", "question_content", "哪本书好？", "question_uid", bob.user.uid,
				"isquestion_push", "1"));
		// Cat following Ann yields a system notice, which is stored under hi_id 10000.
		Stands.follow(cat, ann);
		JsonObject blog = new JsonObject();
		blog.addProperty("ncontent", "今天去爬山");
		// Ann posts a blog and takes its nid from the reply's body, so Cat's like can point to it.
		String nid = Stands.call(ann, "miniblog/addblog.php", blog).getAsJsonObject("body").get("nid").getAsString();
		JsonObject like = new JsonObject();
		like.addProperty("nid", nid);
		Stands.call(cat, "miniblog/addLike.php", like);

		// Waits up to 15 s. The question is not among Bob's four chat rows, because it goes to the
		// question table; the like goes to the unread circle table.
		host.until("all stored", 15, () -> rows(ChatProvider.CONTENT_URI, "hi_id=?", bob.user.uid).size() == 4
				&& rows(ChatProvider.CONTENT_URI, "hi_id='10000'").size() == 1
				&& rows(ChatProvider.CONTENT_URI_QUESTION, "hi_id=?", bob.user.uid).size() == 1
				&& rows(ChatProvider.CONTENT_URI_UNREAD_CIRCLE, null).size() == 1);

		// Rows come back in _id order, which is the order the messages were sent.
		List<ContentValues> chat = rows(ChatProvider.CONTENT_URI, "hi_id=?", bob.user.uid);
		for (ContentValues row : chat) {
			// Incoming rows start with state and read_state "0", and carry the sender's name and
			// head.
			assertEquals("0", row.getAsString("state"));
			assertEquals("0", row.getAsString("read_state"));
			assertEquals("Bob", row.getAsString("name"));
			assertEquals(bob.head, row.getAsString("uhead"));
		}
		assertTrue(chat.get(0).getAsString("body"), chat.get(0).getAsString("body").contains("<body>早[表情1]</body>"));
		assertTrue(chat.get(1).getAsString("body").contains("<gif>f2_1.gif</gif>"));
		// The voice row gets download "11".
		assertEquals("11", chat.get(2).getAsString("download"));
		assertTrue(chat.get(2).getAsString("body").contains("<voice>5</voice>"));
		assertTrue(chat.get(3).getAsString("body"), chat.get(3).getAsString("body")
				.contains("<image>6</image>") && chat.get(3).getAsString("body").contains("<local_image_path></local_image_path>"));

		ContentValues question = rows(ChatProvider.CONTENT_URI_QUESTION, "hi_id=?", bob.user.uid).get(0);
		assertEquals("77", question.getAsString("qs_id"));
		assertEquals(bob.user.uid, question.getAsString("qs_uid"));
		assertEquals("1", question.getAsString("qs_push"));
		assertEquals(1, rows(ChatProvider.CONTENT_URI_QUESTION_INFORMATION, "qs_id='77'").size());

		String notice = rows(ChatProvider.CONTENT_URI, "hi_id='10000'").get(0).getAsString("body");
		// The notice's Routing element has type '0', and its from attribute starts with Cat's uid.
		assertTrue(notice, notice.matches("(?s).*<Routing[^>]* type='0'.*") && notice.matches("(?s).*<Routing[^>]* from='" + cat.uid + "@.*"));

		ContentValues liked = rows(ChatProvider.CONTENT_URI_UNREAD_CIRCLE, null).get(0);
		// The like is stored under hi_id 10003 with the blog's nid, circle type "0" and Cat as the
		// person.
		assertEquals("10003", liked.getAsString("hi_id"));
		assertEquals(nid, liked.getAsString("circle_id"));
		assertEquals("0", liked.getAsString("circle_type"));
		assertEquals(cat.uid, liked.getAsString("circle_pid"));
	}

	@Test
	public void eachSendersNotificationOpensThatSendersChat() throws Exception {
		// try-with-resources closes Cat's peer connection when the test ends.
		try (Peer cat = new Peer(Stands.user("Cat", "2"))) {
			bob.send(ann, "我是Bob", Collections.emptyMap());
			// Bob's notification exists before Cat sends, so the two senders' notifications are
			// built one after the other.
			Chats.notificationOf(host, "Bob");
			cat.send(ann, "我是Cat", Collections.emptyMap());
			Notification fromCat = Chats.notificationOf(host, "Cat");
			bob.send(ann, "还在吗", Collections.emptyMap());
			// number counts the sender's messages, so it reaches 2 after Bob's second message.
			host.until("Bob's second message", 10, () -> Chats.notificationOf(host, "Bob").number == 2);
			Notification fromBob = Chats.notificationOf(host, "Bob");
			// There is one notification per sender, not one per message.
			assertEquals(2, Chats.notifications(host).size());
			assertEquals("还在吗", fromBob.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

			// Each notification opens the chat titled with its own sender; Cat's is checked after
			// going back from Bob's.
			fromBob.contentIntent.send();
			ActivityChat chat = host.top(ActivityChat.class);
			assertEquals("Bob", ((TextView) chat.findViewById(R.id.txt_titile)).getText().toString());
			host.back();
			fromCat.contentIntent.send();
			host.until("Cat's chat", 10, () -> host.top() instanceof ActivityChat
					&& "Cat".contentEquals(((TextView) host.top().findViewById(R.id.txt_titile)).getText()));
		}
	}

	@Test
	public void soundAndVibrationFollowTheMessageSettings() throws Exception {
		bob.send(ann, "第一条", Collections.emptyMap());
		Notification first = Chats.notificationOf(host, "Bob");
		// With default settings the notification carries the default sound, and the phone vibrates
		// for 400 ms.
		assertEquals(Notification.DEFAULT_SOUND, first.defaults & Notification.DEFAULT_SOUND);
		Vibrator vibrator = (Vibrator) host.service().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(400, shadowOf(vibrator).getMilliseconds());

		ActivityMain main = host.top(ActivityMain.class);
		((RadioGroup) main.findViewById(R.id.rg_main)).check(R.id.rd_main_tb_mine);
		// Checks the mine tab and runs the looper for 100 ms, so the tab's content exists before
		// btn_setting is tapped.
		host.run(100);
		main.findViewById(R.id.btn_setting).performClick();
		host.top(ActivitySettings.class).findViewById(R.id.btn_msg_inform).performClick();
		ActivityMsgInform settings = host.top(ActivityMsgInform.class);
		// Turns sound and vibration off, then resets the vibrator so the earlier 400 ms is not
		// counted.
		settings.findViewById(R.id.btn_sound).performClick();
		settings.findViewById(R.id.btn_vibrate).performClick();
		ShadowVibrator.reset();

		bob.send(ann, "第二条", Collections.emptyMap());
		host.until("the second notification", 10,
				() -> "第二条".contentEquals(Chats.notificationOf(host, "Bob").extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(0, Chats.notificationOf(host, "Bob").defaults & Notification.DEFAULT_SOUND);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void afterTheConnectionDropsItLogsInAgainAndWhatWasSentMeanwhileArrives() throws Exception {
		ActivityChat chat = Chats.openFromNotification(host, bob, ann, "你好");
		// Closes the socket under the service's current connection, which makes the service notice
		// a drop.
		Object connection = ReflectionHelpers.getField(host.service(), "mConnection");
		((Socket) ReflectionHelpers.getField(connection, "socket")).close();
		host.until("the drop noticed", 10, () -> !host.service().isAuthenticated());

		((TextView) chat.findViewById(R.id.Editx_chat_text)).setText("刚才断线了");
		chat.findViewById(R.id.btn_chat_sendmsg).performClick();
		// Sending while disconnected only shows this toast.
		assertEquals("没有可连接的网络", ShadowToast.getTextOfLatestToast());
		// Bob sends while Ann is offline; the message must still be stored once she is logged in
		// again.
		bob.send(ann, "你掉线时发的", Collections.emptyMap());

		host.until("logged in again", 15, () -> host.service().isAuthenticated());
		host.until("Bob's message", 10, () -> !rows(ChatProvider.CONTENT_URI, "body LIKE ?", "%你掉线时发的%").isEmpty());
		// Ann's message typed during the drop reaches Bob after the re-login, and Bob's receipt
		// marks her row received='1'.
		host.until("Ann's message", 10, () -> bob.received(m -> m.getBody().equals("刚才断线了")) != null);
		host.until("its receipt", 10,
				() -> !rows(ChatProvider.CONTENT_URI, "received='1' AND body LIKE ?", "%刚才断线了%").isEmpty());
		// Logging in again made a new connection object.
		assertNotEquals(connection, ReflectionHelpers.getField(host.service(), "mConnection"));
	}

	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<>();
		// Reads the arguments as key/value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	private List<ContentValues> rows(Uri uri, String selection, String... args) {
		List<ContentValues> rows = new ArrayList<>();
		// Asks for all columns, sorted by _id ascending; a null selection returns every row, and
		// try-with-resources closes the cursor.
		try (Cursor c = host.app.getContentResolver().query(uri, null, selection, args, "_id ASC")) {
			while (c.moveToNext()) {
				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, row);
				rows.add(row);
			}
		}
		return rows;
	}
}
