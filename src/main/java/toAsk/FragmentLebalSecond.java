/*
 * Fragment that lists the names of second-level labels passed to its constructor. Tapping a label
 * opens ActivityLebalThird with that label's id and name, plus the host ActivityAllLabel's current
 * list of picks. When a result comes back with result code 3, the returned picks replace my_list
 * and are handed to a LabelInterface listener. The no-argument constructor supplies empty lists,
 * so a fragment built that way shows no rows.
 */
package toAsk;

import fragmentIndex.GoodAtInfoIndex;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.askschoolfellow.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import garbevik.GoodAtInfo;

public class FragmentLebalSecond extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private View view;
	private ListView lv_leballist;
	private List<String> lebalList;
	/**
	 * Receives the picks that come back from the third-level screen; it is set through setLi, or
	 * falls back to the host activity.
	 */
	private LabelInterface li;
	// 二级标签
	private List<GoodAtInfo> labelSecond;
	
	// 我的标签List
	private List<GoodAtInfoIndex> my_list;

	public LabelInterface getLi() {
		return li;
	}

	public void setLi(LabelInterface li) {
		this.li = li;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without a parent and is attached by the fragment machinery after it
		// is returned.
		view = inflater.inflate(R.layout.fragment_label_second, null);
		initComp();

		return view;
	}

	public FragmentLebalSecond() {
		// Android calls the no-argument constructor when it recreates a fragment, so such a page
		// starts with empty label lists.
		this(new ArrayList<GoodAtInfo>(), new ArrayList<GoodAtInfoIndex>());
	}

	// 二级标签列表
	public FragmentLebalSecond(List<GoodAtInfo> labelSecond,
			List<GoodAtInfoIndex> my_list) {
		this.labelSecond = labelSecond;
		this.my_list = my_list;
	}

	private void initComp() {
		lv_leballist = (ListView) view.findViewById(R.id.lv_lebal_second);
		lebalList = new ArrayList<String>();
		// Names are copied in order, so row i of the list is labelSecond.get(i); onItemClick
		// relies on this match.
		for (int i = 0; i < labelSecond.size(); i++) {
			lebalList.add(labelSecond.get(i).getName());
		}
		lv_leballist.setAdapter(new lv_leballistAdapter(lebalList, getActivity()));
		lv_leballist.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		GoodAtInfo goodAt=labelSecond.get(position);
		
		Intent intent_LebalThird=new Intent(getActivity(), ActivityLebalThird.class);
		// The cast below needs the host to be an ActivityAllLabel, or it throws
		// ClassCastException.
		Bundle bundle = new Bundle();
		// The activity's list holds the picks made under every tab, not only under this one.
		bundle.putSerializable("my_list", (Serializable) ((ActivityAllLabel) getActivity()).getMy_list());
		intent_LebalThird.putExtras(bundle);
		intent_LebalThird.putExtra("tagId",goodAt.getId());
		intent_LebalThird.putExtra("tagName",goodAt.getName());
		// The result is read in onActivityResult, which checks the result code 3 rather than this
		// request code.
		startActivityForResult(intent_LebalThird, 3);		
		
	}

	/**
	 * Holds the row's TextView so a recycled row does not repeat findViewById.
	 */
	public class ViewHolder {
		public TextView tv_content;

	}

	/**
	 * listview适配
	 */
	public class lv_leballistAdapter extends BaseAdapter {

		/**
		 * This is the same list instance initComp builds, not a copy.
		 */
		private List<String> lebalList;
		private LayoutInflater mInflater;
		private Context context;

		public lv_leballistAdapter(List<String> my_list, Context context) {
			this.lebalList = my_list;
			this.context = context;
			this.mInflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return lebalList.size();
		}

		@Override
		public Object getItem(int position) {
			return lebalList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are told apart by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// stored in its tag is reused.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_lebal_second_right,
						null);
				viewHolder.tv_content = (TextView) convertView
						.findViewById(R.id.item_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_content.setText(lebalList.get(position));
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
	
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request that ends with result code 3 is accepted, and data is then expected to carry
		// "my_list".
		if (resultCode == 3) {
			my_list = (List<GoodAtInfoIndex>) data
					.getSerializableExtra("my_list");
			System.out.println("2222222222222...." + my_list.size());
			// A page restored by the system has had no setLi: its host activity is the listener.
			if (getLi() == null)
				setLi((LabelInterface) getActivity());
			// The listener gets the whole returned list, which now also holds this fragment's
			// my_list.
			getLi().getMyLabelList(my_list);
		}
	}
}
