/*
 * Robolectric tests of the question screen reached from the hall. The first test checks the
 * asker's name, text, pictures, tags, voice length, answer count and answer rows, and what a tap
 * on a picture, the clip, an answer row or the answer button opens. The other two tests pull to
 * reload: once after an answer arrives, and once after the question is deleted. The static helpers
 * find answer rows by the uid in each row's JSON, and read the placeholder's hint and the header's
 * loading text.
 */
package answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static testsupport.Host.text;

import activityViewPager.ActivityViewPager;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import answer.chat.ActivityChatAnswer;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dallazo.ActivityDallaZoChat;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import testsupport.Device;
import testsupport.Host;
import testsupport.Stands;

@RunWith(RobolectricTestRunner.class)
public class ActivityAnswerReplyShowTest {

	@Test
	public void showsTheQuestionWithItsAnswersAndOpensPicturesVoiceExchangeAndAnswerChat() {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		Stands.User cid = Stands.user("Cid", "1");
		// Pictures are uploaded with type "3" and length 0, and the clip with type "2" and length
		// 7. Each call returns the attuid that the question refers to.
		String[] imgs = { Stands.upload(bea, "3", 0, Device.PICTURE), Stands.upload(bea, "3", 0, Device.PICTURE) };
		String voice = Stands.upload(bea, "2", 7, Device.clip());
		// "101" is the tag code whose label is asserted below.
		String qtid = Stands.ask(bea, "哪里能借到微积分教材？", imgs, voice, "101");
		Stands.answer(cid, qtid, "图书馆三楼");

		Host host = Host.loggedIn(ann);
		Answering.openFromHall(host, qtid);
		ActivityAnswerReplyShow show = host.top(ActivityAnswerReplyShow.class);
		host.until("the question", 10, () -> text(show, R.id.tv_nameofask).equals("Bea"));
		assertEquals("问：哪里能借到微积分教材？", text(show, R.id.tv_contentofask));
		ImageView clock = (ImageView) show.findViewById(R.id.iv_time);
		assertEquals(View.VISIBLE, clock.getVisibility());
		assertNotNull(clock.getDrawable());
		LinearLayout pictures = (LinearLayout) show.findViewById(R.id.ll_picture_1);
		// One child view per uploaded picture, so two here.
		assertEquals(2, pictures.getChildCount());
		assertEquals("外语", ((TextView) ((LinearLayout) show.findViewById(R.id.ll_tag)).getChildAt(0)
				.findViewById(R.id.item_tv_ask_tag)).getText().toString());
		assertEquals("7", text(show, R.id.tv_voice_length));
		assertEquals("1人回答", text(show, R.id.tv_num_answer));
		ListView answers = answers(show);
		// The answer row is found by uid rather than by index, because the list may also hold the
		// placeholder row.
		View cidRow = row(answers, cid.uid);
		assertEquals("Cid", ((TextView) cidRow.findViewById(R.id.tv_nameofask)).getText().toString());
		assertEquals("图书馆三楼", ((TextView) cidRow.findViewById(R.id.tv_answer_content)).getText().toString());

		// a picture full screen
		pictures.getChildAt(1).performClick();
		ActivityViewPager pager = host.top(ActivityViewPager.class);
		// The second thumbnail (index 1) opens the pager at position 1, with every image passed as
		// a JSON array whose entries carry attuid.
		assertEquals(1, pager.getIntent().getIntExtra("position", -1));
		assertEquals(imgs[1], new JsonParser().parse(pager.getIntent().getStringExtra("images"))
				.getAsJsonArray().get(1).getAsJsonObject().get("attuid").getAsString());
		host.back();

		// the voice clip: fetched by its attuid, then played
		String clip = MainApplication.getInstance().getAppVoiceDirectory() + "/" + voice;
		// Robolectric's media player must be given media info for a data source before it can
		// prepare it; 7000 ms matches the 7-second clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(7000, 0));
		host.top(ActivityAnswerReplyShow.class).findViewById(R.id.iv_voice).performClick();
		ImageView playing = (ImageView) show.findViewById(R.id.iv_voice_play);
		host.until("the clip playing", 10, () -> ((AnimationDrawable) playing.getBackground()).isRunning());
		// The fetched clip must have the same length as the server's stored file, which the server
		// keeps with an .amr suffix.
		assertEquals(new File(Stands.backend().store.filesDir(), voice + ".amr").length(), new File(clip).length());

		// another answerer's row: that exchange
		tap(answers, cid.uid);
		ActivityDallaZoChat exchange = host.top(ActivityDallaZoChat.class);
		ListView chat = ((PullToRefreshListView) exchange.findViewById(R.id.list_chat)).getRefreshableView();
		// Two pictures, the text and the clip make 4 question rows; Cid's answer is the fifth, at
		// index 4.
		host.until("the question and Cid's answer in the exchange", 10, () -> Answering.rows(chat).size() == 5);
		assertEquals("图书馆三楼", ((TextView) Answering.rows(chat).get(4).findViewById(R.id.txt_chat_msg_left))
				.getText().toString());
		host.back();

		// 回答: the answer chat with the asker
		host.top(ActivityAnswerReplyShow.class).findViewById(R.id.rl_answer).performClick();
		ActivityChatAnswer answerChat = host.top(ActivityChatAnswer.class);
		// The answer chat is titled with the asker's name followed by 的问题.
		assertEquals("Bea的问题", text(answerChat, R.id.txt_titile));
		Answering.waitForHistory(host, answerChat);
	}

