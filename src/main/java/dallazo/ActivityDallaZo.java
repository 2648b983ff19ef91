/*
 * Shows a paged list of the questions that the user named by the intent's person_id has answered.
 * The base class fills it first from its cached page-1 response and then from the network, and
 * results come back through requestFinish or requestError. Pulling down reloads page 1 and pulling
 * up asks for the next page. handler2 ends the refresh animation in both callbacks. Tapping a row
 * opens ActivityDallaZoChat with that row's question and asker ids.
 */
package dallazo;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import utils.MyTools;

/**
 * 
 * 
 * 他人回答演示界面
 * 
 * 此界面是继承ActivityDallaZoGetData抽象类，实现其抽象方法requestFinish,requestError
 * 
 * 
 * String person_id 获取此人的uid
 * 
 * 
 */
public class ActivityDallaZo extends ActivityDallaZoGetData implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
		AdapterView.OnItemClickListener {

	private final String TAG = "ActivityDallaZo";

	/** 返回按钮 **/
	private Button btn_back;

	private MyDataAdapter dpt;

	private List<JsonObject> datalist = new ArrayList<JsonObject>();

	private ImageLoader imageLoader;

	private DisplayImageOptions options;

	private PullToRefreshListView pull_refresh_list_index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate, because the base onCreate builds its cache key from
		// person_id; called afterwards, the key would end in "#null" and all people would share
		// one cache entry.
		this.getPersionId();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dallazo);
		initcomp();
		// Needs initcomp first: the cached replay calls requestFinish, which touches dpt and
		// handler2, and the network fetch that follows calls showImgProgressBar on
		// img_progressBar.
		getCacheData();
	}

	/** 获取他人的id **/
	private void getPersionId() {
		person_id = this.getIntent().getStringExtra("person_id");
	}

	/** 初始化界面组建与数据 **/
	private void initcomp() {
		imageLoader = ImageLoader.getInstance();

		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.showImageOnLoading(R.drawable.defaultman)
				.showImageForEmptyUri(R.drawable.defaultman)
				.showImageOnFail(R.drawable.defaultman).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(500)).build();

		pull_refresh_list_index = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_index);
		// BOTH turns on the two gestures this screen uses: pull-down (reset to page 1) and pull-up
		// (next page).
		pull_refresh_list_index.setMode(PullToRefreshBase.Mode.BOTH);
		pull_refresh_list_index.setScrollingWhileRefreshingEnabled(true);
		pull_refresh_list_index.setPullToRefreshOverScrollEnabled(false);

		pull_refresh_list_index.setOnItemClickListener(this);
		pull_refresh_list_index.setOnRefreshListener(this);

		ILoadingLayout startLabels = pull_refresh_list_index
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 正在下拉
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 释放

		ILoadingLayout endLabels = pull_refresh_list_index
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载更多...");// 正在上拉
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 释放

		// The adapter keeps a reference to this same datalist, so changes made in requestFinish
		// show up after notifyDataSetChanged without a new adapter.
		dpt = new MyDataAdapter(datalist, this);

		pull_refresh_list_index.setAdapter(dpt);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		// Fills the base class's protected field; it has to be set before any getData call, or
		// showImgProgressBar dereferences null.
		img_progressBar = (ImageView) findViewById(R.id.img_progressBar);
		img_progressBar.setImageDrawable(aDrawable);
	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		hiddenImgProgressBar();
		// requestFinish does not check "state" here. If "body" is missing or not an array, the
		// exception goes back to the caller: during the network path the base onSuccess turns it
		// into requestError(0), and during the cache replay the cache entry is deleted.
		JsonArray ary = jsonObjectReturn.get("body").getAsJsonArray();
		// Page 1 replaces the list and later pages append to it. For example, 10 cached rows are
		// replaced by the 10 fresh page-1 rows, and a page-2 reply of 10 rows then brings the list
		// to 20. Because the cache only ever holds page 1, the network reply that follows the
		// replay replaces the cached rows.
		if (page == 1) {
			datalist.clear();
		}
		for (JsonElement jsonElement : ary) {
			datalist.add(jsonElement.getAsJsonObject());
		}
		dpt.notifyDataSetChanged();
		// The message's what value is ignored; any message ends the pull animation.
		handler2.sendEmptyMessage(1);
	}

	@Override
	protected void requestError(int message) {
		// datalist is left as it was. A failed later page is rolled back, so the next pull-up
		// asks for it again.
		if (page > 1) {
			page--;
		}
		handler2.sendEmptyMessage(1);
		hiddenImgProgressBar();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Resetting to 1 makes requestFinish clear the list and makes the base cache the fresh
		// reply.
		page = 1;
		getData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// 上拉加载下一页
		page++;
		// If this request fails, requestError takes the increment back, so a repeated pull-up asks
		// for the same page again.
		getData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row is the raw JsonObject from datalist. getAsString is called on the result of get,
		// so a row without qtID or askUID throws here.
		JsonObject job = (JsonObject) parent.getAdapter().getItem(position);
		Intent answerIntent = new Intent(this, ActivityDallaZoChat.class);

		answerIntent.putExtra("qtid", job.get("qtID").getAsString());
		answerIntent.putExtra("qt_uid", job.get("askUID").getAsString());
		answerIntent.putExtra("others_uid", person_id);
		// The tag extra is passed on unchanged; the chat screen shows its detail bar only when it
		// equals "1".
		answerIntent.putExtra("tag", getIntent().getStringExtra("tag"));
		startActivity(answerIntent);
	}

	@Override
	public void onDestroy() {
		// Drops the shared ImageLoader's in-memory bitmaps when this screen goes away.
		imageLoader.clearMemoryCache();
		super.onDestroy();
	}

	/**
	 * Adapter over the shared datalist. Each row is inflated from item_myquestion only when no
	 * recycled view is given, and its TextViews are then kept in a ViewHolder.
	 */
	private class MyDataAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<JsonObject> ary;

		public MyDataAdapter(List<JsonObject> jsary, Context context) {
			this.ary = jsary;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ary.size();
		}

		@Override
		public Object getItem(int position) {
			return ary.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.item_myquestion, null);
				viewHolder = new ViewHolder();

				viewHolder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				viewHolder.tv_answer_totle = (TextView) convertView
						.findViewById(R.id.tv_answer_totle);
				viewHolder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			JsonObject obj = ary.get(position);
			String content = obj.get("qtContent").getAsString();
			// Content that is empty or only whitespace shows an empty title with a fallback hint.
			// The text is always set in both branches, so a recycled row never keeps the previous
			// row's title.
			if (!TextUtils.isEmpty(content.trim())) {
				viewHolder.tv_title.setText(content);
			} else {
				viewHolder.tv_title.setText("");
				viewHolder.tv_title.setHint("该问题没有文字描述");
			}
			viewHolder.tv_time.setText(MyTools.beautifulDateTime(obj.get(
					"asDateTime").getAsString()));

			String qtid = obj.get("qtID").getAsString();

			viewHolder.tv_title.setTag(obj);

			return convertView;
		}

	}

	/**
	 * Holds the row's TextViews so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {

		TextView tv_title, tv_answer_totle, tv_time;

	}

	/** 文字长按事件 **/
	private View.OnLongClickListener txtLongClick = new View.OnLongClickListener() {
		// A single-entry menu; index 0 in the dialog callback below is this copy entry.
		private String[] str_menu = { "复制到剪贴板" };

		@Override
		public boolean onLongClick(final View v) {

			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(ActivityDallaZo.this);
			builder.setIcon(null);
			builder.setTitle(null);

			builder.setItems(str_menu, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: {
						// v is cast to TextView, so this listener only works when it is attached
						// to a TextView.
						ClipData clip = ClipData.newPlainText("问学友",
								((TextView) v).getText().toString());
						// 把clip对象放在剪贴板中
						ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setPrimaryClip(clip);
						break;
					}
					default:
						break;
					}

				}

			});
			builder.show();
			// Returning true consumes the long press, so no ordinary click is delivered after it.
			return true;
		}
	};

	/**
	 * Created while the activity is constructed, so it is bound to the thread that builds the
	 * activity. onRefreshComplete is therefore posted there whichever thread sends the message.
	 */
	Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pull_refresh_list_index.onRefreshComplete();
		}
	};

}
