package fragmentIndex;

import static org.robolectric.Shadows.shadowOf;

import activityMain.ActivityMain;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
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

import org.robolectric.shadows.ShadowActivity.IntentForResult;

import testsupport.Host;
import testsupport.Stands;

/** What the question hall's tests share: questions asked on the backend, and the hall's lists. */
final class Hall {

	private Hall() {
	}

	/** A picture as the gallery gives one. */
	static File picture(String name) {
		return new File("src/main/res/drawable/" + name + ".png");
	}

	/** A short voice clip (an AMR header and silence), as the recorder writes one. */
	static File clip() {
		File clip = new File("target/hall-clip.amr");
		try {
			byte[] data = new byte[6 + 32 * 13];
			System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 6);
			Files.write(clip.toPath(), data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return clip;
	}

	/** Uploads a question picture and returns its attuid. */
	static String upload(Stands.User user, File picture) {
		JsonObject body = new JsonObject();
		body.addProperty("typeid", 5);
		body.addProperty("videolong", 0);
		return Stands.upload(user, body, picture);
	}

	/** Uploads a question's voice clip of the given seconds and returns its attuid. */
	static String uploadVoice(Stands.User user, int seconds) {
		JsonObject body = new JsonObject();
		body.addProperty("typeid", 22);
		body.addProperty("videolong", seconds);
		return Stands.upload(user, body, clip());
	}

	/** Asks a question as the asker's app does (askQuestion_ex.php) and returns its qtID. */
	static String ask(Stands.User asker, String text, String[] imgs, String voice, String... tagIds) {
		JsonObject args = new JsonObject();
		args.add("validator", asker.validator());
		args.addProperty("akContent", text);
		JsonArray list = new JsonArray();
		for (String img : imgs) {
			JsonObject o = new JsonObject();
			o.addProperty("attID", img);
			list.add(o);
		}
		args.add("akImgList", list);
		JsonObject askVoice = new JsonObject();
		if (voice != null) {
			askVoice.addProperty("attID", voice);
		}
		args.add("askVoice", askVoice);
		JsonArray tags = new JsonArray();
		for (String tid : tagIds) {
			JsonObject o = new JsonObject();
			o.addProperty("tagid", tid);
			tags.add(o);
		}
		args.add("askTags", tags);
		return Stands.post("askQuestion_ex.php", "args", args).getAsJsonObject("body").getAsJsonObject("question")
				.get("qtID").getAsString();
	}

	/** The hall's page for a tab, once its view exists. */
	static FragmentQuestionItem tab(Host host, int position) {
		ViewPager pager = (ViewPager) host.top(ActivityMain.class).findViewById(R.id.viewPager_question);
		pager.setCurrentItem(position);
		FragmentQuestionItem page = (FragmentQuestionItem) ((QuestionPagerAdapter) pager.getAdapter()).getItem(position);
		host.until("tab " + position, 5, () -> page.getView() != null);
		return page;
	}

	static PullToRefreshListView refreshable(FragmentQuestionItem page) {
		return (PullToRefreshListView) page.getView().findViewById(R.id.pull_refresh_list_index);
	}

	static ListView list(FragmentQuestionItem page) {
		return refreshable(page).getRefreshableView();
	}

	/** How many questions the list holds. */
	static int count(FragmentQuestionItem page) {
		ListView list = list(page);
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The i-th question of the list (the list's own header row comes first). */
	static JsonObject question(FragmentQuestionItem page, int i) {
		ListView list = list(page);
		return (JsonObject) list.getItemAtPosition(list.getHeaderViewsCount() + i);
	}

	/** Waits until the list shows the question, and returns its row as laid out on screen. */
	static View row(Host host, FragmentQuestionItem page, String qtID) {
		ListView list = list(page);
		int[] at = { -1 };
		host.until("question " + qtID + " in the hall", 10, () -> {
			for (int i = 0; i < count(page); i++) {
				if (qtID.equals(question(page, i).get("qtID").getAsString())) {
					at[0] = list.getHeaderViewsCount() + i;
				}
			}
			return at[0] >= 0;
		});
		list.setSelection(at[0]);
		host.until("row of " + qtID + " laid out", 5, () -> list.getFirstVisiblePosition() <= at[0]
				&& at[0] <= list.getLastVisiblePosition());
		return list.getChildAt(at[0] - list.getFirstVisiblePosition());
	}

	/**
	 * The screen the app asked Android for since the last call, taken here so the hall stays on
	 * top; waits for it while only the main looper runs.
	 */
	static Intent started(Host host, Class<? extends Activity> screen) {
		Stands.until(screen.getSimpleName() + " asked for", 10,
				() -> shadowOf(host.app).peekNextStartedActivityForResult() != null);
		IntentForResult next = shadowOf(host.app).getNextStartedActivityForResult();
		if (!screen.getName().equals(next.intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + screen.getName() + " but the app opened " + next.intent.getComponent());
		}
		return next.intent;
	}
}
