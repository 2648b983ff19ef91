/*
 * Home fragment that shows one question tab per chosen tag in a ViewPager with a CategoryTabStrip.
 * The tags come from the comma-joined "tid" and "tagName" preferences written by
 * ActivityLebalThird, preceded by a 推荐 tab with an empty id. The plus icon opens GarbeVikIndex,
 * and the name and id lists it returns rebuild the tabs in onActivityResult. qt_tag, qt_tag_id and
 * fragmentsList are parallel, index i in each describing the same tab.
 */
package fragmentIndex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import basic.FragmentBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import utils.SharedPreferencesUtil;

public class FragmentIndex extends FragmentBasic implements View.OnClickListener {
	private final String TAG = "FragmentIndex";
	private View thisView;
	private ViewPager viewPager;
	private QuestionPagerAdapter adapter;
	private FragmentManager fragmentManager;
	private ArrayList<FragmentQuestionItem> fragmentsList;
	private CategoryTabStrip tabs;
	private ImageView icon_category;// 图像加号标签
	private List<String> qt_tag; // 用来保存可以拥有的标签
	private List<String> qt_tag_id; // 保存标签的ID
	private String tagId;
	private String tagName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		thisView = inflater.inflate(R.layout.fragment_index, null);
		initComp();
		return thisView;
	}

	/**
	 * 初始化标签
	 */
	private void initTag() {
		tagId = SharedPreferencesUtil.getPrefString(getActivity(), "tid", "",
				"personal");
		tagName = SharedPreferencesUtil.getPrefString(getActivity(), "tagName",
				"", "personal");
		// Ids and names are split in parallel so the i-th id pairs with the i-th name: "3,7" and
		// "A,B" add tab A with id 3 and tab B with id 7.
		String[] tagIdsz = tagId.split(",");
		String[] tagNamesz = tagName.split(",");
		// Skipped when both preferences are empty, since splitting an empty string yields one
		// empty element and would add a blank tab.
		if (!(tagId.equals("") && tagName.equals(""))) {
			for (int i = 0; i < tagIdsz.length; i++) {

				GoodAtInfoIndex goodAtInfo = new GoodAtInfoIndex();
				String tag_name = tagNamesz[i];
				String tag_id = tagIdsz[i];
				qt_tag.add(tag_name);
				qt_tag_id.add(tag_id);

			}
		}
	}

	/**
	 * 初始化组件
	 */
	private void initComp() {
		tabs = (CategoryTabStrip) thisView.findViewById(R.id.category_strip);
		fragmentManager = getActivity().getSupportFragmentManager();
		viewPager = (ViewPager) thisView.findViewById(R.id.viewPager_question);
		fragmentsList = new ArrayList<>();
		icon_category = (ImageView) thisView.findViewById(R.id.icon_category);
		icon_category.setOnClickListener(this);

		qt_tag = new ArrayList<>();
		qt_tag_id = new ArrayList<>();
		// Index 0 is the 推荐 tab with an empty id; in FragmentIndexGetData an empty label selects
		// questionList.php instead of the per-tag query.
		qt_tag_id.add("");
		qt_tag.add("推荐");
		initTag();
		for (int i = 0; i < qt_tag.size(); i++) {
			FragmentQuestionItem fragmentFriends = new FragmentQuestionItem(
					qt_tag_id.get(i), qt_tag.get(i));
			fragmentsList.add(fragmentFriends);
		}

		this.adapter = new QuestionPagerAdapter(getActivity()
				.getSupportFragmentManager(), fragmentsList, qt_tag);

		viewPager.setAdapter(adapter);
		tabs.setViewPager(viewPager);
		viewPager.setCurrentItem(0);

	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {

	}

	@Override
	protected void requestNetworkData(String jsonStrArgs) {

	}

	@Override
	protected void requestError(int message) {

	}

	/**
	 * 点击加号添加标签
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_category:
			Intent intent_tag = new Intent(getActivity(),
					GarbeVikIndex.class);
			// Request code 1; onActivityResult below does not check it.
			startActivityForResult(intent_tag, 1);
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-null result rebuilds the tabs whatever the codes: the lists are cleared, the 推荐
		// entry is added first again, the returned names and ids are appended in order, and one
		// new fragment is made per tab.
		if (data != null) {
			fragmentsList.clear();
			qt_tag.clear();
			qt_tag_id.clear();
			qt_tag_id.add("");
			qt_tag.add("推荐");
			qt_tag.addAll(data.getStringArrayListExtra("list_reward_name")); // 返回到原来activity的名称
			qt_tag_id.addAll(data.getStringArrayListExtra("list_reward_id"));// 返回到原来activity的ID
			System.out.println("qt_tag.size:" + qt_tag.size() + "qt_tagID.size:"
					+ qt_tag_id.size());

			for (int i = 0; i < qt_tag.size(); i++) {
				FragmentQuestionItem fragmentFriends = new FragmentQuestionItem(
						qt_tag_id.get(i), qt_tag.get(i));
				fragmentsList.add(fragmentFriends);
			}
			// The adapter was built with these same list objects, so it is refreshed in place, and
			// the strip is then bound to the pager again.
			adapter.notifyDataSetChanged();
			viewPager.setCurrentItem(0);
			tabs.setViewPager(viewPager);
		}

	}

	// 重写Index页面的OnResume函数
	@Override
	public void onResume() {
		super.onResume();
	}

}
