/*
 * Lists question notifications for the current user from ChatProvider, filtered to rows whose
 * qs_uid equals the base class's UID. Each row shows the question text parsed from the stored XML
 * body, an unread-count badge and a formatted time. The query runs when the view is created and
 * again in onResume, and it also reruns whenever a content observer sees a change under the
 * question-information URI. That observer is registered in onStart and removed in onStop. A tap
 * opens ActivityMyQuestionReply for the row's qs_id, and a long press offers deleting that
 * question's messages.
 */
package information;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import basic.FragmentBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import db.ChatProvider;

import entity.EntityMsg;

import myquestion.ActivityMyQuestionReply;

import utils.L;
import utils.MyTools;

public class FragmentInformationQuestionMine extends FragmentBasic implements AdapterView.OnItemClickListener, android.widget.AdapterView.OnItemLongClickListener {
	private View thisView;
	private PullToRefreshListView list_pulltorefresh;
	private myDataAdapter adapter;
	private DisplayImageOptions options;// 头像的设置
	private ImageLoader imageLoader;// 图片加载工具
	/**
	 * qs_id is added to the projection because the tap and delete handlers read it.
	 */
	private String[] colums={
			"hi_id",
			"name",
			"uhead",
			"cnt",
			"times",
			"body",
			"_id",
			"qs_id"
	};
	/**
	 * new Handler() binds to the looper of the thread that constructs the fragment, and onChange
	 * is delivered there.
	 */
	private SmsObserver observer=new SmsObserver(new Handler());
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		thisView=inflater.inflate(R.layout.fragment_information, null);
		initComp();
		// onResume runs after onCreateView, so a newly created view issues this query twice.
		setChatWindowAdapter();	
		return thisView;
	}
	private void initComp() {
		imageLoader = ImageLoader.getInstance();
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
		String selection = "qs_uid"+"=?" ;
		// UID comes from the base class and is turned into a string so it can be bound to the ? in
		// the selection.
		final String[] selectionArgs = new String[]{String.valueOf(UID)};
		AsyncQueryHandler asyncQuery =new AsyncQueryHandler(getActivity().getContentResolver()){
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				L.i("数据获取结束");
				if (closeIfLeft(cursor)) {
					return;
				}
				// The previous cursor is closed only after the list holds the new adapter, so the
				// list never reads a closed cursor. When the provider returns the same cursor
				// object, it is kept open.
				Cursor oldCursor = adapter != null ? adapter.getCursor() : null;
				adapter = new myDataAdapter(getActivity(), cursor, colums,null, 0);
				list_pulltorefresh.setAdapter(adapter);
				if (oldCursor != null && oldCursor != cursor) {
					oldCursor.close();
				}
			}
		};
		
		asyncQuery.startQuery(0, null,ChatProvider.MESSAGE_URI_QUESTION_INFORMATION_MINE, colums, selection, selectionArgs, null);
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
		 // The row's qs_id is passed to the reply screen under the extra key "qtid".
		 String qtID=mapInfo.getString(mapInfo.getColumnIndex("qs_id"));
		 Intent answerIntent = new Intent(this.getActivity(), ActivityMyQuestionReply.class);
		 answerIntent.putExtra("qtid", qtID);
		 this.startActivity(answerIntent);
		
	}
	private String[] str_menu=new String[]{"删除该聊天记录"};
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
		Cursor mapInfo = (Cursor) parent.getItemAtPosition(position);
		// The ID is read before the dialog opens, because the shared cursor may be moved by the
		// time a menu item is chosen.
		final String qs_id=mapInfo.getString(mapInfo.getColumnIndex("qs_id"));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(null);
		builder.setTitle(null);
		builder.setItems(str_menu, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					deleteThisMessageByUid(qs_id);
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
	 * Deletes every row with the given qs_id and returns the provider's count, or 0 without a
	 * query when qs_id is null or empty.
	 */
	private int deleteThisMessageByUid(String qs_id){
		L.d("删除"+qs_id);
		int i;
		if(TextUtils.isEmpty(qs_id)){
			i=0;
		}else{
			ContentResolver resolver=getActivity().getContentResolver();
			String where =" "+"qs_id"+"=? ";
			 i=resolver.delete(ChatProvider.CONTENT_URI_DELETE_MSG_QUESTION_INFORMATION, where, new String[]{qs_id});//删除问题消息
		}
		return i;
	}
	private static class ViewHolder {
		private TextView tv_time;
		private TextView item_n_count;
		private RelativeLayout rl_red;
		private TextView tv_title;
		}
	@Override
	public void onResume() {//重新查询以刷新列表
		super.onResume();
		setChatWindowAdapter();
	}
	@Override
	public void onDestroy() {
		imageLoader.clearMemoryCache();
		// The list is detached from the adapter before the cursor is closed, so the list cannot
		// redraw from a closed cursor.
		list_pulltorefresh.setAdapter(null);
		// Any exception from closing the cursor or from super.onDestroy is caught here and
		// dropped.
		try {
			if(adapter!=null){
				if(adapter.getCursor()!=null){
					adapter.getCursor().close();
					System.out.println("关闭cursor。。。。。。。。。。。mine");
				}
			}
			super.onDestroy();
		} catch (Exception e) {
		}
	}
	
	

	@Override
	public void onStop() {
		// 注销掉内容观察者
		getActivity().getContentResolver().unregisterContentObserver(observer);
		// Registration in onStart and removal in onStop keep the observer active only while the
		// fragment is started.
		super.onStop();
	}
	@Override
	public void onStart() {
		//注册内容观察者
		getActivity().getContentResolver().registerContentObserver(ChatProvider.CONTENT_URI_QUESTION_INFORMATION, true, observer);
		super.onStart();
	}
	/**
	 * Each change notification reruns the full query and replaces the adapter, not just the
	 * changed rows.
	 */
	private final class SmsObserver extends ContentObserver {
	
		public SmsObserver(Handler handler) {
			super(handler);
		}
	
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			setChatWindowAdapter();

		}
	}
	private class myDataAdapter extends SimpleCursorAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public myDataAdapter(Context context, Cursor c, String[] from,
				int[] to, int flags) {
			// Layout 0 and no target views mean the superclass only holds the cursor; every row is
			// drawn in getView.
			super(context, 0, c, from, null);

			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = (Cursor) this.getCursor();
			// getView positions the shared cursor itself before reading, since binding is not left
			// to the superclass.
			cursor.moveToPosition(position);
			L.i("data="+cursor.toString());
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_information_question,null);
				viewHolder = new ViewHolder();
				viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.item_n_count = (TextView) convertView.findViewById(R.id.item_n_count);
				viewHolder.rl_red= (RelativeLayout) convertView.findViewById(R.id.rl_red);
				convertView.setTag(viewHolder);
			} else {// 为了减少浪费，这里重用convertView ,不用每次都去new出来
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			
			final String str_xmlBody=cursor.getString(cursor.getColumnIndex("body"));
			EntityMsg msg=MyTools.getInstance().getWhichEntityMsgByXMLBody(str_xmlBody);
			msg.setAllMessage(str_xmlBody);
			// The title shows the question content from the parsed message, not the message body.
			viewHolder.tv_title.setText(msg.getQuestion_Content());
			// "0" hides the badge and any other count is shown as text. Both views are set in each
			// branch because row views are reused.
			if(cursor.getString(cursor.getColumnIndex("cnt")).equals("0")){
				viewHolder.item_n_count.setText("");
				viewHolder.rl_red.setVisibility(View.GONE);
			}else{
				viewHolder.item_n_count.setText(cursor.getString(cursor.getColumnIndex("cnt")));
				viewHolder.rl_red.setVisibility(View.VISIBLE);
			}
			viewHolder.tv_time.setText(MyTools.getInstance().beautifulDateTime(cursor.getString(cursor.getColumnIndex("times"))));
			
			// The next getView call repositions the cursor with moveToPosition, so this forward
			// move does not change which row is bound.
			System.out.println("cursor.moveToNext():"+cursor.moveToNext());
				
			return convertView;
		}

	}

}
