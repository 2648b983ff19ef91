/*
 * A page that shows one list of people read from a server response's body.personlist. When its
 * view is created, it sets up the shared image loader, pull-to-refresh, row taps and the adapter.
 * It then asks the base class for cached data, which is shown first and refreshed from the
 * network. Each result replaces the contents of datalist in place, and the adapter renders that
 * same list. Tapping a row opens a chat with that person, and tapping a row's head button opens
 * their profile by uid.
 */
package friends;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import chat.ActivityChat;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import entity.UserFriend;

import java.util.ArrayList;
import java.util.List;

import personalCenter.ActivityCenterOthers;

import utils.L;
import utils.MyTools;

public class FragmentFriendsBasic extends FragmentFriendsBasicGetData implements PullToRefreshBase.OnRefreshListener2<ListView> {
	protected ImageLoader imageLoader;
	private DisplayImageOptions options;
	protected View thisView;
	/**
	 * The same list object is handed to MyDataAdapter, so it must be changed in place with clear
	 * and add, never reassigned, or the adapter would keep showing the old list.
	 */
	private List<JsonObject> datalist = new ArrayList<JsonObject>();
	// 列表
	private MyDataAdapter dpt;
	private String str_km_distance = "";

	/**
	 * Sets the request name in the base class, which uses it for the request URL and the cache
	 * key.
	 */
	public FragmentFriendsBasic(String requestURL) {
		super();
		str_requestName = requestURL;
	}

