package dorrabex;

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
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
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
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import db.ChatProvider;

import entity.EntityMsgRoutingCircle;
import entity.EntityUserPhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import personalCenter.ActivityCenterMine;
import personalCenter.ActivityCenterOthers;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;
import utils.T;

import widget.MyGridView;

/**
 * 学友圈
 */
public class ActivityDorraBex extends ActivityCircleAddLike implements OnClickListener,OnRefreshListener2<ListView>,OnItemClickListener{
	private Button btn_back;
	private Button btn_fellow_circle;
	private Button btn_head;
	private Button btn_mycomment;
	private Button btn_myfellow_group;
	private Button btn_mypraise;
	private Button btn_write;
	private MyDataAdapter dpt;
	private PopupWindow fellow_popup;
	private View fellow_view;
	private RelativeLayout head_fellow;
	private ImageLoader imageLoader;
	private boolean isplay;
	private TextView item_n_count;
	private ImageView iv_bg;
	private ImageView iv_down;
	private ImageView iv_head;
	private ImageView iv_notify_head;
	private ImageView iv_sex;
	private LinearLayout ll_title;
	private Cursor mCursor;
	private DisplayImageOptions options;
	private DisplayImageOptions options2;
	private DisplayImageOptions options_bg;
	private View parent;
	private PullToRefreshListView pull_refresh_list_dorrabex;
	private RelativeLayout rl_head;
	private RelativeLayout rl_notify;
	private TextView tv_name;
	private TextView txt_title;
	private List<JsonObject> datalist = new ArrayList<JsonObject>();
	private SmsObserver observer = new SmsObserver(new Handler());
	private OnClickListener onclick_pic = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			L.d("tag", v.getTag(R.id.tag_first).toString());
			Intent intent = new Intent();
			intent.setClass(ActivityDorraBex.this, ActivityViewPager.class);
			intent.putExtra("images", v.getTag(R.id.tag_first).toString());
			intent.putExtra("position", Integer.parseInt(v.getTag(R.id.tag_second).toString()));
			startActivity(intent);
		}
	};
	private String playPositon = "-1";
	private OnClickListener onclick_voice= new OnClickListener() {

		@SuppressLint("HandlerLeak") @Override
		public void onClick(View v) {
			String voice = v.getTag(R.id.tag_second).toString(); // 音频文件的id
			final ImageView item_ask_head_voice = (ImageView) v.getTag(R.id. tag_first); // 语音播放的图片
			final String position = v.getTag(R.id. tag_third).toString();

			final String str_localFile = MainApplication.getInstance() .getAppVoiceDirectory() + "/"+ voice;
			System. out.println("isplay..." + isplay);
			// Runs when playback ends and clears the playing state, so the next tap on any row
			// starts playback instead of stopping it.
			Handler hhh = new Handler() {
				@Override
				public void handleMessage(android. os.Message msg) {
					playPositon = "-1";
					isplay = false;
				}
			};

			final File voiceFile = new File(str_localFile);
			if (voiceFile. exists()) {// 文件存在
				if (!isplay) { // 没有播放
					playPositon = position;
					isplay = true;
					MyTools.getInstance().playMusic2(str_localFile, position, item_ask_head_voice, hhh);
				} else { // 已经播放
					if (!TextUtils.equals(playPositon, position)) { // 点击的不是正在播放的位置
						playPositon = position;
						MyTools.getInstance().playStop2();
						MyTools.getInstance().playMusic2(str_localFile, position, item_ask_head_voice, hhh);
					} else { // 停止
						playPositon = "-1";
						isplay = false;
						MyTools.getInstance().playStop2();
					}
				}
			} else { // 文件不存在，则去下载
				Handler handler5 = new Handler() {
					@Override
					public void handleMessage(android. os.Message msg) {
						playPositon = position;
						isplay = true;
						MyTools.getInstance(). playMusic2(str_localFile, position, item_ask_head_voice, hhh);
					}
				};
				String filesrc = "download.php?attuid=" + voice;
				MyTools.getInstance().downLoadFileByFilePath2(filesrc, 1,str_localFile, handler5);
			}
		}
	};
	Handler handler2 = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pull_refresh_list_dorrabex.onRefreshComplete();
		}
	};
	//长按文字弹出复制菜单
	private View.OnLongClickListener txtLongClick = new View.OnLongClickListener() {
		private String[] str_menu = {"复制到剪贴板"};

		@Override
		public boolean onLongClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDorraBex.this);
			builder.setIcon(null);
			builder.setTitle(null);
			builder.setItems(str_menu, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						ClipData clip = ClipData.newPlainText("39度5", ((TextView) v).getText().toString());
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fellow_circle);
		initComp(); //初始化控件
		setChatWindowAdapterDorraBex();
		getCacheData();
	}
	/**
	 * Queries the unread notification count for the circle off the main thread. A count above zero
	 * shows the notice row with the avatar from that row's message body, capped at "99+". Zero or
	 * no row hides the notice.
	 */
	private void setChatWindowAdapterDorraBex() {
		AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(getContentResolver()) {
			@Override
	        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	        	int cnt = 0;
	        	if(cursor != null && cursor.moveToNext()){
	        		cnt=cursor.getInt(cursor.getColumnIndex("CNT"));
	        	}
	        	if(cnt > 0){
	        		rl_notify.setVisibility(View.VISIBLE);
	        		String str_xmlBody = cursor.getString(cursor.getColumnIndex("body"));
	        		EntityMsgRoutingCircle msg = new EntityMsgRoutingCircle();
	        		msg.setAllMessage(str_xmlBody);
	            	imageLoader.displayImage(str_server+msg.getRouting_uhead(), iv_notify_head,options);
	            	if(cnt > 99){
	            		item_n_count.setText("99+");
	            	}else{
	            		item_n_count.setText(cnt+"");
	            	}
	        	}else {
	        		rl_notify.setVisibility(View.GONE);
	        		item_n_count.setText("");
				}
	        	// The cursor is closed here because it is not kept after the counts are read.
	        	if (cursor != null) {
	        		cursor.close();	        		
	        	}
	        }
	    };
	    // Token 0 and a null cookie, since this handler serves only this one query.
	    asyncQueryHandler.startQuery(0, null, ChatProvider.CONTENT_URI_UNREAD_COUNT_FELLOW_CIRCLE, new String[]{"CNT", "_id"}, null, null, null);
	}
	//初始化Activity里面的控件
	private void initComp() {	
		imageLoader = ImageLoader.getInstance();
		
		options = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.showImageOnLoading(R.drawable.defaultman)
			.showImageForEmptyUri(R.drawable.defaultman)
			.showImageOnFail(R.drawable.defaultman)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(500))//圆角
			.build();
		
		options2 = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.showImageOnLoading(R.drawable.img_moutain_150)
			.showImageForEmptyUri(R.drawable.img_moutain_150)
			.showImageOnFail(R.drawable.img_moutain_150)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
		
		options_bg = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.showImageOnLoading(R.drawable.default_background)
			.showImageForEmptyUri(R.drawable.default_background)
			.showImageOnFail(R.drawable.default_background)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
		
		//头部
		head_fellow = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.head_fellow, null);
		rl_notify = (RelativeLayout) head_fellow.findViewById(R.id.rl_notify);
		rl_notify.setOnClickListener(this);
		//消息提示
		iv_notify_head = (ImageView) head_fellow.findViewById(R.id.iv_notify_head);
		btn_head = (Button) head_fellow.findViewById(R.id.btn_head);
		btn_head.setOnClickListener(this);
		iv_head = (ImageView) head_fellow.findViewById(R.id.iv_head);
		iv_sex = (ImageView) head_fellow.findViewById(R.id.iv_sex);
		tv_name= (TextView) head_fellow.findViewById(R.id.tv_name);
		iv_bg = (ImageView)  head_fellow.findViewById(R.id.iv_bg);
		
		String headSmall = SharedPreferencesUtil.getPrefString(this,"headSmall", "","personal");
		String u_sex = SharedPreferencesUtil.getPrefString(this,"usex", "","personal");
		String username = SharedPreferencesUtil.getPrefString(this,"username", "","personal");
		String ucover= SharedPreferencesUtil.getPrefString(this,"ucover", "","personal");
		tv_name.setText(username);
		imageLoader.displayImage(str_server+headSmall, iv_head,options);
		
		// The cover image is loaded only when one is saved. Otherwise the layout's own background
		// stays.
		if(ucover!=null && !ucover.equals("")){
			imageLoader.displayImage(str_server+ucover, iv_bg,options_bg);
			iv_bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		
		
		int sex = TextUtils.isEmpty(u_sex) ? 0 : Integer.valueOf(u_sex);
		// 1 shows the boy icon. 2 and any other value show the girl icon.
		switch (sex) {
			case 1:
				iv_sex.setBackgroundResource(R.drawable.icon_boy_index);
			    break;
			case 2:
				iv_sex.setBackgroundResource(R.drawable.icon_girl_index);
			    break;
			default:
				iv_sex.setBackgroundResource(R.drawable.icon_girl_index);
			    break;
    	}
		
		pull_refresh_list_dorrabex= (PullToRefreshListView) findViewById(R.id.pull_refresh_list_dorrabex);
		// The header is added while no adapter is set, and the real adapter is attached after it.
		pull_refresh_list_dorrabex.setAdapter(null);
		pull_refresh_list_dorrabex.xxxAddHeadView(head_fellow,null,false);
		pull_refresh_list_dorrabex.setMode(Mode.BOTH);
		pull_refresh_list_dorrabex.setScrollingWhileRefreshingEnabled(true);
		pull_refresh_list_dorrabex.setPullToRefreshOverScrollEnabled(false);
		pull_refresh_list_dorrabex.setOnRefreshListener(this);
		pull_refresh_list_dorrabex.setOnItemClickListener(this);
		
		// The first proxy labels the pull-down header and the second the pull-up footer.
		ILoadingLayout startLabels = pull_refresh_list_dorrabex.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = pull_refresh_list_dorrabex.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载更多...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示
		
		dpt = new MyDataAdapter(datalist, this);
		getLayoutInflater();
		fellow_view = LayoutInflater.from(this).inflate(R.layout.popup_dorrabex, null);
		btn_myfellow_group = (Button) fellow_view.findViewById(R.id.btn_myfellow_circle);
		btn_mycomment = (Button) fellow_view.findViewById(R.id.btn_mycomment);
		btn_mypraise = (Button) fellow_view.findViewById(R.id.btn_mypraise);
		btn_fellow_circle = (Button) fellow_view.findViewById(R.id.btn_fellow_circle);
		btn_myfellow_group.setOnClickListener(this);		
		btn_mycomment.setOnClickListener(this);
		btn_mypraise.setOnClickListener(this);
		btn_fellow_circle.setOnClickListener(this);
		pull_refresh_list_dorrabex.setAdapter(dpt);
		
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_write = (Button) findViewById(R.id.btn_write);
		btn_back.setOnClickListener(this);
		btn_write.setOnClickListener(this);
		ll_title = (LinearLayout) findViewById(R.id.ll_title);
		ll_title.setOnClickListener(this);
		img_progressBar = (ImageView) findViewById(R.id.img_progressBar);
		img_progressBar.setImageDrawable(aDrawable);
		txt_title = (TextView) findViewById(R.id.txt_title);
		iv_down = (ImageView) findViewById(R.id.iv_down);
		rl_head = (RelativeLayout) findViewById(R.id.rl_head);
		parent = findViewById(R.id.rl_body);
		// The popup is half the screen width, for example 540px on a 1080px screen.
		fellow_popup = new PopupWindow(fellow_view,getWindowManager().getDefaultDisplay().getWidth()*50/100, LayoutParams.WRAP_CONTENT);
		
		fellow_popup.setAnimationStyle(R.style.fellow_popup_animation);  
		fellow_popup.setFocusable(true);
		fellow_popup.setOutsideTouchable(true);
		// Restores the down arrow however the popup closes.
		fellow_popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				iv_down.setBackgroundResource(R.drawable.icon_triangle_down);
			}
		});
		// A PopupWindow needs a background drawable to close on outside touches and the back key.
		fellow_popup.setBackgroundDrawable(new BitmapDrawable());
		
		item_n_count = (TextView) head_fellow.findViewById(R.id.item_n_count);
	}
	private void showPicture(JsonArray image,ViewHolder viewHolder,Boolean scrollState) {
		DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
    	int width = metric.widthPixels;  // 屏幕宽度（像素）
    	int height = metric.heightPixels;  // 屏幕高度（像素）
    	float density = metric.density;  // 屏幕密度（0.75 / 1.0 / 1.5）
    	int densityDpi = metric.densityDpi;  // 屏幕密度DPI（120 / 160 / 240）
    	int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
    	
		// Row width is the screen width less 20dp of padding and 10px. For example, 1080px at
		// density 3 gives 1080 - 60 - 10 = 1010, so each thumbnail is 1010 / 3 = 336px high and
		// shares the width by weight.
		int width_ll_all = (int) (screenWidth - 20*density - 10);
    	int width_iv = width_ll_all/3;
		System.out.println("width://///////"+width_iv);
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,width_iv,1.0f);
		params.setMargins(5, 3, 5, 3);
		// Images 0 to 2 fill the first row and 3 to 5 the second. Every image from index 6 on goes
		// into the third row.
		if(image.size()>0){
			int size = image.size();
			for(int i=0;i<size;i++){
				ImageView iv = new ImageView(this);
				if(i<3){
					initImageView(i,width_ll_all/3, viewHolder.ll_picture_1, iv, params,image,scrollState);
				}else if(i<6){
					initImageView(i,width_ll_all/3, viewHolder.ll_picture_2, iv, params,image,scrollState);
				}else{
					initImageView(i,width_ll_all/3, viewHolder.ll_picture_3, iv, params,image,scrollState);
				}
			}
		}
	}
	private void initImageView(int i,int width,LinearLayout ll_picture,ImageView iv,LayoutParams params,JsonArray image,boolean scrollState){
		// The middle column (index 1, 4 or 7) gets no side margins, while the outer columns keep
		// 5px on each side.
		if(i == 1|| i == 4 || i == 7){
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0,width,1.0f);
			params2.setMargins(0, 3, 0, 3);
			iv.setLayoutParams(params2);
		}else{
			iv.setLayoutParams(params);
		}
		imageLoader.displayImage(str_server+image.get(i).getAsJsonObject().get("filesrc").getAsString(),iv,options2);
		ll_picture.addView(iv);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The viewer gets the whole array and this image's index, so it can open at the tapped
		// picture. The index is stored as an Integer and parsed back from its string in
		// onclick_pic.
		iv.setTag(R.id.tag_first, image.toString());
		iv.setTag(R.id.tag_second, i);
		iv.setOnClickListener(onclick_pic);
	}
	public class Gv_ask_pictureAdapter extends BaseAdapter{
		private JsonArray jsonArray;
		private LayoutInflater mInflater;
		public Gv_ask_pictureAdapter(JsonArray ary){
			jsonArray = ary;
			 mInflater = LayoutInflater.from(ActivityDorraBex.this);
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
		/**
		 * Each call inflates a new view without reusing convertView.
		 */
		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.item_ask_picture, null);
			ImageView item_ask_picture = (ImageView) view.findViewById(R.id.item_ask_picture);
			imageLoader.displayImage(str_server+jsonArray.get(position).getAsJsonObject().get("filesrc").getAsString(),item_ask_picture,options2);
			item_ask_picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
			item_ask_picture.setTag(R.id.tag_first, jsonArray.toString());
			item_ask_picture.setTag(R.id.tag_second, position);
			item_ask_picture.setOnClickListener(onclick_pic);
			return view;
		}
	}
	/**
	 * Wraps datalist directly, so the request callbacks change the list and then call
	 * notifyDataSetChanged.
	 */
	private class MyDataAdapter extends BaseAdapter{
		private boolean scrollState = false;
		private List<JsonObject> ary;
		private LayoutInflater mInflater;
    	public MyDataAdapter(List<JsonObject> jsary, Context context) {   		
    		ary = jsary;
    		mInflater = LayoutInflater.from(context);
    	}
		
		/**
		 * The value is only passed on to showPicture and initImageView.
		 */
		public void setScrollState(boolean scrollState){
			this.scrollState = scrollState;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.item_fellow_circle,null);
				System.out.println("convertView == null:................."+position);
				viewHolder = new ViewHolder();
				viewHolder.tv_nameofask = (TextView) convertView.findViewById(R.id.tv_nameofask);
				viewHolder.tv_contentofask = (TextView) convertView.findViewById(R.id.tv_contentofask);
				viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.tv_voice_length = (TextView) convertView.findViewById(R.id.tv_voice_length);
				viewHolder.tv_location = (TextView) convertView.findViewById(R.id.tv_location);
				viewHolder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
				viewHolder.iv_head_sex = (ImageView) convertView.findViewById(R.id.iv_head_sex);
				viewHolder.iv_voice = (ImageView) convertView.findViewById(R.id.iv_voice);
				viewHolder.iv_voice_play = (ImageView) convertView.findViewById(R.id.iv_voice_play);
				viewHolder.btn_comment = (Button) convertView.findViewById(R.id.btn_comment);
				viewHolder.btn_head = (Button) convertView.findViewById(R.id.btn_head);
				viewHolder.rl_voice = (RelativeLayout) convertView.findViewById(R.id.rl_voice);
				viewHolder.cb_praise = (CheckBox) convertView.findViewById(R.id.cb_praise);
				viewHolder.tv_praise_num = (TextView) convertView.findViewById(R.id.tv_praise_num);
				viewHolder.tv_comment_num = (TextView) convertView.findViewById(R.id.tv_comment_num);
				viewHolder.ll_picture_all = (LinearLayout) convertView.findViewById(R.id.ll_picture_all);
				viewHolder.ll_picture_1 = (LinearLayout) convertView.findViewById(R.id.ll_picture_1);
				viewHolder.ll_picture_2 = (LinearLayout) convertView.findViewById(R.id.ll_picture_2);
				viewHolder.ll_picture_3 = (LinearLayout) convertView.findViewById(R.id.ll_picture_3);
				convertView.setTag(viewHolder);
			}else {
				// A recycled row still holds the thumbnails of the item it last showed.
				// showPicture only appends, so the three picture rows must be emptied first.
				System.out.println("convertView != null:................."+position);
				viewHolder =  (ViewHolder) convertView.getTag();
				viewHolder.ll_picture_1.removeAllViews();
				viewHolder.ll_picture_2.removeAllViews();
				viewHolder.ll_picture_3.removeAllViews();
			}	
			final JsonObject obj_blog = ary.get(position);
			JsonObject personArry = obj_blog.getAsJsonObject("personArry");
			L.d("ActivityDorraBex",obj_blog.toString());
			imageLoader.displayImage(str_server+personArry.get("phosmall").getAsString(),viewHolder.iv_head,options);
			CharSequence content =  MyTools.convertNormalStringToSpannableString(ActivityDorraBex.this,personArry.get("ncontent").getAsString(), true);
			
			// Empty text hides the content view so no blank line is left.
			if(personArry.get("ncontent").getAsString().equals("")){
				viewHolder.tv_contentofask.setVisibility(View.GONE);
			}else{				
				viewHolder.tv_contentofask.setVisibility(View.VISIBLE);
				viewHolder.tv_contentofask.setText(content);
			}
			viewHolder.tv_nameofask.setText(personArry.get("username").getAsString());
			viewHolder.tv_praise_num.setText(personArry.get("ngoodnum").getAsString());
			viewHolder.tv_comment_num.setText(personArry.get("nfallownum").getAsString());
			
			// A null distance is shown as 0.
			String str_juli = personArry.get("juli").isJsonNull()?"0":personArry.get("juli").getAsString();
			String distance = MyTools.getInstance().beautifulDistance(str_juli);
			viewHolder.tv_location.setText(distance);
			viewHolder.tv_time.setText(MyTools.beautifulDateTime(personArry.get("npubtime").getAsString()));
			
			// Same sex mapping as the page header: 1 is boy, anything else girl.
			switch (personArry.get("usex").getAsInt()) {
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
			final String str_uid = personArry.get("uid").getAsString();
			viewHolder.btn_head.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The user's own avatar opens the personal page, and any other opens that
					// user's page with their uid.
					if(str_uid.equals(UID)){
						Intent intent_mine = new Intent(ActivityDorraBex.this, ActivityCenterMine.class);
						startActivity(intent_mine);
					}else{
						Intent intent = new Intent();
						intent.setClass(ActivityDorraBex.this, ActivityCenterOthers.class);
						Bundle theUID = new Bundle();
						theUID.putString("uid", str_uid);
						intent.putExtras(theUID);
						startActivity(intent);
					}
				}
			});
			JsonArray miniBlogVoice = obj_blog.getAsJsonArray("miniBlogVoice");
			if(miniBlogVoice.size()>0){
				viewHolder.rl_voice.setVisibility(View.VISIBLE);
				JsonObject js_voice = miniBlogVoice.get(0).getAsJsonObject();
				// A null length shows "0" with no suffix. Otherwise the seconds get the " ''"
				// mark.
				final String strLong = js_voice.get("videolong").isJsonNull()?"0":js_voice.get("videolong").getAsString()+" ''";
				final String strAttuid = js_voice.get("attuid").getAsString();
				viewHolder.tv_voice_length.setText(strLong);
				L.d("播放的位置",playPositon);
				L.d("当前位置",String.valueOf(position));
				viewHolder.iv_voice_play.setBackgroundResource(R.drawable.animation_voice_index);
				
				AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.iv_voice_play.getBackground();
				if(TextUtils.equals(playPositon, String.valueOf(position))){
					L.d("赋值了");
					if(animationDrawable!=null){
						animationDrawable.start();
					}
				}else{
					L.d("没赋值");
					if(animationDrawable!=null){
						// 停止动画
						animationDrawable.stop();
						// 回到AnimationDrawable动画的第0帧
						animationDrawable.selectDrawable(0);
					}
				}
				viewHolder.iv_voice.setTag(R.id.tag_first, viewHolder.iv_voice_play);
				viewHolder.iv_voice.setTag(R.id.tag_second, strAttuid);
				// Position is stored as an Integer. onclick_voice reads it back through toString,
				// which matches the String.valueOf form used above.
				viewHolder.iv_voice.setTag(R.id.tag_third, position);
				viewHolder.iv_voice.setOnClickListener(onclick_voice); 
			}else{
				viewHolder.rl_voice.setVisibility(View.GONE);
			}
			final JsonArray miniBlogImg = obj_blog.getAsJsonArray("miniBlogImg");
			// Only the first voice attachment is shown. Images are laid out by showPicture from
			// the holder stored on this row.
			if(miniBlogImg.size()>0){
				showPicture(miniBlogImg, (ViewHolder) convertView.getTag(),scrollState);
				List<EntityUserPhoto>list = new ArrayList<EntityUserPhoto>();
				for(JsonElement json : miniBlogImg){
					EntityUserPhoto imgs = new EntityUserPhoto();
					JsonObject imgObj = json.getAsJsonObject();
					imgs.setAttuid(imgObj.get("attuid").getAsString());
					imgs.setPhobig(str_server+imgObj.get("filesrc").getAsString());
					imgs.setPhosmall(str_server+imgObj.get("filesrc").getAsString());
					list.add(imgs);
				}				
				
			}
			viewHolder.cb_praise.setTag(obj_blog);
			viewHolder.cb_praise.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The count and flag are written back into the shared item object, so the row
					// keeps the new state when it is rebound after scrolling or after
					// notifyDataSetChanged. ngoodnum is kept as a string.
					JsonObject oj= ((JsonObject) v.getTag()).get("personArry").getAsJsonObject();
					L.e(((CheckBox) v).isChecked() + ">>>>>>>>holder.ck_heart.isChecked()");
					// By the time the click arrives the CheckBox has already toggled. Unchecked
					// therefore means the like was removed.
					if(!((CheckBox) v).isChecked()){
						L.d("CHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECKCHECK");
						String heart = oj.get("ngoodnum").getAsString();
						int h = Integer.valueOf(heart);
						h--;
						oj.remove("ngoodnum");
						oj.addProperty("ngoodnum",h+"");
						oj.remove("likeFlag");
						oj.addProperty("likeFlag", "0");
						
						removeLike(oj.get("nid").getAsString());
					}else{
						L.d("NNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNNN");
						String heart = oj.get("ngoodnum").getAsString();
						int h = Integer.valueOf(heart);
						h++;
						oj.remove("ngoodnum");
						oj.addProperty("ngoodnum",h+"");
						oj.remove("likeFlag");
						oj.addProperty("likeFlag", "1");
						addLike(oj.get("nid").getAsString());						
					}
					dpt.notifyDataSetChanged();
				}
			});	
			String likeflag = personArry.get("likeFlag").getAsString();
			if(TextUtils.equals(likeflag, "1")){
				viewHolder.cb_praise.setChecked(true);
				L.i("checked");
			}else{
				viewHolder.cb_praise.setChecked(false);
				L.i("没选中");
			}
			viewHolder.btn_comment.setTag(obj_blog);
			// The comment page gets the adapter position as an int here, while onItemClick
			// passes the list position.
			viewHolder.btn_comment.setTag(R.id.tag_third, position);
			viewHolder.btn_comment.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					L.d(v.getTag().toString());
					JsonObject obj=(JsonObject) v.getTag();
					Intent intent = new Intent();					
					intent.setClass(ActivityDorraBex.this, ActivityCircleComment.class);
					intent.putExtra("position", (Integer) v.getTag(R.id.tag_third));
					intent.putExtra("circle", obj.toString());
					startActivity(intent);
				}
			});			
			return convertView;
		}
	}
	@Override  
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ListView positions include header rows, as getItemAtPosition does. A tap at position 1
		// opens nothing.
		if(position==1)return;
		JsonObject json_question = (JsonObject) parent.getItemAtPosition(position);
		Intent intent = new Intent();					
		intent.setClass(ActivityDorraBex.this, ActivityCircleComment.class);
		intent.putExtra("position", position);
		intent.putExtra("circle", json_question.toString());
		// Request code 3 is handled in onActivityResult for the delete result.
		startActivityForResult(intent, 3);
	}
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull down always restarts at page 1, which makes requestFinish replace the list
		// instead of appending. The endpoint is chosen by the title text, so these strings must
		// match the ones set in onClick.
		page = 1;
		if(txt_title.getText().equals("我赞的")){
			 getMyDorraBex("miniblog/getListByUid_ex_ex.php");
		}else if(txt_title.getText().equals("我评论的")){
			getMyDorraBex("miniblog/getListByUid_ex2_ex.php");
		}else if(txt_title.getText().equals("我的学友圈")){
			getMyDorraBex("miniblog/getListByUid_eex.php");
		}else{
			getData();
		}			
	}
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The page number advances only when a request can start and pagetotal from the last
		// response has a next page.
		if(page < pagetotal){
			if (!isGettingData()) {
				page ++;
			}
			if(txt_title.getText().equals("我赞的")){
				 getMyDorraBex("miniblog/getListByUid_ex_ex.php");			 
			 }else if(txt_title.getText().equals("我评论的")){
				 getMyDorraBex("miniblog/getListByUid_ex2_ex.php");
			 }else if(txt_title.getText().equals("我的学友圈")){
				getMyDorraBex("miniblog/getListByUid_eex.php");
			 }else{
				 getData();
			 }
		}else{
			requestError(R.string.no_more_circle);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_head:
			Intent intent_mine = new Intent(this, ActivityCenterMine.class);
			startActivity(intent_mine);
			break;
		case R.id.ll_title:	
			System.out.println("rl_head.getHeight()::"+rl_head.getHeight());
			// Integer division comes first. A header 96px high gives 96 / 2 * 3 - 12 = 132px from
			// the top.
			fellow_popup.showAtLocation(parent,Gravity.TOP,0,rl_head.getHeight()/2*3-12);
			iv_down.setBackgroundResource(R.drawable.icon_triangle_up);
			break;
		case R.id.btn_write:
			//写学友圈消息页面
			Intent itennt_CircleWrite = new Intent(this,ActivityCircleWrite.class);
			startActivityForResult(itennt_CircleWrite, 1);
			break;
		case R.id.rl_notify:
			Intent intent_notify = new Intent(this,ActivityCircleNotify.class);
			startActivity(intent_notify);
			changeMsgReadStateToRead();
			break;
		// Going back to the main circle reloads from cache at page 1 and highlights this entry.
		case R.id.btn_fellow_circle:
			page =1;
			// Disabled until the reply arrives, so the menu cannot start a second list request.
			ll_title.setClickable(false);
			getCacheData();
			//popup的弹出收回状态
			initPopup();
			btn_fellow_circle.setTextColor(0xffff9c00);
			txt_title.setText("学友圈");
			fellow_popup.dismiss();	
			break;
		case R.id.btn_myfellow_circle:
			page =1;			
			getMyDorraBex("miniblog/getListByUid_eex.php");
			ll_title.setClickable(false);
			initPopup();
			btn_myfellow_group.setTextColor(0xffff9c00);
			txt_title.setText("我的学友圈");
			fellow_popup.dismiss();		
			break;
		case R.id.btn_mycomment:
			page =1;
			getMyDorraBex("miniblog/getListByUid_ex2_ex.php");
			ll_title.setClickable(false);
			initPopup();
			btn_mycomment.setTextColor(0xffff9c00);
			txt_title.setText("我评论的");
			fellow_popup.dismiss();	
			break;
		case R.id.btn_mypraise:
			page =1;
			getMyDorraBex("miniblog/getListByUid_ex_ex.php");
			ll_title.setClickable(false);
			initPopup();
			btn_mypraise.setTextColor(0xffff9c00);
			txt_title.setText("我赞的");
			fellow_popup.dismiss();	
			break;
		default:
			break;
		}
	}
	/**
	 * Resets every menu entry to white before the chosen one is highlighted.
	 */
	private void initPopup(){
		btn_fellow_circle.setTextColor(0xffffffff);
		btn_mypraise.setTextColor(0xffffffff);
		btn_mycomment.setTextColor(0xffffffff);
		btn_myfellow_group.setTextColor(0xffffffff);
	}
	@Override
	protected void requestFinish(final JsonObject jsonObjectReturn) {
		hiddenImgProgressBar();
		// The title menu is disabled while a list request runs and enabled again here.
		ll_title.setClickable(true);
		// The refresh indicator is closed 500 ms later on the main thread, on every reply.
		handler2.sendEmptyMessageDelayed(1, 500);
		// State "200" replaces the list on page 1 and appends on later pages. State "201" empties
		// the list and shows the server's desc. Any other state leaves the list unchanged.
		if(jsonObjectReturn.get("state").getAsString().equals("200")){
			pagetotal = jsonObjectReturn.getAsJsonObject("body").get("pagetotal").getAsInt();
			L.e(pagetotal+"总页数");
			final JsonArray jsonary = jsonObjectReturn.getAsJsonObject("body")
					.getAsJsonArray("miniBlogList");
			L.d("page:"+page);
			if (page == 1) {
				datalist.clear();
			}
			for (JsonElement jsonElement : jsonary) {
				datalist.add(jsonElement.getAsJsonObject());
			}
			dpt.notifyDataSetChanged();
		}else if(jsonObjectReturn.get("state").getAsString().equals("201")){
			Toast.makeText(this, jsonObjectReturn.get("desc").getAsString(), Toast.LENGTH_LONG).show();
			datalist.clear();
			dpt.notifyDataSetChanged();;
		}
	}
	/**
	 * Ends the refresh and shows the message. The list is not touched.
	 */
	@Override
	protected void requestError(int message) {
		handler2.sendEmptyMessageDelayed(1, 500);
		T.showShort(this, message);	
		hiddenImgProgressBar();
	}
	@Override
	protected void addLikeSuccess(JsonObject jsObj) {
		
	}
	@Override
	protected void removeLikeSuccess(JsonObject jsObj) {
		
	}
	private static class ViewHolder{
		TextView tv_nameofask;
		TextView tv_contentofask;
		TextView tv_time;
		TextView tv_location;
		ImageView iv_head;
		ImageView iv_head_sex;
		public CheckBox cb_praise;
		ImageView iv_voice;
		ImageView iv_voice_play;
		Button btn_comment;
		Button btn_head;
		Thread thread;
		TextView tv_voice_length;
		RelativeLayout rl_voice;
		LinearLayout ll_picture_all;
		LinearLayout ll_picture_1;
		LinearLayout ll_picture_2;
		LinearLayout ll_picture_3;
		MyGridView gv_ask_picture;
		TextView tv_praise_num;
		TextView tv_comment_num;
	}
	private static class ViewHolder2{
		ImageView imgHolder;
	}
	@Override
	public void requestFinishMyFellow(final JsonObject jsObj) {
		ll_title.setClickable(true);
		hiddenImgProgressBar();
		handler2.sendEmptyMessageDelayed(1, 500);
		// Same paging rule as requestFinish. On "201" it shows a fixed message instead of the
		// server's desc.
		if(jsObj.get("state").getAsString().equals("200")){
			pagetotal = jsObj.getAsJsonObject("body").get("pagetotal").getAsInt();
			L.e(pagetotal+"总页数");
			final JsonArray jsonary = jsObj.getAsJsonObject("body")
					.getAsJsonArray("miniBlogList");
			L.d("page:"+page);
			if (page == 1) {
				datalist.clear();
			}
			for (JsonElement jsonElement : jsonary) {
				datalist.add(jsonElement.getAsJsonObject());
			}
			dpt.notifyDataSetChanged();
		}else if(jsObj.get("state").getAsString().equals("201")){
			datalist.clear();
			dpt.notifyDataSetChanged();;
			Toast.makeText(this, "没有可显示的数据！", Toast.LENGTH_LONG).show();
		}
	}	
	/**
	 * Re-runs the unread query whenever the circle content changes while the observer is
	 * registered.
	 */
	private final class SmsObserver extends ContentObserver {
	    public SmsObserver(Handler handler) {
	      super(handler);
	    }
	    
	    @Override
	    public void onChange(boolean selfChange) {
	      super.onChange(selfChange);
	      setChatWindowAdapterDorraBex();
	    }
	}
	
	/**
	 * Marks every unread circle notification as read once the notice page is opened.
	 */
	private void changeMsgReadStateToRead(){
		ContentResolver resolver = getContentResolver();
		ContentValues aContentValues = new ContentValues();
		aContentValues.put("read_state", "1");
		String whereString = " read_state = '0'";
    	L.i(whereString);
    	resolver.update(ChatProvider.CONTENT_URI_CIRCLE, aContentValues, whereString, null);
	}
