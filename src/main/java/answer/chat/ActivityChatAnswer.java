/*
 * Shows and sends the chat thread that belongs to one question between the current user and one
 * other user. onCreate reads the UserFriend and question id from the intent and builds the views
 * and face bar. It then starts an async query of the local question-message table to fill the list
 * and asks the server for the first history page through getData. Server pages arrive in
 * requestFinish, which writes each message into that same table through the content resolver.
 * Outgoing text, voice, image and GIF messages are built as question-message entities and handed
 * to the bound AsfService, which is bound while the window has focus. Pull-down raises the page
 * counter and fetches the next page, and a failed request lowers it again.
 */
package answer.chat;

import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import answer.ActivityAnswerReplyShow;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import db.ChatProvider;

import delegate.FragmentFaceDelegate;
import delegate.FragmentGifDelegate;
import delegate.IConnectionStatusCallback;

import entity.EntityMsg;
import entity.EntityMsgGifQuestion;
import entity.EntityMsgImageQuestion;
import entity.EntityMsgTextQuestion;
import entity.EntityMsgVoiceQuestion;
import entity.HiChatMessage;
import entity.UserFriend;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import myquestion.ActivityMyQuestionReply;

import personalCenter.ActivityCenterOthers;

import services.AsfService;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;

import widget.RadioButtonCenter;
import widget.SoundMeter;

/**
 * Registers itself as the connection-status callback, the click and touch listener, the face and
 * GIF delegate and the pull-to-refresh listener, so all of these events land in this one activity.
 */
