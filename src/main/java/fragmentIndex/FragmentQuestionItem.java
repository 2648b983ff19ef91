/*
 * Shows a pull-to-refresh list of questions for one label, loaded page by page, and routes taps on
 * each row. Responses arrive in requestFinish, which replaces or extends datalist; MyDataAdapter
 * reads that same list to draw each row's asker, text, image grid, tags and optional voice clip.
 * page and isLoadingMore keep the pull-up and end-of-list triggers from requesting the same page
 * twice. playPositon and isplay record which row's clip is playing, so getView can animate only
 * that row. Answering someone else's question first queries ChatProvider for that question and, if
 * no rows are found, inserts text, image and voice messages before opening the chat screen.
 */
package fragmentIndex;

import activityViewPager.ActivityViewPager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import answer.ActivityAnswerReplyShow;
import answer.chat.ActivityChatAnswer;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import db.ChatProvider;

import entity.EntityMsgImageQuestion;
import entity.EntityMsgTextQuestion;
import entity.EntityMsgVoiceQuestion;
import entity.UserFriend;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import myquestion.ActivityMyQuestionReply;

import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

import personalCenter.ActivityCenterMine;
import personalCenter.ActivityCenterOthers;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;

import widget.SoundMeter;

/**
 * 大厅中的问题列表
 */
