/*
 * Builds one tab per page when setViewPager is called, titled by the adapter's page titles. A tab
 * click moves the pager. The pager's page change then calls onPageSelected, which marks that tab
 * and scrolls it to the centre of the strip. The pager needs its adapter set before setViewPager,
 * and calling it again rebuilds all tabs.
 */
package fragmentIndex;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.askschoolfellow.R;

/**
 * The question hall's scrolling row of tag tabs, one per page of the pager, titled by the
 * adapter's page titles; tapping a tab shows its page and the current page's tab is marked.
 */
public class CategoryTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private final LinearLayout tabsContainer;
	private ViewPager pager;

	public CategoryTabStrip(Context context) {
		this(context, null);
	}

	public CategoryTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// This replaces any page change listener set earlier on the pager.
		pager.setOnPageChangeListener(this);
		// Clearing first lets a second call, for example after the tag list changes, rebuild the
		// tabs without duplicating them.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View tab = inflater.inflate(R.layout.category_tab, tabsContainer, false);
			((TextView) tab.findViewById(R.id.category_text)).setText(adapter.getPageTitle(i));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CategoryTabStrip.this.pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab);
		}
		// No page change event fires for the page already shown, so the first mark and scroll are
		// done here.
		onPageSelected(pager.getCurrentItem());
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View tab = tabsContainer.getChildAt(i);
			tab.setSelected(i == position);
			((TextView) tab.findViewById(R.id.category_text))
					.setTextColor(i == position ? Color.rgb(0xFF, 0x5D, 0x5E) : Color.DKGRAY);
		}
		// A position past the last tab gives null, and the scroll is skipped.
		View current = tabsContainer.getChildAt(position);
		if (current != null) {
			// Centres the tab in the strip: with the tab's left edge at 400, a tab width of 100
			// and a strip width of 600, the scroll target is 400 - 300 + 50 = 150; the scroll view
			// clamps values out of range.
			smoothScrollTo(current.getLeft() - getWidth() / 2 + current.getWidth() / 2, 0);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
