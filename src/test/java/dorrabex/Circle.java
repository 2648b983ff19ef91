package dorrabex;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import testsupport.Device;
import testsupport.Host;
import testsupport.Stands;

/** Steps the circle's tests share: posts made on the backend, the feed and its rows. */
final class Circle {

	private Circle() {
	}

	/** Starts the app for the user, logged in, and puts the device at the campus. */
	static Host loggedIn(Stands.User user) {
		Host host = Host.loggedIn(user);
		Device.locate(31.2304, 121.4737);
		return host;
	}

	/** A post the user makes on the backend; returns its nid. */
	static String post(Stands.User user, String text, String... attuids) {
		JsonObject body = new JsonObject();
		body.addProperty("ncontent", text);
		body.addProperty("attidstr", String.join(",", attuids));
		return Stands.call(user, "miniblog/addblog.php", body).getAsJsonObject("body").get("nid").getAsString();
	}

	/** A picture the user uploads for a post (typeid 5); returns its attuid. */
	static String picture(Stands.User user) {
		return Stands.upload(user, "5", 0, Device.PICTURE);
	}

	/** A voice clip of the given seconds the user uploads for a post (typeid 6); returns its attuid. */
	static String voice(Stands.User user, int seconds) {
		return Stands.upload(user, "6", seconds, Device.clip());
	}

	/** Likes a post as the user, on the backend. */
	static void like(Stands.User user, String nid) {
		JsonObject body = new JsonObject();
		body.addProperty("nid", nid);
		Stands.call(user, "miniblog/addLike.php", body);
	}

	/** Comments on a post as the user, on the backend. */
	static void comment(Stands.User user, String nid, String text) {
		JsonObject body = new JsonObject();
		body.addProperty("nid", nid);
		body.addProperty("fcontent", text);
		Stands.call(user, "miniblog/addFallowEx.php", body);
	}

	/** Opens the circle from the main screen's discover page and waits for its first list. */
	static ActivityDorraBex openFeed(Host host) {
		host.tapOnMain(R.id.rd_main_tb_discover, R.id.btn_circle_fellow);
		ActivityDorraBex feed = host.top(ActivityDorraBex.class);
		host.until("the feed", 10, () -> posts(list(feed)).size() > 0);
		return feed;
	}

	static PullToRefreshListView pull(ActivityDorraBex feed) {
		return (PullToRefreshListView) feed.findViewById(R.id.pull_refresh_list_dorrabex);
	}

	static ListView list(ActivityDorraBex feed) {
		return pull(feed).getRefreshableView();
	}

	/** The posts the list shows, top first. */
	static List<JsonObject> posts(ListView list) {
		List<JsonObject> found = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof JsonObject) {
				found.add((JsonObject) adapter.getItem(i));
			}
		}
		return found;
	}

	/** The texts of the posts the list shows, top first. */
	static List<String> texts(ListView list) {
		List<String> found = new ArrayList<>();
		for (JsonObject post : posts(list)) {
			found.add(post.getAsJsonObject("personArry").get("ncontent").getAsString());
		}
		return found;
	}

	/** The list position of the post, or -1. */
	static int position(ListView list, String nid) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof JsonObject
					&& nid.equals(((JsonObject) item).getAsJsonObject("personArry").get("nid").getAsString())) {
				return i;
			}
		}
		return -1;
	}

	/** The post's row as the list binds it, for reading and pressing its views. */
	static View row(ListView list, String nid) {
		int position = position(list, nid);
		if (position < 0) {
			throw new AssertionError("post " + nid + " not in the list");
		}
		return list.getAdapter().getView(position, null, list);
	}

	/** Chooses an entry of the title menu (我的学友圈, 我评论的, 我赞的, 学友圈). */
	static void menu(Host host, ActivityDorraBex feed, int entry) {
		feed.findViewById(R.id.ll_title).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(entry).performClick();
		host.run(50);
	}
}
