/*
 * Shows a paged, pull-to-refresh list of nearby users built from JSON records, and inherits the
 * request, cache and location work from FragmentNearbyGetData. onCreateView builds the list and
 * then calls getCacheData, which replays any cached first page and then starts a network request;
 * each reply comes back through requestFinish or requestError. Those callbacks and the pull and
 * scroll listeners share the inherited page and pagetotal counters: page 1 replaces datalist, and
 * higher pages append to it. datalist is the same list object the adapter reads, so each change to
 * it is followed by notifyDataSetChanged. Tapping a row opens the chat screen, and tapping its
 * head button opens that user's profile.
 */
package activityMain;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import entity.UserFriend;

import java.util.ArrayList;
import java.util.List;

import personalCenter.ActivityCenterOthers;

import utils.L;
import utils.MyTools;

/***
 * 附近的人
 */
public class FragmentNearby extends FragmentNearbyGetData implements View.OnClickListener , PullToRefreshBase.OnRefreshListener2<ListView>,AdapterView.OnItemClickListener,PullToRefreshBase.OnLastItemVisibleListener{
	
	private View thisView;
	private final String TAG="FragmentNearby";
	private MyDataAdapter nearbyAdapter;
	private ImageLoader imageLoader;
	private PullToRefreshListView pull_refresh_list_nearby;
	private DisplayImageOptions options;
	/**
	 * Backing store shared by reference with nearbyAdapter; change it only on the UI thread, then
	 * notify the adapter.
	 */
	private List<JsonObject> datalist=new ArrayList<JsonObject>();
	
