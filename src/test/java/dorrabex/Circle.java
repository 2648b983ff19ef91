package dorrabex;

import static org.robolectric.Shadows.shadowOf;

import activityMain.ActivityMain;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import testsupport.Host;
import testsupport.Stands;

/** Steps the circle's tests share: posts made on the backend, the feed and its rows. */
final class Circle {

	private Circle() {
	}

	/** Puts the device at the campus, as its location provider would report. */
	static void locate(Host host) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2304);
		here.setLongitude(121.4737);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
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
		JsonObject body = new JsonObject();
		body.addProperty("typeid", "5");
		body.addProperty("videolong", 0);
		return Stands.upload(user, body, new File("src/main/res/drawable/defaultman.png"));
	}

	/** A voice clip of the given seconds the user uploads for a post (typeid 6); returns its attuid. */
	static String voice(Stands.User user, int seconds) throws IOException {
		File clip = File.createTempFile("clip", ".amr");
		clip.deleteOnExit();
		amr(clip);
		JsonObject body = new JsonObject();
		body.addProperty("typeid", "6");
		body.addProperty("videolong", seconds);
		return Stands.upload(user, body, clip);
	}

	/** Writes a short AMR file, as the microphone would. */
	static void amr(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("#!AMR\n".getBytes("US-ASCII"));
			out.write(new byte[320]);
		}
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
		ActivityMain main = host.top(ActivityMain.class);
		main.findViewById(R.id.rd_main_tb_discover).performClick();
		host.run(50);
		main.findViewById(R.id.btn_circle_fellow).performClick();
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

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Chooses an entry of the title menu (我的学友圈, 我评论的, 我赞的, 学友圈). */
	static void menu(Host host, ActivityDorraBex feed, int entry) {
		feed.findViewById(R.id.ll_title).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(entry).performClick();
		host.run(50);
	}
}
