/*
 * Shows the current user's mini-blog posts in a pull-to-refresh list, with avatar, text, pictures,
 * a voice clip and a like box for each post. On create it renders the cached first page, if one
 * exists, and starts a location lookup. getBaiduLocaiton stores the coordinates and calls getData,
 * which posts the login fields, position and page number to miniblog/getListByUid.php.
 * responseHandler caches a good first page, steps page back on failure and passes the reply to
 * requestFinish, which fills datalist, the list the adapter reads. isWork lets only one request
 * run at a time, and page together with pagetotal decides whether a pull-up may load another page.
 */
package dorrabex;

import activityViewPager.ActivityViewPager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import entity.EntityUserPhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import personalCenter.ActivityCenterMine;
import personalCenter.ActivityCenterOthers;

import utils.CacheUtil;
import utils.L;
import utils.LocationUtil;
import utils.MyTools;
import utils.T;

import widget.MyGridView;

/**
 * Fields such as UID, str_server and img_progressBar, and methods such as addLike, come from
 * ActivityCircleAddLike or its ancestors. The activity implements all three listener interfaces
 * itself, so initComp registers this for the buttons, the refresh gestures and row taps.
 */
@SuppressLint("HandlerLeak")
public class ActivityMyDorraBex extends ActivityCircleAddLike implements OnClickListener, OnRefreshListener2<ListView>, OnItemClickListener {
	private final String TAG = "ActivityDorraBex";// LOG
															// TAG

	private PullToRefreshListView pull_refresh_list_dorrabex;

	/**
	 * Stores raw first-page replies on disk under cacheID, so the list can show content before the
	 * network answers.
	 */
	private CacheUtil cache;// 缓存
	private ImageLoader imageLoader;
	/**
	 * Avatar options: the image is stretched exactly to the view and drawn with corners of radius
	 * 500. The default figure is shown while loading, for an empty URI and on failure.
	 */
	private DisplayImageOptions options;
	/**
	 * Options for post pictures in the grid: they are subsampled by powers of two and use a
	 * mountain placeholder.
	 */
	private DisplayImageOptions options2;
	/**
	 * Shared by reference with MyDataAdapter. requestFinish and the like click handler change this
	 * list and then call notifyDataSetChanged.
	 */
	private List<JsonObject> datalist = new ArrayList<>();
	/**
	 * Created in the instance initializer below, so it exists before onCreate runs. Its onSuccess
	 * and onFailure are the only places that clear isWork.
	 */
	protected AsyncHttpResponseHandler responseHandler;
	/**
	 * Relative path appended to str_server for each request; it is also the first half of cacheID.
	 */
	private String requestUrl = "miniblog/getListByUid.php";
	private MyDataAdapter dpt;
	private Button btn_back, btn_write;
	/**
	 * Set by getBaiduLocaiton and sent as lat and longitude; both stay 0.0 until then.
	 */
	private double d_lat, d_longitude;
	/**
	 * Set to requestUrl + "#" + UID in getCacheData, so each user has a separate cached first
	 * page.
	 */
	private String cacheID = "";
	/**
	 * True while a request is in flight. getData refuses to start a second request, and a pull-up
	 * does not advance page, while it holds.
	 */
	private Boolean isWork = false;

