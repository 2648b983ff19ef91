/*
 * Shows the current user's question push messages as a list. Rows come from an async query on
 * ChatProvider filtered by qs_uid, and each row's XML body is parsed into an EntityMsg for its
 * title, along with a red unread badge and a formatted time. Tapping a row opens
 * ActivityAnswerReplyShow for its qs_id and then marks that siID's unread rows as read. A long
 * press offers deleting every row for the qs_id. The query is re-run in onResume and whenever the
 * content observer, active between onStart and onStop, sees a change.
 */
package information;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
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

import answer.ActivityAnswerReplyShow;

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

import utils.L;
import utils.MyTools;

public class FragmentInformationQuestionPush extends FragmentBasic implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private View thisView;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private PullToRefreshListView list_pulltorefresh;
	private myDataAdapter adapter;
	/**
	 * Created with a Handler at construction, so onChange runs on that handler's thread; it only
	 * receives changes while registered between onStart and onStop.
	 */
	private SmsObserver observer = new SmsObserver(new Handler());
	/**
	 * Serves as both the query projection and the adapter's from columns; getView and both click
	 * handlers read columns by these names, so each must stay in this list.
	 */
	private String [] colums = {"qs_id","body","_id","times","read_state","siID"};
	/**
	 * The dialog switch maps index 0 of this menu to deletion, so reordering entries changes which
	 * action runs.
	 */
	private String[] str_menu = new String[]{"删除该聊天记录"};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		thisView = inflater.inflate(R.layout.fragment_information, null);
		initComp();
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
		.showImageOnFail(R.drawable.defaultman)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(500))
		.build();
		list_pulltorefresh = (PullToRefreshListView) thisView.findViewById(R.id.list_pulltorefresh);
		list_pulltorefresh.setOnItemClickListener(this);
		list_pulltorefresh.setOnItemLongClickListener(this);
	}

	/**
	 * Each call starts a fresh background query and builds a new adapter rather than swapping the
	 * cursor, which is why onResume and the observer can both call it freely.
	 */
	private void setChatWindowAdapter() {
		final String  selection = "qs_uid=?"; 
		final String[] selectionArgs = new String[]{String.valueOf(this.UID)};
		AsyncQueryHandler asyncQuery = new AsyncQueryHandler(getActivity().getContentResolver()) {
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				L.i("数据获取结束");
				// When closeIfLeft reports true for this cursor, the list and current adapter are
				// left untouched.
				if (closeIfLeft(cursor)) {
					return;
				}
				// The old cursor is captured before the adapter is replaced and closed only after
				// the new one is set, so the list never shows a closed cursor; the identity check
				// avoids closing the cursor just bound.
				Cursor oldCursor = adapter != null ? adapter.getCursor() : null;
				adapter = new myDataAdapter(getActivity(), cursor, colums, null,0);
				list_pulltorefresh.setAdapter(adapter);
				if (oldCursor != null && oldCursor != cursor) {
					oldCursor.close();
				}
			}
		};
		// Token 0 and the null cookie are ignored by onQueryComplete; the null sort order leaves
		// row order to the provider.
		asyncQuery.startQuery(0, null, ChatProvider.MESSAGE_URI_QUESTION_INFORMATION_PUSH, colums, 
				selection, selectionArgs, null);
	}
	
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		
	}

	@Override
	protected void requestNetworkData(String jsonStrArgs) {
		
	}

	@Override
	protected void requestError(int message) {
		
	}
	
	private final class SmsObserver extends ContentObserver{
		public SmsObserver(Handler handler) {
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Any change under the observed URI or its descendants triggers a full re-query.
			setChatWindowAdapter();
		}
	}

	/**
	 * Cached as the row view's tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder{
		private TextView tv_title;
		private TextView tv_time;
		private TextView item_n_count;
		private RelativeLayout rl_red;
	}

	/**
	 * Passes layout 0 to the base class and overrides getView entirely, so rows are inflated and
	 * bound here rather than by column-to-view mapping.
	 */
	private class myDataAdapter extends SimpleCursorAdapter{
		@SuppressWarnings("unused")
		private Context mContext;
		private LayoutInflater mInflater;
		public myDataAdapter(Context context, Cursor c, String[] from, int[] to, int flags) {
			super(context, 0,c, from, null);
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = getCursor();
			// The adapter's single cursor is shared by all rows, so it must be moved to this
			// position before any column is read.
			cursor.moveToPosition(position);
			ViewHolder mViewHolder = null;
			L.i("data=" + cursor.toString());
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_information_question_push, null);
				mViewHolder = new ViewHolder();
				mViewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				mViewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				mViewHolder.item_n_count = (TextView) convertView.findViewById(R.id.item_n_count);
				mViewHolder.rl_red = (RelativeLayout) convertView.findViewById(R.id.rl_red);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			// The body column holds an XML message; MyTools picks the EntityMsg type from it, and
			// its question content becomes the title.
			String str_xmlBody = cursor.getString(cursor.getColumnIndex("body"));
			EntityMsg msg = MyTools.getInstance().getWhichEntityMsgByXMLBody(str_xmlBody);
			msg.setAllMessage(str_xmlBody);
			mViewHolder.tv_title.setText(msg.getQuestion_Content());
			// read_state "1" hides the badge; any other value shows it with a fixed count of 1,
			// one badge per message row.
			if(cursor.getString(cursor.getColumnIndex("read_state")).equals("1")){
				mViewHolder.rl_red.setVisibility(View.GONE);
			}else{
				mViewHolder.item_n_count.setText("1");
				mViewHolder.rl_red.setVisibility(View.VISIBLE);
			}
			mViewHolder.tv_time.setText(MyTools.getInstance().beautifulDateTime(cursor.getString(cursor.getColumnIndex("times"))));
			System.out.println("cursor.moveToNext():"+cursor.moveToNext());
			return convertView;
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is the adapter's cursor positioned at the tapped row, so siID and qs_id come
		// from the colums projection.
		Cursor mapInfo = (Cursor) parent.getItemAtPosition(position); 
		String siID = mapInfo.getString(mapInfo.getColumnIndex("siID"));
		String qtID = mapInfo.getString(mapInfo.getColumnIndex("qs_id"));
		Intent answerIntent = new Intent(getActivity(),ActivityAnswerReplyShow.class);
		answerIntent.putExtra("qtid", qtID);
		startActivity(answerIntent);
		// Runs after the answer screen is started; the update only touches rows for this siID
		// still at read_state '0', so a second tap on a read row changes nothing.
		changeMsgReadStateToRead(siID);
	}
	
	private void changeMsgReadStateToRead(String sid) {
		ContentResolver resovle = getActivity().getContentResolver();
		ContentValues aContentValues = new ContentValues();
		aContentValues.put("read_state","1");
		String whereString = " siID= ?"
				+ " AND read_state = '0'" ;
		L.i(whereString);
		resovle.update(ChatProvider.MESSAGE_URI_QUESTION_PUSH_ISREAD_INFORMATION, aContentValues,
				whereString,new String[]{sid});
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor mapInfo = (Cursor) parent.getItemAtPosition(position); 
		final String qs_id = mapInfo.getString(mapInfo.getColumnIndex("qs_id"));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());                    
		builder.setIcon(null);   
		builder.setTitle(null);
		builder.setItems(this.str_menu,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				switch (which) {
					case 0:{
						deleteThisMessageByUid(qs_id);
						break;
					}
				default:
					break;
				}
			}
		});
		builder.show();
		// Returning true consumes the long press so onItemClick does not also fire for the same
		// gesture.
		return true;
	}
	
	/**
	 * Removes every row matching qs_id and returns the provider's deleted-row count; a null or
	 * empty id returns 0 without touching the resolver.
	 */
	private int deleteThisMessageByUid(String qs_id) {
		L.d("删除"+qs_id);
		if (TextUtils.isEmpty(qs_id)) {
			return 0;
		}
		ContentResolver resolver = getActivity().getContentResolver();
		String where = " qs_id=? ";
		return resolver.delete(ChatProvider.CONTENT_URI_DELETE_MSG_QUESTION_INFORMATION, where, new String[]{qs_id});
	}

	@Override
	public void onResume() {
		super.onResume();
		setChatWindowAdapter();
	}
	
	@Override
	public void onDestroy() {
		// Only the cursor held by the current adapter needs closing here, since earlier ones were
		// closed when their adapter was replaced.
		if (adapter != null && adapter.getCursor() != null) {
			adapter.getCursor().close();
		}
		// ImageLoader.getInstance is a process-wide singleton, so this clears cached images for
		// every screen, not just this list.
		imageLoader.clearMemoryCache();
		super.onDestroy();
	}
	
	@Override 
	public void onStop() { 
		getActivity().getContentResolver().unregisterContentObserver(observer); 
		super.onStop(); 
	}
	
	@Override 
	public void onStart() { 
		// Registering with notifyForDescendants true makes changes to child URIs of this one also
		// trigger a refresh.
		getActivity().getContentResolver().registerContentObserver(ChatProvider.CONTENT_URI_QUESTION_INFORMATION, true, observer); 
		super.onStart(); 
	} 
	

}
