package dorrabex;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import db.ChatProvider;

import entity.EntityMsgRoutingCircle;

import utils.L;
import utils.MyTools;

public class ActivityCircleNotify extends ActivityBasic implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener {

	private Button btn_back;
	private PullToRefreshListView list_pulltorefresh;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	private String[] colums = { "hi_id", "name", "uhead", "times", "body",
			"_id" };

	private SmsObserver smsObserver;
	private Cursor mListCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_notify);
		initcomp();
		smsObserver = new SmsObserver(new Handler());
		getContentResolver().registerContentObserver(
				ChatProvider.CONTENT_URI, true, smsObserver);
		setChatWindowAdapterDorraBex();
	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
	}

	@Override
	protected void requestNetworkData(String args) {
	}

	@Override
	protected void requestError(int message) {
	}

	private void initcomp() {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.showImageOnLoading(R.drawable.defaultman)
				.showImageForEmptyUri(R.drawable.defaultman)
				.showImageOnFail(R.drawable.defaultman).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(500)).build();
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		list_pulltorefresh = (PullToRefreshListView) findViewById(R.id.list_pulltorefresh);
		list_pulltorefresh.setOnItemClickListener(this);
	}

	private void setChatWindowAdapterDorraBex() {
		@SuppressWarnings("deprecation")
		AsyncQueryHandler asyncQuery = new AsyncQueryHandler(
				getContentResolver()) {
			// 当查询完成之后 回调的方法
			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				// 数据获取结束
				L.i("数据获取结束");
				// 设置adapter
				ListAdapter adapter = new myDataAdapter(
						ActivityCircleNotify.this, cursor, colums, null, 0);
				list_pulltorefresh.setAdapter(adapter);
				if (mListCursor != null && mListCursor != cursor) {
					mListCursor.close();
				}
				mListCursor = cursor;
			}
		};
		// 开始获取活动数据设置adapter
		asyncQuery.startQuery(0, null, ChatProvider.CONTENT_URI_UNREAD_CIRCLE,
				null, null, null, null);
	}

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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cursor mCursor = (Cursor) parent.getItemAtPosition(position);

		String str_xmlBody = mCursor.getString(mCursor.getColumnIndex("body"));

		EntityMsgRoutingCircle msg = new EntityMsgRoutingCircle();
		msg.setAllMessage(str_xmlBody);
		String c_id = msg.getCircle_id();
		if (msg.getRouting_type().equals("0")) {
			//赞我的
			Intent intent_Praise = new Intent(this,
					ActivityCirclePraiseItem.class);
			intent_Praise.putExtra("c_id", c_id);
			startActivity(intent_Praise);
		} else {
			//评论我的
			Intent intent_Praise = new Intent(this,
					ActivityCircleCommentNotify.class);
			intent_Praise.putExtra("c_id", c_id);
			startActivity(intent_Praise);
		}

	}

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

	private class myDataAdapter extends SimpleCursorAdapter {

		private Context mContext;
		private LayoutInflater mInflater;

		public myDataAdapter(Context context, Cursor c, String[] from,
				int[] to, int flags) {
			super(context, 0, c, from, null);
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			L.i("data=" + cursor.toString());
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_notify_circle,
						null);

				viewHolder = new ViewHolder();
				viewHolder.item_n_photo = (ImageView) convertView
						.findViewById(R.id.item_n_photo);
				viewHolder.item_n_count = (TextView) convertView
						.findViewById(R.id.item_n_count);
				viewHolder.item_n_name = (TextView) convertView
						.findViewById(R.id.item_n_name);
				viewHolder.item_n_time = (TextView) convertView
						.findViewById(R.id.item_n_time);
				viewHolder.item_n_content = (TextView) convertView
						.findViewById(R.id.item_n_content);
				viewHolder.item_n_photo_btn = (Button) convertView
						.findViewById(R.id.item_n_photo_btn);
				viewHolder.rl_red = (RelativeLayout) convertView
						.findViewById(R.id.rl_red);
				viewHolder.item_n_photo_sex = (ImageView) convertView
						.findViewById(R.id.item_n_photo_sex);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			String str_xmlBody = cursor.getString(cursor
					.getColumnIndex("body"));

			EntityMsgRoutingCircle msg = new EntityMsgRoutingCircle();
			msg.setAllMessage(str_xmlBody);
			if (msg.getRouting_type().equals("1")) {
				viewHolder.item_n_content.setText("评论");
			} else {
				viewHolder.item_n_content.setText(msg.getBody());
			}
			viewHolder.item_n_time.setText(MyTools.getInstance()
					.beautifulDateTime(
							cursor.getString(cursor.getColumnIndex("times"))));
			viewHolder.item_n_name.setText(msg.getRouting_username());
			imageLoader.displayImage(str_server + msg.getRouting_uhead(),
					viewHolder.item_n_photo, options);

			System.out.println("cursor.moveToNext():" + cursor.moveToNext());
			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		imageLoader.clearMemoryCache();
		if (smsObserver != null) {
			getContentResolver().unregisterContentObserver(smsObserver);
		}
		if (mListCursor != null) {
			mListCursor.close();
			mListCursor = null;
		}
		super.onDestroy();
	}

	private static class ViewHolder {
		ImageView item_n_photo;
		Button item_n_photo_btn;
		RelativeLayout rl_red;
		ImageView item_n_photo_sex;
		TextView item_n_count;
		TextView item_n_name;
		TextView item_n_time;
		TextView item_n_content;
	}
}