	// 结束下拉/上拉刷新的状态
	 Handler handler2=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// The message code is ignored. Going through the handler lets requestFinish delay this
			// by 500 ms, and it runs from the main thread's queue after the current callback
			// returns.
			pull_refresh_list_nearby.onRefreshComplete();
		}
	};	
		
	@Override
	public View onCreateView(android.view.LayoutInflater inflater,android.view.ViewGroup container, Bundle savedInstanceState) 
	{	
		super.onCreateView(inflater, container, savedInstanceState);
		
		 thisView =inflater.inflate(R.layout.fragment_nearby, null);
		
		// initComp must run before getCacheData, because a cached page is delivered synchronously
		// into requestFinish, which needs img_progressBar, the list view and nearbyAdapter.
		initComp();
		
		getCacheData();
		
		return thisView;
	};
	
	private void initComp() 
	{
		imageLoader = ImageLoader.getInstance();
		// Avatars are decoded as RGB_565, stretched to the view and drawn with a 500-pixel corner
		// radius, which rounds a typical head image into a circle; the default image covers
		// loading, an empty URI and failure.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.showImageOnLoading(R.drawable.defaultman)
				.showImageForEmptyUri(R.drawable.defaultman)
				.showImageOnFail(R.drawable.defaultman)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(500))
				.build();
		
		img_progressBar =(ImageView)thisView.findViewById(R.id.img_progressBar);
		img_progressBar.setImageDrawable(aDrawable);
		
		pull_refresh_list_nearby=(PullToRefreshListView)thisView.findViewById(R.id.pull_refresh_list_nearby);
		// BOTH enables pull-down, which reloads page 1 through onPullDownToRefresh, and pull-up,
		// which asks for the next page through onPullUpToRefresh.
		pull_refresh_list_nearby.setMode(PullToRefreshBase.Mode.BOTH);
		pull_refresh_list_nearby.setScrollingWhileRefreshingEnabled(true);
		pull_refresh_list_nearby.setPullToRefreshOverScrollEnabled(false);
		// Reaching the last row also loads the next page through onLastItemVisible, apart from the
		// pull-up gesture.
		pull_refresh_list_nearby.setOnLastItemVisibleListener(this);
		pull_refresh_list_nearby.setOnRefreshListener(this);
		pull_refresh_list_nearby.setOnItemClickListener(this);
		
		// (true, false) selects the header labels only; the second proxy below selects the footer
		// labels.
		ILoadingLayout startLabels = pull_refresh_list_nearby.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入...");// 刷新时
        startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示
        
        ILoadingLayout endLabels = pull_refresh_list_nearby.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载更多...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入...");// 刷新时
        endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示
        
        nearbyAdapter=new MyDataAdapter(datalist, getActivity());
		
		pull_refresh_list_nearby.setAdapter(nearbyAdapter);
		
	}
	
	@Override
	//刷新成功做的事情
	protected void requestFinish(JsonObject jsonObjectReturn) {
		
		hiddenImgProgressBar();
		
		// Ends the refresh indicator half a second after any reply, whatever its state.
		handler2.sendEmptyMessageDelayed(1, 500);
		
		watingDialog.hide();
		
		// A reply without a numeric state throws here; on the network path onSuccess catches that
		// and calls requestError, and on the cache path getCacheData only logs it.
		int int_state=jsonObjectReturn.get("state").getAsInt();
		
		// States other than 200 and 201 change no data.
		switch(int_state)
		{
			// 201 means no results. On page 1 the list is emptied and requestError runs, which
			// leaves page at 1; on later pages the shown rows stay and page is not rolled back.
			case 201:
				//没有人了
				if(page==1)
				{
					//清空数据列表
					datalist.clear();
					
					// 更新
					nearbyAdapter.notifyDataSetChanged();
					
					requestError(R.string.desc_no_persons);
				}
				break;
			case 200:
				
				/**
				 * 用字符串返回数据，再做解释。 JsonArray[JsonObject]之间的关系。 数组有 map-集合。
				 */
				JsonArray jsonArray=jsonObjectReturn.getAsJsonObject("body").getAsJsonArray("personlist");
				
				// This pagetotal bounds later page increments in onPullUpToRefresh and
				// onLastItemVisible.
				pagetotal=jsonObjectReturn.getAsJsonObject("body").get("pagetotal").getAsInt();
				
				//有人，
				//是第一页
				if(page==1)
				{
					// A fresh first page drops cached avatar bitmaps from memory along with the
					// old rows; any other page appends, so page 2's rows follow page 1's.
					imageLoader.clearMemoryCache();
					datalist.clear();
				}
				
				for(JsonElement jsonElement:jsonArray)
				{
					datalist.add(jsonElement.getAsJsonObject());
				}
				
				// 通知ListVIew重新加载
				nearbyAdapter.notifyDataSetChanged();
				
				// Ends the refresh at once as well; the delayed message sent above repeats that
				// later.
				handler2.sendEmptyMessage(1);
				
				break;
		}
	}

	@Override
	//刷新失败做的事情
	protected void requestError(int message) 
	{
		// Rolls back the increment made by a pull-up or last-row load, so a failed request for
		// page 3 asks for page 3 again next time; page never drops below 1.
		if(page>1)
		{
			page--;
		}
		handler2.sendEmptyMessage(1);	//刷新完成，清空进度条
		
		hiddenImgProgressBar();
	}

	@Override
	public void onClick(View v) 
	{
	}
	
	@Override
	// 单条被点击
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
	{
		// Builds a UserFriend from the tapped row, turning JSON null fields into empty strings,
		// and hands it to the chat screen as a Serializable extra under the key below.
		Intent chatIntent=new Intent(getActivity(),ActivityChat.class);
		
		UserFriend friend = new UserFriend();
		
		JsonObject obj=(JsonObject) parent.getAdapter().getItem(position);
		
		String str_n_name="",str_n_photo="",str_n_uid="";
		
		if(obj.get("username").isJsonNull())
		{
			str_n_name="";
		}
		else
		{
			str_n_name=obj.get("username").getAsString();
		}
		
		if(obj.get("userimg").isJsonNull())
		{
			str_n_photo="";
		}
		else
		{
			str_n_photo=obj.get("userimg").getAsString();
		}
		
		if(obj.get("uid").isJsonNull())
		{
			str_n_uid="";
		}
		else
		{
			str_n_uid=obj.get("uid").getAsString();
		}
		
		friend.setUfName(str_n_name);
		friend.setUfPhoto(str_n_photo);
		friend.setUfID(str_n_uid);
		
		Bundle bundleUF=new Bundle();
		
		bundleUF.putSerializable("com.askSchoolFellow.UserFriend", friend);
		
		chatIntent.putExtras(bundleUF);
		
		startActivity(chatIntent);
		
	}
	
	/**
	 * Renders each JsonObject of the shared list as one row; getItemId simply returns the
	 * position.
	 */
	private class MyDataAdapter extends BaseAdapter
	{
		private List<JsonObject> ary;
		private LayoutInflater mInflater;  
		
        public MyDataAdapter(List<JsonObject> jsary , Context context) {   
            this.ary = jsary;  
            this.mInflater = LayoutInflater.from(context);  
        }
        
		@Override
		public int getCount() 
		{
			return this.ary.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return this.ary.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder viewHolder=null;
			
			L.i(TAG,position+"...........");
			
			// Child views are looked up only for a newly inflated row; a recycled convertView
			// reuses the ViewHolder stored in its tag.
			if(convertView==null)
			{
				convertView=this.mInflater.inflate(R.layout.item_nearby, null);
				viewHolder=new ViewHolder();
				
				viewHolder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
				viewHolder.tv_location=(TextView)convertView.findViewById(R.id.tv_location);
				viewHolder.tv_school=(TextView)convertView.findViewById(R.id.tv_school);
				viewHolder.tv_time=(TextView)convertView.findViewById(R.id.tv_time);
				viewHolder.tv_personalized=(TextView)convertView.findViewById(R.id.tv_personalized);
				viewHolder.tv_read_state=(TextView)convertView.findViewById(R.id.tv_read_state);
				viewHolder.iv_head=(ImageView)convertView.findViewById(R.id.iv_head);
				viewHolder.iv_head_sex=(ImageView)convertView.findViewById(R.id.iv_head_sex);
				viewHolder.btn_head=(Button)convertView.findViewById(R.id.btn_head);
				
				convertView.setTag(viewHolder);
			}
			else 
			{
				viewHolder=(ViewHolder)convertView.getTag();  
			}
			
			
			JsonObject obj=this.ary.get(position);
			
			viewHolder.tv_name.setText((obj.get("username").isJsonNull()?"":obj.get("username").getAsString()));
			viewHolder.tv_time.setText(MyTools.beautifulDateTime(obj.get("lastdatetime").getAsString()));
			
			String str_uid="";
			
			if(obj.get("uid").isJsonNull())
			{
				 str_uid="";
			}
			else
			{
				 str_uid=obj.get("uid").getAsString();
			}
			
			String str_n_km="";
			
			// A JSON null distance becomes an empty string before beautifulDistance formats it.
			if(obj.get("juli").isJsonNull())
			{
				 str_n_km="";
			}
			else
			{
				 str_n_km=obj.get("juli").getAsString();
			}
			//调用方法，获取美化的距离
			str_n_km=MyTools.getInstance().beautifulDistance(str_n_km);
			viewHolder.tv_location.setText(str_n_km);
			
			String str_userimg="";
			if(obj.get("userimg").isJsonNull())
			{
				 str_userimg="";
			}
			else
			{
				str_userimg=obj.get("userimg").getAsString();
			}
			
			
			
			String str_uedu="";
			
			
			// The education label shows only when uedu is present and non-empty, and is otherwise
			// made INVISIBLE, which keeps its space in the row. Each branch sets visibility, so a
			// recycled row never keeps the previous user's label.
			if(!obj.get("uedu").isJsonNull())
			{
				if(!obj.get("uedu").getAsString().equals(""))
				{
					viewHolder.tv_read_state.setVisibility(View.VISIBLE);
					
					if(obj.get("uedu").isJsonNull())
					{
						str_uedu="";
					}
					else
					{
						str_uedu=obj.get("uedu").getAsString();
					}
					
					viewHolder.tv_read_state.setText(str_uedu);
				}
				else
				{
					viewHolder.tv_read_state.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				viewHolder.tv_read_state.setVisibility(View.INVISIBLE);
			}
			
			// Same visibility rule as the education label: a null schoolName hides the field while
			// keeping its space.
			if(!obj.get("schoolName").isJsonNull())
			{
				viewHolder.tv_school.setVisibility(View.VISIBLE);
				viewHolder.tv_school.setText((obj.get("schoolName").isJsonNull()?"":obj.get("schoolName").getAsString()));
			}	
			else
			{
				viewHolder.tv_school.setVisibility(View.INVISIBLE);
			}
			
			// The URL is the inherited server prefix plus the userimg path; with an empty path the
			// loader gets the prefix alone, and a failed load falls back to the default image set
			// in options.
			imageLoader.displayImage(str_server+str_userimg, viewHolder.iv_head, options);
			
			viewHolder.tv_personalized.setText((obj.get("sign").isJsonNull()?"":obj.get("sign").getAsString()));
			
			int sex;
			
			// A missing or empty usex counts as 0. A value of 1 shows the boy icon; 2 and any
			// other value, 0 included, show the girl icon.
			if(obj.get("usex").isJsonNull() || obj.get("usex").getAsString().equals(""))
			{
				sex=0;
			}
			else
			{
				sex=obj.get("usex").getAsInt();
			}
			
			switch(sex)
			{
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
			
			// The listener is replaced on every bind, so a recycled row's button opens the profile
			// for the uid of the row now shown, not the row it was first built for.
			final String uid=str_uid;
			viewHolder.btn_head.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent();
					intent.setClass(getActivity(),ActivityCenterOthers.class);
					Bundle theUID = new Bundle();
					theUID.putString("uid", uid);
					intent.putExtras(theUID);
					startActivity(intent); 
				}
			});
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches the child views of one item_nearby row, so getView looks them up once per inflated
	 * row.
	 */
	private static class ViewHolder
	{
		TextView tv_name;
		TextView tv_school;
		TextView tv_location;
		TextView tv_time;
		TextView tv_personalized;
		TextView tv_read_state;
		ImageView iv_head;
		ImageView iv_head_sex;
		Button btn_head;
	}

	// 下拉刷新
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) 
	{
		// Resetting page to 1 makes requestFinish replace the list rather than append to it.
		page=1;
		
		requestNetworkData(null);
	}

	// 上啦加载更多
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) 
	{
		// pagetotal stays -1 until a 200 reply sets it, so before then no upper bound applies.
		// Example: with pagetotal 3, page 3 stops here and only ends the refresh, while page 2
		// becomes 3 and is requested.
		if(pagetotal>0 && page>=pagetotal)
		{
			handler2.sendEmptyMessage(1);
			return;
		}
		
		page++;
		
		requestNetworkData(null);
	}

	@Override
	public void onLastItemVisible() 
	{
		// Same bound as pull-up, but there is no refresh indicator to end.
		if(pagetotal>0 && page>=pagetotal)
		{
			return;
		}
		
		page++;
		
		requestNetworkData(null);
		
	}
	
	
}
