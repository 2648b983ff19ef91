/*
 * Shows the local conversation list that ChatProvider serves at its unread URI. onCreateView sets
 * up the list and image options, then starts an asynchronous query whose cursor is bound to
 * myDataAdapter, which draws each row by hand. A tap on a row with hi_id "10000" opens
 * ActivityInformationFollow. A tap on any other row opens ActivityChat, but only when the row is
 * not marked as a group chat. A long press offers a one-item menu that deletes that contact's
 * messages by hi_id. The network hooks inherited from FragmentBasic are left empty here.
 */
package information;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import basic.FragmentBasic;

import chat.ActivityChat;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import db.ChatProvider;

import entity.EntityMsg;
import entity.UserFriend;

import personalCenter.ActivityCenterOthers;

import utils.L;
import utils.MyTools;

/**
 * The fragment is its own tap and long-press listener; initComp registers this instance on the
 * list.
 */
public class FragmentInformation extends FragmentBasic implements AdapterView.OnItemClickListener, android.widget.AdapterView.OnItemLongClickListener {
	private View thisView;
	
	private PullToRefreshListView list_pulltorefresh;
	private myDataAdapter adapter;
	private DisplayImageOptions options;// 头像的设置
	private ImageLoader imageLoader;// 图片加载工具
	/**
	 * These names are the query projection and are also passed to the adapter as its from columns;
	 * the row code reads columns by these names through getColumnIndex. CursorAdapter requires the
	 * "_id" column.
	 */
	private String[] colums={
			"hi_id",
			"name",
			"uhead",
			"cnt",
			"times",
			"body",
			"_id"
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		thisView=inflater.inflate(R.layout.fragment_information, null);
		initComp();
		setChatWindowAdapter();
		return thisView;
	}
	private void initComp() {
		imageLoader = ImageLoader.getInstance();
		// RGB_565 uses half the memory of ARGB_8888 per pixel. The default avatar covers the
		// loading, empty and failed cases. Results are cached in memory and on disk, and the large
		// corner radius rounds the avatars.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.showImageOnLoading(R.drawable.defaultman)
				.showImageForEmptyUri(R.drawable.defaultman)
				.showImageOnFail(R.drawable.defaultman).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(500)).build();

