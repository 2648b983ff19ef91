/*
 * Lets the user tick third-level labels under one parent tag, at most three in total, and returns
 * the resulting selection to the caller. The intent supplies tagId, tagName and the current
 * selection my_list, and my_list_id mirrors my_list's ids for membership checks. After the base
 * class's request finishes, requestFinish fills labelThird and the list redraws. Each row's
 * ViewHolder sets its checkbox from my_list_id and updates my_list and my_list_id when the box is
 * toggled. The back button and the back key both return my_list with result code 3.
 */
package toAsk;

import fragmentIndex.GoodAtInfoIndex;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityLebalThird extends ActivityLebalThirdGetData implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Intent intentInfo;
	private List<GoodAtInfoIndex> labelThird;
	private ListView lv_lebalthird;
	private lv_lebalThirdAdapter thirdAdapter;
	private TextView tv_headTitle;
	private Button btn_back;
	private List<GoodAtInfoIndex> my_list;
	private String exist_tag;
	private StringBuffer sdf_goodatName;
	private StringBuffer sbf_goodatId;
	/**
	 * Ids of the entries in my_list, kept in step with it so that rows can decide their checked
	 * state by id.
	 */
	private List<String> my_list_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initInfo runs before super.onCreate so that tagId and tagName are already set when the
		// base class's onCreate runs.
		initInfo();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lebal_third);
		initComp();
		getCacheData();
	}

	private void initInfo() {
		intentInfo = getIntent();	
		tagId = intentInfo.getStringExtra("tagId");
		tagName = intentInfo.getStringExtra("tagName");
		// The "my_list" extra must be present, because the loop below reads its size.
		my_list=(List<GoodAtInfoIndex>) intentInfo.getSerializableExtra("my_list");
		my_list_id=new ArrayList<String>();
		
		for(int i=0;i<my_list.size();i++)
		{
			my_list_id.add(my_list.get(i).getId());
		}
	}

	private void initComp() {
		img_progressBar = (ImageView) findViewById(R.id.img_progressBar);
		img_progressBar.setImageDrawable(aDrawable);
		btn_back = (Button) findViewById(R.id.btn_back);
		lv_lebalthird = (ListView) findViewById(R.id.lv_lebalthird);
		labelThird = new ArrayList<GoodAtInfoIndex>();
		thirdAdapter = new lv_lebalThirdAdapter(labelThird, this);
		lv_lebalthird.setAdapter(thirdAdapter);
		lv_lebalthird.setOnItemClickListener(this);
		btn_back.setOnClickListener(this);
		tv_headTitle = (TextView) findViewById(R.id.tv_headTitle);
		tv_headTitle.setText(tagName);
	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		// Responses with any other state leave the list unchanged.
		if (jsonObjectReturn.get("state").getAsInt() == 200) {
			labelThird.clear();
			JsonArray thirdList = jsonObjectReturn.get("body").getAsJsonArray();
			for (JsonElement item : thirdList) {
				GoodAtInfoIndex goodAtInfo = new GoodAtInfoIndex();
				goodAtInfo.setId(item.getAsJsonObject().get("tid").getAsString());				
				goodAtInfo.setName(item.getAsJsonObject().get("tagName").getAsString());
				labelThird.add(goodAtInfo);
			}
			thirdAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void requestError(int message) {
		
	}

	/**
	 * Binds one recycled row to one position of the list and handles that row's checkbox. gaiis
	 * and index say which item the row currently shows.
	 */
	public class ViewHolder implements CompoundButton.OnCheckedChangeListener {
		private TextView tv_content;
		private CheckBox cb_label;
		private List<GoodAtInfoIndex> gaiis;
		int index = -1;

		public TextView getTv_content() {
			return tv_content;
		}

		public void setTv_content(TextView tv_content) {
			this.tv_content = tv_content;
		}

		public CheckBox getCb_label() {
			return cb_label;
		}

		public void setCb_label(CheckBox cb_label) {
			this.cb_label = cb_label;
		}

		public void init() {
			// The listener is detached first so that clearing a recycled row's checkbox does not
			// count as unchecking the item the row showed before.
			cb_label.setOnCheckedChangeListener(null);
			tv_content.setText(null);
			cb_label.setChecked(false);
		}

		public void setDataSource(List<GoodAtInfoIndex> arsg, int index) {
			this.gaiis = arsg;
			this.index=index;
			GoodAtInfoIndex args01 = gaiis.get(index);
			System.out.println("my_list_id.size::"+my_list_id.size()+".......args01.getName()::"+args01.getName());
			getTv_content().setText(args01.getName());
			// The checked state is derived from my_list_id on every bind, so it follows the
			// current selection rather than an older flag on the item.
			if(my_list_id.contains(args01.getId() ))
			{
				args01.setChecked(true);
			}
			else
			{
				args01.setChecked(false);
			}
			getCb_label().setChecked(args01.getChecked());
			// Attached only after setChecked, so setting the initial state is not taken as a user
			// change.
			getCb_label().setOnCheckedChangeListener(this);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {			
			// With three or more already selected, a new tick is refused. Unticking the box then
			// calls back here with false. The item was never added, so the removal below finds no
			// match and the selection stays at three.
			if(my_list.size()>2&&isChecked==true)
			{
				Toast.makeText(ActivityLebalThird.this, "最多选取三个标签", Toast.LENGTH_LONG).show();
				buttonView.setChecked(false);		
			}
			else
			{
				GoodAtInfoIndex args01 = gaiis.get(index);
				args01.setChecked(isChecked);

				gaiis.set(index, args01);
				if(args01.getChecked())
				{
					// The same object goes into both my_list and my_list_id's source, so
					// unchecking it later finds it by id.
					my_list.add(args01);
					my_list_id.add(args01.getId());
					System.out.println("添加1个："+args01.getName());
				}
				else
				{
					// Ids are removed by value from my_list_id, and entries in my_list are
					// matched by id.
					for(int i=0;i<my_list.size();i++)
					{
						my_list_id.remove(args01.getId());
						if(args01.getId().equals(my_list.get(i).getId()))
						{
							my_list.remove(my_list.get(i));	
						}
					}
				}

			}
			
		}

	}

	public class lv_lebalThirdAdapter extends BaseAdapter {
		private List<GoodAtInfoIndex> labelThird;
		private Context context;
		private LayoutInflater mInflater;

		public lv_lebalThirdAdapter(List<GoodAtInfoIndex> labelThird,
				Context context) {
			this.labelThird = labelThird;
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return this.labelThird.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.item_checked_third_label, null);
				viewHolder.setTv_content((TextView) convertView
						.findViewById(R.id.item_content));
				viewHolder.setCb_label((CheckBox) convertView
						.findViewById(R.id.cb_label));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.init();
			viewHolder.setDataSource(labelThird, position);
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onClick(View v) {
		// The back button returns my_list under the "my_list" extra with result code 3, the same
		// as the back key.
		switch (v.getId()) {
		case R.id.btn_back:
			Intent intent_third = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("my_list", (Serializable) my_list);
			System.out.println("33333333333..." + my_list.size());
			intent_third.putExtras(bundle);
			setResult(3, intent_third);
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only the first back press returns the same result as btn_back and closes the screen.
	 * Returning true stops the system from handling the press.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
				Intent intent_third = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("my_list", (Serializable) my_list);
				intent_third.putExtras(bundle);
				setResult(3, intent_third);
				finish();
				return true;

		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
	
}
