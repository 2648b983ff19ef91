package chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;

import com.app.askschoolfellow.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import db.ChatProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Shadows;

import testsupport.Host;
import testsupport.Peer;
import testsupport.Stands;

/** What the chat tests share: the way into a chat, its rows on screen and in the local db. */
public final class Chats {

	private Chats() {
	}

	/** The notifications the chat service shows. */
	public static List<Notification> notifications(Host host) {
		NotificationManager nm = (NotificationManager) host.service().getSystemService(Context.NOTIFICATION_SERVICE);
		return Shadows.shadowOf(nm).getAllNotifications();
	}

	/** Waits for the notification of the sender with this nickname and returns it. */
	public static Notification notificationOf(Host host, String sender) {
		host.until("a notification from " + sender, 10, () -> find(host, sender) != null);
		return find(host, sender);
	}

	private static Notification find(Host host, String sender) {
		for (Notification n : notifications(host)) {
			if (sender.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				return n;
			}
		}
		return null;
	}

	/** The peer writes, the user taps the notification: the chat with the peer opens. */
	public static ActivityChat openFromNotification(Host host, Peer peer, Stands.User me, String text)
			throws Exception {
		peer.send(me, text, Collections.emptyMap());
		return openFromNotification(host, peer);
	}

	/** The user taps the notification of the peer's messages: the chat with the peer opens. */
	public static ActivityChat openFromNotification(Host host, Peer peer) throws Exception {
		notificationOf(host, peer.user.name).contentIntent.send();
		ActivityChat chat = host.top(ActivityChat.class);
		host.until("the message on screen", 10, () -> !rows(chat).isEmpty());
		return chat;
	}

	/** The chat's rows on screen (the list's own header left out). */
	public static List<View> rows(ActivityChat chat) {
		return rows(((PullToRefreshListView) chat.findViewById(R.id.list_chat)).getRefreshableView());
	}

	/** The list's rows on screen, its header left out. */
	public static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getFirstVisiblePosition() + i >= list.getHeaderViewsCount()) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	/** The last row on screen that holds a view with this id. */
	public static View lastRowWith(ActivityChat chat, int id) {
		View found = null;
		for (View row : rows(chat)) {
			if (row.findViewById(id) != null) {
				found = row;
			}
		}
		return found;
	}

	/** Rows of tb_message that match, oldest first. */
	public static List<ContentValues> messages(Host host, String selection, String... args) {
		List<ContentValues> rows = new ArrayList<>();
		try (Cursor c = host.app.getContentResolver().query(ChatProvider.CONTENT_URI, null, selection, args, null)) {
			while (c.moveToNext()) {
				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, row);
				rows.add(row);
			}
		}
		return rows;
	}
}
