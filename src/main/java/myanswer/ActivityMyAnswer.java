/*
 * Shows a paged list of question records fetched for the user's uid and opens
 * ActivityMyAnswerReply for a tapped row. onCreate lets the superclass build the cache key, sets
 * up the views in initcomp, then calls getCacheData. getCacheData feeds any cached first page to
 * requestFinish before it fetches from the server. Pulling down resets page to 1 and pulling up
 * increments it. Each response reaches requestFinish, which clears datalist only on page 1,
 * appends the body items and notifies the adapter. Both requestFinish and requestError post to
 * handler2 so the list's refresh indicator closes.
 */
package myanswer;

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
 * Implements the back-button, two-way refresh and row-tap callbacks itself, while
 * ActivityMyAnswerGetData does the network and cache work and calls back into requestFinish and
 * requestError.
 */
public class ActivityMyAnswer extends ActivityMyAnswerGetData implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {

	private final String TAG = "ActivityMyQuestion";
	private PullToRefreshListView pull_refresh_list_index;

	/**
	 * MyDataAdapter holds this same List object, so requestFinish changes it in place and then
	 * calls notifyDataSetChanged; assigning a new list here would leave the adapter showing the
	 * old one.
	 */
	private List<JsonObject> datalist = new ArrayList<JsonObject>();
	private MyDataAdapter dpt;

