/*
 * Shows a two-level tag picker. A vertical list of first-level category names sits in a
 * ScrollView, and beside it a ViewPager holds one FragmentLebalSecond per category. The inherited
 * getCacheData starts the fetch, and requestFinish fills lebalFirst and labelSecondMap by category
 * index. It then builds the left list and refreshes the pager. Tapping a list row switches the
 * page, and each page change highlights the matching row and scrolls it toward the middle of the
 * ScrollView. onRestart reloads the user's current selection from preferences into my_list.
 */
package fragmentIndex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import garbevik.GoodAtInfo;

import utils.SharedPreferencesUtil;

/**
 * 全部标签界面
 * 
 * 
 */
public class ActivityAllLabel extends ActivityAllLabelsGetData implements
		View.OnClickListener {

	private ViewPager shop_pager;
	private Button btn_back;

	private LebalAdapter lebalAdapter;
	private List<String> lebalFirst;
	/**
	 * Keyed by the same index as lebalFirst, so pager position i maps to the name lebalFirst[i]
	 * and the sons list labelSecondMap[i].
	 */
	private Map<Integer, List> labelSecondMap;
	private String[] toolsList;
	private LayoutInflater inflater;
	private ScrollView scrollView;
	/**
	 * Despite the name, this caches the ScrollView's height (bottom minus top). It is measured the
	 * first time it is needed while still 0.
	 */
	private int scrllViewWidth = 0;
	private int scrollViewMiddle = 0;

	/**
	 * Parallel to toolsTextViews: entry i is the inflated row for category i, and its view id is
	 * also i.
	 */
	private View[] views;
	private TextView[] toolsTextViews;
	/**
	 * Index of the last selected page, so reselecting the same page does not redo the highlight
	 * and scroll.
	 */
	private int currentItem = 0;

	private Intent intentInfo;
	/**
	 * The same list object is handed to every fragment the adapter creates. onRestart refills it
	 * in place rather than replacing it.
	 */
	private List<GoodAtInfoIndex> my_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_label);
		getIntentInfo();
		initcomp();
		// Must come after initcomp, because the inherited showImgProgressBar uses the
		// img_progressBar assigned there.
		getCacheData();
	}

	private void getIntentInfo() {
		intentInfo = getIntent();
		my_list = (List<GoodAtInfoIndex>) intentInfo
				.getSerializableExtra("my_list");
	}

	private void initcomp() {
		lebalFirst = new ArrayList<String>();
		labelSecondMap = new HashMap<Integer, List>();
		scrollView = (ScrollView) findViewById(R.id.tools_scrlllview);
		lebalAdapter = new LebalAdapter(getSupportFragmentManager());
		inflater = LayoutInflater.from(this);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		img_progressBar = (ImageView) findViewById(R.id.img_progressBar);
		img_progressBar.setImageDrawable(aDrawable);

		initPager();
	}

	// 标签列表请求返回
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {

		// 如果返回的state为200
		if (jsonObjectReturn != null
				&& jsonObjectReturn.get("state").getAsInt() == 200) {
			// Both collections are cleared only for a 200 reply and then rebuilt, so the indexes
			// match pager positions. For example, a body of two categories with 3 and 0 sons gives
			// lebalFirst of size 2 and the map {0: 3 items, 1: empty list}.
			lebalFirst.clear();
			labelSecondMap.clear();
			// 返回对象为body
			JsonArray firstList = jsonObjectReturn.get("body").getAsJsonArray();
			for (int i = 0; i < firstList.size(); i++) {
				List<GoodAtInfo> labelSecond = new ArrayList<GoodAtInfo>();
				String firstLebalName = firstList.get(i).getAsJsonObject()
						.get("tagName").getAsString();
				lebalFirst.add(firstLebalName);

				JsonArray secondList = firstList.get(i).getAsJsonObject()
						.get("sons").getAsJsonArray();
				for (JsonElement item : secondList) {
					GoodAtInfo goodAtInfo = new GoodAtInfo();
					goodAtInfo.setId(item.getAsJsonObject().get("tid")
							.getAsString());
					goodAtInfo.setName(item.getAsJsonObject().get("tagName")
							.getAsString());
					labelSecond.add(goodAtInfo);
				}
				labelSecondMap.put(i, labelSecond);
			}
		}
		// Runs on every path, including a null or non-200 reply, in which case it uses whatever
		// the lists already hold.
		showToolsView();
		lebalAdapter.notifyDataSetChanged();
	}

	@Override
	protected void requestError(int message) {

	}

	/**
	 * Inflates one row per first-level name, sets its id to the index so toolsItemListener can
	 * pass it straight to setCurrentItem, and highlights row 0 when there is at least one row.
	 */
	private void showToolsView() {
		LinearLayout toolsLayout = (LinearLayout) findViewById(R.id.tools);
		toolsTextViews = new TextView[lebalFirst.size()];
		views = new View[lebalFirst.size()];
		for (int i = 0; i < lebalFirst.size(); i++) {
			View view = inflater.inflate(R.layout.item_lebal_second_left, null);
			view.setId(i);
			view.setOnClickListener(toolsItemListener);
			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(lebalFirst.get(i));
			toolsLayout.addView(view);

			toolsTextViews[i] = textView;
			views[i] = view;
		}
		if (toolsTextViews.length > 0) {
			changeTextColor(0);
		}
	}

	private void initPager() {
		shop_pager = (ViewPager) findViewById(R.id.goods_pager);
		shop_pager.setAdapter(lebalAdapter);
		shop_pager.setOnPageChangeListener(onPageChangeListener);
	}

	private class LebalAdapter extends FragmentPagerAdapter {

		public LebalAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {

			// FragmentPagerAdapter only calls getItem when it holds no fragment for the position
			// yet. The fragment gets that category's sons list and the shared selection, and the
			// category name goes in as the "typename" argument.
			Fragment fragment = new FragmentLebalSecond(
					labelSecondMap.get(arg0), my_list);

			Bundle bundle = new Bundle();
			String str = lebalFirst.get(arg0);
			bundle.putString("typename", str);

			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public int getCount() {
			return lebalFirst.size();
		}
	}

	private View.OnClickListener toolsItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			shop_pager.setCurrentItem(v.getId());
		}
	};

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
			// Keeps the pager in step if the selection reached here without the pager already
			// showing it.
			if (shop_pager.getCurrentItem() != arg0) {
				shop_pager.setCurrentItem(arg0);
			}
			if (currentItem != arg0) {
				changeTextColor(arg0);
				changeTextLocation(arg0);
			}

			currentItem = arg0;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	/**
	 * Resets every other row to a transparent background and gives the selected row a white one;
	 * the text color is black in both cases.
	 */
	private void changeTextColor(int id) {

		for (int i = 0; i < toolsTextViews.length; i++) {
			if (i != id) {
				toolsTextViews[i]
						.setBackgroundResource(android.R.color.transparent);
				toolsTextViews[i].setTextColor(Color.BLACK);
			}
		}
		toolsTextViews[id].setBackgroundResource(android.R.color.white);
		toolsTextViews[id].setTextColor(Color.BLACK);
	}

	private void changeTextLocation(int clickPosition) {
		// Scroll offset that puts the row's centre at the ScrollView's middle. For example, a row
		// at top 300 and 60 high, in a 400-high ScrollView (middle 200), gives 300 - 200 + 30 =
		// 130.
		int x = views[clickPosition].getTop() - getScrollViewMiddle()
				+ getViewheight(views[clickPosition]) / 2;
		scrollView.smoothScrollTo(0, x);
	}

	private int getScrollViewMiddle() {

		// Cached once non-zero. If the ScrollView has no height yet, it is measured again on the
		// next call.
		if (scrollViewMiddle == 0) {
			scrollViewMiddle = getScrollViewheight() / 2;
		}
		return scrollViewMiddle;
	}

	private int getScrollViewheight() {

		if (scrllViewWidth == 0) {
			scrllViewWidth = scrollView.getBottom() - scrollView.getTop();
		}
		return scrllViewWidth;
	}

	private int getViewheight(View view) {
		return view.getBottom() - view.getTop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from ActivityLebalThird, the selection it saved is read back from the
		// preferences, so the next sub-category starts from it.
		my_list.clear();
		// "tid" and "tagName" hold comma-joined lists in the "personal" preferences, paired by
		// position. For example, a tid of "3,7" yields two entries, each taking the name at the
		// same index. An empty tid leaves my_list empty.
		String tagId = SharedPreferencesUtil.getPrefString(this, "tid", "", "personal");
		String tagName = SharedPreferencesUtil.getPrefString(this, "tagName", "", "personal");
		if (!tagId.equals("")) {
			String[] tagIdsz = tagId.split(",");
			String[] tagNamesz = tagName.split(",");
			for (int i = 0; i < tagIdsz.length; i++) {
				GoodAtInfoIndex my_tag = new GoodAtInfoIndex();
				my_tag.setId(tagIdsz[i]);
				my_tag.setName(tagNamesz[i]);
				my_list.add(my_tag);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
}
