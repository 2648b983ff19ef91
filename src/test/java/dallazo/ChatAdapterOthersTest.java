/*
 * Tests of the exchange between an asker and an answerer as a third person reads it, rendered by
 * ChatAdapterOthers. Both tests seed the backend, log in, and reach the exchange through an
 * answerer's profile and its list of answered questions, waiting for each asynchronous load. The
 * first checks that each left-side avatar opens the profile of the row's author; the second checks
 * that the reader's own voice clip shows on the right, is fetched to the phone once and then plays
 * from the local file. The row helper finds a left-side message by its text and fails the test if
 * it is absent.
 */
package dallazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import answer.Answering;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;

import myquestion.ActivityMyQuestionReply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import personalCenter.ActivityCenterOthers;

import testsupport.Device;
import testsupport.Host;
import testsupport.Peer;
import testsupport.Stands;

/** The exchange between an asker and an answerer, as a third person reads it. */
@RunWith(RobolectricTestRunner.class)
public class ChatAdapterOthersTest {

	@Test
	public void eachAvatarOpensTheProfileOfWhoeverWroteItsRow() throws Exception {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User bea = Stands.user("Bea", "2");
		Stands.User cid = Stands.user("Cid", "1");
		String qtid = Stands.ask(bea, "校车几点发车？", null, null, "303");
		Stands.answer(cid, qtid, "七点半");
		// Bea's follow-up is sent through a Peer tied to the question by Peer.question, and the
		// peer is closed before the app starts, so the exchange loads with three rows: question,
		// answer and follow-up.
		try (Peer asker = new Peer(bea)) {
			asker.send(cid, "在哪上车？", Peer.question(qtid, "校车几点发车？", bea.uid));
		}

		Host host = Host.loggedIn(ann);
		Answering.openAnswerer(host, qtid).findViewById(R.id.rl_3).performClick();
		ActivityDallaZo his = host.top(ActivityDallaZo.class);
		ListView questions = ((PullToRefreshListView) his.findViewById(R.id.pull_refresh_list_index)).getRefreshableView();
		host.until("the question Cid answered", 10, () -> Answering.position(questions, qtid) >= 0);
		// The item click passes no view, so opening the exchange depends only on the position.
		questions.performItemClick(null, Answering.position(questions, qtid), 0);
		ActivityDallaZoChat exchange = host.top(ActivityDallaZoChat.class);
		ListView chat = ((PullToRefreshListView) exchange.findViewById(R.id.list_chat)).getRefreshableView();
		host.until("the exchange", 10, () -> Answering.rows(chat).size() == 3);

		// Both messages are looked up in the left column; the answer's avatar must open Cid's
		// profile.
		row(chat, "七点半").findViewById(R.id.img_chat_photo_left).performClick();
		assertEquals(cid.uid, host.top(ActivityCenterOthers.class).getIntent().getStringExtra("uid"));
		// Going back returns to the exchange, so the next host.top finds the profile opened by the
		// second avatar rather than the first one.
		host.back();
		row(chat, "在哪上车？").findViewById(R.id.img_chat_photo_left).performClick();
		assertEquals(bea.uid, host.top(ActivityCenterOthers.class).getIntent().getStringExtra("uid"));
	}

	@Test
	public void myOwnClipInTheExchangeComesDownOnceAndThenPlaysFromThePhone() {
		Stands.User ann = Stands.user("Ann", "2");
		Stands.User cid = Stands.user("Cid", "1");
		// Following the parameter order Circle.voice uses, this uploads a four-second clip as Ann,
		// under the type "2" the question takes.
		String clip = Stands.upload(ann, "2", 4, Device.clip());
		String qtid = Stands.ask(ann, "这是什么鸟叫？", null, clip, "304");
		Stands.answer(cid, qtid, "喜鹊");

		// Ann's question, the answerer's avatar, TA的回答, the question: her clip is on the right.
		Host host = Host.loggedIn(ann);
		// Ann's own question opens her reply screen, so the answerer's avatar there is the way to
		// Cid's profile.
		Answering.openFromHall(host, qtid);
		ActivityMyQuestionReply mine = host.top(ActivityMyQuestionReply.class);
		ListView answers = ((PullToRefreshListView) mine.findViewById(R.id.pull_list)).getRefreshableView();
		// Position 2 is read as Cid's answer below, so the wait is for more than two items.
		host.until("Cid's answer", 10, () -> answers.getAdapter().getCount() > 2);
		answers.getAdapter().getView(2, null, answers).findViewById(R.id.btn_head).performClick();
		host.top(ActivityCenterOthers.class).findViewById(R.id.rl_3).performClick();
		ActivityDallaZo his = host.top(ActivityDallaZo.class);
		ListView questions = ((PullToRefreshListView) his.findViewById(R.id.pull_refresh_list_index)).getRefreshableView();
		host.until("the question", 10, () -> Answering.position(questions, qtid) >= 0);
		questions.performItemClick(null, Answering.position(questions, qtid), 0);
		ListView chat = ((PullToRefreshListView) host.top(ActivityDallaZoChat.class).findViewById(R.id.list_chat))
				.getRefreshableView();
		// A one-element array lets the lambda record the row it finds; the loop keeps the last row
		// holding a right-side voice view.
		View[] mineClip = new View[1];
		host.until("my clip", 10, () -> {
			for (View row : Answering.rows(chat)) {
				mineClip[0] = row.findViewById(R.id.txt_chat_voice_right) != null ? row : mineClip[0];
			}
			return mineClip[0] != null;
		});

		// The clip is expected at the app's voice directory under its attuid with an ".amr"
		// extension.
		String local = MainApplication.getInstance().getAppVoiceDirectory() + "/" + clip + ".amr";
		// Registering a 1000 ms clip with no preparation delay for that path lets the shadow
		// player play it and finish after one second.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The list wraps its adapter in a HeaderViewListAdapter because of its header, so it is
		// unwrapped to reach ChatAdapterOthers and its player.
		MediaPlayer player = ((ChatAdapterOthers) ((HeaderViewListAdapter) chat.getAdapter()).getWrappedAdapter())
				.getMediaPlayer();
		mineClip[0].findViewById(R.id.txt_chat_voice_right).performClick();
		// A non-empty local file shows the clip was fetched; playing shows it was started once
		// fetched.
		host.until("the clip fetched and played", 10, () -> new File(local).length() > 0 && player.isPlaying());
		host.until("the clip's end", 5, () -> !player.isPlaying());
		// The second tap is checked with no wait, so it must play from the file already on the
		// phone without another fetch.
		mineClip[0].findViewById(R.id.txt_chat_voice_right).performClick();
		assertTrue(player.isPlaying());
	}

	/**
	 * Matches on the left bubble's text only, and throws AssertionError so a missing message fails
	 * the test with its text.
	 */
	private static View row(ListView chat, String text) {
		for (View row : Answering.rows(chat)) {
			TextView msg = row.findViewById(R.id.txt_chat_msg_left);
			if (msg != null && text.equals(msg.getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}
}
