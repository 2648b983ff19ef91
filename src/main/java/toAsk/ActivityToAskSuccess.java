/*
 * Shows a question the user has just posted (its text, images, voice clip and tags), then pushes
 * it one recipient at a time to the users the server returns for the question's tags. The base
 * class posts the request, and requestFinish collects the recipients into list_userFriend and
 * starts a MyTask on mTimer. Each tick sends one recipient an XMPP question message through the
 * bound AsfService and posts a Handler message that updates the sent counter. When a page is used
 * up, MyTask either asks for the next page, which leads back to requestFinish with a new task over
 * the same cleared list, or, when page is 0, cancels the timer and shows the finished note. The
 * service is bound while the window has focus, and Back finishes every activity in the
 * application's list and cancels the timer.
 */
package toAsk;

import fragmentIndex.GoodAtInfoIndex;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import db.ChatProvider;

import delegate.IConnectionStatusCallback;

import entity.EntityMsg;
import entity.EntityMsgTextQuestion;
import entity.EntityUserPhoto;
import entity.HiChatMessage;
import entity.UserFriend;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import services.AsfService;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;

import widget.MyGridView;

/**
 * 提问成功页面
 */
public class ActivityToAskSuccess extends ActivityToAskSuccessGetData implements View.OnClickListener,IConnectionStatusCallback {

	private Button btn_back;
	private TextView tv_num_send, tv_answer_count,tv_num_answer, txt_heart, txt_leavemsg, tv_time,tv_introduce1;
	private TextView tv_contentofask, tv_voice_length;
	private MyGridView gv_ask_picture;
	private MyGridView gv_ask_tag;
	private RelativeLayout rl_answer, rl_voice;
	private ImageView iv_voice, iv_voice_play, img_progressBar;
	private AnimationDrawable animationDrawable;

