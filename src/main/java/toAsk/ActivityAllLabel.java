/*
 * Shows a two-level label picker: a vertical list of first-level label names on the left and a
 * ViewPager with one FragmentLebalSecond page per first-level label. onCreate reads the caller's
 * current selection (my_list) and builds the views, then getCacheData starts the request. Its JSON
 * arrives in requestFinish, which fills lebalFirst and labelSecondMap, builds the left list and
 * refreshes the pager. Tapping a left row and swiping the pager both end in onPageSelected, which
 * keeps the highlighted name and the left list's scroll position in step with the page. Pages
 * report selection changes through getMyLabelList, and leaving by the back button or back key
 * returns my_list with result code 2.
 */
package toAsk;

import fragmentIndex.GoodAtInfoIndex;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import garbevik.GoodAtInfo;

public class ActivityAllLabel extends ActivityAllLabelsGetData implements View.OnClickListener,
		LabelInterface {

	private Intent intentInfo;
	public List<GoodAtInfoIndex> getMy_list() {
		return my_list;
	}

	public void setMy_list(List<GoodAtInfoIndex> my_list) {
		this.my_list = my_list;
	}

	private Button btn_back;
	private List<String> lebalFirst;
	/**
	 * The caller's selected labels, read from the "my_list" extra. The same list is handed to
	 * every page, it is replaced by getMyLabelList, and it goes back to the caller on exit.
	 */
	private List<GoodAtInfoIndex> my_list;
	private ScrollView scrollView;
	private String[] toolsList;
	private TextView[] toolsTextViews;
	private LayoutInflater inflater;
	private View[] views;
	/**
	 * Second-level labels keyed by the position of their first-level label in lebalFirst, so key i
	 * feeds pager page i.
	 */
	private Map<Integer,List>labelSecondMap;
	private LebalAdapter lebalAdapter;
	private ViewPager shop_pager;
	/**
	 * Cached scroll view height and half of it. A value of 0 means not yet measured, so each
	 * getter measures on first use after layout.
	 */
	private int scrllViewWidth = 0, scrollViewMiddle = 0;
	/**
	 * Last selected pager position. It starts at 0, which matches the first label that
	 * showToolsView highlights.
	 */
	private int currentItem = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_label);
		// getIntentInfo runs before initcomp and getCacheData, so my_list is already set when
		// pages are built from it.
		getIntentInfo();
		initcomp();
		// Needs img_progressBar assigned in initcomp, because getCacheData shows the progress
		// animation before it requests.
		getCacheData();
	}
	
	private void getIntentInfo()
	{
		intentInfo = getIntent();
		my_list = (List<GoodAtInfoIndex>) intentInfo.getSerializableExtra("my_list");
	}
		

	private void initcomp() {
		lebalFirst = new ArrayList<String>();
		labelSecondMap=new HashMap<Integer,List>();
		scrollView = (ScrollView) findViewById(R.id.tools_scrlllview);
		// 初始化店铺viewPager
		lebalAdapter=new LebalAdapter(getSupportFragmentManager());
		inflater = LayoutInflater.from(this);

		btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		
		img_progressBar = (ImageView) findViewById(R.id.img_progressBar);
		img_progressBar.setImageDrawable(aDrawable);
		

		initPager();
		
	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		// Any state other than 200 leaves lebalFirst and labelSecondMap as they were, but the left
		// list is still rebuilt and the pager refreshed below.
		if (jsonObjectReturn.get("state").getAsInt() == 200) {
			
			lebalFirst.clear();
			labelSecondMap.clear();
			// Each body element is one first-level label with a "tagName" and a "sons" array of
			// second-level labels that carry "tid" and "tagName".
			JsonArray firstList = jsonObjectReturn.get("body").getAsJsonArray();
			
			for (int i = 0; i < firstList.size(); i++) {					
				List<GoodAtInfo> labelSecond=new ArrayList<GoodAtInfo>();
				String firstLebalName=firstList.get(i).getAsJsonObject().get("tagName").getAsString();
				lebalFirst.add(firstLebalName);
				JsonArray secondList = firstList.get(i).getAsJsonObject().get("sons").getAsJsonArray();			
				for(JsonElement item: secondList){
					GoodAtInfo goodAtInfo=new GoodAtInfo();
					goodAtInfo.setId(item.getAsJsonObject().get("tid").getAsString());
					goodAtInfo.setName(item.getAsJsonObject().get("tagName").getAsString());
					
					labelSecond.add(goodAtInfo);
					
				}	
				// Keyed by i so that the map key matches the index of firstLebalName in
				// lebalFirst.
				labelSecondMap.put(i,labelSecond);
				
			}				
		} 
		showToolsView();
		lebalAdapter.notifyDataSetChanged();		

	}

	@Override
	protected void requestError(int message) {
		
	}
	

	/**
	 * Inflates one row per first-level name into the tools layout. It keeps parallel arrays of the
	 * rows' text views and row views, indexed by position, for changeTextColor and
	 * changeTextLocation.
	 */
	private void showToolsView() {
		LinearLayout toolsLayout = (LinearLayout) findViewById(R.id.tools);
		toolsTextViews = new TextView[lebalFirst.size()];
		views = new View[lebalFirst.size()];
		for (int i = 0; i < lebalFirst.size(); i++) {
			View view = inflater.inflate(R.layout.item_lebal_second_left, null);
			view.setId(i); // id为位置
			view.setOnClickListener(toolsItemListener);
			TextView textView = (TextView)view.findViewById(R.id.text);
			textView.setText(lebalFirst.get(i));			
			toolsLayout.addView(view);
			toolsTextViews[i] = textView;
			views[i] = view;
		}
		// Guarded because changeTextColor indexes toolsTextViews[id], which would throw on an
		// empty array.
		if (lebalFirst.size() > 0) {
			changeTextColor(0);
		}

	}

	/**
	 * Moving the pager to the row's id fires onPageSelected when the page changes, and that
	 * updates the highlight and scroll, so clicks and swipes share one path.
	 */
	private View.OnClickListener toolsItemListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			shop_pager.setCurrentItem(v.getId());
		}
	};

	
	
	private void initPager() {
		shop_pager = (ViewPager) findViewById(R.id.goods_pager);	
		shop_pager.setAdapter(lebalAdapter);
		shop_pager.setOnPageChangeListener(onPageChangeListener);
	}

	

	private class LebalAdapter extends FragmentPagerAdapter{

		public LebalAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets its own second-level list and the shared my_list, with this activity
			// as the LabelInterface so that selections come back through getMyLabelList. The
			// first-level name goes in as the "typename" argument.
			FragmentLebalSecond fragmentLebalSecond=new FragmentLebalSecond(labelSecondMap.get(position),my_list);
			fragmentLebalSecond.setLi(ActivityAllLabel.this);
			Bundle bundle = new Bundle(); 
			String typeName=lebalFirst.get(position);
			bundle.putString("typename", typeName);						
			fragmentLebalSecond.setArguments(bundle);
			return fragmentLebalSecond;
		}

		/**
		 * Page count follows lebalFirst, so pages appear only after requestFinish fills it and
		 * notifyDataSetChanged runs.
		 */
		@Override
		public int getCount() {
			return lebalFirst.size();
		}

	}
	
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// The guard avoids calling setCurrentItem for the page already shown.
			if (shop_pager.getCurrentItem() != position)
				shop_pager.setCurrentItem(position); // 改变viewpager页面
			// Comparing with currentItem skips restyling when the same position is reported again.
			if (currentItem != position) {
				changeTextColor(position); // 改变字体颜色
				changeTextLocation(position); // 改变字体位置
			}
			currentItem = position;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {			
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	
	/**
	 * Resets every other name to black on transparent, then marks the chosen one with a white
	 * background and text colour 0xFFFF5D5E. The id must be a valid index into toolsTextViews.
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
		toolsTextViews[id].setTextColor(0xFFFF5D5E);

	}

	/**
	 * Scrolls the left list so the chosen row's centre lines up with the scroll view's centre.
	 * Example: row top 400, row height 80 and scroll view height 600 give 400 - 300 + 40 = 140.
	 * smoothScrollTo keeps the result within the scrollable range, so rows near the top leave the
	 * list at its start.
	 */
	private void changeTextLocation(int clickPosition) {
		int x = views[clickPosition].getTop() - getScrollViewMiddle()
				+ getViewheight(views[clickPosition]) / 2;
		scrollView.smoothScrollTo(0, x);
	}

	private int getScrollViewMiddle() {
		if (scrollViewMiddle == 0)
			scrollViewMiddle = getScrollViewheight() / 2;
		return scrollViewMiddle;
	}

	private int getScrollViewheight() {

		// Bottom minus top is the scroll view's height. A 0 result (before layout) is measured
		// again on the next call.
		if (scrllViewWidth == 0) {
			scrllViewWidth = scrollView.getBottom() - scrollView.getTop();
		}
		return scrllViewWidth;
	}

	private int getViewheight(View view) {
		return view.getBottom() - view.getTop();
	}

	@Override
	public void onClick(View v) {
		// The back button returns my_list to the caller under the "my_list" extra with result code
		// 2, the same as the back key below.
		switch(v.getId())
		{
		case R.id.btn_back:			
			Intent intent_second =new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("my_list", (Serializable)my_list); 
			intent_second.putExtras(bundle);
			setResult(2,intent_second);
			finish();			
			break;
		default:
			break;
		}

	}



	@Override
	public void getMyLabelList(List<GoodAtInfoIndex> my_list) {
		this.my_list=my_list;
	}
	
	/**
	 * Only the first back press, not key repeats, returns the same result as btn_back and closes
	 * the screen. Returning true stops the system from handling the press.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
				Intent intent_second =new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("my_list", (Serializable)my_list); 
				intent_second.putExtras(bundle);
				setResult(2,intent_second);
				finish();
				return true;

		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

}