public class ActivityChatAnswer extends ActivityChatPictureAnswer implements IConnectionStatusCallback,
		View.OnClickListener, FragmentFaceDelegate, FragmentGifDelegate, View.OnTouchListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {

	/**
	 * Request codes matched in onActivityResult. The local-image and camera-edit codes recompress
	 * the file at imageFileSrc and save it as a message, and the plain camera code starts cropping
	 * first.
	 */
	public static final int SHOW_SUB_LOCAL_IMAGE = 1;
	public static final int SHOW_SUB_GET_CAMERA = 2;
	public static final int SHOW_SUB_GET_CAMERA_EDIT = 3;

	/**
	 * Serves both as the query projection and as the column list given to ChatAdapterAnswer, so a
	 * column added here is fetched and also handed to the adapter.
	 */
	private static final String[] PROJECTION_FROM = new String[] { 
		"_id",
		"hi_id",
		"name",
		"body",
		"state",
		"read_state",
		"download",
		"times",
		"siID",
		"uhead",
		"qs_id",
		"qs_uid"};

	// -------------对聊天消息的处理变量------start---------------------
	// 发送数据的变量
	private LinearLayout linearlayout_sendOther;// 发送表情、大表情、等于多出来的功能

	/**
	 * Holds one button per face-bar entry, in the order the map iterates; the first one is checked
	 * after the bar is built.
	 */
	private List<RadioButtonCenter> radionList = new ArrayList<RadioButtonCenter>();

	private FragmentManager fragmentManager;
	/**
	 * Each setTabSelection call creates a new fragment and stores it here, so these fields hold
	 * only the most recently shown panel.
	 */
	private FragmentFaceAnswer fragmentFace;
	private FragmentGifGridAnswer fragmentGifGrid;
	
	/**
	 * Stays null until onServiceConnected runs and is set back to null on disconnect;
	 * sendXMPPMessage does nothing while it is null.
	 */
	private AsfService mXxService;
	
	private ImageButton btn_chat_send_img,btn_chat_send_photo,btn_chat_send_gift;
	private PullToRefreshListView list_chat;
	private RelativeLayout rl_voice_btn;
	private ImageView img_icon_up_down;
	private Button btn_chat_sendmsg,btn_head,btn_voice;
	private Button btn_back, btn_detail, btn_switchFace, btn_switch_voice, btn_switch_add,btn_record;

	private TextView txt_titile;
	private EditText Editx_chat_text;
	private LinearLayout mFaceRoot;
	
	/**
	 * True while the voice-input layout replaces the text box; bool_vocie2 tracks whether the
	 * record area under the arrow is expanded.
	 */
	private boolean bool_vocie = false;
	private boolean bool_vocie2 = false;
	/**
	 * The face panel and the extra-functions panel are shown one at a time: opening either one
	 * clears the other's flag and hides its view in onClick.
	 */
	private boolean mIsFaceShow = false;
	private boolean mIsAddShow = false;

    private HorizontalScrollView HoriScroll_faceBar;
	private RadioGroup radioGroup_faceBar;
	private ImageButton imgbtn_toLeft,imgbtn_toRight;
	private InputMethodManager mInputMethodManager;
	
	private ContentResolver mContentResolver;
	
	private RelativeLayout rl_detail;
	
	private UserFriend userFriend;
	private String username_me;
	/**
	 * Only the value "1" makes the detail row visible; it stays null when the intent has no such
	 * extra.
	 */
	private String tag;
	private ChatAdapterAnswer adapter; // 加载数据
	
	/**
	 * Ends the pull-to-refresh spinner. It is built on the thread that creates the activity, so
	 * the request callbacks post to it instead of touching the list directly. The message's what
	 * value is not read.
	 */
	Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            list_chat.onRefreshComplete();
        }
    };

	// -------------对聊天消息的处理变量------end---------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().setHiChat(this); // 分配图片上传的委托处理
		MainApplication.getInstance().setgifActivity(this);
		setContentView(R.layout.activity_chat_question);

		mContentResolver = this.getContentResolver();

		// getParameter must run first because initComp reads tag and initData reads username_me
		// and userFriend. setTabSelection needs the fragmentManager set in initComp, and
		// setChatWindowAdapter needs list_chat.
		getParameter();
		initComp();
		initData();
		initFaceBar();
		setTabSelection("0");
		setChatWindowAdapter();
		
		// The current user's id is passed first only when they own the question; otherwise the
		// other user's id comes first. onPullDownToRefresh uses the same order.
		if (userFriend.getQuestion_uid().equals(UID)) {
			getData(UID, userFriend.getUfID());
		} else {
			getData(userFriend.getUfID(), UID);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MyTools.getInstance().playStop();
	}
	
	/**
	 * Binding follows window focus, so each focus gain binds the service again and each loss
	 * unbinds it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			bindXMPPService();
		}else{
			unbindXMPPService();
		}
	}
	
	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, AsfService.class);
		String ufid = userFriend.getUfID();
		// The other user's id travels to the service as the intent's data Uri.
		Uri chatURI = Uri.parse(ufid);
		mServiceIntent.setData(chatURI);
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}
	
	private void unbindXMPPService() {
		if (mXxService != null) {
			mXxService.unRegisterConnectionStatusCallback();
		}
		// unbindService throws IllegalArgumentException when nothing is bound, for example on a
		// focus loss before any focus gain; that case is only logged.
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}
	
	/**
	 * 获得传送的参数信息
	 */
	private void getParameter() {
		// Requires the UserFriend extra. Without it, the next line throws a NullPointerException.
		userFriend = (UserFriend) getIntent().getSerializableExtra(
				"com.askSchoolFellow.UserFriend");
		userFriend.setQuesiton(true);
		question_id = getIntent().getStringExtra("question_id");
		username_me = getIntent().getStringExtra("username_me");
		userFriend.setQuestion_id(question_id);

		if (getIntent().getStringExtra("tag") != null) {
			tag = getIntent().getStringExtra("tag");
		}
	}

	/***
	 * 组件初始化
	 */
	private void initComp() {
		view_voice = (LinearLayout) this.findViewById(R.id.ly_voice);
		txt_time = (TextView) findViewById(R.id.txt_time);
		txt_titile = (TextView) findViewById(R.id.txt_titile);
		
		list_chat = (PullToRefreshListView) this.findViewById(R.id.list_chat);
		list_chat.setOnRefreshListener(this);
		// Only pull-down is enabled, which is why onPullUpToRefresh is empty. The list starts
		// top-stacked, and requestFinish switches stacking per page.
		list_chat.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		list_chat.setScrollingWhileRefreshingEnabled(true);
		list_chat.setPullToRefreshOverScrollEnabled(false);
        list_chat.getRefreshableView().setStackFromBottom(false);
		
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_switch_voice = (Button) findViewById(R.id.btn_switch_voice);
		btn_chat_sendmsg = (Button) findViewById(R.id.btn_chat_sendmsg);
		btn_record = (Button) findViewById(R.id.btn_record);
		btn_voice_delete_l = (Button) findViewById(R.id.btn_voice_delete_l);
		
		btn_detail = (Button) findViewById(R.id.btn_detail);
		Editx_chat_text = (EditText) findViewById(R.id.Editx_chat_text);
		rl_voice_btn = (RelativeLayout) findViewById(R.id.rl_voice_btn);
		img_icon_up_down = (ImageView) findViewById(R.id.img_icon_up_down);
		
		btn_voice = (Button) findViewById(R.id.btn_voice);
		ly_amp = (LinearLayout) findViewById(R.id.ly_amp);
		
		// ----------------表情大表情设计-----------------------------
		radioGroup_faceBar = (RadioGroup) findViewById(R.id.radioGroup_faceBar);
		btn_switchFace = (Button) findViewById(R.id.btn_switchFace);
		mFaceRoot = (LinearLayout) findViewById(R.id.face_ll);
		btn_switch_add = (Button) findViewById(R.id.btn_switch_add);
		btn_chat_send_img = (ImageButton)findViewById(R.id.btn_chat_send_img);
		btn_chat_send_photo = (ImageButton)findViewById(R.id.btn_chat_send_photo);
		btn_chat_send_gift = (ImageButton)findViewById(R.id.btn_chat_send_gift);
		linearlayout_sendOther = (LinearLayout)findViewById(R.id.linearlayout_sendOther);
		imgbtn_toLeft = (ImageButton) findViewById(R.id.imgbtn_toLeft);
		imgbtn_toRight = (ImageButton) findViewById(R.id.imgbtn_toRight);
		HoriScroll_faceBar = (HorizontalScrollView) findViewById(R.id.HoriScroll_faceBar);

		btn_back.setOnClickListener(this);
		btn_switch_voice.setOnClickListener(this);
		btn_chat_sendmsg.setOnClickListener(this);
		btn_record.setOnClickListener(this);
		btn_voice.setOnClickListener(this);
		btn_switchFace.setOnClickListener(this);
		img_icon_up_down.setOnClickListener(this);
		btn_switch_add.setOnClickListener(this);
		btn_detail.setOnClickListener(this);

		// longClick and touchListener are not declared in this file; they drive recording on the
		// record button.
		btn_record.setOnLongClickListener(longClick);
		btn_record.setOnTouchListener(touchListener);
		
		rl_detail = (RelativeLayout) findViewById(R.id.rl_detail);
		if (tag != null && tag.equals("1")) {
			rl_detail.setVisibility(View.VISIBLE);
		}

		btn_voice_delete_l.setOnClickListener(this);
		btn_chat_send_img.setOnClickListener(this);
		btn_chat_send_photo.setOnClickListener(this);
		btn_chat_send_gift.setOnClickListener(this);
		Editx_chat_text.addTextChangedListener(watcher);
		Editx_chat_text.setOnTouchListener(this);
		imgbtn_toLeft.setOnClickListener(this);
		imgbtn_toRight.setOnClickListener(this);

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mSensor = new SoundMeter(); // 声音大小监听器
        fragmentManager = getSupportFragmentManager();

        //------------------------------------------------------------
		// 录音按钮区域的触摸处理
        rl_voice_btn.setOnTouchListener(rl_touch_Listener);
        //------------------------------------------------------------
	}

	/***
	 * 数据初始化
	 */
	private void initData() {
		if (username_me != null) {
			txt_titile.setText(username_me + "的问题");
		} else {
			txt_titile.setText(userFriend.getUfName() + "的问题");
		}

		// 默认焦点为输入框
		Editx_chat_text.requestFocus();
		hiddenKey();
	}

	
	/**
	 * 初始化表情和动态表情栏目
	 */
	private void initFaceBar(){
		// Builds one radio button per face-bar entry. The key becomes the button's tag and is
		// passed to setTabSelection on click. The value is looked up as a resource name of type
		// "raw"; getIdentifier returns 0 when no such resource exists.
		Map<String, String> faceBarMap = MainApplication.getInstance().getmFaceBarMap();
	    for ( Map.Entry<String, String> element : faceBarMap.entrySet()) {
	    	
	    	RadioButtonCenter radionButton = new RadioButtonCenter(this, null);
	    	radionButton.setGravity(Gravity.CENTER);// 居中显示
	    	radionButton.setText(""); // 按钮文字
	    	radionButton.setTag(element.getKey().toString());
	    	radionButton.setBackgroundResource(R.drawable.selector_sexmidcenter);
	    	// Each button is a 45dp square with 5dp side margins. At a density of 2.0 that is 90px
	    	// with 10px margins, and Math.round turns a value such as 67.5px at density 1.5 into
	    	// 68px.
	    	float fPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	                45, getResources().getDisplayMetrics());
	        int iDip = Math.round(fPx);
	        L.d(fPx + "    DIP:   " + iDip);
	        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(iDip, iDip);
	        float fPx_m = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	                5, getResources().getDisplayMetrics());
	        int iDip_m = Math.round(fPx_m);
	        params.setMargins(iDip_m, 0, iDip_m, 0);
	    	radionButton.setTextSize(0.0f); // 字体大小
	    	radionButton.setLayoutParams(params);
	    	radionButton.setButtonDrawable(this.getResources().getIdentifier(
	                element.getValue().toString(),
	                "raw", this.getPackageName())); // 设置按钮的样式
	    	radionButton.setBackgroundResource(R.drawable.selector_face);
	    	radionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String imgName = v.getTag().toString();
					setTabSelection(imgName);
				}
			});
	        
	    	radionList.add(radionButton);
	    	radioGroup_faceBar.addView(radionButton);
	    	
	    }
	    // An empty map leaves the bar empty with nothing checked.
	    if (radionList.size() > 0) radionList.get(0).setChecked(true);
	}
	
	/**
	 * 设置动态表情选中的图片
	 * @param gifKey
	 */
	private void setTabSelection(String gifKey){
		// 开启一个Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        
        // Key "0" selects the plain face panel, and onCreate passes "0" so it shows first. Any
        // other key shows a GIF grid for that key. Each call creates a new fragment and replaces
        // the container's content.
        if(gifKey.equals("0")){
        	fragmentFace = new FragmentFaceAnswer();
        	transaction.replace(R.id.FrameLayout_faceContent, fragmentFace);
        }else{
        	fragmentGifGrid = new FragmentGifGridAnswer();
        	fragmentGifGrid.setGifKey(gifKey);
        	transaction.replace(R.id.FrameLayout_faceContent, fragmentGifGrid);
        }
        transaction.commit();
	}
	
	/***
	 * 隐藏键盘操作
	 */
	private void hiddenKey() {
		// Keeps the keyboard hidden when the window gains focus, and also hides it if it is
		// already showing.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// 隐藏输入框
		mInputMethodManager.hideSoftInputFromWindow(
				Editx_chat_text.getWindowToken(), 0);
	}

	private void setChatWindowAdapter() {
		// Matches rows for this other user and this question, and leaves out rows whose qs_push is
		// '1'. deleteQuestionData uses the same qs_push filter but matches every hi_id.
		String selection = "hi_id=? and qs_id=? and qs_push!='1'";
		String[] selectionArgs = new String[] {
				String.valueOf(userFriend.getUfID()),
				String.valueOf(question_id) };
		
		AsyncQueryHandler mQueryHandler = new AsyncQueryHandler(getContentResolver()) {
			
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				// When finished querying, switch our state and display the
				// messages

				L.i("聊天数据获取结束");
				// The old cursor is closed only after the new adapter is set, so the list never
				// reads a closed cursor; it is skipped when the query returned the same cursor.
				Cursor oldCursor = adapter != null ? adapter.getCursor() : null;
				adapter = new ChatAdapterAnswer(
						ActivityChatAnswer.this, cursor,
						PROJECTION_FROM, userFriend);

				list_chat.setAdapter(adapter);
				if (oldCursor != null && oldCursor != cursor) {
					oldCursor.close();
				}
				
				L.i(adapter.getCount() + ":::adapter");
			}
		};
		
		// Oldest first by time: an older page of the history is stored after the newer rows.
		mQueryHandler.startQuery(0, null, ChatProvider.CONTENT_URI_QUESTION, PROJECTION_FROM, selection, selectionArgs,
					"times ASC, _id ASC");
	}

	/**
	 * 关于消息的发送和处理
	 * 
	 * @param textMsg
	 */
	private void sendTextMsg(String textMsg) {

		// createPacket must run before getPacket. The full packet text is stored on the message
		// before it is sent.
		EntityMsgTextQuestion msg = new EntityMsgTextQuestion();
		msg.setContext(this);
		msg.setBody(textMsg); // 设置发送消息
		msg.setyUID(userFriend.getUfID());
		msg.setDatetime(MyTools.getInstance().getDateTimeNow());
		
		// The sender id comes from the "uid" preference, with an empty string as the default.
		msg.setmUID(SharedPreferencesUtil.getPrefString(this, "uid", "", "uid"));
		msg.setQuestion_id(question_id);
		msg.setQuestion_uid(userFriend.getQuestion_uid());
		msg.setQuestion_Content(userFriend.getQuestion_Content());
		
		msg.createPacket();

		msg.setAllMessage(msg.getPacket().toString());
		new HiChatMessage(msg, 1);

		sendXMPPMessage(msg);

	}

	/**
	 * The message is still handed to the service when it is not authenticated; the toast only
	 * tells the user. When no service is bound, nothing is sent and no toast appears.
	 */
	private void sendXMPPMessage(EntityMsg entityMsg) {
		if (mXxService != null) {
			mXxService.sendMessage(entityMsg, userFriend);
			if(!mXxService.isAuthenticated()){
				Toast.makeText(this, "没有可连接的网络", Toast.LENGTH_LONG).show();				
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode is not read. For the image codes, a non-empty file at imageFileSrc decides
		// whether a picture was produced.
		switch (requestCode) {
		case SHOW_SUB_LOCAL_IMAGE:
			final File f = new File(imageFileSrc);
			if (f.exists() && f.length() > 0) {

				Boolean bFlag = createBestImage(imageFileSrc);
				if (bFlag) {
					saveImageMsg(imageFileSrc);
				}
			}
			break;
		case SHOW_SUB_GET_CAMERA:
			cropImageUri();
			break;
		case SHOW_SUB_GET_CAMERA_EDIT:
			
			// 本地存储
			
			File fc = new File(imageFileSrc);
			if (fc.exists() && fc.length() > 0) {
				Boolean bFlagc = createBestImage(imageFileSrc);
				if (bFlagc) {
					saveImageMsg(imageFileSrc);
				}
			}
			break;
		}
	}
	
	/**
	 * Writes a local outgoing image row with an empty image id and the local file path. State "1"
	 * marks a sent row, as in requestFinish. The bound service is stored on MainApplication before
	 * the insert.
	 */
	private void saveImageMsg(String imageFileSrc) {
		
		EntityMsgImageQuestion msg = new EntityMsgImageQuestion();
		msg.setContext(this);
		msg.setyUID(userFriend.getUfID());
		msg.setBody("[图片]");
		msg.setImage(""); // 设置发送消息
		msg.setLocal_image_path(imageFileSrc);
		msg.setDatetime(MyTools.getInstance().getDateTimeNow());
		msg.setQuestion_id(question_id);
		msg.setQuestion_uid(userFriend.getQuestion_uid());
		msg.setQuestion_Content(userFriend.getQuestion_Content());
		msg.createPacket();
		
		ContentValues values = new ContentValues();
		values.put("body",
				msg.getPacket().toString());
		values.put("download", "0");
		values.put("read_state", "1");
		values.put("hi_id",
				userFriend.getUfID());
		values.put("name",
				userFriend.getUfName());
		values.put("siID", msg
				.getPacket().getPacketID());
		values.put("state", "1");
		values.put("uhead",
				userFriend.getUfPhoto());
		values.put("times", msg.getDatetime());
		values.put("sendtimes", "1");
		values.put("received", "0");
		values.put("qs_id", question_id);
		values.put("qs_uid", userFriend.getQuestion_uid());
		values.put("qs_push", "0");
		
		MainApplication.getInstance();
		MainApplication.setService(mXxService);
			
		addChatMessageToDBQuestion(1, values);
	}
	
	
	/**
	 * direction is not used; every row goes to the question-message table.
	 */
	private void addChatMessageToDBQuestion(int direction, ContentValues values) {
		mContentResolver.insert(ChatProvider.CONTENT_URI_QUESTION, values);
	}

	/**
	 * Decodes twice: first only the bounds, then the pixels with a sample size equal to the longer
	 * side divided by 1024. A 3000x2000 image gives 3000/1024 = 2 and decodes at 1500x1000. An
	 * 800x600 image gives 0, which BitmapFactory treats as 1.
	 */
	private Boolean createBestImage(String imageFileSrc) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFileSrc, options);
		int imgWitdh = options.outWidth;
		int imgHeight = options.outHeight;
		L.d("imgWitdh:" + imgWitdh + " imgHeight:" + imgHeight);
		options.inSampleSize = 1;
		options.inDither = false;
		options.inPurgeable = true;
		options.inPreferredConfig = null;
		if (imgWitdh > imgHeight) {
			options.inSampleSize = imgWitdh / 1024;
		} else {
			options.inSampleSize = imgHeight / 1024;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmapNew = BitmapFactory.decodeFile(imageFileSrc, options);
		
		Boolean b = false;
		FileOutputStream out = null;
		try {
		// Overwrites the source file with a JPEG at quality 90. If decoding failed, the null
		// bitmap throws inside the try, the catch logs it and false is returned.
		out = new FileOutputStream(imageFileSrc);
			bitmapNew.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			b = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return b;
	}

	// ---------------接口处理的内容----------------
	
	
	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
		// Any connection state change re-runs the local query and replaces the adapter.
		setChatWindowAdapter();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.btn_head:
			Intent intent = new Intent();
			intent.setClass(this, ActivityCenterOthers.class);
			Bundle theUID = new Bundle();
			theUID.putString("uid", userFriend.getUfID());
			intent.putExtras(theUID);
			startActivity(intent);
			break;
		// Toggles the extra-functions panel and always closes the face panel and the voice area,
		// returning the layout to the text box.
		case R.id.btn_switch_add:
			hiddenKey();
			bool_vocie = false;
			mIsFaceShow = false;
			rl_voice_btn.setVisibility(View.GONE);
			Editx_chat_text.setVisibility(View.VISIBLE);
			img_icon_up_down.setVisibility(View.GONE);
			// 控制表情的显示和隐藏
			mFaceRoot.setVisibility(View.GONE);
			btn_switchFace.setBackgroundResource(R.drawable.selector_btn_swtichface);
			if (!mIsAddShow) {
				linearlayout_sendOther.setVisibility(View.VISIBLE);
				mIsAddShow = true;
			} else {
				linearlayout_sendOther.setVisibility(View.GONE);
				mIsAddShow = false;
			}
			break;
		// Toggles the face panel, closes the extra panel and returns from voice mode to the text
		// box.
		case R.id.btn_switchFace:
			hiddenKey();
			bool_vocie = false;
			mIsAddShow =false;
			rl_voice_btn.setVisibility(View.GONE);
			Editx_chat_text.setVisibility(View.VISIBLE);
			img_icon_up_down.setVisibility(View.GONE);
			// 隐藏更多功能栏
			linearlayout_sendOther.setVisibility(View.GONE);
			// 设置按钮
			btn_switch_voice.setBackgroundResource(R.drawable.selector_btn_sendmessage_voice);
			if (!mIsFaceShow) {// 判断当前状态，控制显示和隐藏
				mIsFaceShow = true;
				mFaceRoot.setVisibility(View.VISIBLE);
			} else {
				mIsFaceShow = false;
				mFaceRoot.setVisibility(View.GONE);
			}
			break;
		// Expands or collapses the record area and flips the arrow icon to match.
		case R.id.btn_voice://右边视图显示或者隐藏操作
			if (bool_vocie2) {
				img_icon_up_down.setImageResource(R.drawable.icon_arrow_up);
				rl_voice_btn.setVisibility(View.GONE);
				bool_vocie2 = false;
			} else {
				img_icon_up_down.setImageResource(R.drawable.icon_arrow_down);
				rl_voice_btn.setVisibility(View.VISIBLE);
				bool_vocie2 = true;
			}
			break;
		case R.id.btn_chat_sendmsg:
			// Whitespace-only input is neither sent nor cleared from the box.
			String newMessage = Editx_chat_text.getText().toString().trim();
			if (newMessage.length() > 0) {
				Editx_chat_text.setText("");
				sendTextMsg(newMessage);
			}
			break;
		case R.id.btn_switch_voice:// 开启或者关闭键盘的显示
			mIsAddShow = false;
			mIsFaceShow = false;
			linearlayout_sendOther.setVisibility(View.GONE);
			btn_switchFace.setBackgroundResource(R.drawable.selector_btn_swtichface);
			mFaceRoot.setVisibility(View.GONE);

			// Leaving voice mode restores the text box, focuses it and toggles the keyboard.
			// Entering voice mode hides the keyboard and shows the record area already expanded,
			// with bool_vocie2 set to true to match.
			if (bool_vocie) {
				bool_vocie = false;
				rl_voice_btn.setVisibility(View.GONE);
				Editx_chat_text.setVisibility(View.VISIBLE);
				img_icon_up_down.setVisibility(View.GONE);
				btn_voice.setVisibility(View.GONE);
				btn_switch_voice.setBackgroundResource(R.drawable.selector_btn_sendmessage_voice);
				Editx_chat_text.setFocusable(true);
				Editx_chat_text.setFocusableInTouchMode(true);
				Editx_chat_text.requestFocus();
								
				mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				
			} else {
				bool_vocie = true;
				hiddenKey();//用来隐藏键盘
				rl_voice_btn.setVisibility(View.VISIBLE);
				Editx_chat_text.setVisibility(View.GONE);
				img_icon_up_down.setVisibility(View.VISIBLE);
				img_icon_up_down.setImageResource(R.drawable.icon_arrow_down);
				bool_vocie2 = true;
				btn_voice.setVisibility(View.VISIBLE);
				btn_switch_voice.setBackgroundResource(R.drawable.selector_btn_sendmessage_key);
			}
			break;
		case R.id.imgbtn_toLeft:
		// The gift button shares the scroll-to-start behaviour of the left arrow.
		case R.id.btn_chat_send_gift:
			HoriScroll_faceBar.scrollTo(0, 0);
			break;
		case R.id.imgbtn_toRight:
			// HorizontalScrollView clamps the large x to its maximum scroll, so this scrolls the
			// bar to its end.
			HoriScroll_faceBar.scrollTo(200000, 0);
			break;
		case R.id.btn_detail:
			// The question owner opens their own reply screen; anyone else opens the reply-detail
			// screen. Both receive the question id as "qtid".
			if (userFriend.getQuestion_uid().equals(UID)) {
				Intent intent_myqs = new Intent();
				intent_myqs.setClass(this, ActivityMyQuestionReply.class);
				intent_myqs.putExtra("qtid", question_id);
				startActivity(intent_myqs);
			} else {
				Intent intent_detail = new Intent();
				intent_detail.setClass(this, ActivityAnswerReplyShow.class);
				intent_detail.putExtra("qtid", question_id);
				startActivity(intent_detail);
			}
			break;
		case R.id.btn_chat_send_img:// 打开本地相册进行界面处理
			choseLocalImage();
			break;
		case R.id.btn_chat_send_photo:// 打开相机拍照
			takeCaptureImage();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 语音上传成功后的操作
	 * 
	 * @param voicetime
	 * @param jsonReturn
	 */
	@Override
	protected void UploadVoiceSuccess(int voicetime, JsonObject jsonReturn) {
		// Acts only when the server state is "200"; the uploaded file's id is read from
		// body.attuid.
		JsonObject jsonObject = null;
		String state = jsonReturn.get("state").getAsString();
		if (state.equals("200")) {
			jsonObject = jsonReturn.getAsJsonObject();
			JsonObject body = jsonObject.get("body").getAsJsonObject();
			String attuid = body.get("attuid").getAsString();
			
			EntityMsgVoiceQuestion msg = new EntityMsgVoiceQuestion();
			msg.setContext(this);
			msg.setyUID(userFriend.getUfID());
			msg.setBody("[语音]");
			msg.setVoice(attuid);
			msg.setVoice_length(voicetime);
			msg.setLocal_voice_path(voicePath);
			msg.setDatetime(MyTools.getInstance().getDateTimeNow());
			msg.setQuestion_id(question_id);
			msg.setQuestion_uid(userFriend.getQuestion_uid());
			msg.setQuestion_Content(userFriend.getQuestion_Content());
			
			msg.createPacket();

			msg.setAllMessage(msg.getPacket().toString());
			new HiChatMessage(msg, 1);

			// The local voice path is present while the packet and HiChatMessage are built, and it
			// is cleared before the message goes to the service.
			msg.setLocal_voice_path("");
			
			sendXMPPMessage(msg);
		}
	}
	
	
	/**
	 * 图片上传成功后的处理
	 * 
	 * @param jsonReturnImage
	 */
	public void UploadImageSuccess(JsonObject jsonReturnImage) {
		// Builds the outgoing image message with the uploaded attuid and sends it only when the
		// state is "200".
		JsonObject jsonObject = null;
		String state = jsonReturnImage.get("state").getAsString();
		if (state.equals("200")) {
			jsonObject = jsonReturnImage.getAsJsonObject();
			JsonObject body = jsonObject.get("body").getAsJsonObject();
			String attuid = body.get("attuid").getAsString();
			
			EntityMsgImageQuestion msg = new EntityMsgImageQuestion();
			msg.setContext(this);
			msg.setyUID(userFriend.getUfID());
			msg.setBody("[图片]");
			msg.setImage(attuid); 
			msg.setDatetime(MyTools.getInstance().getDateTimeNow());
			msg.setQuestion_id(question_id);
			msg.setQuestion_uid(userFriend.getQuestion_uid());
			msg.setQuestion_Content(userFriend.getQuestion_Content());
			msg.createPacket();
			msg.setLocal_image_path(imageFileSrc);
			
			msg.setAllMessage(msg.getPacket().toString());
			
			sendXMPPMessage(msg);
		}
	}
	
	/**
	 * 在软键盘上添加表情操作
	 */
	@Override
	public void ReceiveFaceEvent(SpannableString args) {
		// Inserts the face span at the cursor's start position.
		int selection = Editx_chat_text.getSelectionStart();
		Editx_chat_text.getText().insert(selection, args);
	}
	
	/**
	 * 在软键盘上删除表情操作
	 * 
	 */
	@Override
	public void DeleteFaceEvent() {
		// 删除逻辑
		int selection = Editx_chat_text.getSelectionStart(); // 当前光标的位置
		// Deletes one face token or one character before the cursor. If the character just before
		// the cursor is "]" and a "[" comes before it, everything from that "[" up to the cursor is
		// removed: "hi[smile]" with the cursor at 9 becomes "hi". Nothing happens when the cursor
		// is at position 0.
		String text = Editx_chat_text.getText().toString(); // 获取文本框内容
		if (selection > 0) {
			// When there is no "[" before the cursor, as in "ab]" with the cursor at 3, start is
			// -1, so only the "]" is deleted.
			String text2 = text.substring(selection-1, selection); // 截取当前光标之前的内容
			int start = text.lastIndexOf("[", selection-1);// 获取光标前最后一个[的位置
			if ("]".equals(text2) && start >= 0) { // 从当前光标位置向前搜寻“[”
				int end = selection;
				Editx_chat_text.getText().delete(start, end);
			} else {
				Editx_chat_text.getText().delete(selection-1, selection);
			}
		}
	}
	
	/**
	 * 在软键盘上添加GIF动态表情操作,同时用户发送这个表情
	 * 
	 */
	@Override
	public void SendGifFaceToYou(String gifName) {
		// Choosing a GIF sends it at once. The face panel closes and the keyboard stays hidden.
		mFaceRoot.setVisibility(View.GONE);
		mInputMethodManager.hideSoftInputFromWindow(
				Editx_chat_text.getWindowToken(), 0);
		
		//设置发送消息
		btn_switchFace.setBackgroundResource(R.drawable.selector_btn_swtichface);
		mIsFaceShow = false;

		EntityMsgGifQuestion msg = new EntityMsgGifQuestion();
		msg.setContext(this);
		msg.setyUID(userFriend.getUfID());
		msg.setGif(gifName);
		msg.setBody("[动态表情]");
		msg.setDatetime(MyTools.getInstance().getDateTimeNow());
		
		msg.setQuestion_id(question_id);
		msg.setQuestion_uid(userFriend.getQuestion_uid());
		msg.setQuestion_Content(userFriend.getQuestion_Content());

		msg.createPacket();

		msg.setAllMessage(msg.getPacket().toString());
		new HiChatMessage(msg, 1);

		sendXMPPMessage(msg);
	}
	
	/***
	 * 触摸输入框时显示键盘，并收起表情栏和更多功能栏
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the text box shows the keyboard and closes both panels. Returning false lets
		// the EditText still handle the touch itself, for example to place the cursor.
		switch (v.getId()) {
		case R.id.Editx_chat_text:
			mInputMethodManager.showSoftInput(Editx_chat_text, 0);
			// 设置按钮
			btn_switchFace.setBackgroundResource(R.drawable.selector_btn_swtichface);
			mFaceRoot.setVisibility(View.GONE);
			mIsFaceShow = false;
			
			linearlayout_sendOther.setVisibility(View.GONE);
			mIsAddShow = false;
			
			break;
		default:
			break;
		}
		return false;
	}
	
    /** 
     * 监听消息文本输入框内容的变化，有内容时显示发送按钮，否则显示语音按钮。
     */
	private TextWatcher watcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			L.d("onTextChanged",
					s.length() + "|" + start + "|" + before + "|" + count);
			// Trimming means a box holding only spaces still shows the voice button rather than
			// the send button.
			if (s.toString().trim().length() > 0) {
				btn_switch_voice.setVisibility(View.GONE);
				btn_chat_sendmsg.setVisibility(View.VISIBLE);
			} else {
				btn_switch_voice.setVisibility(View.VISIBLE);
				btn_chat_sendmsg.setVisibility(View.GONE);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * 界面结束的操作
	 */
	@Override
	public void onDestroy() {
		// 关闭游标
		if (adapter != null && adapter.getCursor() != null) {
			// Closes the cursor that the list is still using.
			adapter.getCursor().close();
		}

		// The media player is stopped when it is playing at destroy time, and always released.
		if (adapter != null) {
			// Assumes the adapter always has a media player. It is stopped only when it is playing
			// and released in every case.
			if (adapter.getMediaPlayer().isPlaying()) {
				adapter.getMediaPlayer().stop();
			}
			adapter.getMediaPlayer().release();
		}

		ImageLoader.getInstance().clearMemoryCache();
		super.onDestroy();
	}
	
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		// The spinner is stopped first, whatever the server state is.
		handler2.sendEmptyMessage(1);
		String state = jsonObjectReturn.get("state").getAsString();
		if (state.equals("200")) {
			JsonArray array = jsonObjectReturn.get("body").getAsJsonArray();
			
			// Page 1 replaces this question's stored history and pins the list to the bottom.
			// Later pages disable auto-scroll and select the row at array.size(), so the view
			// stays near the point where the newly added rows end.
			if (page == 1) {
				deleteQuestionData();
				list_chat.getRefreshableView().setStackFromBottom(true);
				list_chat.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			} else {
				list_chat.getRefreshableView().setStackFromBottom(false);
				list_chat.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				list_chat.getRefreshableView().setSelection(array.size());
			}
			
			// Walks the array from its last element to its first, so three entries are inserted as
			// indices 2, 1, 0. The list sorts by times and then _id, so this insert order only
			// decides the order of rows with equal creationDate.
			for (int i = array.size();i > 0;i--) {

				// ===============录入本地的数据库=========================
				JsonObject chat = (JsonObject) array.get(i-1);
				String msgBody = chat.get("stanza").getAsString();
				EntityMsg msg = MyTools.getEntityMessageFromXML(msgBody);
				
				msg.setAllMessage(msgBody);

				ContentValues values_question = new ContentValues();
				values_question.put(
						"body", msgBody);
				values_question.put(
						"download", "0");
				
				// A sender other than the current user marks a received row: hi_id and the name
				// and photo come from the sender, and state is "0". Otherwise the row is a sent
				// one keyed to the receiver, with state "1".
				if(!chat.get("fuid").getAsString().equals(UID)) {//不等于的话，就是接受的消息，反之，则为发送的消息
					values_question.put("hi_id",
	    					chat.get("fuid").getAsString());
					values_question.put("name",
	    					chat.get("fromusername").getAsString());
					
					values_question.put("uhead",
	    					chat.get("fromphosmall").getAsString());
					values_question.put("state", "0");
				} else {
					values_question.put("hi_id",
	    					chat.get("ruid").getAsString());
					values_question.put("name",
	    					chat.get("receiveusername").getAsString());
					
					values_question.put("uhead",
	    					chat.get("receivephosmall").getAsString());
					values_question.put("state", "1");
				}
				
				values_question.put("read_state", "1");
				values_question.put("qs_id",question_id);
				values_question.put("siID", msg.getMessageID());
				values_question.put("times",
						chat.get("creationDate").getAsString());
				values_question.put("received", "1");
				values_question.put("sendtimes", "1");
				values_question.put("qs_uid", msg.getQuestion_uid());
				values_question.put("qs_push", "0");
				
				// Voice rows get download flag "11" instead of the "0" set above.
				if (msg instanceof EntityMsgVoiceQuestion) {
					// 语音消息使用单独的下载标识
					values_question.put(
							"download", "11");
				}
				
				addChatMessageToDBQuestion(0, values_question);
			}
		}
	}
	
	/**
	 * Deletes every non-pushed row of this question, whatever its hi_id, and returns the number of
	 * rows the resolver reports as deleted.
	 */
	private int deleteQuestionData(){
		String where = " qs_id=? and qs_push !='1'";
		String[] whereArgs = new String[] { String.valueOf(question_id) };
    	ContentResolver resolver = getContentResolver();
    	int cnt = resolver.delete(ChatProvider.CONTENT_URI_DELETE_MSG_QUESTION, where, whereArgs);
    	
    	return cnt;
	}
	
	@Override
	protected void requestError(int message) {
		// The page that failed is asked for again by the next pull.
		page--;
		handler2.sendEmptyMessage(1);
	}

	@Override
	protected void requestNetworkData(String args) {
		
	}
	
	@Override
	protected void onStop() {
		// Playback is also stopped in onPause; both calls go to the same player helper.
		MyTools.getInstance().playStop();
		super.onStop();
	}

	ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to AsfService.XXBinder to reach the service. The activity
			// registers for status callbacks, and when the service is not authenticated it logs in
			// with the stored uid and password.
			mXxService = ((AsfService.XXBinder) service).getService();

			mXxService.registerConnectionStatusCallback(ActivityChatAnswer.this);
			if (!mXxService.isAuthenticated()) {
				String uid = SharedPreferencesUtil.getPrefString(
						ActivityChatAnswer.this, "uid", "", "uid");
				String pwd = SharedPreferencesUtil.getPrefString(
						ActivityChatAnswer.this, "pwd", "", "userinfo");
				mXxService.Login(uid, pwd);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the field after unregistering so later sends and unbinds skip the service.
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}

	};
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Moves to the next page before requesting it. requestFinish treats page 1 as the first
		// load, and requestError moves the counter back.
		page++;
		
		if (userFriend.getQuestion_uid().equals(UID)) {
			getData(UID, userFriend.getUfID());
		} else {
			getData(userFriend.getUfID(), UID);
		}
	}

	/**
	 * Never called, because the list mode allows only pull-down.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		
	}

}