@SuppressLint("ValidFragment") public class FragmentQuestionItem extends FragmentIndexGetData
		implements View.OnClickListener,PullToRefreshBase.OnRefreshListener2<ListView>,AdapterView.OnItemClickListener,PullToRefreshBase.OnLastItemVisibleListener{
	/**
	 * Log tag, used by getView when it logs each bound position.
	 */
	private final String TAG = "FragmentQuestionItem";
	/**
	 * True while onclick_voice has started a clip. It is cleared by the hhh handler, by tapping
	 * the same row again, and in onStop.
	 */
	private boolean isplay;
	/**
	 * Set by onPullUpToRefresh and onLastItemVisible before they request the next page, and
	 * cleared in requestFinish and requestError. If neither callback runs, no further page is
	 * requested.
	 */
	private boolean isLoadingMore;
	/** 内容提供者 **/
	private ContentResolver mContentResolver;
	/**
	 * The request callbacks send message 1 here instead of calling onRefreshComplete directly, so
	 * the header or footer animation stops in a later pass of this handler's looper. The message
	 * code itself is ignored.
	 */
	Handler handler2 = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			pull_refresh_list_index.onRefreshComplete();
		}
	} ;
	/**
	 * Shared ImageLoader singleton, fetched in initComp; requestFinish, onStop and onResume clear
	 * its memory cache.
	 */
	private ImageLoader imageLoader;
	
	public String getTag_name() {
		return tag_name;
	}

	public void setTag_name(String tag_name) {
		this.tag_name = tag_name;
	}

	/**
	 * Avatar options: the defaultman drawable for loading, empty and failed URLs, disk caching,
	 * and a 500 px corner radius so small avatars are drawn round.
	 */
	private DisplayImageOptions options;
	/**
	 * Thumbnail options for question images, with img_moutain_150 as the loading, empty and
	 * failure placeholder.
	 */
	private DisplayImageOptions options2;
	/**
	 * Built over the same datalist instance, so changing datalist and then calling
	 * notifyDataSetChanged is all it takes to redraw the list.
	 */
	private MyDataAdapter dpt;
	private PullToRefreshListView pull_refresh_list_index;
	private SoundMeter mSensor;
	/**
	 * One JSON object per question row, in display order. A page-1 response replaces it and later
	 * pages append to it.
	 */
	private List<JsonObject> datalist = new ArrayList<JsonObject>();
	private View thisView;

	/**
	 * label is the value passed to getData and getCacheData for every page; tag_name is only
	 * stored, returned by its getter and saved with the state.
	 */
	public FragmentQuestionItem(String label, String tag_name) {
		this.label = label;
		this.tag_name = tag_name;
		
	}

	/**
	 * Android recreates fragments through the no-argument constructor, so this one supplies
	 * defaults and onCreate then restores the saved label and tag_name.
	 */
	public FragmentQuestionItem() {
		this("", "推荐");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both keys are written together in onSaveInstanceState, so checking "label" alone is
		// enough to restore both before the base class onCreate runs.
		if (savedInstanceState != null && savedInstanceState.containsKey("label")) {
			label = savedInstanceState.getString("label");
			tag_name = savedInstanceState.getString("tag_name");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("label", label);
		outState.putString("tag_name", tag_name);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The order below matters: initComp looks up views in thisView, and getCacheData runs only
		// after the adapter it fills exists.
		thisView = inflater.inflate(R.layout.fragment_question_item, null);
		initComp();
		getCacheData(label);
		mContentResolver =  getActivity().getContentResolver();
		return thisView;
	}

	/**
	 * Builds the image options, then sets up the pull-to-refresh list and its listeners, binds the
	 * adapter to datalist, and sets the header and footer texts.
	 */
	private void initComp() {
		mSensor = new SoundMeter();
		// 设置ImageLoader配置
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnLoading(R.drawable.defaultman).showImageForEmptyUri(R.drawable.defaultman)
				.showImageOnFail(R.drawable.defaultman).cacheInMemory(true)
				.cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(500)).build();
		options2 = new DisplayImageOptions.Builder().cacheInMemory(false).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnLoading(R.drawable.img_moutain_150)
				.showImageForEmptyUri(R.drawable.img_moutain_150)
				.showImageOnFail(R.drawable.img_moutain_150).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.build();
		pull_refresh_list_index = (PullToRefreshListView) thisView.findViewById(R.id.pull_refresh_list_index);
		// BOTH enables pulling down, which calls onPullDownToRefresh to reload page 1, and pulling
		// up, which calls onPullUpToRefresh to load the next page.
		pull_refresh_list_index.setMode(PullToRefreshBase.Mode.BOTH);
		pull_refresh_list_index.setScrollingWhileRefreshingEnabled(true);
		pull_refresh_list_index.setPullToRefreshOverScrollEnabled(false);
		pull_refresh_list_index.setOnRefreshListener(this);
		// Reaching the end of the list also loads the next page. This path and pull-up share the
		// isLoadingMore guard, so the two together send one request.
		pull_refresh_list_index.setOnLastItemVisibleListener(this);
		dpt = new MyDataAdapter(datalist, getActivity());
		pull_refresh_list_index.setAdapter(dpt);
		pull_refresh_list_index.setOnItemClickListener(this);
		// 更改加载更多文字
		ILoadingLayout startLabels = pull_refresh_list_index.getLoadingLayoutProxy(
				true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");
		ILoadingLayout endLabels = pull_refresh_list_index.getLoadingLayoutProxy(false,
				true);
		endLabels.setPullLabel("上拉加载更多...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开刷新...");
	}
	/** 将发布问题展现图片的九宫格 */
	private void showPicture(JsonArray imgArray,View convertView) {

		// Builds the image grid for one row. Images 0 to 2 go into ll_picture_1, 3 to 5 into
		// ll_picture_2, and every image from index 6 on into ll_picture_3. Cell height is
		// screenWidth / 3 − 16 × density; for example 1080 px at density 3 gives 360 − 48 = 312
		// px. Width 0 with weight 1 splits each row equally.
		DisplayMetrics metric = new DisplayMetrics();   
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);   
		int widthPixels = metric.widthPixels;  // 屏幕宽度（像素）   
		int heightPixels = metric.heightPixels;  // 屏幕高度（像素）   
		float density = metric.density;  // 屏幕密度（0.75 / 1.0 / 1.5）   
		int densityDpi = metric.densityDpi;  // 屏幕密度DPI（120 / 160 / 240）  
		
		int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 0,
				(int) (screenWidth / 3 - 16 * density), 1f);
		// Outer cells get 5 px on all sides. initImageView gives the middle column its own
		// parameters.
		params.setMargins(5, 5, 5, 5);
	
		// An empty array hides the grid. getView has already cleared and hidden it for a recycled
		// row, so images from another question never carry over.
		if (imgArray.size() > 0) {
			((ViewHolder) convertView.getTag()).ll_picture_all.setVisibility(View.VISIBLE);
			int size = imgArray.size();
			for (int i = 0; i < size; i++) {
				ImageView iv = new ImageView(getActivity());

				if (i < 3) {
					initImageView(i, (int) (screenWidth / 3 - 16 * density),
							((ViewHolder) convertView.getTag()).ll_picture_1, iv, params, imgArray);
				} else if (i < 6) {
					initImageView(i, (int) (screenWidth / 3 - 16 * density),
							((ViewHolder) convertView.getTag()).ll_picture_2, iv, params, imgArray);
				} else {
					initImageView(i, (int) (screenWidth / 3 - 16 * density),
							((ViewHolder) convertView.getTag()).ll_picture_3, iv, params, imgArray);
				}
			}

		} else {
			((ViewHolder) convertView.getTag()).ll_picture_all.setVisibility(View.GONE);
		}
	}

	/** 初始化图片格式 */
	private void initImageView(int i, int width, LinearLayout ll_picture, ImageView iv,
			LinearLayout.LayoutParams params, final JsonArray imgArray) {
		// Indexes 1, 4 and 7 are the middle cells of the three rows; they get vertical margins
		// only, because their neighbours already supply the horizontal gaps.
		if (i == 1 || i == 4 || i == 7) {
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams( 0, width, 1f);
			params2.setMargins(0, 5, 0, 5);
			iv.setLayoutParams(params2);
		} else {
			iv.setLayoutParams(params);
		}
		// A new ImageView is added on every bind. This does not build up because getView empties
		// all three rows before binding a recycled view.
		ll_picture.addView(iv);
		// The image URL is str_server followed by the item's "phosmall" value.
		imageLoader.displayImage(str_server
				+ imgArray.get(i).getAsJsonObject().get("phosmall").getAsString(), iv, options2);
		
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// onclick_pic reads these tags back: the whole image array as JSON text and the index of
		// the tapped image, which become the "images" and "position" extras for ActivityViewPager.
		iv.setTag(R.id.tag_first, imgArray.toString());
		iv.setTag(R.id.tag_second, i);
		iv.setOnClickListener(onclick_pic);
	}

	/** 将标签展现出来 */
	private void showTag(JsonArray tagArray,View convertView) {
		// Adds one inflated tag view per entry in tagArray to ll_tag, each with equal weight and
		// 16 dp height. A null or empty array adds nothing.
		DisplayMetrics metric = new DisplayMetrics();   
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);   
		int widthPixels = metric.widthPixels;  // 屏幕宽度（像素）   
		int heightPixels = metric.heightPixels;  // 屏幕高度（像素）   
		float density = metric.density;  // 屏幕密度（0.75 / 1.0 / 1.5）   
		int densityDpi = metric.densityDpi;  // 屏幕密度DPI（120 / 160 / 240）  
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		if (tagArray != null && tagArray.size() > 0) {
			int size = tagArray.size();
			for (int i = 0; i < size; i++) {
				View tag = mInflater.inflate(R.layout.item_tag_question, null);
				TextView item_tv_ask_tag = (TextView) tag
						.findViewById(R.id.item_tv_ask_tag);
				item_tv_ask_tag
						.setBackgroundResource(R.drawable.shape_index_tag);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 0, (int) (16*density), 1f);
				tag.setLayoutParams(params);
				item_tv_ask_tag.setText(tagArray.get(i).getAsJsonObject().get("tagname").getAsString());
				((ViewHolder) convertView.getTag()).ll_tag.addView(tag);
				// Tag names longer than four characters drop to text size 8 (sp, the unit
				// setTextSize(float) uses) so they fit the fixed-width cell.
				if (tagArray.get(i).getAsJsonObject().get("tagname").getAsString().length() > 4) {
					item_tv_ask_tag.setTextSize(8);
				}
			}
		}
	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {

		// Cleared first, so another page can be requested even if reading the "body" array below
		// fails.
		isLoadingMore = false;
		JsonArray ary = jsonObjectReturn.get("body").getAsJsonArray();
		
		// Page 1 means a fresh load: the list is emptied and its memory-cached images dropped
		// before the new rows go in. For any later page the rows are appended; for example, 10
		// items on page 3 land after everything already shown.
		if(page == 1){
			imageLoader.clearMemoryCache();
			datalist.clear();
		}
		for (JsonElement jsonElement : ary) {
			datalist.add(jsonElement.getAsJsonObject());
		}
		dpt.notifyDataSetChanged();
		// Queues the stop of the refresh animation only after the adapter has been told about the
		// new rows.
		handler2.sendEmptyMessage(1);
		System.out.println(";;;;;;;;;;;;" + pull_refresh_list_index.getRefreshableView().getFooterViewsCount());
	}

	@Override
	protected void requestError(int message) {
		isLoadingMore = false;
		handler2.sendEmptyMessage(1);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Resetting page to 1 makes requestFinish replace the list instead of appending. This path
		// does not check isLoadingMore.
		page = 1;
		getData(label);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Skips the call while a page load is pending, so page is only incremented once per
		// request.
		if (isLoadingMore) {
			return;
		}
		isLoadingMore = true;
		page++;
		getData(label);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
	
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    			// Opens the tapped question. If the uid is the current user's, it goes to
    			// ActivityMyQuestionReply with only qtid. Otherwise it goes to
    			// ActivityAnswerReplyShow with qtid, the whole question JSON, and the ListView
    			// position as a string.
    			JsonObject json_question = (JsonObject) parent.getItemAtPosition(position);
    			if ((json_question.get("uid").getAsString()).equals(UID)) {
    				Intent answerIntent = new Intent(getActivity(), ActivityMyQuestionReply.class);
    				answerIntent.putExtra("qtid", json_question.get("qtID").getAsString());
    				startActivity(answerIntent);
    			} else {
    				Intent answerIntent = new Intent(getActivity(), ActivityAnswerReplyShow.class);
    				String str_qtid = json_question.get("qtID").getAsString();
    				answerIntent.putExtra("qtid", str_qtid);
    				answerIntent.putExtra("answer", json_question.toString());
    				answerIntent.putExtra("position", String.valueOf(position));
    				startActivity(answerIntent);
    			}
    	    }
			
	/**
	 * Adapter over the shared datalist; the item id is simply the position.
	 */
	private class MyDataAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<JsonObject> ary;

		public MyDataAdapter(List<JsonObject> jsary,Context context) {
			ary = jsary;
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
		public View getView(int position, View convertView, final ViewGroup parent) {
			
			// Reuses row views through ViewHolder. Because showPicture, showTag and some listeners
			// add things to a row, a recycled view is emptied first, then every field is rebound
			// from the question at this position.
			L.i(TAG, position+"...........");
			final ViewHolder viewHolder;
			 if(convertView == null){
				convertView = mInflater.inflate(R.layout.item_index_question, null);
				viewHolder = new ViewHolder();
				 viewHolder.tv_nameofask = (TextView) convertView.findViewById(R.id.tv_nameofask);
						viewHolder.tv_contentofask = (TextView) convertView.findViewById(R.id.tv_contentofask);
						viewHolder.tv_num_answer = (TextView) convertView.findViewById(R.id.tv_num_answer);
						viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
						viewHolder.tv_voice_length = (TextView) convertView.findViewById(R.id.tv_voice_length);
						viewHolder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
						viewHolder.iv_head_sex = (ImageView) convertView.findViewById(R.id.iv_head_sex);
						viewHolder.iv_voice = (ImageView) convertView.findViewById(R.id.iv_voice);
						viewHolder.iv_voice_play = (ImageView) convertView.findViewById(R.id.iv_voice_play);
						viewHolder.rl_voice = (RelativeLayout) convertView.findViewById(R.id.rl_voice);
						viewHolder.btn_head = (Button) convertView.findViewById(R.id.btn_head);
						viewHolder.rl_head = (RelativeLayout) convertView.findViewById(R.id.rl_head);
						viewHolder.rl_answer = (RelativeLayout) convertView.findViewById(R.id.rl_answer);
				        viewHolder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
				        viewHolder.tv_answer = (TextView) convertView.findViewById(R.id.tv_answer);
				        viewHolder.ll_picture_all = (LinearLayout) convertView.findViewById(R.id.ll_picture_all);
				        viewHolder.ll_picture_1 = (LinearLayout) convertView.findViewById(R.id.ll_picture_1);
				        viewHolder.ll_picture_2 = (LinearLayout) convertView.findViewById(R.id.ll_picture_2);
				        viewHolder.ll_picture_3 = (LinearLayout) convertView.findViewById(R.id.ll_picture_3);
				        viewHolder.ll_tag = (LinearLayout) convertView.findViewById(R.id.ll_tag);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
				((ViewHolder) convertView.getTag()).ll_picture_all.setVisibility(View.GONE);
				((ViewHolder) convertView.getTag()).ll_picture_1.removeAllViews();
				((ViewHolder) convertView.getTag()).ll_picture_2.removeAllViews();
				((ViewHolder) convertView.getTag()).ll_picture_3.removeAllViews();
				// Image and tag children are added per bind, so they must be removed here or they
				// would pile up across rebinds.
				viewHolder.ll_tag.removeAllViews();
				
				// The voice listener is only set when a clip exists, so old listeners are cleared
				// before rebinding.
				viewHolder.tv_nameofask.setOnClickListener(null);
				viewHolder.rl_answer.setOnClickListener(null);
				viewHolder.iv_voice.setOnClickListener(null);
				viewHolder.btn_head.setOnClickListener(null);
				viewHolder.rl_head.setOnClickListener(null);
			}
			// Keys read without null checks: uid, qtContent, qtDatetime, qtAnswer.qtAnswer,
			// qtImgList, usex, qtVoice and, when present, qtVoice.attuid. username, uhead and
			// qtTags may be JSON null.
			JsonObject obj = ary.get(position);
				
				final String str_uid = obj.get("uid").getAsString();
				// Your own questions show one action label ("查看") and others' questions show
				// another ("回答"); rl_answer's handler below makes the same uid check.
				if (str_uid.equals(UID)) {
					viewHolder.tv_answer.setText("查看");
				} else {
					viewHolder.tv_answer.setText("回答");
				}

				viewHolder.tv_nameofask.setText((obj.get("username").isJsonNull() ?"":obj.get("username").getAsString()));
				// onclick_name reads this uid from the tag and always opens ActivityCenterOthers,
				// even for the current user.
				viewHolder.tv_nameofask.setTag(str_uid);
				viewHolder.tv_nameofask.setOnClickListener(onclick_name);
				// The text goes through MyTools before display. The view is hidden when the result
				// is blank after trimming, for example for a question with only images or voice.
				CharSequence content = MyTools.convertNormalStringToSpannableString(getActivity(),obj.get("qtContent").getAsString(),true);
				if (!TextUtils.isEmpty(content.toString().trim())) {
					viewHolder.tv_contentofask.setVisibility(View.VISIBLE);
					viewHolder.tv_contentofask.setText(content);
				} else {
					viewHolder.tv_contentofask.setVisibility(View.GONE);
				}
				viewHolder.tv_time.setText(MyTools.beautifulDateTime(obj.get("qtDatetime").getAsString()));
				// The answer count is nested: the "qtAnswer" object holds its own "qtAnswer"
				// value, shown with the "人回答" suffix.
				viewHolder.tv_num_answer.setText(obj.get("qtAnswer").getAsJsonObject().get("qtAnswer").getAsString()+"人回答");
				String uhead;
				// A null avatar becomes an empty string, so the URL is just str_server and the
				// options' empty or fail drawable applies.
				if (obj.get("uhead").isJsonNull()) {
					uhead = "";
				} else {
					uhead = obj.get("uhead").getAsString();
				}
				imageLoader.displayImage(str_server+uhead, viewHolder.iv_head,options);
				JsonArray jaryPic = obj.get("qtImgList").getAsJsonArray();//显示图片的九宫格
				showPicture(jaryPic, convertView);
				JsonArray jaryTag;
				if (obj.get("qtTags").isJsonNull()) {
					jaryTag = null;
				} else {
					jaryTag = obj.get("qtTags").getAsJsonArray();
				}
				showTag(jaryTag,convertView);
				
				int sex = obj.get("usex").getAsInt();
				// 1 selects the boy icon; 2 and any other value select the girl icon.
				switch (sex) {
				case 1:
					viewHolder.iv_head_sex.setBackgroundResource(R.drawable.icon_boy_index);
					break;
				case 2:
					viewHolder.iv_head_sex.setBackgroundResource(R.drawable.icon_girl_index);
					break;
				default:
					viewHolder.iv_head_sex.setBackgroundResource(R.drawable.icon_girl_index);
					break;
				}
				
				// The voice row appears only when qtVoice is not JSON null. A null videolong shows
				// "0"; otherwise the value gets the suffix, for example "12 ''".
				if(!obj.get("qtVoice").isJsonNull()){
					viewHolder.rl_voice.setVisibility(View.VISIBLE);
					JsonObject obj_voice = obj.get("qtVoice").getAsJsonObject();
					String strLong;
					if(obj_voice.get("videolong").isJsonNull()){
						strLong = "0";
					}else {
						strLong = obj_voice.get("videolong").getAsString()+" ''";
					}
					final String strAttuid = obj_voice.get("attuid").getAsString();
					viewHolder.tv_voice_length.setText(strLong);
					
					L.d("播放的位置",playPositon);
					L.d("当前位置", position+"");
					// The animation background is reset on every bind. Only the row whose position
					// string equals playPositon starts it; every other row is stopped at frame 0,
					// so a recycled view cannot show another row's playback.
					viewHolder.iv_voice_play.setBackgroundResource(R.drawable.animation_voice_index);
					
					AnimationDrawable animationDrawable = (AnimationDrawable)viewHolder.iv_voice_play.getBackground(); 
					
					
					if (TextUtils.equals(playPositon, position+"")) {
						L.d("赋值了");
						if (animationDrawable != null) {
							animationDrawable.start();
						}
					}else {
						L.d("没赋值");
						if (animationDrawable != null) {
							animationDrawable.stop();
							animationDrawable.selectDrawable(0);
						}
					}
					
					// onclick_voice reads these three tags: the play icon to animate, the
					// attachment id naming the file, and the position to compare with playPositon.
					viewHolder.iv_voice.setTag(R.id.tag_first,viewHolder.iv_voice_play);
					viewHolder.iv_voice.setTag(R.id.tag_second, strAttuid);
					viewHolder.iv_voice.setTag(R.id.tag_third,position);
					viewHolder.iv_voice.setOnClickListener(onclick_voice);
				}else {
					viewHolder.rl_voice.setVisibility(View.GONE);
				}
				
				// btn_head and rl_head behave the same: your own uid opens ActivityCenterMine, any
				// other uid opens ActivityCenterOthers with the uid in a Bundle.
				viewHolder.btn_head.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (str_uid.equals(UID)) {
							Intent intent_mine = new Intent(getActivity(), ActivityCenterMine.class);
							startActivity(intent_mine);
						} else {
							Intent intent = new Intent();
							intent.setClass(getActivity(), ActivityCenterOthers.class);
							Bundle theUID=new Bundle(); 
							theUID.putString("uid", str_uid);
							intent.putExtras(theUID);
							startActivity(intent);
						}
					}
				});
				
				viewHolder.rl_head.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (str_uid.equals(UID)) {
							Intent intent_mine = new Intent(getActivity(), ActivityCenterMine.class);
							startActivity(intent_mine);
						} else {
							Intent intent = new Intent();
							intent.setClass(getActivity(), ActivityCenterOthers.class);
							Bundle theUID=new Bundle(); 
							theUID.putString("uid", str_uid);
							intent.putExtras(theUID);
							startActivity(intent);
						}
					}
				});
				// The question is stored as the view's plain tag and read back in onClick, so the
				// click always uses the object bound most recently.
				viewHolder.rl_answer.setTag(obj);
				viewHolder.rl_answer.setTag(R.id.tag_third, position);
				viewHolder.rl_answer.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						final JsonObject obj = (JsonObject) v.getTag();
						final JsonArray picArray = obj.get("qtImgList").getAsJsonArray();
		    			if ((obj.get("uid").getAsString()).equals(UID)) {
		    				Intent answerIntent = new Intent(getActivity(), ActivityMyQuestionReply.class);
		    				answerIntent.putExtra("qtid", obj.get("qtID").getAsString());
		    				answerIntent.putExtra("username_me", (obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString()));
		    				startActivity(answerIntent);
		    			} else {
		    				// Looks for local rows of this question whose qs_push is not '1'. The
		    				// rows this class inserts use qs_push "0", so after the first tap they
		    				// are found and not written again.
		    				String selection = "qs_id=? and qs_push!='1'";
		    				String[] selectionArgs = new String[] { obj.get("qtID").getAsString() };
		    				// The query runs asynchronously on the ContentResolver with token 0
		    				// and no cookie; onQueryComplete opens the chat once it has the
		    				// cursor.
		    				new AsyncQueryHandler(getActivity().getContentResolver()) {
		    				    @Override
		    				    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		    				    	System.out.println("cursor.getCount()..."+cursor.getCount());
		    				    	// With no matching rows, the question is seeded into the local
		    				    	// chat: its text if not empty, one row per image in order,
		    				    	// then the voice clip if present.
		    				    	if(cursor.getCount() == 0){
		    				    		if(!obj.get("qtContent").getAsString().equals("")){
		    				    			addMessageText(obj);
		    				    		}
		    			    			if (picArray.size() > 0) {
		    			    				for (int i = 0; i < picArray.size(); i++) {
		    			    					addMessageImage(obj,picArray.get(i).getAsJsonObject());
		    			    				}
		    			    			}
		    			    			if (!obj.get("qtVoice").isJsonNull()) {
		    			    				JsonObject jobVoice = obj.get("qtVoice").getAsJsonObject();
		    			    				addMessageVoice(obj,jobVoice);
		    			    			}
		    				    	}
		    				    	
		    						// The chat screen receives the question id plus a UserFriend
		    						// built from the asker's name, avatar and uid, with JSON nulls
		    						// turned into empty strings.
		    						Intent answerChatIntent = new Intent(getActivity(), ActivityChatAnswer.class);
		    						answerChatIntent.putExtra("question_id", obj.get("qtID").getAsString());

		    						if(cursor != null){
		    							   cursor.close();
		    							   }
		    						UserFriend friend = new UserFriend();
		    						 
		    						String str_n_name;
		    						if (obj.get("username").isJsonNull()) {
		    							str_n_name = "";
		    						}else {
		    							str_n_name = obj.get("username").getAsString();
		    						}
		    						
		    						String str_n_photo;
		    						if (obj.get("uhead").isJsonNull()) {
		    							str_n_photo = "";
		    						}else {
		    							str_n_photo = obj.get("uhead").getAsString();
		    						}
		    						
		    						String str_n_uid;
		    						if (obj.get("uid").isJsonNull()) {
		    							str_n_uid = "";
		    						}else {
		    							str_n_uid = obj.get("uid").getAsString();
		    						}
		    						
		    						friend.setUfName(str_n_name);
		    						friend.setUfPhoto(str_n_photo);
		    						friend.setUfID(str_n_uid);
		    						// The question summary is its text; with empty text it falls
		    						// back to "[图片]" when images exist, and to "[语音]" otherwise.
		    						if(!obj.get("qtContent").getAsString().equals("")){
		    							friend.setQuestion_Content(obj.get("qtContent").getAsString());
		    			    		}else if(picArray.size() > 0){
		    			    			friend.setQuestion_Content("[图片]");
		    			    		}else {
		    			    			friend.setQuestion_Content("[语音]");
		    			    		}
		    						friend.setQuestion_uid(obj.get("uid").getAsString());
		    						Bundle bundleUF = new Bundle();
		    						//存储结构体  
		    						bundleUF.putSerializable("com.askSchoolFellow.UserFriend", friend);  
		    						answerChatIntent.putExtras(bundleUF); 
		    						
		    						startActivity(answerChatIntent);
		    				    }
		    				}.startQuery(0, null,ChatProvider.CONTENT_URI_QUESTION, PROJECTION_FROM,selection, selectionArgs, null);
		    			}
					}
				});
			
			convertView.setTag(viewHolder);
			return convertView;
		}
	}
	
	private static class ViewHolder{
		TextView tv_nameofask;
		TextView tv_contentofask;
		TextView tv_num_answer;
		TextView tv_time;
		TextView tv_voice_length;
		ImageView iv_head;
		ImageView iv_head_sex;
		ImageView iv_voice;
		ImageView iv_voice_play;
		RelativeLayout rl_voice;
		Button btn_head;
		RelativeLayout rl_head;
		RelativeLayout rl_answer;
        LinearLayout ll_item;
        TextView tv_answer;
        LinearLayout ll_picture_all;
        LinearLayout ll_picture_1;
        LinearLayout ll_picture_2;
        LinearLayout ll_picture_3;
        LinearLayout ll_tag;
	}

	/**
	 * Position string of the row whose clip is playing, or "-1" when none is; getView compares it
	 * with each row's position.
	 */
	private String playPositon = "-1";
	
	
	/** 播放语音 */
	private View.OnClickListener onclick_voice = new View.OnClickListener(){

		@SuppressLint("HandlerLeak")
		@Override
		public void onClick(View v) {
			// Builds the local path as the app voice directory plus "/" plus the attachment id,
			// and returns at once if the resolved path is outside that directory, for example when
			// the id contains "../".
			final String voice = v.getTag(R.id.tag_second).toString();
			final ImageView img  = (ImageView) v.getTag(R.id.tag_first);
			final String position = v.getTag(R.id.tag_third).toString();
			final String str_localFile = MainApplication.getInstance().getAppVoiceDirectory()+ "/" + voice;
			if (!isInsideDirectory(new File(String.valueOf(MainApplication.getInstance().getAppVoiceDirectory())),
					new File(str_localFile))) {
				return;
			}
			
			System.out.println("isplay..."+isplay);
			// hhh is handed to playMusic2; when it gets a message, it marks playback as finished
			// so no row is animated on the next bind.
			final Handler hhh = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					playPositon = "-1";
					isplay = false;
				};
			};
			
			File voiceFile = new File(str_localFile);
			if (voiceFile.exists()) {
				
					// Three cases: nothing playing starts this clip; another row playing stops it
					// and starts this one; the same row playing stops it and clears the state.
					if(!isplay){
						playPositon = position;
						isplay = true;
						MyTools.getInstance().playMusic2(str_localFile,position,img,hhh);
					}else {
						if(!position.equals(playPositon)){
							playPositon = position;
							MyTools.getInstance().playStop2();
							MyTools.getInstance().playMusic2(str_localFile,position,img,hhh);
						}else{
							playPositon = "-1";
							isplay = false;
							MyTools.getInstance().playStop2();
						}
					}
			}else {
				
				// When the file is missing it is downloaded to the same path first; handler5
				// starts playback once it gets a message, setting the same state as the local-file
				// case.
				Handler handler5 = new Handler() {
					@Override
					public void handleMessage(Message msg1) {
						playPositon = position;
						isplay = true;
						MyTools.getInstance().playMusic2(str_localFile,position,img,hhh);
					}
				};
				// The download path is relative, with the attachment id as a query parameter.
				String filesrc = "download.php?attuid=" +voice;
				MyTools.getInstance().downLoadFileByFilePath2(filesrc, 1, str_localFile, handler5);
			}
		
		}};
	/**
	 * Canonical paths resolve "." and ".." segments and symlinks before comparing. The base always
	 * ends with a separator, so a sibling like /data/voice2/x does not match base /data/voice. Any
	 * IOException counts as outside.
	 */
	private boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Opens ActivityViewPager with the image array JSON and the tapped index, both taken from the
	 * tags set when the image was bound.
	 */
	private View.OnClickListener onclick_pic = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityViewPager.class);
			intent.putExtra("images", v.getTag(R.id.tag_first).toString());
			intent.putExtra("position", Integer.parseInt(v.getTag(R.id.tag_second).toString()));
			startActivity(intent);
		}
	};
	
	
	/**
	 * Opens ActivityCenterOthers for the uid stored in the tapped name's tag.
	 */
	private View.OnClickListener onclick_name = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			String str_uid = v.getTag().toString();
			
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityCenterOthers.class);
			Bundle theUID=new Bundle(); 
			theUID.putString("uid", str_uid);
			intent.putExtras(theUID);
			startActivity(intent);
			
		}};
	
	/** TextView长按事件，可复制到剪贴板 */
	private View.OnLongClickListener txtLongClick = new View.OnLongClickListener() {
		private String[] str_menu = { 
				"复制到剪贴板"
			};

		@Override
		public boolean onLongClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setIcon(null);
			builder.setTitle(null);
			builder.setItems(str_menu, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						ClipData clip = ClipData.newPlainText("问学友", ((TextView) v).getText().toString());
						ClipboardManager cmb = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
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
	
	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen drops cached bitmaps, stops any playing clip and clears isplay.
		imageLoader.clearMemoryCache();
		isplay = false;
		MyTools.getInstance().playStop2();
	}
	@Override
	public void onResume() {
		super.onResume();
		// The memory cache is also cleared each time the fragment returns to the foreground.
		imageLoader.clearMemoryCache();
	}
	
	/**
	 * Tag adapter over a JSON array. It inflates a new view on every call and uses the same rule
	 * as showTag: names over four characters use text size 8.
	 */
	public class Gv_ask_tagAdapter extends BaseAdapter{

		/** 问题标签 **/
		private JsonArray jArray;
		private LayoutInflater mInflater = LayoutInflater
				.from(getActivity());
		
		public Gv_ask_tagAdapter(JsonArray ary){
			jArray = ary;
		}
		@Override
		public int getCount() {
			return jArray.size();
		}

		@Override
		public Object getItem(int position) {
			return jArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.item_tag_question, null);
			TextView item_tv_ask_tag = (TextView) view
					.findViewById(R.id.item_tv_ask_tag);
			item_tv_ask_tag.setText(jArray.get(position).getAsJsonObject().get("tagname").getAsString());
			if(jArray.get(position).getAsJsonObject().get("tagname").getAsString().length() >4){
				
				item_tv_ask_tag.setTextSize(8);
			}
			return view;
		}

	}
	/**
	 * Image adapter over a JSON array. It builds image URLs and click tags the same way as
	 * initImageView, so a tap opens ActivityViewPager at that index.
	 */
	public class Gv_ask_pictureAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/** 问题图片 **/
		private JsonArray jsonArray;

		public Gv_ask_pictureAdapter(JsonArray ary) {
			jsonArray = ary;
			mInflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return jsonArray.size();
		}

		@Override
		public Object getItem(int position) {
			return jsonArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new view is inflated on each call; convertView is not reused.
			View view = mInflater.inflate(R.layout.item_ask_picture, null);
			ImageView item_ask_picture = (ImageView) view.findViewById(R.id.item_ask_picture);

			imageLoader.displayImage(str_server +
					jsonArray.get(position).getAsJsonObject().get("phosmall").getAsString(), item_ask_picture,
					options2);
			DiskCache dc =  imageLoader.getDiskCache();
			System.out.println("getCount()...."+getCount()+"dc.get(str_server).getAbsolutePath();;....."+dc.get(str_server+jsonArray.get(position).getAsJsonObject().get("phosmall").getAsString()).getAbsolutePath());
			item_ask_picture.setTag(R.id.tag_first, jsonArray.toString());
			item_ask_picture.setTag(R.id.tag_second, position);
			item_ask_picture.setOnClickListener(onclick_pic);
			return view;
		}

	}
	
	@Override
	public void onLastItemVisible() {
		
		if (isLoadingMore) {
			return;
		}
		isLoadingMore = true;
		page++;
		getData(label);
		
	}
	
	/** 写入消息--问题文本 **/
			private void addMessageText(JsonObject obj) {
				// Builds a text question message from the question and the current user's uid in
				// preferences, creates its packet, adds a delivery-receipt request to it, and
				// stores the packet's string form with its packet id as one ChatProvider row.
				EntityMsgTextQuestion msg = new EntityMsgTextQuestion();
				msg.setContext(getActivity());
				msg.setBody(obj.get("qtContent").getAsString());

				msg.setUsername((obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString()));
				msg.setyUID(obj.get("uid").getAsString());
				msg.setDatetime(MyTools.getInstance().getDateTimeNow());
				msg.setmUID(SharedPreferencesUtil.getPrefString(getActivity(), "uid", "", "uid"));
				msg.setQuestion_id(obj.get("qtID").getAsString());
				msg.setQuestion_Content(obj.get("qtContent").getAsString());
				msg.setQuestion_uid(obj.get("uid").getAsString());
				/* 创建消息包 */
				msg.createPacket();
				msg.setAllMessage(msg.getPacket().toString());

				org.jivesoftware.smack.packet.Message sendmMessage = msg.getPacket();
				// Smack adds the receipt-request extension to the packet here, so it is part of
				// the "body" string saved below.
				DeliveryReceiptManager.addDeliveryReceiptRequest(sendmMessage);
				ContentValues values = new ContentValues();

				System.out.println("obj.get().getAsString()...."+(obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString()));
				values.put("body", sendmMessage.toString());
				values.put("download","0");
				values.put("read_state","1");
				values.put("hi_id",obj.get("uid").getAsString());
				values.put("name",(obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString()));

				values.put("siID", msg.getPacket().getPacketID());
				values.put("state", "0");
				values.put("uhead",(obj.get("uhead").isJsonNull() ? "" : obj.get("uhead").getAsString())); 
				values.put("times", msg.getDatetime());
				values.put("sendtimes","1");
				values.put("received","0");
				values.put("qs_id",obj.get("qtID").getAsString());
				// These fixed column values are the same in all three add methods; qs_push "0" is
				// what makes the later query in rl_answer's handler find the row.
				values.put("qs_uid","1");
				values.put("qs_push","0");

				addChatMessageToDBQuestion(1, values);

			}
			
			private void addMessageImage(JsonObject obj,JsonObject objPic) {
				// Stores one image of the question as its own message row, using the image's
				// attachment id and an empty local path. The columns match addMessageText, with
				// "[图片]" as body and summary.
				DiskCache dc =  imageLoader.getDiskCache();
				dc.get(str_server+objPic.get("phosmall").getAsString()).getAbsolutePath();
				
				EntityMsgImageQuestion msg = new EntityMsgImageQuestion();
				msg.setContext(getActivity());
				msg.setBody("[图片]");

				msg.setyUID(obj.get("uid").getAsString());
				msg.setUsername((obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString()));
				msg.setImage(objPic.get("attuid").getAsString());
				msg.setLocal_image_path("");
				msg.setDatetime(MyTools.getInstance().getDateTimeNow());
				msg.setmUID(SharedPreferencesUtil.getPrefString(getActivity(), "uid", "", "uid"));
				msg.setQuestion_id(obj.get("qtID").getAsString());
				msg.setQuestion_Content("[图片]");
				msg.setQuestion_uid(obj.get("uid").getAsString());
				/* 创建消息包 */
				msg.createPacket();
				msg.setAllMessage(msg.getPacket().toString());

				org.jivesoftware.smack.packet.Message sendmMessage = msg.getPacket();
				DeliveryReceiptManager.addDeliveryReceiptRequest(sendmMessage);
				ContentValues values = new ContentValues();

				values.put("body", sendmMessage.toString());
				values.put("download","0");
				values.put("read_state","1");
				values.put("hi_id",obj.get("uid").getAsString());
				values.put("name",(obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString()));

				values.put("siID", msg.getPacket().getPacketID());
				values.put("state", "0");
				values.put("uhead",(obj.get("uhead").isJsonNull() ? "" : obj.get("uhead").getAsString()));
				values.put("times", msg.getDatetime());
				values.put("sendtimes","1");
				values.put("received","0");
				values.put("qs_id",obj.get("qtID").getAsString());
				values.put("qs_uid","1");
				values.put("qs_push","0");

				addChatMessageToDBQuestion(1, values);

			}
			
			private void addMessageVoice(JsonObject obj,JsonObject voiceObj) {
				// Stores the question's voice clip as one message row, with the attachment id, the
				// length parsed below and an empty local path. For example, videolong "12" stores
				// 12 and "abc" stores 0.
				EntityMsgVoiceQuestion msg = new EntityMsgVoiceQuestion();
				msg.setContext(getActivity());
				msg.setBody("[语音]");

				msg.setyUID(obj.get("uid").getAsString());
				msg.setUsername((obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString()));
				msg.setVoice(voiceObj.get("attuid").getAsString());
				// A JSON null or non-numeric videolong is stored as 0, as getView shows "0" for null.
				int voiceLength = 0;
				JsonElement videolong = voiceObj.get("videolong");
				if (videolong != null && !videolong.isJsonNull()) {
					try {
						voiceLength = Integer.parseInt(videolong.getAsString());
					} catch (NumberFormatException e) {
						voiceLength = 0;
					}
				}
				msg.setVoice_length(voiceLength);
				msg.setLocal_voice_path("");
				msg.setDatetime(MyTools.getInstance().getDateTimeNow());
				msg.setmUID(SharedPreferencesUtil.getPrefString(getActivity(), "uid", "", "uid"));
				msg.setQuestion_id(obj.get("qtID").getAsString());
				msg.setQuestion_Content("[语音]");
				msg.setQuestion_uid(obj.get("uid").getAsString());
				/* 创建消息包 */
				msg.createPacket();
				msg.setAllMessage(msg.getPacket().toString());

				org.jivesoftware.smack.packet.Message sendmMessage = msg.getPacket();
				DeliveryReceiptManager.addDeliveryReceiptRequest(sendmMessage);
				ContentValues values = new ContentValues();

				values.put("body", sendmMessage.toString());
				values.put("download","0");
				values.put("read_state","1");
				values.put("hi_id",obj.get("uid").getAsString());
				values.put("name",(obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString()));

				values.put("siID", msg.getPacket().getPacketID());
				values.put("state", "0");
				values.put("uhead",(obj.get("uhead").isJsonNull() ? "" : obj.get("uhead").getAsString())); 
				values.put("times", msg.getDatetime());
				values.put("sendtimes","1");
				values.put("received","0");
				values.put("qs_id",obj.get("qtID").getAsString());
				values.put("qs_uid","1");
				values.put("qs_push","0");

				addChatMessageToDBQuestion(1, values);

			}

			/**
			 * Every add method ends here. It inserts through the resolver set in onCreateView and
			 * is synchronized on the fragment, so one insert runs at a time.
			 */
			private synchronized void addChatMessageToDBQuestion(int direction,
					ContentValues values) {
				
				mContentResolver.insert(ChatProvider.CONTENT_URI_QUESTION,values);
				
			}

	/**
	 * Columns requested by the question lookup in rl_answer's handler; only the cursor's row count
	 * is used.
	 */
	private static final String[] PROJECTION_FROM = new String[] { 
		 "_id",
		 "hi_id",
		 "name",
		 "body", 
		 "state",
		 "read_state", 
		 "download", 
		 "times",
		 "siID",
		 "uhead",
		 "qs_id"};

	
}