//  内容提供者,消息改变时通知更新数据库
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the badge on return and starts watching the circle content. onStop undoes the
		// registration, so the two must stay paired.
		setChatWindowAdapterDorraBex();
		System.out.println("开始监听");
		getContentResolver().registerContentObserver(ChatProvider.CONTENT_URI_CIRCLE,
	            true, observer);
	}
	@Override
	public void onDestroy() {
		// Stops any voice playback and clears the state, so audio does not outlive the page.
		super.onDestroy();
		isplay = false;
		MyTools.getInstance().playStop2();
		responseHandler = null;
		if(mCursor != null){
			mCursor.close();
		}
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		System.out.println("析构函数。。。。。。。。。。。。。。。。。。。ActivityFellowCircle");
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 3){
			//删除成功回调
			if(data != null){
				// "1000" in delete_success switches the list to the user's own posts and marks
				// that menu entry.
				if(data.getStringExtra("delete_success").equals("1000")){
					page = 1;
					getMyDorraBex("miniblog/getListByUid_eex.php");
					ll_title.setClickable(false);
					initPopup();
					btn_myfellow_group.setTextColor(0xffff9c00);
					txt_title.setText("我的学友圈");
				}
			}		
		}else if(requestCode == 1){
			page = 1;
			getCacheData();
		}
	}
//  内容提供者,离开时停止监听
	@Override
	public void onStop() {
		// Unregistered here to balance the registration in onResume.
		getContentResolver().unregisterContentObserver(observer);
		// Only the memory cache is cleared. Images stay on disk because the options cache to disk.
		imageLoader.clearMemoryCache();
		System.out.println("取消监听");
		super.onStop();		
	}
}
