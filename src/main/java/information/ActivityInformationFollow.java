/*
 * Lists messages from the chat content provider whose hi_id is "10000" in a pull-to-refresh list,
 * after first marking those rows read. Each row's stored XML body is parsed into an
 * EntityMsgRouting, which supplies the name, avatar and routing type; the type decides which of
 * the follow, agree and refuse buttons the row shows. Tapping a row opens a chat with a UserFriend
 * built from that message, and the avatar button opens the sender's profile. The buttons call
 * request methods inherited from ActivityInformationFollowSetFollow. After a follow reply,
 * followReturn rewrites the stored body through the provider.
 */
package information;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import chat.ActivityChat;

import com.app.askschoolfellow.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import db.ChatProvider;

import entity.EntityMsgRouting;
import entity.UserFriend;

import personalCenter.ActivityCenterOthers;

import utils.L;
import utils.T;

public class ActivityInformationFollow extends ActivityInformationFollowSetFollow implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

	private Button btn_back;
	private PullToRefreshListView list_pulltorefresh;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private Cursor dataCursor;
	/**
	 * Query projection. It is also passed to the adapter as its from list, but getView reads each
	 * column by name, so only the projection matters.
	 */
	private String[] colums = { "hi_id", "name", "uhead", "times", "body", "_id" };
	/**
	 * Selection for the list query; the ? is bound from sectionArgs by the provider.
	 */
	private String sections = "hi_id=?";
	private String[] sectionArgs = new String[] { "10000" };
	/*
	 * itemListView 각 아이템 클릭시 호출되는 이벤트 1:1 채팅임을 알리는 데이터를 전송
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Intent chatIntent = new Intent(ActivityInformationFollow.this, ActivityChat.class);
			UserFriend friend = new UserFriend();
			// 해당 위치 아이템을 가져옴
			TextView tv = (TextView) view.findViewById(R.id.item_n_name);
			// getView stores the parsed message as the tag of the name view, so this reads the
			// message of the row that was bound at this position.
			EntityMsgRouting msg = (EntityMsgRouting) tv.getTag();
			// 해당 대화상사의 이름 구함
			String str_n_name = msg.getRoutin_username();
			// 해당 대화상사의 사진 주소를 구함
			String str_n_photo = msg.getRouting_uhead();
			// The sender id becomes the friend id, and the chat screen receives the whole object
			// under the bundle key below.
			String str_n_uid = msg.getRouting_from();

			// 해당 대화상대의 UserFriend 객체를 생성후 이름과 사진주소를 넣음
			friend.setUfName(str_n_name);
			friend.setUfPhoto(str_n_photo);
			friend.setUfID(str_n_uid);

			Bundle bundleUF = new Bundle();
			bundleUF.putSerializable("com.askSchoolFellow.UserFriend", friend);
			chatIntent.putExtras(bundleUF);
			startActivity(chatIntent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_follow);
		initComp();
		// 해당 자료의 read를 true로 바꾼 뒤 데이터베이스에 있던 자료들을 읽음
		changeMsgReadStateToRead("10000");

		// The read-state update runs synchronously before this asynchronous query starts, so the
		// cursor the list receives already sees the rows as read.
		setDataBaseAdapter();
	}

	/**
	 * Sets read_state to "1" on every row with the given hi_id whose read_state is still "0". The
	 * value is quoted inside the where string and no selection arguments are passed.
	 */
	private void changeMsgReadStateToRead(String sid) {
		// 해당 db를 읽어 true로 바뀜
		ContentResolver resolver = getContentResolver();
		ContentValues aContentValues = new ContentValues();
		aContentValues.put("read_state", "1");
		String whereString = " hi_id= '" + sid + "' AND read_state = '0'";
		L.i(whereString);
		resolver.update(ChatProvider.CONTENT_URI, aContentValues, whereString, null);
	}

	/**
	 * Replaces the whole body of the one row whose _id matches; followReturn calls it with the
	 * rewritten XML.
	 */
	private void changeBody(String _id, String body) {
		// 해당 _id 자료의 body를 바꿈
		ContentResolver resolver = getContentResolver();
		ContentValues aContentValues = new ContentValues();
		aContentValues.put("body", body);
		String whereString = " _id= '" + _id + "'";
		L.i(whereString);
		resolver.update(ChatProvider.CONTENT_URI, aContentValues, whereString, null);
	}

	// 데이터베이스에 있는 자료를 읽는 함수
	// colums는 칼럼명을 나타내며 sections sectionArgs는 selection selectionArgs를 말하는데 각각 상응하는 칼럼명 그리고
	// 어떤 값을 가지는지를 비교하기 위한 것이다.
	// 그리고 아래는 비동기적으로 사용한 데이타베이스 사용법이다.
	private void setDataBaseAdapter() {
		// AsyncQueryHandler runs the query off the main thread and delivers onQueryComplete on the
		// thread that created it, here the UI thread, so the list can be touched directly.
		new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				// Ends the pull-to-refresh indicator 10 ms later through handler2. This also runs
				// on the first load, when no refresh is in progress.
				handler2.sendEmptyMessageDelayed(1, 10);
				// A new adapter is built for every query. The to argument is null because getView
				// binds the views itself.
				ListAdapter adapter = new myDataAdapter(ActivityInformationFollow.this, cursor, colums, null, 0);
				list_pulltorefresh.setAdapter(adapter);
				// The previous cursor is closed only when it differs from the new one, so the
				// cursor now bound to the list stays open.
				if (dataCursor != null && dataCursor != cursor) {
					dataCursor.close();
				}
				dataCursor = cursor;

			}
		}
		// 아래 startQuery 함수는 비동기 조회를 실제 실행하는 명령어이다.
		// sections sectionArgs는 일종의 DB의 where의 역할로 보면된다.
		.startQuery(0, null, ChatProvider.CONTENT_URI_SELECT_INFORMATION_FOLLOW, colums, sections, sectionArgs, null);
	}

	private void initComp() {
		imageLoader = ImageLoader.getInstance();
		// Avatars are decoded as RGB_565 and stretched to the view. They use the default picture
		// while loading, for an empty URI and on failure. They are cached in memory and on disk
		// and drawn with a corner radius of 500.
		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).showImageOnLoading(R.drawable.defaultman).showImageForEmptyUri(R.drawable.defaultman)
				.showImageOnFail(R.drawable.defaultman).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(500)).build();
		btn_back = (Button) findViewById(R.id.btn_back);
		list_pulltorefresh = (PullToRefreshListView) findViewById(R.id.list_pulltorefresh);
		// Only pull-down is enabled, so a refresh reaches onPullDownToRefresh and re-runs the
		// query.
		list_pulltorefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		list_pulltorefresh.setOnRefreshListener(this);
		list_pulltorefresh.setOnItemClickListener(onItemClick);
		btn_back.setOnClickListener(this);
	}

	/**
	 * Overrides getView completely, so the layout id 0 and the null to mapping given to the
	 * superclass are never used for binding.
	 */
	private class myDataAdapter extends SimpleCursorAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public myDataAdapter(Context context, Cursor c, String[] from, int[] to, int flags) {
			super(context, 0, c, from, null);
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent) {
			final Cursor cursor = getCursor();
			// The adapter's cursor is shared by all rows, so it must be moved to this position
			// before any column is read.
			cursor.moveToPosition(position);
			L.i("data=" + cursor.toString());
			final ViewHolder viewHolder;
			// Rows are inflated once and reused through the ViewHolder. The typeface is set only
			// at creation because a recycled view keeps it.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_information_follow, null);
				viewHolder = new ViewHolder();
				viewHolder.item_n_photo = (ImageView) convertView.findViewById(R.id.item_n_photo);
				viewHolder.item_n_name = (TextView) convertView.findViewById(R.id.item_n_name);
				viewHolder.item_n_content = (TextView) convertView.findViewById(R.id.item_n_content);
				viewHolder.item_n_photo_btn = (Button) convertView.findViewById(R.id.item_n_photo_btn);
				viewHolder.btn_follow = (Button) convertView.findViewById(R.id.btn_follow);
				viewHolder.btn_agreeintogroup = (Button) convertView.findViewById(R.id.btn_agreeintogroup);
				viewHolder.btn_ignoreintogroup = (Button) convertView.findViewById(R.id.btn_ignoreintogroup);
				viewHolder.btn_follow.setTypeface(msyh);
				viewHolder.item_n_content.setTypeface(msyh);
				viewHolder.item_n_name.setTypeface(msyh);

				convertView.setTag(viewHolder);
			}
			else {
				// Get the ViewHolder back to get fast access to the TextViews.
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The body column holds the XML that setAllMessage parses into the routing fields used
			// below.
			String str_xmlBody = cursor.getString(cursor.getColumnIndex("body"));
			final EntityMsgRouting msg = new EntityMsgRouting();
			msg.setAllMessage(str_xmlBody);
			// The second line of the row shows the times column, not the message body.
			viewHolder.item_n_content.setText(cursor.getString(cursor.getColumnIndex("times")));
			viewHolder.item_n_name.setText(msg.getRoutin_username());
			// This tag is what onItemClick reads to build the chat partner.
			viewHolder.item_n_name.setTag(msg);
			cursor.getString(cursor.getColumnIndex("hi_id"));
			// 根据ID 获取对应的个人中心
			viewHolder.item_n_photo_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(ActivityInformationFollow.this, ActivityCenterOthers.class);
					Bundle theUID = new Bundle();
					theUID.putString("uid", msg.getRouting_from());
					intent.putExtras(theUID);
					startActivity(intent);
				}
			});
			// 是否处理了关注
			if (TextUtils.equals(msg.getRouting_type(), "1")) {
				viewHolder.btn_follow.setVisibility(View.GONE);
				viewHolder.btn_agreeintogroup.setVisibility(View.GONE);
				viewHolder.btn_ignoreintogroup.setVisibility(View.GONE);
			}
			else if (TextUtils.equals(msg.getRouting_type(), "4")) {
				// Types "4" and "14" are group-join requests; the follow button is hidden and
				// the agree and refuse buttons are shown here.
				viewHolder.btn_follow.setVisibility(View.GONE);
				viewHolder.btn_agreeintogroup.setVisibility(View.VISIBLE);
				viewHolder.btn_ignoreintogroup.setVisibility(View.VISIBLE);
			}
			else if (TextUtils.equals(msg.getRouting_type(), "14")) {
				viewHolder.btn_follow.setVisibility(View.GONE);
				viewHolder.btn_agreeintogroup.setVisibility(View.VISIBLE);
				viewHolder.btn_ignoreintogroup.setVisibility(View.VISIBLE);
			}
			else {
				viewHolder.btn_follow.setVisibility(View.VISIBLE);
				viewHolder.btn_agreeintogroup.setVisibility(View.GONE);
				viewHolder.btn_ignoreintogroup.setVisibility(View.GONE);
			}

			// The row _id and the raw body ride on the button as tags. setFollow stores them, and
			// they return to followReturn with the server reply.
			viewHolder.btn_follow.setTag(cursor.getString(cursor.getColumnIndex("_id")));
			viewHolder.btn_follow.setTag(R.id.tag_first, cursor.getString(cursor.getColumnIndex("body")));
			viewHolder.btn_follow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setFollow(msg.getRouting_from(), msg.getRouting_name(), (String) v.getTag(), (String) v.getTag(R.id.tag_first));
					// The button is hidden at once, before the server answers.
					v.setVisibility(View.GONE);
				}
			});

			viewHolder.btn_agreeintogroup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Type "4" sends the owner's approval with the routing name, user name, group
					// id and group name; type "14" sends the member's own acceptance.
					if (TextUtils.equals(msg.getRouting_type(), "4")) {
						// 群主同意入群
						groupManagerAgree(msg.getRouting_name(), msg.getRoutin_username(), msg.getRouting_guid(), msg.getRouting_gname());
					}
					else if (TextUtils.equals(msg.getRouting_type(), "14")) {
						// 群员同意入群
						memberAgree(msg.getRouting_guid(), msg.getRouting_gname());
					}

				}
			});
			viewHolder.btn_ignoreintogroup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Of the two join types, only "14" sends a request from the refuse button.
					if (TextUtils.equals(msg.getRouting_type(), "14")) {
						// 群员拒绝入群
						memberRefuse(msg.getRouting_guid(), msg.getRouting_gname());
					}
				}
			});
			// The avatar URL is the server prefix joined with the head path taken from the
			// message.
			imageLoader.displayImage(str_server + msg.getRouting_uhead(), viewHolder.item_n_photo, options);
			return convertView;
		}
	}

	/**
	 * Empty overrides. Because requestError does nothing here, a failed request on this screen
	 * shows no message.
	 */
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {

	}

	@Override
	protected void requestNetworkData(String args) {

	}

	@Override
	protected void requestError(int message) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Dismisses the waiting dialog used by the group requests before closing the screen.
			watingDialog.dismiss();
			this.finish();
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		setDataBaseAdapter();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

	}

	/**
	 * Created when the activity is constructed on the main thread, so its messages are handled on
	 * the UI thread, where onRefreshComplete may be called.
	 */
	Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			list_pulltorefresh.onRefreshComplete();
		}
	};

	/**
	 * Does nothing when there is no reply or it has no state, and otherwise shows the desc text.
	 * String.replace turns every type='0' in the body into type='1'. For example, a body
	 * containing "type='0'" is stored with "type='1'", but the row is saved only when the state is
	 * "200" or "208".
	 */
	@Override
	protected void followReturn(JsonElement jsonReturn, String _id, String body) {
		if (jsonReturn == null || jsonReturn.getAsJsonObject().get("state") == null) {
			return;
		}
		T.showShort(this, jsonReturn.getAsJsonObject().get("desc").getAsString());
		if (body.indexOf("type='0'") != -1) {
			body = body.replace("type='0'", "type='1'");
		}
		System.out.println(body);
		String state = jsonReturn.getAsJsonObject().get("state").getAsString();
		if (state.equals("200") || state.equals("208")) {
			changeBody(_id, body);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the last cursor the list received; earlier ones were closed when they were
		// replaced.
		imageLoader.clearMemoryCache();
		if (dataCursor != null) {
			dataCursor.close();
		}
		super.onDestroy();
	}

	/**
	 * Caches one row's view lookups so findViewById runs only when a row is inflated.
	 */
	private static class ViewHolder {
		TextView item_n_name;

		TextView item_n_content;

		ImageView item_n_photo;

		Button item_n_photo_btn;

		Button btn_follow;

		Button btn_agreeintogroup;

		Button btn_ignoreintogroup;
	}
}