	@Test
	public void aReloadShowsThePicturesAndTagsOnceAndAnswersThatCameMeanwhileOpenTheirExchange() {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		Stands.User cid = Stands.user("Cid", "1");
		String[] imgs = { Stands.upload(bea, "3", 0, Device.PICTURE) };
		// The two tag codes must give two tag views, which is checked after the reload.
		String qtid = Stands.ask(bea, "周末去哪里爬山？", imgs, null, "203", "202");

		Host host = Host.loggedIn(ann);
		Answering.openFromHall(host, qtid);
		ActivityAnswerReplyShow show = host.top(ActivityAnswerReplyShow.class);
		host.until("the question", 10, () -> text(show, R.id.tv_nameofask).equals("Bea"));
		ListView answers = answers(show);
		// With no answers, the list holds one placeholder row whose hint is read here.
		assertEquals("期待您的回答哦", hint(answers));

		Stands.answer(cid, qtid, "去香山");
		PullToRefreshListView pull = (PullToRefreshListView) show.findViewById(R.id.pull_list);
		pull.setRefreshing();
		host.until("Cid's answer", 10, () -> row(answers, cid.uid) != null);
		// Runs 500 ms of delayed main-thread work so that the pull can end before it is checked.
		Answering.later(host, 500);
		assertFalse(refreshing(pull));
		// The reload must still show 1 picture and 2 tags, not twice as many.
		assertEquals(1, ((LinearLayout) show.findViewById(R.id.ll_picture_1)).getChildCount());
		assertEquals(2, ((LinearLayout) show.findViewById(R.id.ll_tag)).getChildCount());
		assertEquals("1人回答", text(show, R.id.tv_num_answer));

		tap(answers, cid.uid);
		ActivityDallaZoChat exchange = host.top(ActivityDallaZoChat.class);
		// The exchange is opened with the answerer's uid as others_uid and the asker's uid as
		// qt_uid.
		assertEquals(cid.uid, exchange.getIntent().getStringExtra("others_uid"));
		assertEquals(bea.uid, exchange.getIntent().getStringExtra("qt_uid"));
		ListView chat = ((PullToRefreshListView) exchange.findViewById(R.id.list_chat)).getRefreshableView();
		// Three rows: the question's text, its one picture, and Cid's answer.
		host.until("the question and Cid's answer in the exchange", 10, () -> Answering.rows(chat).size() == 3);
	}

	@Test
	public void aReloadOfAQuestionDeletedMeanwhileEndsThePullAndKeepsWhatWasShown() {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		String qtid = Stands.ask(bea, "考研资料谁有？", null, null, "302");

		Host host = Host.loggedIn(ann);
		Answering.openFromHall(host, qtid);
		ActivityAnswerReplyShow show = host.top(ActivityAnswerReplyShow.class);
		host.until("the question", 10, () -> text(show, R.id.tv_nameofask).equals("Bea"));

		// The deletion counts only if the backend answers with state "200".
		assertEquals("200", Stands.deleteQuestion(bea, qtid).get("state").getAsString());
		PullToRefreshListView pull = (PullToRefreshListView) show.findViewById(R.id.pull_list);
		Answering.later(host, 600);
		pull.setRefreshing();
		// Each poll advances the looper by 100 ms, so delayed work can end the pull while the test
		// waits.
		host.until("the pull to end", 10, () -> {
			Answering.later(host, 100);
			return !refreshing(pull);
		});
		// The question text shown before the reload must still be there.
		assertEquals("问：考研资料谁有？", text(show, R.id.tv_contentofask));
	}

	static ListView answers(ActivityAnswerReplyShow show) {
		return ((PullToRefreshListView) show.findViewById(R.id.pull_list)).getRefreshableView();
	}

	/** The answer row of this answerer as the list draws it, or null. */
	static View row(ListView list, String uid) {
		int i = position(list, uid);
		// A null convertView makes the adapter build a fresh row, so the row can be read even when
		// it is off screen.
		return i < 0 ? null : list.getAdapter().getView(i, null, list);
	}

	/** The position of this answerer's row, or -1. */
	static int position(ListView list, String uid) {
		ListAdapter adapter = list.getAdapter();
		// Data positions run from after the headers to before the footers; a null adapter ends the
		// loop at once.
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount()
				- list.getFooterViewsCount(); i++) {
			Object item;
			try {
				item = adapter.getItem(i);
			} catch (IndexOutOfBoundsException placeholder) {
				continue; // the "no answers" row has no JSON behind it
			}
			// Items that are not JsonObject, or whose uid differs, are passed over.
			if (item instanceof JsonObject && uid.equals(((JsonObject) item).get("uid").getAsString())) {
				return i;
			}
		}
		return -1;
	}

	/** Taps this answerer's row. */
	static void tap(ListView list, String uid) {
		int i = position(list, uid);
		// Precondition: the uid has a row, since a -1 from position goes straight into getView.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
	}

	/** The hint of the placeholder row shown when there is no answer. */
	static String hint(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// The placeholder sits at the first data position, just after the headers, and its view is
		// a TextView.
		View last = adapter.getView(list.getHeaderViewsCount(), null, list);
		return ((TextView) last).getHint().toString();
	}

	/** Whether the pull-to-refresh header shows the refreshing state. */
	static boolean refreshing(PullToRefreshListView pull) {
		// Compares the text of the header's first child, a TextView, with the loading label shown
		// while refreshing.
		return "正在载入...".equals(((TextView) pull.getChildAt(0)).getText().toString());
	}
}
