package answer;

import static org.robolectric.Shadows.shadowOf;

import activityMain.ActivityMain;

import answer.chat.ActivityChatAnswer;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.Host;
import testsupport.Stands;

/**
 * What the answer tests share: questions asked and answered on the backend as the asker's app
 * does, and the way from the question hall of the main screen to a question and its answer chat.
 */
public final class Answering {

	/** A small picture, as a camera or the gallery gives one. */
	public static final File PICTURE = new File("src/main/res/drawable/defaultman.png");

	private Answering() {
	}

	/** A short voice clip (an AMR header and silence), as the recorder writes one. */
	public static File clip() {
		File clip = new File("target/answer-clip.amr");
		try {
			byte[] data = new byte[6 + 32 * 13];
			System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 6);
			Files.write(clip.toPath(), data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return clip;
	}

	/** Asks a question as the asker's app does (askQuestion_ex.php) and returns its qtID. */
	public static String ask(Stands.User asker, String text, JsonArray imgs, String voice, String... tagIds) {
		JsonObject args = flat(asker);
		args.addProperty("akContent", text);
		JsonArray list = new JsonArray();
		for (int i = 0; imgs != null && i < imgs.size(); i++) {
			JsonObject img = new JsonObject();
			img.addProperty("attID", imgs.get(i).getAsString());
			list.add(img);
		}
		args.add("akImgList", list);
		JsonObject askVoice = new JsonObject();
		if (voice != null) {
			askVoice.addProperty("attID", voice);
		}
		args.add("askVoice", askVoice);
		args.addProperty("price", "0");
		JsonArray tags = new JsonArray();
		for (String tid : tagIds) {
			JsonObject tag = new JsonObject();
			tag.addProperty("tagid", tid);
			tags.add(tag);
		}
		args.add("askTags", tags);
		JsonObject reply = Stands.post("askQuestion_ex.php", "args", args);
		return reply.getAsJsonObject("body").getAsJsonObject("question").get("qtID").getAsString();
	}

	/** Uploads a file as the user's app does; typeid 3 is a picture, 2 a voice clip. */
	public static String upload(Stands.User user, String typeid, int seconds, File file) {
		JsonObject body = new JsonObject();
		body.addProperty("typeid", typeid);
		body.addProperty("videolong", seconds);
		return Stands.upload(user, body, file);
	}

	/** A text answer through answer.php, which the server lists as that user's answer. */
	public static void answer(Stands.User who, String qtid, String text) {
		JsonObject args = flat(who);
		args.addProperty("qtid", qtid);
		args.addProperty("asContent", text);
		Stands.post("answer.php", "args", args);
	}

	private static JsonObject flat(Stands.User user) {
		JsonObject args = new JsonObject();
		args.addProperty("uid", user.uid);
		args.addProperty("uname", user.phone);
		args.addProperty("steganogram", user.pwd);
		args.addProperty("guid", user.uguid);
		return args;
	}

	/** Taps the question's row in the hall of the main screen (推荐), once the hall shows it. */
	public static void openFromHall(Host host, String qtid) {
		ActivityMain main = host.top(ActivityMain.class);
		int[] row = {-1};
		host.until("question " + qtid + " in the hall", 10, () -> {
			PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.pull_refresh_list_index);
			row[0] = list == null ? -1 : position(list.getRefreshableView(), qtid);
			return row[0] >= 0;
		});
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list_index)).getRefreshableView();
		list.performItemClick(null, row[0], list.getItemIdAtPosition(row[0]));
	}

	/**
	 * The answer chat with the asker, as the answerer opens it: the hall, the question, 回答; once
	 * the first page of its history has come (the list then keeps to its bottom).
	 */
	public static ActivityChatAnswer openAnswerChat(Host host, String qtid) {
		openFromHall(host, qtid);
		ActivityAnswerReplyShow show = host.top(ActivityAnswerReplyShow.class);
		View answer = show.findViewById(R.id.rl_answer);
		host.until("the question to load", 10, answer::isClickable);
		answer.performClick();
		ActivityChatAnswer chat = host.top(ActivityChatAnswer.class);
		waitForHistory(host, chat);
		return chat;
	}

	/** Waits for the first page of the chat's history. */
	public static void waitForHistory(Host host, ActivityChatAnswer chat) {
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.list_chat)).getRefreshableView();
		host.until("the chat's history", 10, list::isStackFromBottom);
	}

	/** The position of the row whose JSON has this qtID, or -1. */
	public static int position(ListView list, String qtid) {
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount()
				- list.getFooterViewsCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof JsonObject && qtid.equals(((JsonObject) item).get("qtID").getAsString())) {
				return i;
			}
		}
		return -1;
	}

	/** The rows the list draws for its data, headers and footers left out. */
	public static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount()
				- list.getFooterViewsCount(); i++) {
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	/**
	 * The data rows the list shows on screen, as it laid them out (after a frame's time), headers
	 * and footers left out.
	 */
	public static List<View> onScreen(Host host, ListView list) {
		later(host, 50);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			int position = list.getFirstVisiblePosition() + i;
			if (position >= list.getHeaderViewsCount() && position < list.getCount() - list.getFooterViewsCount()) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	/** Lets the given time pass on the app's clock (its delayed messages run). */
	public static void later(Host host, long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run(50);
	}
}
