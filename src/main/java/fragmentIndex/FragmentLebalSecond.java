/*
 * Shows the names from a supplied list of GoodAtInfo entries as rows of a ListView, and opens
 * ActivityLebalThird when a row is tapped. A constructor stores the entry list and my_list;
 * onCreateView inflates the layout and calls initComp, which copies each entry's name, in order,
 * into the list the adapter displays. onItemClick maps the tapped row back to its entry by
 * position and passes that entry's id and name, plus my_list, to the next activity. Rows are
 * recycled through a ViewHolder kept in each row view's tag.
 */
package fragmentIndex;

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

//搜索页面_点击标签 显示二级标签
public class FragmentLebalSecond extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener {
	private View view;
	private List<GoodAtInfo> labelSecond;
	private List<String> lebalList;
	private ListView lv_leballist;
	private List<GoodAtInfoIndex> my_list;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_label_second, null);
		initComp();
		return view;
	}
	/**
	 * labelSecond and my_list are set only by the constructors, and initComp reads labelSecond, so it
	 * must not be null.
	 */
	public FragmentLebalSecond() {
		// With these empty lists the ListView shows no rows and no row can be tapped.
		this(new ArrayList<GoodAtInfo>(), new ArrayList<GoodAtInfoIndex>());
	}
	public FragmentLebalSecond(List<GoodAtInfo> labelSecond, List<GoodAtInfoIndex> my_list) {
		this.labelSecond = labelSecond;
		this.my_list= my_list;
	}
	/**
	 * 初始化控件
	 */
	private void initComp() {
		lv_leballist = (ListView)view.findViewById(R.id.lv_lebal_second);
		lebalList = new ArrayList<String>();
		// Names are copied in index order, so row i always corresponds to labelSecond.get(i);
		// onItemClick depends on this one-to-one order.
		for (int i=0;i<labelSecond.size() ;i++) {
			lebalList.add(labelSecond.get(i).getName());
		}
		lv_leballist.setAdapter(new lv_leballistAdapter(lebalList,getActivity()));
		lv_leballist.setOnItemClickListener(this);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The position indexes labelSecond directly, which is valid only because lebalList was
		// built from labelSecond with the same order and size.
		GoodAtInfo goodAt=labelSecond.get(position);
		Intent intent_LebalThird = new Intent(getActivity(),ActivityLebalThird.class);		
		Bundle bundle = new Bundle();		
		// The cast requires the runtime list to be Serializable; the default constructor's
		// ArrayList is, but a list passed to the other constructor must be too, or a
		// ClassCastException is thrown here.
		bundle.putSerializable("my_list", (Serializable) my_list);
		intent_LebalThird.putExtras(bundle);
		intent_LebalThird.putExtra("tagId", goodAt.getId());
		intent_LebalThird.putExtra("tagName", goodAt.getName());
		startActivity(intent_LebalThird);
	}
	/**
	 * Adapter over the plain name strings; getView reuses recycled row views instead of inflating
	 * one per row.
	 */
	public class lv_leballistAdapter extends BaseAdapter{

		private List<String> lebalList;
		private Context context;
		private LayoutInflater mInflater;

		public lv_leballistAdapter(List<String> lebalList,Context context) {
			this.lebalList=lebalList;
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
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
			// Every row reports id 0, so callers must identify rows by position, as onItemClick
			// does.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A row is inflated only when no recycled view is offered; its holder is stored in the
			// tag so recycled rows skip findViewById.
			if(null ==convertView){
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_lebal_second_right, null);
				viewHolder.tv_content = (TextView) convertView.findViewById(R.id.item_content);
				convertView.setTag(viewHolder);
			}else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
			viewHolder.tv_content.setText(lebalList.get(position));
			return convertView;
		}


	}
	/**
	 * Caches the row's text view between getView calls for the same recycled row.
	 */
	public class ViewHolder{
		public TextView tv_content;
	}
	@Override
	public void onClick(View v) {
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
