package fragmentIndex;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The question hall's pages, one per tag, titled by the tag names. The list can be replaced
 * as a whole: every page is then built again from it.
 */
public class QuestionPagerAdapter extends FragmentStatePagerAdapter {

	private final ArrayList<FragmentQuestionItem> fragmentsList;
	private final List<String> titles;

	public QuestionPagerAdapter(FragmentManager fm, ArrayList<FragmentQuestionItem> fragmentsList,
			List<String> titles) {
		super(fm);
		this.fragmentsList = fragmentsList;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentsList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentsList.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