	/**
	 * page is the page being requested and starts at 1. pagetotal is the page count from the last
	 * state 200 reply, whether cached or live, and -1 before any.
	 */
	protected int page = 1,pagetotal=-1;// 页数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initComp must run before getCacheData, because the cache path calls requestFinish, which
		// uses dpt, handler2 and the list view.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fellow_circle);
		initComp();// 初始化控件
		getCacheData();// 得到缓存数据
	}

	private void initComp() {
		cache = new CacheUtil(ActivityMyDorraBex.this);
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).showImageOnLoading(R.drawable.defaultman).showImageForEmptyUri(R.drawable.defaultman)
				.showImageOnFail(R.drawable.defaultman).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(500)).build();
		options2 = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).showImageOnLoading(R.drawable.img_moutain_150)
				.showImageForEmptyUri(R.drawable.img_moutain_150).showImageOnFail(R.drawable.img_moutain_150).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		pull_refresh_list_dorrabex = (PullToRefreshListView) findViewById(R.id.pull_refresh_list_dorrabex);
		// BOTH turns on pull-down, handled by onPullDownToRefresh, and pull-up, handled by
		// onPullUpToRefresh.
		pull_refresh_list_dorrabex.setMode(Mode.BOTH);
		pull_refresh_list_dorrabex.setScrollingWhileRefreshingEnabled(true);
		pull_refresh_list_dorrabex.setPullToRefreshOverScrollEnabled(false);
		pull_refresh_list_dorrabex.setOnRefreshListener(this);
		pull_refresh_list_dorrabex.setOnItemClickListener(this);
		// The start proxy labels the header shown on pull-down; the end proxy below labels the
		// footer shown on pull-up.
		ILoadingLayout startLabels = pull_refresh_list_dorrabex.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");
		ILoadingLayout endLabels = pull_refresh_list_dorrabex.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载更多...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开刷新...");
		// The adapter keeps datalist itself rather than a copy, which is what lets later changes
		// to datalist appear on notifyDataSetChanged.
		dpt = new MyDataAdapter(datalist, ActivityMyDorraBex.this);
		pull_refresh_list_dorrabex.setAdapter(dpt);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_write = (Button) findViewById(R.id.btn_write);
		btn_back.setOnClickListener(this);
		btn_write.setOnClickListener(this);
		img_progressBar = (ImageView) findViewById(R.id.img_progressBar);
		img_progressBar.setImageDrawable(aDrawable);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition goes through the list's adapter, so the item is a post JsonObject from
		// datalist. The whole post is passed as a JSON string under circle, with the list position
		// as an int.
		JsonObject json_question = (JsonObject) parent.getItemAtPosition(position);
		Intent intent = new Intent();
		intent.setClass(ActivityMyDorraBex.this, ActivityCircleComment.class);
		intent.putExtra("position", position);
		intent.putExtra("circle", json_question.toString());
		ActivityMyDorraBex.this.startActivity(intent);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Going back to the first page makes requestFinish clear datalist before it adds the
		// reply.
		page = 1;
		getData();// get Network data
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The page is advanced only when a request can start. pagetotal stays -1 until a response with state
		// "200" arrives, so any pull-up before that shows the no-more message instead of loading.
		if(page<pagetotal){
		// When a request is already running, page stays unchanged and getData shows the busy
		// message. Example: with page 2, pagetotal 4 and nothing running, page becomes 3 and page
		// 3 is fetched.
		if (!isWork) {
			page++;
		}
		getData();// get Network data
		}else{requestError(R.string.no_more_circle);}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_write:
			Intent itennt_CircleWrite = new Intent(ActivityMyDorraBex.this, ActivityCircleWrite.class);
			startActivity(itennt_CircleWrite);
			break;
		default:
			break;
		}
	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		// Called with the cached reply and with every live reply, whatever its state. The progress
		// image and the refresh indicator end every time, but the list changes only for state 200.
		hiddenImgProgressBar();
		handler2.sendEmptyMessageDelayed(1, 500);
		if (jsonObjectReturn.get("state").getAsString().equals("200")) {
			pagetotal=jsonObjectReturn.getAsJsonObject("body").get("pagetotal").getAsInt();
			L.e(pagetotal+"总页数");
		
			JsonArray jsonary = jsonObjectReturn.getAsJsonObject("body").getAsJsonArray("miniBlogList");
			L.d("page:" + page);
			// Example: after a pull-down page is 1, so cached or older posts are cleared first.
			// After a pull-up to page 3, the page-3 posts are appended after the existing ones.
			if (page == 1) {
				datalist.clear();
			}
			for (JsonElement jsonElement : jsonary) {
				datalist.add(jsonElement.getAsJsonObject());
			}
			dpt.notifyDataSetChanged();
		}
		}

	@Override
	protected void requestError(int message) {
		// Used for server errors, a busy request and the no-more-pages case. It also ends the
		// refresh indicator, so a pull gesture never stays spinning.
		handler2.sendEmptyMessageDelayed(1, 500);
		T.showShort(ActivityMyDorraBex.this, message);
		hiddenImgProgressBar();
	}
	/**
	 * Position, as a string, of the row whose voice clip is playing, or "-1" for none. getView
	 * compares it with each row's position to start or stop that row's animation.
	 */
	private String playPositon = "-1";
	/**
	 * These hooks and requestFinishMyFellow do nothing here. The click handler in getView has
	 * already changed the count and likeFlag before it calls addLike or removeLike.
	 */
	@Override
	protected void addLikeSuccess(JsonObject jsObj) {
	}
	@Override
	protected void removeLikeSuccess(JsonObject jsObj) {
	}
	@Override
	public void requestFinishMyFellow(JsonObject jsonObjectReturn) {
	}

	/**
	 * Binds each post JsonObject to a row of item_fellow_circle. Row views are recycled through
	 * ViewHolder tags, so every bind must set every view again, including its visibility and
	 * animation state.
	 */
	private class MyDataAdapter extends BaseAdapter {
		private List<JsonObject> ary;
		private LayoutInflater mInflater;// 布局装载器对象

		public MyDataAdapter(List<JsonObject> jsary, Context context) {
			this.ary = jsary;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ary.size();// 返回数组的长度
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			L.i(TAG,position + "...........");
			// A new row is inflated and its child views are looked up once. A recycled row reuses
			// the ViewHolder stored as its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_fellow_circle, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_nameofask = (TextView) convertView.findViewById(R.id.tv_nameofask);
				viewHolder.tv_contentofask = (TextView) convertView.findViewById(R.id.tv_contentofask);
				viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.tv_voice_length = (TextView) convertView.findViewById(R.id.tv_voice_length);// 语音的时长
				viewHolder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
				viewHolder.iv_head_sex = (ImageView) convertView.findViewById(R.id.iv_head_sex);
				viewHolder.iv_voice = (ImageView) convertView.findViewById(R.id.iv_voice);
				viewHolder.iv_voice_play = (ImageView) convertView.findViewById(R.id.iv_voice_play);
				viewHolder.btn_comment = (Button) convertView.findViewById(R.id.btn_comment);
				viewHolder.btn_head = (Button) convertView.findViewById(R.id.btn_head);
				viewHolder.gv_ask_picture = (MyGridView) convertView.findViewById(R.id.gv_ask_picture);
				viewHolder.rl_voice = (RelativeLayout) convertView.findViewById(R.id.rl_voice);
				viewHolder.cb_praise = (CheckBox) convertView.findViewById(R.id.cb_praise);
				viewHolder.tv_praise_num = (TextView) convertView.findViewById(R.id.tv_praise_num);
				viewHolder.tv_comment_num = (TextView) convertView.findViewById(R.id.tv_comment_num);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final JsonObject obj_blog = ary.get(position);
			final ViewHolder holder = viewHolder;
			// Almost all shown fields come from the nested personArry object. Voice and pictures
			// come from the post's own miniBlogVoice and miniBlogImg arrays.
			final JsonObject personArry = obj_blog.getAsJsonObject("personArry");
			L.d(TAG,obj_blog.toString());
			imageLoader.displayImage(str_server + personArry.get("phosmall").getAsString(), viewHolder.iv_head, options);
			CharSequence content = MyTools.convertNormalStringToSpannableString(ActivityMyDorraBex.this, personArry.get("ncontent").getAsString(), true);
			viewHolder.tv_contentofask.setText(content);
			viewHolder.tv_nameofask.setText(personArry.get("username").getAsString());//  姓名
			viewHolder.tv_praise_num.setText(personArry.get("ngoodnum").getAsString());
			viewHolder.tv_comment_num.setText(personArry.get("nfallownum").getAsString());
			// A null juli is passed on as "0".
			MyTools.getInstance().beautifulDistance(personArry.get("juli").isJsonNull() ? "0" : personArry.get("juli").getAsString());//设置距离
			viewHolder.tv_time.setText(MyTools.beautifulDateTime(personArry.get("npubtime").getAsString()));
			// usex 1 selects the boy icon; 2 and any other value select the girl icon.
			switch (personArry.get("usex").getAsInt()) {//  性别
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
			final String str_uid = personArry.get("uid").getAsString();//   用户ID。
			viewHolder.btn_head.setOnClickListener(new OnClickListener() {//  用户头像的点击调整事件。
				@Override
				public void onClick(View v) {
					// Tapping your own avatar opens ActivityCenterMine. Any other uid opens
					// ActivityCenterOthers with that uid in the extras.
					if (str_uid.equals(UID)) {
						Intent intent_mine = new Intent(ActivityMyDorraBex.this, ActivityCenterMine.class);
						startActivity(intent_mine);
					} else {
						Intent intent = new Intent();
						intent.setClass(ActivityMyDorraBex.this, ActivityCenterOthers.class);
						Bundle theUID = new Bundle();
						theUID.putString("uid", str_uid);
						intent.putExtras(theUID);
						startActivity(intent);
					}
				}
			});
			final JsonArray miniBlogVoice = obj_blog.getAsJsonArray("miniBlogVoice");
			// Only the first entry of miniBlogVoice is shown, and a null videolong is displayed as
			// 0.
			if (miniBlogVoice.size() > 0) {// 播放语音。
				viewHolder.rl_voice.setVisibility(View.VISIBLE);
				JsonObject js_voice = miniBlogVoice.get(0).getAsJsonObject();
				String strLong = "";
				if (js_voice.get("videolong").isJsonNull()) {
					strLong = "0";
				} else {
					strLong = js_voice.get("videolong").getAsString();
				}
				final String strAttuid = js_voice.get("attuid").getAsString();
				viewHolder.tv_voice_length.setText(strLong);
				L.d("播放的位置", playPositon);
				L.d("当前位置", String.valueOf(position));
				// The background is reset on every bind and then started or stopped, because a
				// recycled row may still hold another post's animation.
				viewHolder.iv_voice_play.setBackgroundResource(R.drawable.animation_ask_voice);
				AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.iv_voice_play.getBackground();
				// Example: with playPositon "4", row 4 runs the animation and every other row is
				// stopped on frame 0.
				if (TextUtils.equals(playPositon, String.valueOf(position))) {
					L.d("赋值了");
					if (animationDrawable != null) {
						animationDrawable.start();
					}
				} else {
					L.d("没赋值");
					if (animationDrawable != null) {
						animationDrawable.stop();
						animationDrawable.selectDrawable(0);// 第一帧
					}
				}

				// onclick_voice reads these three tags: the animated image, the attuid that names
				// the voice file, and the row position.
				viewHolder.iv_voice.setTag(R.id.tag_first, viewHolder.iv_voice_play);
				viewHolder.iv_voice.setTag(R.id.tag_second, strAttuid);
				viewHolder.iv_voice.setTag(R.id.tag_third, position);
				viewHolder.iv_voice.setOnClickListener(onclick_voice);
			} else {
				viewHolder.rl_voice.setVisibility(View.GONE);
			}
			final JsonArray miniBlogImg = obj_blog.getAsJsonArray("miniBlogImg");
			// A new picture adapter is created on every bind, and the grid is hidden when
			// miniBlogImg is empty.
			Gv_ask_pictureAdapter adapter_image = new Gv_ask_pictureAdapter(miniBlogImg);/* 显示图片adapter */
			viewHolder.gv_ask_picture.setAdapter(adapter_image);
			if (miniBlogImg.size() > 0) {/* 添加图片的gridview */
				viewHolder.gv_ask_picture.setVisibility(View.VISIBLE);
				List<EntityUserPhoto> list = new ArrayList<EntityUserPhoto>();
				for (JsonElement jsonElement : miniBlogImg) {
					EntityUserPhoto imgs = new EntityUserPhoto();
					JsonObject imgObj = jsonElement.getAsJsonObject();
					imgs.setAttuid(imgObj.get("attuid").getAsString());
					imgs.setPhobig(str_server + imgObj.get("filesrc").getAsString());
					imgs.setPhosmall(str_server + imgObj.get("filesrc").getAsString());
					list.add(imgs);
				}
			} else {
				viewHolder.gv_ask_picture.setVisibility(View.GONE);
			}

			// The post travels as the tag, so the listener edits the same JsonObject that sits in
			// datalist.
			viewHolder.cb_praise.setTag(obj_blog);
			// This is a plain click listener, so the box has already toggled when it runs and
			// isChecked gives the new state. setChecked in later binds does not trigger it.
			viewHolder.cb_praise.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final JsonObject oj = ((JsonObject) v.getTag()).get("personArry").getAsJsonObject();
					L.e(holder.cb_praise.isChecked() + ">>>>>>>>holder.ck_heart.isChecked()");
					// Example: unchecking a post with ngoodnum "5" stores "4" and likeFlag "0",
					// then calls removeLike with its nid. Checking stores "6" and "1" and calls
					// addLike. The count stays a string because the row reads it with getAsString.
					if (!holder.cb_praise.isChecked()) {
						L.d("CHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECK");
						String heart = oj.get("ngoodnum").getAsString();
						int intHeart = Integer.valueOf(heart);
						intHeart--;
						oj.remove("ngoodnum");
						oj.addProperty("ngoodnum", intHeart + "");
						oj.remove("likeFlag");
						oj.addProperty("likeFlag", "0");
						removeLike(oj.get("nid").getAsString());// 取消点赞
					} else {
						
						L.d("E");
						String heart = oj.get("ngoodnum").getAsString();
						int intHeart = Integer.valueOf(heart);
						intHeart++;
						oj.remove("ngoodnum");
						oj.addProperty("ngoodnum", intHeart + "");
						oj.remove("likeFlag");
						oj.addProperty("likeFlag", "1");
						addLike(oj.get("nid").getAsString());// 点赞
					}
					// The rebind reads the changed ngoodnum and likeFlag, so the count and the box
					// match the local change.
					dpt.notifyDataSetChanged();
				}
			});
			// likeFlag "1" checks the box. Any other value unchecks it, which also clears state
			// left over from a recycled row.
			String likeflag = personArry.get("likeFlag").getAsString();// 1是赞
			if (TextUtils.equals(likeflag, "1")) {
				viewHolder.cb_praise.setChecked(true);
				L.i("checked");
			} else {
				viewHolder.cb_praise.setChecked(false);
				L.i("没选中");
			}
			viewHolder.btn_comment.setTag(obj_blog);
			// The comment button carries the post as its default tag and the position under
			// tag_third. Here position is passed on as a string, whereas onItemClick passes an
			// int.
			viewHolder.btn_comment.setTag(R.id.tag_third, position);
			viewHolder.btn_comment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					L.d(v.getTag().toString());
					JsonObject obj = (JsonObject) v.getTag();
					Intent intent = new Intent();
					intent.setClass(ActivityMyDorraBex.this, ActivityCircleComment.class);
					intent.putExtra("position", v.getTag(R.id.tag_third).toString());
					intent.putExtra("circle", obj.toString());
					ActivityMyDorraBex.this.startActivity(intent);
				}
			});
			return convertView;
		}

	}

	/**
	 * Holds a row's child views so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView tv_nameofask;// 发帖人姓名
		TextView tv_contentofask;// 内容
		TextView tv_time;// 时间
		TextView tv_voice_length;// 语音时长
		ImageView iv_head;// 头像
		ImageView iv_head_sex;// 性别。
		ImageView iv_voice;// 语音图片。
		ImageView iv_voice_play;// 语音播放
		Button btn_comment;// 评论
		Button btn_head;// 头像
		public CheckBox cb_praise;// 喜欢按钮。
		MyGridView gv_ask_picture;// 图片
		RelativeLayout rl_voice;
		TextView tv_praise_num;// 赞的数量
		TextView tv_comment_num;// 评论数量
	}

	/**
	 * 显示图片
	 */
	public class Gv_ask_pictureAdapter extends BaseAdapter {
		/**
		 * Shows one thumbnail for each element of a post's miniBlogImg array, with the entry's
		 * filesrc appended to str_server.
		 */
		private LayoutInflater mInflater = LayoutInflater.from(ActivityMyDorraBex.this);
		private JsonArray jsonArray;

		public Gv_ask_pictureAdapter(JsonArray ary) {
			this.jsonArray = ary;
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

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call inflates a fresh view without reusing convertView. Each image carries the
			// whole array as a JSON string and its own index, which onclick_pic forwards.
			convertView = mInflater.inflate(R.layout.item_ask_picture, null);
			ImageView item_ask_picture = (ImageView) convertView.findViewById(R.id.item_ask_picture);
			imageLoader.displayImage(str_server + jsonArray.get(position).getAsJsonObject().get("filesrc").getAsString(), item_ask_picture, options2);
			item_ask_picture.setTag(R.id.tag_first, jsonArray.toString());
			item_ask_picture.setTag(R.id.tag_second, position);
			item_ask_picture.setOnClickListener(onclick_pic);
			return convertView;
		}
	}

	private OnClickListener onclick_pic = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens ActivityViewPager with all of the post's pictures under images and the tapped
			// index under position.
			L.d("tag", v.getTag(R.id.tag_first).toString());
			Intent intent = new Intent();
			intent.setClass(ActivityMyDorraBex.this, ActivityViewPager.class);
			intent.putExtra("images", v.getTag(R.id.tag_first).toString());
			intent.putExtra("position", Integer.parseInt(v.getTag(R.id.tag_second).toString()));
			startActivity(intent);
		}
	};

	/** 语音 */
	private OnClickListener onclick_voice = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Plays the post's voice file from the app voice directory, named by its attuid. If
			// the file is absent, it is first downloaded from download.php with that attuid and
			// played once the download handler receives a message.
			final String voice = v.getTag(R.id.tag_second).toString();// 语音文件的名字。
			final ImageView img = (ImageView) v.getTag(R.id.tag_first);// 动画设置
			final String position = v.getTag(R.id.tag_third).toString();
			final String str_localFile = MainApplication.getInstance().getAppVoiceDirectory() + "/" + voice;// 得到下载之后的localFile
			// Any message sent to hhh resets playPositon to "-1", so rows bound afterwards show
			// the idle first frame.
			Handler hhh = new Handler() {
				@Override
				public void handleMessage(Message msg) {

					playPositon = "-1";
				}
			};
			File voiceFile = new File(str_localFile);

			if (voiceFile.exists()) {
				// playPositon is set before playback, so a rebind during playback keeps this row
				// animated.
				playPositon = position;
				MyTools.getInstance().playMusic2(str_localFile, position, img, hhh);
			} else {
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						playPositon = position;
						MyTools.getInstance().playMusic2(str_localFile, position, img, hhh);
					}
				};
				String filesrc = "download.php?attuid=" + voice;
				MyTools.getInstance().downLoadFileByFilePath2(filesrc, 1, str_localFile, handler);
			}
		}
	};

	/**
	 * Ends the list's refresh state. requestFinish and requestError post to it with a 500 ms
	 * delay, and the message contents are ignored.
	 */
	Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pull_refresh_list_dorrabex.onRefreshComplete();
		}
	};

	/** 长按复制到剪贴板 */
	private View.OnLongClickListener txtLongClick = new View.OnLongClickListener() {
		private String[] str_menu = { "复制到剪贴板" };

		// Shows a dialog with one item; choosing item 0 copies the long-pressed TextView's text to
		// the clipboard as plain text. Returning true consumes the long press, so no click
		// follows.
		@Override
		public boolean onLongClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMyDorraBex.this);
			builder.setIcon(null);
			builder.setTitle(null);
			builder.setItems(str_menu, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						ClipData clip = ClipData.newPlainText("39\u5ea65", ((TextView) v).getText().toString());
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

	@Override
	protected synchronized void getCacheData() {
		cacheID = requestUrl + "#" + UID;
		if (cache.CacheExists(cacheID)) {
			String cache_str = cache.getDataFromFile(cacheID);
			JsonParser parser = new JsonParser();
			try {
				JsonObject jsonResult = parser.parse(cache_str).getAsJsonObject();
				requestFinish(jsonResult);
			} catch (Exception e) {
			}

		}
		new LocationUtil(ActivityMyDorraBex.this).startGetMapLocation(ActivityMyDorraBex.this);
	}

	@Override
	protected void getData() {
		// The progress image is shown first. If a request is already running, requestError hides
		// it again and shows the busy message.
		showImgProgressBar();
		if (!isWork) {
			isWork = true;

			// The payload is one JSON object with a validator part holding the login fields and a
			// body part holding position and page. It is posted as the single form field args.
			Map<String, Object> validator = new HashMap<String, Object>();
			validator.put("uid", UID);
			validator.put("uname", UNAME);
			validator.put("pwd", PWD);
			validator.put("uguid", UGUID);

			Map<String, Object> body = new HashMap<String, Object>();
			body.put("lat", d_lat);
			body.put("longitude", d_longitude);
			body.put("page", page);

			Map<String, Object> args = new HashMap<String, Object>();
			args.put("validator", validator);
			args.put("body", body);

			Gson gson = new Gson();
			String s = gson.toJson(args);
			// 只记录请求体，不记录登录凭据
			L.d("ssssssssssssssssss=" + gson.toJson(body));

			requestNetworkData(s);
		} else {
			requestError(R.string.get_ing);
		}
	}

	@Override
	protected void requestNetworkData(String args) {

		// Posts to str_server + requestUrl with the shared AsyncHttpClient from MainApplication;
		// the reply goes to responseHandler.
		String str_url = str_server + requestUrl;
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", args);
		client.post(str_url, params, responseHandler);
	}

	/** 网络请求回调 */
	{
		// isWork is cleared first in both callbacks so a new request can start. Only a state 200
		// reply for page 1 is written to the cache. For any other state, a parse error or a
		// transport failure, page steps back when above 1, undoing the pull-up increment: a failed
		// page 3 leaves page 2, so the next pull-up asks for page 3 again.
		responseHandler = new AsyncHttpResponseHandler() {
			@Override
			@SuppressLint("NewApi")
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				isWork = false;
				try {
					String str_jsonReturn = new String(responseBody, "UTF-8");
					JsonParser parser = new JsonParser();
					L.d(TAG, str_jsonReturn);
					JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
					L.i(TAG, jsObj.toString());
					if (jsObj.get("state").getAsString().equals("200")) {
						if (page == 1) {
							cache.saveDataToFile(cacheID, str_jsonReturn);
						}
					} else if (page > 1) {
						page--;
					}
					requestFinish(jsObj);
				} catch (Exception e) {
					if (page > 1) {
						page--;
					}
					requestError(R.string.desc_server_error);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				isWork = false;
				if (page > 1) {
					page--;
				}
				requestError(R.string.desc_server_error);
			}
		};
	}

	@Override
	public void getBaiduLocaiton(double lat, double longitude, String province, String city, String district) {
		// Stores the coordinates and then starts a network request that uses them.
		d_lat = lat;
		d_longitude = longitude;
		getData();
	}

	@Override
	public void onDestroy() {
		// Drops the response handler and clears the image loader's memory cache before the base
		// class tears down.
		responseHandler = null;
		imageLoader.clearMemoryCache();
		super.onDestroy();
	}
}
