/*
 * Shows one of four tab pages at a time inside R.id.ly_main and forwards button clicks and
 * notification intents to other screens. The radio group drives onCheckedChanged, which hides the
 * current page and shows or first adds the chosen one. The discover and mine pages are
 * PageFragments whose direct children all report clicks to onClick, as does the ask button.
 * onCreate must register the radio listener before checking the index tab, and must hide any
 * restored pages first, so that only the checked page ends up visible.
 */
package activityMain;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.util.Arrays;

import basic.ActivityBasic;

import chat.ActivityChat;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import dorrabex.ActivityDorraBex;

import fragmentIndex.FragmentIndex;

import friends.ActivityFriends;

import information.ActivityInformation;

import myanswer.ActivityMyAnswer;

import myquestion.ActivityMyQuestion;

import personalCenter.ActivityCenterMine;

import systemsettings.ActivitySettings;

import toAsk.ActivityToAsk;

/**
 * The main screen: a tab bar switching between the question hall, people nearby, the discover
 * page and the mine page, with the ask button in its middle. A notification opens it with the
 * sender as "com.askSchoolFellow.UserFriend"; that chat is then opened on top.
 */
public class ActivityMain extends ActivityBasic implements RadioGroup.OnCheckedChangeListener,
		View.OnClickListener {

	private static final String USER_FRIEND = "com.askSchoolFellow.UserFriend";
	private RadioGroup rg_main;
	/**
	 * Index 0 is the question hall, 1 nearby, 2 discover and 3 mine; the index is also the
	 * fragment tag suffix, so "page" + i finds a page again after recreation.
	 */
	private Fragment[] pages;
	/**
	 * The page shown now, or null before the first tab is checked; onCheckedChanged compares
	 * against it by identity.
	 */
	private Fragment current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		pages = new Fragment[] { new FragmentIndex(), new FragmentNearby(),
				PageFragment.of(R.layout.fragment_discover), PageFragment.of(R.layout.fragment_mine) };
		// After recreation the fragment manager re-adds the old pages by itself. Taking those by
		// tag in place of the new instances avoids a second copy. Hiding each one leaves
		// onCheckedChanged to show exactly one page.
		if (savedInstanceState != null) {
			FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
			for (int i = 0; i < pages.length; i++) {
				Fragment page = getSupportFragmentManager().findFragmentByTag("page" + i);
				if (page != null) {
					pages[i] = page;
					restored.hide(page);
				}
			}
			restored.commit();
		}
		rg_main = (RadioGroup) findViewById(R.id.rg_main);
		rg_main.setOnCheckedChangeListener(this);
		findViewById(R.id.btn_main_ask).setOnClickListener(this);
		// This fires onCheckedChanged, which adds or shows the index page, so it has to follow
		// setOnCheckedChangeListener.
		rg_main.check(R.id.rd_main_tb_index);
		// A recreated screen still has the launching intent, so without this check the same chat
		// would open again.
		if (savedInstanceState == null) {
			openChatOf(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to this running screen can carry a notification sender too.
		openChatOf(intent);
	}

	private void openChatOf(Intent intent) {
		// Without the extra nothing opens; the serialized friend is passed to ActivityChat under
		// the same key.
		if (intent.getSerializableExtra(USER_FRIEND) != null) {
			Intent chat = new Intent(this, ActivityChat.class);
			chat.putExtra(USER_FRIEND, intent.getSerializableExtra(USER_FRIEND));
			startActivity(chat);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Fragment page;
		switch (checkedId) {
		case R.id.rd_main_tb_nearby:
			page = pages[1];
			break;
		case R.id.rd_main_tb_discover:
			page = pages[2];
			break;
		case R.id.rd_main_tb_mine:
			page = pages[3];
			break;
		default:
			// Any id not listed, including the index tab, falls back to the question hall.
			page = pages[0];
			break;
		}
		// RadioGroup.check reports the same button twice: the page is shown already.
		if (page == current) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (current != null) {
			transaction.hide(current);
		}
		// Pages are hidden and shown rather than replaced, so each keeps its views and state
		// between tabs. A page's first use adds it: the mine page, for example, gets the tag
		// "page3", which onCreate looks up after recreation.
		if (page.isAdded()) {
			transaction.show(page);
		} else {
			transaction.add(R.id.ly_main, page, "page" + Arrays.asList(pages).indexOf(page));
		}
		transaction.commit();
		// Set after commit, so the next tab change hides this page.
		current = page;
	}

	@Override
	public void onClick(View v) {
		Class<?> target;
		switch (v.getId()) {
		case R.id.btn_main_ask:
			target = ActivityToAsk.class;
			break;
		case R.id.btn_circle_fellow:
			target = ActivityDorraBex.class;
			break;
		case R.id.btn_friend:
			target = ActivityFriends.class;
			break;
		case R.id.btn_mine:
			target = ActivityCenterMine.class;
			break;
		case R.id.btn_myquestion:
			target = ActivityMyQuestion.class;
			break;
		case R.id.btn_myanswer:
			target = ActivityMyAnswer.class;
			break;
		case R.id.btn_myinformation:
			target = ActivityInformation.class;
			break;
		case R.id.btn_setting:
			target = ActivitySettings.class;
			break;
		// Page children without a listed id, such as dividers or labels, do nothing.
		default:
			return;
		}
		startActivity(new Intent(this, target));
	}

	/**
	 * The request hooks required by ActivityBasic; this screen makes no requests, so they stay
	 * empty.
	 */
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
	}

	@Override
	protected void requestNetworkData(String args) {
	}

	@Override
	protected void requestError(int message) {
	}

	/**
	 * The discover and mine pages: a layout of buttons, each opening its screen through
	 * ActivityMain.onClick.
	 */
	public static class PageFragment extends Fragment {

		/**
		 * The layout goes into the arguments because the fragment manager re-creates the fragment
		 * through its empty constructor and keeps only its arguments.
		 */
		static PageFragment of(int layout) {
			PageFragment page = new PageFragment();
			Bundle args = new Bundle();
			args.putInt("layout", layout);
			page.setArguments(args);
			return page;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The layout root must be a ViewGroup. Only its direct children get the listener, so
			// nested buttons would not react.
			ViewGroup view = (ViewGroup) inflater.inflate(getArguments().getInt("layout"), container, false);
			for (int i = 0; i < view.getChildCount(); i++) {
				// The cast fails if this fragment is hosted by any activity other than
				// ActivityMain.
				view.getChildAt(i).setOnClickListener((ActivityMain) getActivity());
			}
			return view;
		}
	}
}