	private Button btn_back;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myanswer);

		// Must run before getCacheData: a cached result goes straight to requestFinish, which uses
		// dpt, img_progressBar and the list view.
		initcomp();

		getCacheData();
	}

	private void initcomp() {
		// 初始化imagloader
		imageLoader = ImageLoader.getInstance();
		// RGB_565 uses two bytes per pixel instead of the four of ARGB_8888 and drops alpha; the
		// 500 corner radius rounds avatars into circles.
		options = new DisplayImageOptions.Builder()
				// 设置图片的解码类型//
				.bitmapConfig(Bitmap.Config.RGB_565)
				// 设置图片的质量
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				// 设置图片在下载期间显示的图片
				.showImageOnLoading(R.drawable.defaultman)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageForEmptyUri(R.drawable.defaultman)
				// 设置图片加载或解码过程中发生错误显示的图片
				.showImageOnFail(R.drawable.defaultman)
				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisk(true)
				// 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.considerExifParams(true)
				// 以圆角方式显示图片
				.displayer(new RoundedBitmapDisplayer(500))
				.build();

		pull_refresh_list_index = (PullToRefreshListView) this
				.findViewById(R.id.pull_refresh_list_index);

		// BOTH enables the pull-down header and the pull-up footer, which lead to
		// onPullDownToRefresh and onPullUpToRefresh.
		pull_refresh_list_index.setMode(PullToRefreshBase.Mode.BOTH);
		pull_refresh_list_index.setScrollingWhileRefreshingEnabled(true);
		pull_refresh_list_index.setPullToRefreshOverScrollEnabled(false);

		pull_refresh_list_index.setOnItemClickListener(this);
		pull_refresh_list_index.setOnRefreshListener(this);

		// The argument pair (true, false) selects only the header labels, and (false, true) below
		// selects only the footer labels, so each end gets its own text.
		ILoadingLayout startLabels = pull_refresh_list_index
				.getLoadingLayoutProxy(true, false);

		startLabels.setPullLabel("下拉刷新...");// 下拉刷新//
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = pull_refresh_list_index
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载更多...");// 上拉加载更多
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

		dpt = new MyDataAdapter(datalist, this);
		pull_refresh_list_index.setAdapter(dpt);

		btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		img_progressBar = (ImageView) findViewById(R.id.img_progressBar);

		// The superclass's showImgProgressBar and hiddenImgProgressBar start and stop aDrawable.
		img_progressBar.setImageDrawable(aDrawable);
	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		hiddenImgProgressBar();
		// A missing "body" key throws. On the network path the superclass catches it and calls
		// requestError(0); on the cache path it deletes the cached file.
		JsonArray ary = jsonObjectReturn.get("body").getAsJsonArray();
		// Example: page 1 gave 10 rows; pulling up sets page to 2 and a 10-item response makes 20
		// rows; pulling down resets page to 1 and the list holds only that response.
		if (page == 1) {
			datalist.clear();
		}
		for (JsonElement jsonElement : ary) {
			datalist.add(jsonElement.getAsJsonObject());
		}

		dpt.notifyDataSetChanged();

		// Closes whichever spinner, header or footer, started this load, after the rows are shown.
		handler2.sendEmptyMessage(1);
	}

	@Override
	protected void requestError(int message) {
		// Errors close the spinner too, so a failed load does not leave the list stuck refreshing.
		handler2.sendEmptyMessage(1);
		hiddenImgProgressBar();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Going back to page 1 makes requestFinish replace the rows, and the superclass caches
		// this response again.
		page = 1;
		getData();
	}

	/**
	 * 上拉加载更多，加载下一页
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Moves on to the next page, so requestFinish appends to the list rather than
		// replacing it.
		page++;
		getData();
	}

	/**
	 * 页面上所有按钮的事件
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Created without a Looper argument while the activity is built, so it is bound to the main
	 * thread's looper; the message's what value is ignored.
	 */
	Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pull_refresh_list_index.onRefreshComplete();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Resolves the row through the adapter the list reports, which counts any header views,
		// rather than indexing datalist with the raw position.
		JsonObject job = (JsonObject) parent.getAdapter().getItem(position);
		Intent answerIntent = new Intent(this, ActivityMyAnswerReply.class);
		// The id is read from the JSON key "qtID" and passed under the extra key "qtid".
		answerIntent.putExtra("qtid", job.get("qtID").getAsString());
		startActivity(answerIntent);

	}

	/**
	 * 初始化列表中的内容
	 */
	private class MyDataAdapter extends BaseAdapter {
		/**
		 * This is the activity's datalist, not a copy, so rows added in requestFinish appear on
		 * the next notifyDataSetChanged.
		 */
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
		public Object getItem(int mPosition) {
			return ary.get(mPosition);
		}

		@Override
		public long getItemId(int mPosition) {
			return mPosition;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates only when there is no recycled row; the ViewHolder stored in the tag saves
			// repeated findViewById lookups.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.item_myquestion, null);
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
			// Whitespace-only text counts as empty; the title is cleared explicitly because a
			// recycled row would otherwise keep the previous row's text.
			if (!TextUtils.isEmpty(content.trim())) {
				viewHolder.tv_title.setText(content);
			} else {
				viewHolder.tv_title.setText("");
				viewHolder.tv_title.setHint("该问题没有文字描述");
			}

			viewHolder.tv_time.setText(MyTools.beautifulDateTime(obj.get(
					"asDateTime").getAsString()));

			String qtID = obj.get("qtID").getAsString();

			// Stores the question id on the title view's tag.
			viewHolder.tv_title.setTag(qtID);
			return convertView;
		}
	}

	/**
	 * 图片的缓存
	 */
	@Override
	public void onDestroy() {
		// Frees the image loader's in-memory bitmaps before teardown; the disk cache enabled in
		// options is not touched.
		imageLoader.clearMemoryCache();

		super.onDestroy();
	}

	private static class ViewHolder {
		TextView tv_title;
		TextView tv_answer_totle;
		TextView tv_time;
	}

	/**
	 * 文本点击事件，将富文本框中的文字复制到剪贴板
	 */
	private View.OnLongClickListener txtLongClick = new View.OnLongClickListener() {
		// Only one menu entry, so only index 0 is handled in the dialog callback.
		private String[] str_menu = { "复制到剪贴板" };

		@Override
		public boolean onLongClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMyAnswer.this);
			builder.setIcon(null);
			builder.setTitle(null);
			builder.setItems(str_menu, new DialogInterface.OnClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: // 复制到剪贴板

						// Copies the long-pressed view's text, so the view must be a TextView or
						// the cast throws; the first argument is the clip's label.
						ClipData clip = ClipData.newPlainText("问学友",
								((TextView) v).getText().toString());
						ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setPrimaryClip(clip);

						break;
					default:
						break;
					}
				}
			});

			builder.show();
			return true;
		}
	};

}