	/**
	 * voicePath both decides whether the voice row is shown and is the player's data source;
	 * voiceLenth is shown as given, with no formatting.
	 */
	private String ask_content, img_id, voice_id, voicePath,voiceLenth;
	private UserFriend userFriend;
	/**
	 * The task currently pushing; each successful reply replaces it, and Back and onDestroy cancel
	 * it.
	 */
	MyTask timeTask;
	private final String TAG = "ActivityToAskSuccess";
	private ImageLoader	imageLoader;
	private DisplayImageOptions options;
	private MyAdapter mydpt;
	private List<EntityUserPhoto> list;
	private final String str_requestNameUpload = "upload.php";
	private File uploadFile;
	private Intent initIntent;
	/**
	 * Set from every 200 reply; once the current recipients are used up, MyTask requests another
	 * page whenever it is not 0.
	 */
	private int page;
	/**
	 * Recipients of the current page. This same list object is handed to each MyTask, which clears
	 * it before the next request, so the next reply fills an empty list.
	 */
	private List<UserFriend> list_userFriend;
	private String qtDatetime;
	private ContentResolver mContentResolver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toask_success);
		mContentResolver = getContentResolver();
		initIntent();
		initcomp();
		// The reply to this request arrives in requestFinish, which starts the pushes.
		requestNetworkData(null);
	}

	private void initIntent() {
		initIntent = getIntent();
		ask_content = initIntent.getStringExtra("ask_content");
		img_id = initIntent.getStringExtra("img_id");
		voice_id = initIntent.getStringExtra("voice_id");
		// images and my_list are read as serializable lists, and initData calls size() on both, so
		// the asking screen has to supply them.
		list = (List<EntityUserPhoto>) initIntent.getSerializableExtra("images");// 图片List
		voicePath = initIntent.getStringExtra("voicePath");
		voiceLenth=initIntent.getStringExtra("voiceLenth");
		// my_list and qt_id are base-class fields that getJsonFromObject reads to build the
		// request, so they have to be set before requestNetworkData runs.
		my_list=(ArrayList<GoodAtInfoIndex>) initIntent.getSerializableExtra("my_list");// 标签Tag List
		qt_id = initIntent.getStringExtra("qt_id");
		qtDatetime=initIntent.getStringExtra("qtDatetime");

		System.out.println("voicePath.." + voicePath + "voiceLenth"+voiceLenth);
	}

	private void initcomp() {

		imageLoader = ImageLoader.getInstance();
		// Thumbnails are decoded as RGB_565, downsampled by powers of two and cached in memory and
		// on disk; the same placeholder shows while loading, for an empty URI and on failure.
		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).showImageOnLoading(R.drawable.img_moutain_150)
				.showImageForEmptyUri(R.drawable.img_moutain_150).showImageOnFail(R.drawable.img_moutain_150).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		tv_introduce1=(TextView) findViewById(R.id.tv_introduce1);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		tv_num_send = (TextView) findViewById(R.id.tv_num_send);// 已推送给XXX位同学
		tv_answer_count = (TextView) findViewById(R.id.tv_answer_count);// 回答了XX
		tv_time = (TextView) findViewById(R.id.tv_time);// 时间
		tv_contentofask = (TextView) findViewById(R.id.tv_contentofask);// 问题
		tv_voice_length = (TextView) findViewById(R.id.tv_voice_length);// 语音时长
		gv_ask_picture = (MyGridView) findViewById(R.id.gv_ask_picture);
		gv_ask_tag = (MyGridView) findViewById(R.id.gv_ask_tag);

		// Works only after initIntent, because my_list comes from the intent.
		gv_ask_tag.setAdapter(new Gv_ask_tagAdapter(my_list));
		

		mydpt = new MyAdapter(this);
		rl_voice = (RelativeLayout) findViewById(R.id.rl_voice);
		iv_voice = (ImageView) findViewById(R.id.iv_voice);
		iv_voice_play = (ImageView) findViewById(R.id.iv_voice_play);
		img_progressBar = (ImageView) findViewById(R.id.img_progressBar);

		list_userFriend=new ArrayList<UserFriend>();
		
		initData();

	}

	/**
	 * Hides each section that has no content and fills the rest; the voice row is shown only for a
	 * non-empty voicePath.
	 */
	private void initData() {
		if(list.size()==0){
			gv_ask_picture.setVisibility(View.GONE);
		}
		
		if(my_list.size()==0){
			gv_ask_tag.setVisibility(View.GONE);
		}
		
		if(voicePath==null){
			rl_voice.setVisibility(View.GONE);
		}
		
		if(ask_content==null||ask_content.equals("")){
			tv_contentofask.setVisibility(View.GONE);
		}
		img_progressBar.setImageDrawable(aDrawable);
		
		if (!TextUtils.isEmpty(ask_content.toString().trim())) {
			tv_contentofask.setVisibility(View.VISIBLE);
			SpannableStringBuilder ssb = new SpannableStringBuilder("问：" + ask_content);
			ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);
			// The span covers only the two-character prefix: for a question "abc" the text is
			// "问：abc" and only indices 0 and 1 turn blue.
			ssb.setSpan(blueSpan, 0, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			tv_contentofask.setText(ssb);
		}else{
			tv_contentofask.setVisibility(View.GONE);
		}

		gv_ask_picture.setAdapter(mydpt);
		if (voicePath != null && !voicePath.equals("")) {// 有语音时显示语音播放
			rl_voice.setVisibility(View.VISIBLE);
			// The play icon's background animation is kept both in animationDrawable and as the
			// tag of iv_voice; onclick_voice uses the field.
			iv_voice_play.setBackgroundResource(R.drawable.animation_ask_voice);
			animationDrawable = (AnimationDrawable) iv_voice_play.getBackground();
			iv_voice.setTag(animationDrawable);
			iv_voice.setOnClickListener(onclick_voice);
			tv_voice_length.setText(voiceLenth);
		}
		
		tv_time.setText(MyTools.beautifulDateTime(qtDatetime)); //发送消息后显示发送问题的时间
	}
	
	/**
	 * Hands the pager the whole list, so position is an index into list.
	 */
	private void startImagePagerActivity(int position) {// 启动图片查看器
		Intent intent = new Intent(this, ImagePagerActivity2.class);
		intent.putExtra("images", (Serializable) list);
		intent.putExtra("position", position);
		startActivity(intent);
	}


	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {

		// Only state "200" is processed. The page value read here decides in MyTask whether
		// another request follows; 0 means there are no more pages. A reply that comes after Back
		// has cancelled the timer pushes nothing.
		if (!isFinishing() && jsonObjectReturn.get("state").getAsString().equals("200")) {
			page = jsonObjectReturn.get("page").getAsInt();
			UserFriend userFriend;
			JsonArray ja_friend = jsonObjectReturn.get("body").getAsJsonArray();
			String others_id;
			for (JsonElement je : ja_friend) {
				userFriend = new UserFriend();
				JsonObject jo_friend = je.getAsJsonObject();
				
				// An entry whose uid equals the current user's UID is skipped, so the asker never
				// pushes to themselves; a JSON null uid becomes an empty string and is kept.
				others_id=jo_friend.get("uid").isJsonNull()?"":jo_friend.get("uid").getAsString();
				if(!others_id.equals(UID)){
					userFriend.setUfID(jo_friend.get("uid").isJsonNull() ? "" : jo_friend.get("uid").getAsString());
					userFriend.setUfName(jo_friend.get("username").isJsonNull() ? "" : jo_friend.get("username").getAsString());
					userFriend.setUfPhoto(jo_friend.get("phosmall").isJsonNull() ? "" : jo_friend.get("phosmall").getAsString());

					userFriend.setQuesiton(true);// 设置其他用户在数据库中添加一条此用户的问题信息
					userFriend.setQuestion_Content(ask_content);
					userFriend.setQuestionPush(true);
					list_userFriend.add(userFriend);
				}
			}
			// The task that requested this page cancelled itself right after posting the request,
			// so only the new task works on the shared list.
			timeTask=new MyTask(mHandler, list_userFriend);
			// First push after 300 ms, then one recipient every 500 ms. For example, 10 recipients
			// finish at about 300 + 9 × 500 = 4800 ms. While the screen is stopped the ticks push
			// nothing (MyTask.run).
			mTimer.schedule(timeTask, 300, 500);
		}


	}

	/**
	 * Picks the body: the question text if there is any, otherwise the image placeholder when
	 * images were attached, otherwise the voice placeholder. Runs on the timer thread; i is only
	 * logged.
	 */
	private void sendToOthsers(UserFriend userFriend,int i) {
		System.out.println("i..........."+i);
		if (!ask_content.equals("")) {
			userFriend.setQuestion_Content(ask_content);
			sendTextMsg(ask_content, userFriend);
		} else if (list.size() != 0) {
			userFriend.setQuestion_Content("[图片]");
			sendTextMsg("[图片]", userFriend);
		
		} else {
			userFriend.setQuestion_Content("[语音]");
			sendTextMsg("[语音]", userFriend);
	
		}
	}

	/**
	 * Addresses the message to the recipient's uid, with the stored login uid as the sender and
	 * qt_id and UID marking the question. The packet is built only after every field is set, and
	 * its string form is kept as the full message before the entity goes to the service.
	 */
	private void sendTextMsg(String textMsg, UserFriend userFriend) {
		EntityMsgTextQuestion textMsgEntity = new EntityMsgTextQuestion();
		textMsgEntity.setContext(this);
		textMsgEntity.setBody(textMsg);
		textMsgEntity.setyUID(userFriend.getUfID());
		textMsgEntity.setDatetime(MyTools.getInstance().getDateTimeNow());
		textMsgEntity.setmUID(SharedPreferencesUtil.getPrefString(this, "uid", "", "uid"));
		textMsgEntity.setQuestion_id(qt_id);
		textMsgEntity.setQuestion_uid(UID);
		textMsgEntity.setQuestion_Content(userFriend.getQuestion_Content());
		textMsgEntity.setIsQuestionPush("1");
		textMsgEntity.createPacket();
		textMsgEntity.setAllMessage(textMsgEntity.getPacket().toString());
		new HiChatMessage(textMsgEntity, 1);
		sendXMPPMessage(textMsgEntity, userFriend);
	}

	private void addChatMessageToDB(int direction, ContentValues values) {
		mContentResolver.insert(ChatProvider.CONTENT_URI_QUESTION, values);
	}

	// 获得焦点时绑定服务，失去焦点时解绑
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			bindXMPPService();
		} else {
			unbindXMPPService();
		}

	}

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, AsfService.class);
		// BIND_AUTO_CREATE creates AsfService if it is not running; mXxService is set only once
		// onServiceConnected runs.
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	private void unbindXMPPService() {
		if (mXxService != null) {
			mXxService.unRegisterConnectionStatusCallback();
		}
		try {
			// unbindService throws IllegalArgumentException when this connection is not bound;
			// that case is logged and ignored.
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}

	private void sendXMPPMessage(EntityMsg entityMsg, UserFriend userFriend) {
		// Until the service connects, messages are not sent at all. When not authenticated,
		// sendMessage is still called and the toast only warns; it is shown on the UI thread,
		// since this runs on the push timer's thread.
		if (mXxService != null) {
			mXxService.sendMessage(entityMsg, userFriend);
			if (!mXxService.isAuthenticated()) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ActivityToAskSuccess.this, "没有可连接的网络", Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iService) {
			mXxService = ((AsfService.XXBinder) iService).getService();

			// Registers this activity for connection status, then logs in with the uid and
			// password stored in preferences if the service is not yet authenticated.
			mXxService.registerConnectionStatusCallback(ActivityToAskSuccess.this);
			if (!mXxService.isAuthenticated()) {
				String uid = SharedPreferencesUtil.getPrefString(ActivityToAskSuccess.this, "uid", "", "uid");
				String psd = SharedPreferencesUtil.getPrefString(ActivityToAskSuccess.this, "pwd", "", "userinfo");
				mXxService.Login(uid, psd);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
	};

	@Override
	protected void requestError(int message) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_back:

			// Back finishes every activity in the application's list and stops pushing; the list
			// is cleared afterwards so it no longer holds the finished activities.
			List<Activity> list=MainApplication.getInstance().getActivity_list();
			for(Activity item:list){
				item.finish();
			}
			if (timeTask != null)
				timeTask.cancel();
			if (mTimer != null)
				mTimer.cancel();
			MainApplication.getInstance().getActivity_list().clear();
			finish();
			break;
		}
	}

	Timer mTimer = new Timer();
	private View.OnClickListener onclick_voice = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// is_play toggles between starting playback with the animation and stopping it with
			// the animation reset to its first frame.
			if (!is_play) {
				playMusic(voicePath, animationDrawable);
				is_play = true;
			} else {
				playStop();
				animationDrawable.stop();
				animationDrawable.selectDrawable(0);

				is_play = false;

			}
		}
	};

	/**
	 * Static, so every instance of this activity shares one player, created on first use.
	 */
	private static MediaPlayer mMediaPlayer;

	private static MediaPlayer getMediaPlayer() {
		if (mMediaPlayer == null)
			mMediaPlayer = new MediaPlayer();
		return mMediaPlayer;
	}

	private boolean is_play = false;

	/**
	 * Stops any playback in progress and resets its animation, then prepares the file
	 * synchronously and starts it. On completion the animation returns to frame 0 and is_play is
	 * cleared. Errors are only logged.
	 */
	public void playMusic(String name, final AnimationDrawable animationDrawable) {
		MediaPlayer mMediaPlayer = getMediaPlayer();
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				if (animationDrawable != null) {
					animationDrawable.stop();
					animationDrawable.selectDrawable(0);
				}
			}
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(name);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			if (animationDrawable != null) {
				animationDrawable.start();
			}

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (animationDrawable != null) {
						animationDrawable.stop();
						animationDrawable.selectDrawable(0);
						is_play = false;
					}
				}
			});

		} catch (Exception e) {
			L.e(e.getMessage());
		}
	}

	public void playStop() {
		MediaPlayer mMediaPlayer = getMediaPlayer();
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}

	@Override
	public void connectionStatusChanged(int connectedState, String reason) {

	}


	private static class ViewHolder {
		ImageView imgHolder;
	}
	
	private class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Adds one extra cell while there are fewer than 8 images: 3 images give 4 cells, 8
			// images give 8.
			return list.size() < 8 ? list.size() + 1 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated for every position; cells past the last image stay blank
			// and have no click listener.
			View view = inflater.inflate(R.layout.item_ask_picture, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.imgHolder = (ImageView) view.findViewById(R.id.item_ask_picture);

			view.setTag(viewHolder);
			if (position < list.size()) {

				String sssss = "file://" + list.get(position).getPhosmall();
				L.d("图片：：：：：" + sssss);
				imageLoader.displayImage(sssss, viewHolder.imgHolder, options);
				viewHolder.imgHolder.setScaleType(ImageView.ScaleType.CENTER_CROP);
				viewHolder.imgHolder.setTag(list.get(position));
				viewHolder.imgHolder.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startImagePagerActivity(position);
					}
				});
			}
			return view;
		}


	}



	public class Gv_ask_tagAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<GoodAtInfoIndex> my_list;

		public Gv_ask_tagAdapter(ArrayList<GoodAtInfoIndex> my_list) {
			mInflater = LayoutInflater.from(ActivityToAskSuccess.this);
			this.my_list = my_list;
		}

		@Override
		public int getCount() {
			return my_list.size();
		}

		@Override
		public Object getItem(int position) {
			return my_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.item_tag_question, null);
			TextView item_tv_ask_tag = (TextView) view.findViewById(R.id.item_tv_ask_tag);
			item_tv_ask_tag.setText(my_list.get(position).getName());
			// Names longer than four characters drop to a text size of 8 so they fit the cell.
			if (my_list.get(position).getName().length() > 4) {
				item_tv_ask_tag.setTextSize(8);
			}
			return view;

		}
	}
	
	/**
	 * Counter shown by tv_num_send, advanced by the Handler; it is separate from MyTask's own i.
	 */
	int i=0;

	/**
	 * 每次执行向一位用户推送问题，当前页发完后若还有下一页则重新请求
	 */
	class MyTask extends TimerTask {

		/**
		 * Index of the next recipient in list_userFriend; it advances only after a send.
		 */
		int i = 0;
		List<UserFriend> list_userFriend;
		private Handler mHandler;
		
		public MyTask(Handler mHhadler, List<UserFriend> list_userFriend) {
			this.list_userFriend = list_userFriend;
			this.mHandler=mHhadler;
		}

		@Override
		public void run() {
			// Returning without touching i means a tick while stopped skips nobody, and the push
			// resumes at the same recipient.
			if (stopped) {
				return;
			}
			if (i < list_userFriend.size()) {
				sendToOthsers(list_userFriend.get(i),i);
				// msg.what carries the index, or 10000 at the end; handleMessage checks only for
				// 10000.
				mHandler.sendEmptyMessage(i);
				i++;
			} else {
				if (page == 0) {
					mHandler.sendEmptyMessage(10000);
					if (mTimer != null)
						mTimer.cancel();
					this.cancel();
				} else {
					// Another page: post the request, stop this task, and empty the shared list
					// and the index; the reply's requestFinish refills the list and schedules a
					// new task on the same timer.
					requestNetworkData(null);
					this.cancel();
					list_userFriend.clear();
					i = 0;
				}
			}
		}

	}
	
	Handler mHandler=new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread. It shows the outer i and then increments it, so the first
			// message displays 0 and the second 1.
			tv_time.setText(MyTools.beautifulDateTime(qtDatetime));
			tv_num_send.setText(i++ +"");
			if(msg.what==10000){
				tv_introduce1.setText("已完成推送问题,请耐心等待学友回答！");
			}
		};
		
	};
	private AsfService mXxService;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is handled (repeat count 0), and it is consumed so the default back
		// handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			List<Activity> list=MainApplication.getInstance().getActivity_list();
			for(Activity item:list){
				item.finish();
			}
			if (timeTask != null)
				timeTask.cancel();
			if (mTimer != null)
				mTimer.cancel();
			MainApplication.getInstance().getActivity_list().clear();
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		// With no activity list in the application, this screen closes itself as soon as it
		// resumes.
		if(MainApplication.getInstance().getActivity_list()==null){
			finish();
		}
		super.onResume();
	}
	
	/** Set while the screen is stopped: leaving it holds the pushes until it comes back. */
	private volatile boolean stopped;

	@Override
	protected void onStop() {
		stopped = true;
		super.onStop();
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		stopped = false;
	}
	
	@Override
	public void onDestroy() {
		// The cancelled timer cannot take new tasks afterwards.
		if(timeTask!=null){
			timeTask.cancel();
		}
		if (mTimer != null)
			mTimer.cancel();
		// ImageLoader is a process-wide singleton, so this empties its memory cache for every
		// screen.
		imageLoader.clearMemoryCache();
		super.onDestroy();
	}


}
