/*
 * Shows the questions fetched for the current UID in a pull-to-refresh list and opens the reply
 * screen for a tapped question. onCreate sets up the list, then calls the inherited getCacheData,
 * which replays a cached first page through requestFinish before asking the server. Each response
 * either replaces the rows (page 1) or appends them (later pages) in datalist, which MyDataAdapter
 * reads directly. Pulling down resets page to 1 and pulling up increments it before each getData
 * call. Both the success and error paths end the refresh animation through handler2.
 */
package myquestion;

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
 * 类说明 = 我的问题
 */
public class ActivityMyQuestion extends ActivityMyQuestionGetData
		implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
		AdapterView.OnItemClickListener {

	private final String TAG = "ActivityMyQuestion";

	private Button btn_back;

	private PullToRefreshListView pull_refresh_list_index;

	/**
	 * Shared by reference with MyDataAdapter, so changes here reach the screen only after
	 * notifyDataSetChanged.
	 */
	private List<JsonObject> datalist = new ArrayList<JsonObject>();

	private MyDataAdapter dpt;
	// 图片显示类
	private ImageLoader imageLoader;
	// 图片显示配置
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_myquestion);

		// Must run before getCacheData, because that path calls showImgProgressBar and
		// requestFinish, which use img_progressBar, dpt and the list set up here.
		initcomp();
		this.getCacheData();
	}

	/**
	 * 初始化控件
	 */
	private void initcomp() {
		imageLoader = ImageLoader.getInstance();
		// RGB_565 uses two bytes per pixel instead of four for ARGB_8888, and the rounded
		// displayer draws images with a 500-pixel corner radius.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.showImageOnLoading(R.drawable.defaultman)
				.showImageForEmptyUri(R.drawable.defaultman)
				.showImageOnFail(R.drawable.defaultman).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(500)).build();

		pull_refresh_list_index = (PullToRefreshListView) this
				.findViewById(R.id.pull_refresh_list_index);
		// BOTH enables pull-down (onPullDownToRefresh) and pull-up (onPullUpToRefresh), and the
		// two label proxies below set the start and end indicators separately.
		pull_refresh_list_index.setMode(PullToRefreshBase.Mode.BOTH);
		pull_refresh_list_index.setScrollingWhileRefreshingEnabled(true);
		pull_refresh_list_index.setPullToRefreshOverScrollEnabled(false);
		pull_refresh_list_index.setOnItemClickListener(this);
		pull_refresh_list_index.setOnRefreshListener(this);

		ILoadingLayout startLabels = this.pull_refresh_list_index
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");

		ILoadingLayout endLabels = this.pull_refresh_list_index
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载更多...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开刷新...");

		this.dpt = new MyDataAdapter(datalist, this);

		pull_refresh_list_index.setAdapter(dpt);

		btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		// Assigns the progress view field declared in ActivityMyQuestionGetData, whose show and
		// hide methods also start and stop the inherited aDrawable.
		img_progressBar = (ImageView) this.findViewById(R.id.img_progressBar);
		img_progressBar.setImageDrawable(aDrawable);
	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		hiddenImgProgressBar();

		// A response without a body array throws here: the network caller turns that into
		// requestError(0), and the cache caller deletes the cached file.
		JsonArray ary = jsonObjectReturn.get("body").getAsJsonArray();

		// Page 1 replaces the rows, so the cached first page shown at start is swapped for the
		// fresh one. For example, with 10 rows from page 1 and a page-2 response of 10, datalist
		// holds 20 after a pull-up.
		if (page == 1) {
			this.datalist.clear();
		}

		for (JsonElement jsonElement : ary) {
			this.datalist.add(jsonElement.getAsJsonObject());
		}

		dpt.notifyDataSetChanged();
		// Completion is posted as a message, so onRefreshComplete runs in a later pass of the main
		// looper rather than inside this callback.
		handler2.sendEmptyMessage(1);
	}

	@Override
	protected void requestError(int i) {
		handler2.sendEmptyMessage(1);
		hiddenImgProgressBar();

	}

	Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pull_refresh_list_index.onRefreshComplete();
		}
	};

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		this.page = 1;
		this.getData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The page moves forward before the request, so the page check in requestFinish sees a
		// value above 1 and appends.
		this.page++;
		this.getData();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back: {
			this.finish();
		}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is read through the adapter the click came from, so position is taken in that
		// adapter's numbering.
		JsonObject job = (JsonObject) parent.getAdapter().getItem(position);

		Intent answerIntent = new Intent(this, ActivityMyQuestionReply.class);
		// The reply screen receives the question's qtID under the key qtid.
		answerIntent.putExtra("qtid", job.get("qtID").getAsString());
		this.startActivity(answerIntent);

	}

	/**
	 * Holds a row's views in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView tv_title;
		TextView tv_answer_totle;
		TextView tv_time;
	}

	/**
	 * 自定义Adapter用于ListView加载数据
	 */
	private class MyDataAdapter extends BaseAdapter {

		private List<JsonObject> ary;
		private LayoutInflater mInflater;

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

			// Rows are inflated once and then recycled through convertView. Each field set below
			// must be set on both branches, because a recycled row still shows its previous
			// values.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_myquestion, null);

				holder = new ViewHolder();
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);

				holder.tv_answer_totle = (TextView) convertView
						.findViewById(R.id.tv_answer_totle);

				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			JsonObject obj = ary.get(position);

			obj.get("uid").getAsString();

			String content = obj.get("qtContent").getAsString();

			// Whitespace-only text counts as empty, so a content of three spaces shows the hint
			// instead.
			if (!TextUtils.isEmpty(content.trim())) {
				holder.tv_title.setText(content);
			} else {
				// 复用的条目可能还留着上一条的文字
				holder.tv_title.setText("");
				holder.tv_title.setHint("该问题没有文字描述");
			}

			holder.tv_time.setText(MyTools.beautifulDateTime(obj.get(
					"qtDatetime").getAsString()));

			String qtID = obj.get("qtID").getAsString();

			holder.tv_title.setTag(qtID);

			return convertView;
		}
	}

	/**
	 * 长按文字弹出菜单，可复制到剪贴板
	 */
	private View.OnLongClickListener txtLongClick = new View.OnLongClickListener() {

		private String[] str_menu = { "复制到剪贴板" };

		@Override
		public boolean onLongClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActivityMyQuestion.this);
			builder.setIcon(null);
			builder.setTitle(null);
			builder.setItems(str_menu, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					switch (which) {
					case 0: {
						// Index 0 is the only menu entry. The long-pressed view is cast to
						// TextView, so this listener fits only text views.
						ClipData clip = ClipData.newPlainText("问学友",
								((TextView) v).getText().toString());
						ClipboardManager cmb = (ClipboardManager) ActivityMyQuestion.this
								.getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setPrimaryClip(clip);
					}
						break;
					}

				}
			});
			builder.show();

			return true;// 返回true的话,就是只执行长按的动作，不执行点击的动作。
		}

	};

	@Override
	public void onDestroy() {
		// Frees the shared image loader's memory cache before the activity is torn down.
		imageLoader.clearMemoryCache();
		super.onDestroy();
	}

}
