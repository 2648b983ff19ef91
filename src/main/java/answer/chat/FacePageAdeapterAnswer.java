package answer.chat;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over ready-made views, one page per view (the face grids of FragmentFaceAnswer).
 */
public class FacePageAdeapterAnswer extends PagerAdapter {

	private List<View> views;

	public FacePageAdeapterAnswer(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	// The page view itself is the key.
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A view still attached elsewhere cannot be added again.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
