package dallazo;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import answer.Answering;

import com.app.askschoolfellow.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import personalCenter.ActivityCenterOthers;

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
		try (Peer asker = new Peer(bea)) {
			asker.send(cid, "在哪上车？", Peer.question(qtid, "校车几点发车？", bea.uid));
		}

		Host host = Host.loggedIn(ann);
		Answering.openAnswerer(host, qtid).findViewById(R.id.rl_3).performClick();
		ActivityDallaZo his = host.top(ActivityDallaZo.class);
		ListView questions = ((PullToRefreshListView) his.findViewById(R.id.pull_refresh_list_index)).getRefreshableView();
		host.until("the question Cid answered", 10, () -> Answering.position(questions, qtid) >= 0);
		questions.performItemClick(null, Answering.position(questions, qtid), 0);
		ActivityDallaZoChat exchange = host.top(ActivityDallaZoChat.class);
		ListView chat = ((PullToRefreshListView) exchange.findViewById(R.id.list_chat)).getRefreshableView();
		host.until("the exchange", 10, () -> Answering.rows(chat).size() == 3);

		row(chat, "七点半").findViewById(R.id.img_chat_photo_left).performClick();
		assertEquals(cid.uid, host.top(ActivityCenterOthers.class).getIntent().getStringExtra("uid"));
		host.back();
		row(chat, "在哪上车？").findViewById(R.id.img_chat_photo_left).performClick();
		assertEquals(bea.uid, host.top(ActivityCenterOthers.class).getIntent().getStringExtra("uid"));
	}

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