		list_pulltorefresh=(PullToRefreshListView) thisView.findViewById(R.id.list_pulltorefresh);
		list_pulltorefresh.setOnItemClickListener(this);
		list_pulltorefresh.setOnItemLongClickListener(this);
	}
	
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		
	}
	private void setChatWindowAdapter() {
		// AsyncQueryHandler runs the query on a worker thread and calls onQueryComplete on the
		// thread that created it, so the adapter is set from the UI thread.
		AsyncQueryHandler asyncQuery =new AsyncQueryHandler(getActivity().getContentResolver()){
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				L.i("数据获取结束");
				// When the base class's closeIfLeft returns true, the cursor is not bound and the
				// list keeps whatever it showed before.
				if (closeIfLeft(cursor)) {
					return;
				}
				// 开始绑定数据适配器
				adapter = new myDataAdapter(getActivity(), cursor, colums,null, 0);
				// The new adapter replaces any earlier one. onDestroy closes only the cursor of
				// the adapter that is current at that time.
				list_pulltorefresh.setAdapter(adapter);
			}
		};
		
		// No selection and no sort order are passed, so the row set and its order are whatever the
		// provider returns for the unread URI.
		asyncQuery.startQuery(0, null,ChatProvider.CONTENT_URI_UNREAD, colums, null, null, null);
	}
	@Override
	protected void requestNetworkData(String jsonStrArgs) {
		
	}

	@Override
	protected void requestError(int int_errorDesc) {
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor mapInfo = (Cursor) parent.getItemAtPosition(position);
		// Rows whose hi_id is "10000" never open a chat. The avatar button in getView repeats this
		// same check.
		if (TextUtils.equals(mapInfo.getString(mapInfo.getColumnIndex("hi_id")), "10000")) {
			Intent intent2=new Intent(getActivity(),ActivityInformationFollow.class);
			startActivity(intent2);
		}else{
			// A chat opens only when the body lacks "groupchat" and isgroup is not "1". Any other
			// row does nothing on tap.
			if(!mapInfo.getString(mapInfo.getColumnIndex("body")).contains("groupchat")&&!mapInfo.getString(mapInfo.getColumnIndex("isgroup")).equals("1")){
				Intent chatIntent = new Intent(getActivity(),ActivityChat.class);
				// The chat partner is rebuilt from this row's name, avatar path and hi_id and
				// passed as a Serializable extra under the key below.
				UserFriend friend=new UserFriend();
				friend.setUfName(mapInfo.getString(mapInfo.getColumnIndex("name")));
				String photoString=mapInfo.getString(mapInfo.getColumnIndex("uhead"));
				friend.setUfPhoto(photoString);
				friend.setUfID(mapInfo.getString(mapInfo.getColumnIndex("hi_id")));
				
				Bundle bundleUF = new Bundle();
				bundleUF.putSerializable("com.askSchoolFellow.UserFriend", friend);
				
				
				chatIntent.putExtras(bundleUF);
				
				startActivityForResult(chatIntent,10018);
			}
		}
	
	}
	/**
	 * The menu has a single entry, so index 0 in the dialog listener means delete.
	 */
	private String[] str_menu=new String[]{"删除该聊天记录"};
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
		Cursor mapInfo = (Cursor) parent.getItemAtPosition(position);
		// The ID is read now and captured as final, because the shared cursor is moved by later
		// getView calls before the dialog choice arrives.
		final String the_hi_id=mapInfo.getString(mapInfo.getColumnIndex("hi_id"));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(null);
		builder.setTitle(null);
		builder.setItems(str_menu, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					deleteThisMessageByUid(the_hi_id);
					break;
				default:
					break;
				}
			}
		});
		builder.show();
		return true;
	}
	
	/**
	 * Returns the number of rows the provider deleted, or 0 without touching the resolver when uid
	 * is null or empty.
	 */
	private int deleteThisMessageByUid(String uid){
		L.d("删除"+uid);
		int i;
		if(TextUtils.isEmpty(uid)){
			i=0;
		}else{
			ContentResolver resolver=getActivity().getContentResolver();
			// The ID is bound through the ? placeholder rather than spliced into the SQL text.
			String where =" "+"hi_id"+"=? ";
			 i=resolver.delete(ChatProvider.CONTENT_URI_MESSAGE_DELETE_INFORMATION, where, new String[]{uid});//删除该联系人的消息
		}
		return i;
	}
	/**
	 * Caches each row view's child lookups so a recycled view skips findViewById.
	 */
	private static class ViewHolder {
		TextView item_n_name;
		TextView item_n_time;
		TextView item_n_count;
		TextView item_n_content;
		ImageView item_n_photo;
		ImageView item_n_photo_sex;
		Button item_n_photo_btn;
		RelativeLayout rl_red;
		}
	@Override
	public void onDestroy() {
		// Only the cursor of the current adapter is closed. The image loader is a shared
		// singleton, so clearing its memory cache affects every screen that uses it.
		if(adapter!=null){
			if(adapter.getCursor()!=null){
				adapter.getCursor().close();
			}
		}
		imageLoader.clearMemoryCache();
		super.onDestroy();
	}
	/**
	 * The adapter passes layout 0 and no target views to SimpleCursorAdapter and overrides
	 * getView, so the superclass only holds the cursor and does no binding.
	 */
	private class myDataAdapter extends SimpleCursorAdapter {
		private LayoutInflater mInflater;

		private Context mContext;

		public myDataAdapter(Context context, Cursor c, String[] from,
				int[] to, int flags) {
			super(context, 0, c, from, null);

			this.mContext = context;

			this.mInflater = LayoutInflater.from(context);// 得到一个LayoutInfalter用来将XML渲染
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = (Cursor) this.getCursor();
			// Because getView bypasses bindView, it must move the shared cursor to the requested
			// row itself before reading any column.
			cursor.moveToPosition(position);// 指位置
			L.i("data="+cursor.toString());
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_information,null);
				viewHolder = new ViewHolder();
				viewHolder.item_n_photo = (ImageView) convertView.findViewById(R.id.item_n_photo);
				viewHolder.item_n_count = (TextView) convertView.findViewById(R.id.item_n_count);
				viewHolder.item_n_name = (TextView) convertView.findViewById(R.id.item_n_name);
				viewHolder.item_n_time = (TextView) convertView.findViewById(R.id.item_n_time);
				viewHolder.item_n_content = (TextView) convertView.findViewById(R.id.item_n_content);
				viewHolder.item_n_photo_btn = (Button)convertView.findViewById(R.id.item_n_photo_btn);
				viewHolder.rl_red= (RelativeLayout) convertView.findViewById(R.id.rl_red);
				viewHolder.item_n_photo_sex= (ImageView) convertView.findViewById(R.id.item_n_photo_sex);
				// 为了重用convertView，这里要把每个view的相应布局控制好，方便重用
				convertView.setTag(viewHolder);
			} else {// 为了减少浪费，这里重用convertView ,不用每次都去new出来
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			
			final String str_xmlBody=cursor.getString(cursor.getColumnIndex("body"));
			// MyTools parses the stored XML body into an EntityMsg, and the row shows only its
			// body text.
			EntityMsg msg=MyTools.getInstance().getWhichEntityMsgByXMLBody(str_xmlBody);
			msg.setAllMessage(str_xmlBody);
			viewHolder.item_n_content.setText(msg.getBody());
			// A count of "0" hides the red badge, while any other value is shown as-is, so "3"
			// shows a badge reading 3. Both branches set both views because recycled rows carry
			// over the previous state.
			if(cursor.getString(cursor.getColumnIndex("cnt")).equals("0")){
				viewHolder.item_n_count.setText("");
				viewHolder.rl_red.setVisibility(View.GONE);
			}else{
				viewHolder.item_n_count.setText(cursor.getString(cursor.getColumnIndex("cnt")));
				viewHolder.rl_red.setVisibility(View.VISIBLE);
			}
			viewHolder.item_n_time.setText(MyTools.getInstance().beautifulDateTime(cursor.getString(cursor.getColumnIndex("times"))));
			viewHolder.item_n_name.setText(cursor.getString(cursor.getColumnIndex("name")));
			
			final String hi_id = cursor.getString(cursor.getColumnIndex("hi_id"));
			// The plain tag holds the isgroup value that the click listener compares with "1". The
			// keyed tags hold the row's name and ID.
			viewHolder.item_n_photo_btn.setTag(cursor.getString(cursor.getColumnIndex("isgroup")));
			viewHolder.item_n_photo_btn.setTag(R.id.tag_groupname,cursor.getString(cursor.getColumnIndex("name")) );
			viewHolder.item_n_photo_btn.setTag(R.id.tag_groupid, hi_id);

			// A fresh listener is attached on every bind, capturing this row's hi_id and body, so
			// a recycled view always acts for the row it now shows.
			viewHolder.item_n_photo_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (TextUtils.equals(hi_id, "10000")) {
								Intent intent2=new Intent(FragmentInformation.this.getActivity(),ActivityInformationFollow.class);
								startActivity(intent2);
							}else{
								// Only rows without a "<groupchat" body and not flagged as a group
								// open the profile screen, which receives hi_id under "uid".
								if(!str_xmlBody.contains("<groupchat")&&!v.getTag().equals("1")){//个人、非系统消息类型
									Intent intent = new Intent();
									intent.setClass(FragmentInformation.this.getActivity(),ActivityCenterOthers.class);
						            
						    		Bundle theUID = new Bundle();
						    		theUID.putString("uid", hi_id);
						    		intent.putExtras(theUID);
						    		
									startActivity(intent);
								}
									
							}
						}

					});
			
			// The avatar URL is str_server followed by the stored uhead path.
			imageLoader.displayImage(str_server+cursor.getString(cursor.getColumnIndex("uhead")), viewHolder.item_n_photo, options);
			// This moves the cursor one row forward, but the next getView call starts with
			// moveToPosition, so the row it binds is unaffected.
			System.out.println("cursor.moveToNext():"+cursor.moveToNext());
				
			return convertView;
		}

	}

}