	/**
	 * Used when the system recreates the fragment; the request name then comes back from the saved
	 * state in onCreate.
	 */
	public FragmentFriendsBasic() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restored before super.onCreate, so the name is in place before onCreateView builds the
		// cache key and URL from it.
		if (savedInstanceState != null && savedInstanceState.containsKey("str_requestName")) {
			str_requestName = savedInstanceState.getString("str_requestName");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated page still knows which list it loads.
		outState.putString("str_requestName", str_requestName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		thisView = inflater.inflate(R.layout.viewpage_friends, null);

		// Must be assigned before initComp and getCacheData, because both use the list view.
		mPullRefreshListView = (PullToRefreshListView) thisView.findViewById(R.id.pull_refresh_list);

		L.d(str_requestName, str_requestName);
		initComp();
		// Runs after initComp because a cache hit calls requestFinish right away, and that needs
		// dpt to exist.
		getCacheData();

		return thisView;
	}

	@Override
	public void onPause() {
		super.onPause();
		L.d(str_requestName, "onPause" + str_requestName);
	}

	/**
	 * 初始化控件
	 */
	private void initComp() {
		L.v(str_requestName, "初始化控件");
		/**
		 * 创建一个实例 ImageLoaderConfiguration
		 **/
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).threadPriority(3) // 线程3个。
				.threadPoolSize(3) // 缓存队列排序方式：队列先进后出。
				.tasksProcessingOrder(QueueProcessingType.LIFO) // 不缓存多张图片。
				.denyCacheImageMultipleSizesInMemory() // 内存缓存方式：弱引用。
				.memoryCache(new WeakMemoryCache()) // 内存缓存空间的大小。
				.memoryCacheSize(2 * 1024 * 1024) // 内存缓存的空间百分比。
				.memoryCacheSizePercentage(13) // sd卡文件缓存空间的大小。
				.diskCacheSize(50 * 1024 * 1024) // sd卡文件缓存数量
				.diskCacheFileCount(100) // 开发模式日志
				.writeDebugLogs() // 设置配制好的实例
				.build();
		// 配置文件实例化 ImageLoadre
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so all three pages share one loader and one
		// memory cache.
		imageLoader.init(config);
		// 配置图片的显示选项，是一个 DisplayImageOptions
		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).showImageOnLoading(R.drawable.defaultman)
				.showImageForEmptyUri(R.drawable.defaultman).showImageOnFail(R.drawable.defaultman).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(500)).build();

		// Blocks list scrolling while the refresh indicator is showing.
		mPullRefreshListView.setScrollingWhileRefreshingEnabled(false);
		// 设置事件监听.
		mPullRefreshListView.setOnRefreshListener(this);
		

		
		// 特殊跳转
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent chatIntent = new Intent(getActivity(), ActivityChat.class);
				UserFriend friend=new UserFriend();
				// The row's JsonObject comes straight from the adapter. A JSON null in username,
				// userimg or uid becomes an empty string in the UserFriend.
				JsonObject obj = (JsonObject) parent.getAdapter().getItem(position);
				
				String str_n_name = (obj.get("username").isJsonNull()) ? "" : obj.get("username").getAsString();
				String str_n_photo = (obj.get("userimg").isJsonNull()) ? "" : obj.get("userimg").getAsString();
				String s = (obj.get("uid").isJsonNull()) ? "" : obj.get("uid").getAsString();
				
				friend.setUfName(str_n_name);
				friend.setUfPhoto(str_n_photo);
				friend.setUfID(s);			
				
				Bundle bundleUF = new Bundle();
				// The chat screen receives the friend as a Serializable extra under this key.
				bundleUF.putSerializable("com.askSchoolFellow.UserFriend", friend);
				chatIntent.putExtras(bundleUF);

				startActivity(chatIntent);
			}
		});

		dpt = new MyDataAdapter(datalist, getActivity());
		mPullRefreshListView.setAdapter(dpt);

	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		// The refresh indicator is closed 500 ms later through the base class handler, whatever
		// the parsing below does.
		handlerComplete.sendEmptyMessageDelayed(1, 500);
		// Expects {"body":{"personlist":[...]}}. The list is replaced, not appended to, so when
		// network data follows cached data only the newer result remains.
		JsonArray jsonArray = jsonObjectReturn.getAsJsonObject("body").getAsJsonArray("personlist");
		datalist.clear();
		for (JsonElement jsonElement : jsonArray) {

			datalist.add(jsonElement.getAsJsonObject());
		}

		dpt.notifyDataSetChanged();
	}

	@Override
	protected void requestError(int msg) {
		// On error the refresh indicator is only closed, and the list keeps whatever it last
		// showed.
		handlerComplete.sendEmptyMessageDelayed(1, 500);

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// getData in the base class ignores the pull while an earlier request is still running.
		getData();
	}

	/**
	 * Left empty because the request asks for the whole list as one page.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

	}

	private class MyDataAdapter extends BaseAdapter {

		private List<JsonObject> ary;
		private LayoutInflater mInflater;

		public MyDataAdapter(List<JsonObject> jsary, Context context) {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_nearby, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);// 名称
				viewHolder.tv_location = (TextView) convertView.findViewById(R.id.tv_location);// 距离
				viewHolder.tv_school = (TextView) convertView.findViewById(R.id.tv_school);// 学校
				viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);// 最后时间
				viewHolder.tv_personalized = (TextView) convertView.findViewById(R.id.tv_personalized);// 签名
				viewHolder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);// 头像
				viewHolder.iv_head_sex = (ImageView) convertView.findViewById(R.id.iv_head_sex);// 性别
				viewHolder.tv_read_state = (TextView) convertView.findViewById(R.id.tv_read_state);// 学历
				viewHolder.btn_head = (Button) convertView.findViewById(R.id.btn_head);// 头像点击事件
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			/** 填充数据到控件 **/
			JsonObject obj = ary.get(position);
			viewHolder.tv_name.setText(((obj.get("username").isJsonNull()) ? "" : obj.get("username").getAsString()));// 昵称
			viewHolder.tv_time.setText(MyTools.beautifulDateTime(obj.get("lastdatetime").getAsString()));// 最后时间

			
			String str_uid = (obj.get("uid").isJsonNull()) ? "" : obj.get("uid").getAsString();
			// 距离
			String str_n_km = (obj.get("juli").isJsonNull()) ? "" : obj.get("juli").getAsString();
			str_n_km = MyTools.getInstance().beautifulDistance(str_n_km);
			viewHolder.tv_location.setText(str_n_km);
			// 头像
			imageLoader.displayImage(str_server + (obj.get("userimg").isJsonNull() ? "" : obj.get("userimg").getAsString()), viewHolder.iv_head, options);
			//如果获取不到学历，不显示
			if(!obj.get("uedu").isJsonNull()){						
				if(!obj.get("uedu").getAsString().equals("")){
					viewHolder.tv_read_state.setVisibility(View.VISIBLE);
					String s = obj.get("uedu").isJsonNull() ? "" : obj.get("uedu").getAsString();
					viewHolder.tv_read_state.setText(s);				
				}else{
					viewHolder.tv_read_state.setVisibility(View.INVISIBLE);
				}
			}else{
				viewHolder.tv_read_state.setVisibility(View.INVISIBLE);
			}
			// 如果获取不到学校，不显示
			if (!obj.get("schoolName").isJsonNull()) {
				viewHolder.tv_school.setVisibility(View.VISIBLE);
				viewHolder.tv_school.setText(obj.get("schoolName").isJsonNull() ? "" : obj.get("schoolName").getAsString());
			} else {
				viewHolder.tv_school.setVisibility(View.INVISIBLE);
			}
			viewHolder.tv_personalized.setText(obj.get("sign").isJsonNull() ? "" : obj.get("sign").getAsString());

			int sex = 0;
			// An empty or null usex gives 0. A value of 1 shows the boy icon; 2 and every other value show
			// the girl icon.
			if (!obj.get("usex").isJsonNull() && !obj.get("usex").getAsString().equals("")) {
				sex = obj.get("usex").getAsInt();
			}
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
			// The listener is replaced on each getView call, so a reused row always opens the
			// profile of the user it shows now.
			final String s = str_uid;
			viewHolder.btn_head.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ActivityCenterOthers.class);
					Bundle theUID = new Bundle();
					theUID.putString("uid", s);
					intent.putExtras(theUID);
					startActivity(intent);
				}
			});
			return convertView;
		}

	}

	/**
	 * Holds one row's views between reuses; it is stored as the row view's tag.
	 */
	private static class ViewHolder {
		TextView tv_name;
		TextView tv_location;
		TextView tv_school;
		TextView tv_time;
		TextView tv_personalized;
		ImageView iv_head;
		ImageView iv_head_sex;
		TextView tv_read_state;
		Button btn_head;
	}

	@Override
	public void onDestroy() {
		// Clears the memory cache of the shared singleton loader, which the other pages also use.
		imageLoader.clearMemoryCache();
		super.onDestroy();
	}
}
