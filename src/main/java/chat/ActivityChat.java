/*
 * Runs a one-to-one chat screen for a single friend passed in the launching intent. It lists that
 * friend's stored messages from the chat content provider and sends text, voice, image and gif
 * messages through a bound service. onCreate wires the views, builds the face bar from the
 * application's map and starts an asynchronous history query. The service is bound whenever the
 * window gains focus and unbound when it loses focus. Outgoing messages are built as entity
 * objects, turned into a packet and handed to sendXMPPMessage. The keyboard, face, attachment and
 * voice panels are switched by boolean flags that each handler resets, so opening one panel closes
 * the others.
 */
package chat;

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
import android.os.IBinder;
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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import db.ChatProvider;

import delegate.FragmentFaceDelegate;
import delegate.FragmentGifDelegate;
import delegate.IConnectionStatusCallback;

import entity.EntityMsg;
import entity.EntityMsgGif;
import entity.EntityMsgImage;
import entity.EntityMsgText;
import entity.EntityMsgVoice;
import entity.HiChatMessage;
import entity.UserFriend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import personalCenter.ActivityCenterOthers;

import services.AsfService;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;

import widget.RadioButtonCenter;
import widget.SoundMeter;

public class ActivityChat extends ActivityChatPicture implements IConnectionStatusCallback,
		View.OnClickListener, FragmentFaceDelegate, FragmentGifDelegate, View.OnTouchListener {
	/**
	 * Request codes read back in onActivityResult. A camera result starts cropImageUri, and the
	 * edit code treats the resulting file the same way as a local pick.
	 */
	public static final int SHOW_SUB_GET_CAMERA = 2;
	public static final int SHOW_SUB_GET_CAMERA_EDIT = 3;
	public static final int SHOW_SUB_LOCAL_IMAGE = 1;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null,
	 * sendXMPPMessage sends nothing.
	 */
	private AsfService mXxService;
	/**
	 * Filled from the intent in getParameter and read afterwards without null checks: its ID
	 * drives the query, the bind URI and every outgoing message.
	 */
	private UserFriend userFriend = null;
	private Button btn_back, btn_head;
	private PullToRefreshListView list_chat;
	private EditText Editx_chat_text;
	private ImageButton btn_chat_send_img, btn_chat_send_photo,btn_chat_send_gift, imgbtn_toRight, imgbtn_toLeft;
	private Button btn_chat_sendmsg;
	private Button btn_switch_voice, btn_switch_add, btn_switchFace;
	private LinearLayout mFaceRoot;
	private LinearLayout linearlayout_sendOther;
	private InputMethodManager mInputMethodManager;
	private HorizontalScrollView HoriScroll_faceBar;
	private Button btn_record;
	private RelativeLayout rl_voice_btn;
	private Button btn_voice;
	private ImageView img_icon_up_down;
	private TextView txt_titile;
	/**
	 * bool_vocie is true while voice mode replaces the text field; bool_vocie2 tracks whether the
	 * recording panel under the arrow is expanded.
	 */
	private boolean bool_vocie = false;
	private boolean bool_vocie2 = false;
	// 监听其他扩展
	private boolean mIsFaceShow = false;
	/**
	 * True while the attachment row is visible; the face, voice and text-touch handlers clear it.
	 */
	private boolean mIsAddShow = false;
	private RadioGroup radioGroup_faceBar;
	/**
	 * Holds the face bar buttons in the map's iteration order, so the first one added is the one
	 * checked at start.
	 */
	private List<RadioButtonCenter> radionList = new ArrayList<RadioButtonCenter>();
	/**
	 * The same array serves as the query projection and is handed to ChatAdapter.
	 */
	private static final String[] PROJECTION_FROM = new String[] {
			"_id", "hi_id",
			"name", "body",
			"state",
			"read_state",
			"download",
			"times",
			"siID",
			"uhead",
			"isgroup"};
	private ChatAdapter adapter;
	/**
	 * The cursor currently shown; it is replaced on each requery and closed in onDestroy.
	 */
	private Cursor mChatCursor;
	private ContentResolver mContentResolver;
	/**
	 * Both fragments are created anew on every tab switch, so these fields only point at the
	 * latest instance.
	 */
	private FragmentFace fragmentFace;
	private FragmentGifGrid fragmentGifGrid;
	private FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: getParameter must run before initData and the query, which read
		// userFriend. initComp must run before initFaceBar and setTabSelection, which need the
		// radio group and the fragment manager.
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().setHiChat(this);
		MainApplication.getInstance().setgifActivity(this);
		setContentView(R.layout.activity_chat);
		mContentResolver = getContentResolver();
		getParameter();
		initComp();
		initData();
		initFaceBar();
		setTabSelection("0");
		setChatWindowAdapter();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any voice playback when the screen leaves the foreground.
		MyTools.getInstance().playStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Binding follows window focus, so anything that takes focus from the window, such as a
		// dialog, unbinds the service, and regaining focus binds it again.
		if (hasFocus) {
			bindXMPPService();
		} else {
			unbindXMPPService();
		}
	}

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(ActivityChat.this, AsfService.class);
		// The friend ID travels to the service as the intent's data URI.
		String ufid = userFriend.getUfID();
		Uri chatURI = Uri.parse(ufid);
		mServiceIntent.setData(chatURI);
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	private void unbindXMPPService() {
		// The callback is removed before unbinding, so later connection changes no longer trigger
		// requeries on this screen.
		if (mXxService != null) {
			mXxService.unRegisterConnectionStatusCallback();
		}
		// unbindService throws IllegalArgumentException when nothing is bound, for example when
		// focus is lost before the service was ever bound; that case is only logged.
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}

	private void getParameter() {
		userFriend = (UserFriend) getIntent().getSerializableExtra(
				"com.askSchoolFellow.UserFriend");
	}

	// 布局初始化
	private void initComp() {

		// The fields assigned here but not declared in this class (view_voice, txt_time,
		// btn_voice_delete_l, ly_amp, mSensor) come from ActivityChatPicture.
		view_voice = (LinearLayout) findViewById(R.id.ly_voice);
		txt_time = (TextView) findViewById(R.id.txt_time);
		txt_titile = (TextView) findViewById(R.id.txt_titile);
		list_chat = (PullToRefreshListView) findViewById(R.id.list_chat);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_switch_voice = (Button) findViewById(R.id.btn_switch_voice);
		btn_chat_sendmsg = (Button) findViewById(R.id.btn_chat_sendmsg);
		btn_record = (Button) findViewById(R.id.btn_record);
		btn_voice_delete_l = (Button) findViewById(R.id.btn_voice_delete_l);
		Editx_chat_text = (EditText) findViewById(R.id.Editx_chat_text);
		rl_voice_btn = (RelativeLayout) findViewById(R.id.rl_voice_btn);
		img_icon_up_down = (ImageView) findViewById(R.id.img_icon_up_down);
		btn_voice = (Button) findViewById(R.id.btn_voice);
		ly_amp = (LinearLayout) findViewById(R.id.ly_amp);

		radioGroup_faceBar = (RadioGroup) findViewById(R.id.radioGroup_faceBar);
		btn_switchFace = (Button) findViewById(R.id.btn_switchFace);
		mFaceRoot = (LinearLayout) findViewById(R.id.face_ll);
		btn_switch_add = (Button) findViewById(R.id.btn_switch_add);
		btn_chat_send_img = (ImageButton) findViewById(R.id.btn_chat_send_img);
		btn_chat_send_photo = (ImageButton) findViewById(R.id.btn_chat_send_photo);
		btn_chat_send_gift = (ImageButton) findViewById(R.id.btn_chat_send_gift);
		linearlayout_sendOther = (LinearLayout) findViewById(R.id.linearlayout_sendOther);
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

		// The record button gets both a long-click listener and a touch listener, and both come
		// from the superclass.
		btn_record.setOnLongClickListener(longClick);
		btn_record.setOnTouchListener(touchListener);
		btn_voice_delete_l.setOnClickListener(this);

		btn_chat_send_img.setOnClickListener(this);
		btn_chat_send_photo.setOnClickListener(this);
		btn_chat_send_gift.setOnClickListener(this);
		// The watcher swaps the voice button and the send button depending on whether the field
		// has text.
		Editx_chat_text.addTextChangedListener(watcher);
		// Touching the text field closes the face and attachment panels through onTouch.
		Editx_chat_text.setOnTouchListener(this);

		imgbtn_toLeft.setOnClickListener(this);
		imgbtn_toRight.setOnClickListener(this);

		// 获得系统输入法管理器
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mSensor = new SoundMeter();

		fragmentManager = getSupportFragmentManager();
		rl_voice_btn.setOnTouchListener(rl_touch_Listener);

	}

	private void initData() {
		txt_titile.setText(userFriend.getUfName());
		// The field takes focus, but hiddenKey keeps the keyboard closed until the user taps the
		// field.
		Editx_chat_text.requestFocus();
		hiddenKey();
	}

	private void initFaceBar() {
		Map<String, String> faceBarMap = MainApplication.getInstance()
				.getmFaceBarMap();
		// One radio button is made per map entry. The key becomes the tag passed to
		// setTabSelection, and the value names a raw resource used as the icon.
		for (Map.Entry<String, String> entry : faceBarMap.entrySet()) {

			RadioButtonCenter rButton = new RadioButtonCenter(this, null);
			rButton.setGravity(Gravity.CENTER);
			rButton.setText("");
			rButton.setTag(entry.getKey().toString());
			rButton.setBackgroundResource(R.drawable.selector_sexmidcenter);
			// Sizes are converted from dp to pixels: at density 2.0 the 45dp square becomes 90px,
			// and the 5dp side margins become 10px.
			float fPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					45, getResources().getDisplayMetrics());
			int iDip = Math.round(fPx);
			L.d(fPx + "    DIP:   " + iDip);
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(iDip,
					iDip);
			float fPx_m = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					5, getResources().getDisplayMetrics());
			int iDip_m = Math.round(fPx_m);
			params.setMargins(iDip_m, 0, iDip_m, 0);
			rButton.setTextSize(0);
			rButton.setLayoutParams(params);
			rButton.setButtonDrawable(getResources().getIdentifier(
					entry.getValue().toString(), "raw", getPackageName()));// 设置图片
			rButton.setBackgroundResource(R.drawable.selector_face);
			rButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setTabSelection(v.getTag().toString());
				}
			});
			radionList.add(rButton);
			radioGroup_faceBar.addView(rButton);
		}
		// setChecked does not fire the click listener, so the first content shown comes from the
		// explicit setTabSelection("0") call in onCreate.
		if (radionList.size() > 0) {
			radionList.get(0).setChecked(true);
		}
	}

	private void setTabSelection(String tabKey) {

		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Key "0" shows the static face grid; any other key shows a gif grid for that key. replace
		// keeps only one fragment in the container.
		if (tabKey.equals("0")) {
			fragmentFace = new FragmentFace();
			transaction.replace(R.id.FrameLayout_faceContent, fragmentFace);
		} else {
			fragmentGifGrid = new FragmentGifGrid();
			fragmentGifGrid.setGifKey(tabKey);
			transaction.replace(R.id.FrameLayout_faceContent, fragmentGifGrid);
		}

		// commit is asynchronous, so the swap takes effect on a later pass of the main thread.
		transaction.commit();
	}

	private void hiddenKey() {
		// Setting the window's soft-input state and hiding the keyboard explicitly together keep
		// the keyboard closed both now and when focus returns.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mInputMethodManager.hideSoftInputFromWindow(
				Editx_chat_text.getWindowToken(), 0);
	}

	// 显示本地聊天记录
	private void setChatWindowAdapter() {
		// Only rows whose hi_id matches the friend are loaded, with no sort order given, so the
		// provider's default order applies.
		String selection = "hi_id=?";
		String[] selectionArgs = new String[] { userFriend.getUfID() };
		// AsyncQueryHandler runs the query off the main thread and delivers onQueryComplete on the
		// thread that created it, here the UI thread.
		new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				L.i("聊天数据获取结束");
				// The old cursor is closed only after the new adapter is attached, so the list
				// never reads a closed cursor. The check skips closing when the provider returns
				// the same cursor.
				Cursor oldCursor = mChatCursor;
				mChatCursor = cursor;
				adapter = new ChatAdapter(ActivityChat.this, cursor,
						PROJECTION_FROM, userFriend);
				list_chat.setAdapter(adapter);
				if (oldCursor != null && oldCursor != cursor) {
					oldCursor.close();
				}
				L.i(adapter.getCount() + ":::adapter");
			}
		}.startQuery(0, null, ChatProvider.CONTENT_URI, PROJECTION_FROM,
				selection, selectionArgs, null);
	}

	/**
	 * 发送文本消息
	 * 
	 * @param textMsg
	 */
	private void sendTextMsg(String textMsg) {

		// Text messages are built as an entity, turned into a packet, and given the packet string
		// as their full message. A HiChatMessage is then constructed from the entity with 1, its
		// result not kept, before the entity is sent.
		EntityMsgText msg = new EntityMsgText();
		msg.setContext(this);
		msg.setBody(textMsg);
		msg.setyUID(userFriend.getUfID());
		msg.setDatetime(MyTools.getInstance().getDateTimeNow());
		// The sender ID is read from the "uid" key of the "uid" preferences, with an empty string
		// as the default.
		msg.setmUID(SharedPreferencesUtil.getPrefString(this, "uid", "", "uid"));
		msg.setIsGroup("0");
		msg.createPacket();
		msg.setAllMessage(msg.getPacket().toString());
		new HiChatMessage(msg, 1);
		sendXMPPMessage(msg);
	}

	/**
	 * 向连接发送消息
	 * 
	 * @param entityMsg
	 */
	private void sendXMPPMessage(EntityMsg entityMsg) {
		// The message is passed to the service even when it is not authenticated; the toast only
		// tells the user afterwards. Without a bound service, nothing happens and no feedback is
		// shown.
		if (mXxService != null) {
			mXxService.sendMessage(entityMsg, userFriend);
			if (!mXxService.isAuthenticated()) {
				Toast.makeText(this, "没有可连接的网络", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, photo or crop sends nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case SHOW_SUB_LOCAL_IMAGE:// 本地图片上传返回
			// A local pick counts only if the file exists and is non-empty, and it is recompressed
			// in place before it is stored.
			File fl = new File(imageFileSrc);
			if (fl.exists() && fl.length() > 0) {
				Boolean reImage = createBestImage(imageFileSrc);
				if (reImage) {
					saveImageMsg(imageFileSrc);
				}
			}
			break;
		case SHOW_SUB_GET_CAMERA: // 拍照后进入系统编辑图片
			cropImageUri();
			break;
		case SHOW_SUB_GET_CAMERA_EDIT:
			File fc = new File(imageFileSrc);
			if (fc.exists() && fc.length() > 0) {
				Boolean reImageCamera = createBestImage(imageFileSrc);
				if (reImageCamera) {
					saveImageMsg(imageFileSrc);
				}
			}

			break;
		}
	}

	private void saveImageMsg(String imageFileSrc) {
		// Builds an image packet with an empty remote image ID and the local path, then inserts a
		// row straight into the provider instead of sending. The bound service is stored on the
		// application first.
		EntityMsgImage msg = new EntityMsgImage();
		msg.setContext(this);
		msg.setyUID(userFriend.getUfID());
		msg.setBody("[图片]");
		msg.setImage("");
		msg.setLocal_image_path(imageFileSrc);
		msg.setDatetime(MyTools.getInstance().getDateTimeNow());
		msg.createPacket();
		ContentValues values = new ContentValues();
		values.put("body", msg.getPacket().toString());
		values.put("download", "0");
		values.put("read_state", "1");
		values.put("hi_id", userFriend.getUfID());
		values.put("name", userFriend.getUfName());
		values.put("siID", msg.getPacket().getPacketID());
		values.put("state", "1");
		values.put("uhead", userFriend.getUfPhoto());
		values.put("times", msg.getDatetime());
		values.put("sendtimes", "1");
		values.put("received", "0");
		values.put("isgroup", "0");
		MainApplication.getInstance();
		MainApplication.setService(mXxService);
		addChatMessageToDB(1, values);

	}

	private void addChatMessageToDB(int direction, ContentValues values) {
		mContentResolver.insert(ChatProvider.CONTENT_URI, values);
	}

	// 压缩图片
	private Boolean createBestImage(String imageFileSrc) {
		Boolean bImgCreate = false;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFileSrc, options);
		int imgWitdh = options.outWidth;
		int imgHeight = options.outHeight;
		L.d("imgWitdh:" + imgWitdh + " imgHeight:" + imgHeight);
		options.inSampleSize = 1;
		options.inDither = false;
		options.inPurgeable = true;
		options.inPreferredConfig = null;

		// The sample size is the longer side divided by 1024 with integer division. A 5000x3000
		// photo gets 4 and decodes at 1250x750. An 800x600 image gets 0, which the decoder treats
		// as 1, so it decodes at full size. The decoder rounds other values down to a power of
		// two.
		if (imgWitdh > imgHeight) {
			options.inSampleSize = imgWitdh / 1024;
		} else {
			options.inSampleSize = imgHeight / 1024;
		}

		options.inJustDecodeBounds = false;

		// decodeFile returns null for an undecodable file; compress then throws, the catch turns
		// that into a false result, and no message is saved.
		Bitmap bitmapNew = BitmapFactory.decodeFile(imageFileSrc, options);
		FileOutputStream out = null;
		try {
			// Writes over the source file in place as JPEG at quality 90, so the path keeps
			// pointing at the compressed image.
			out = new FileOutputStream(imageFileSrc);
			bitmapNew.compress(Bitmap.CompressFormat.JPEG,
					90, out);
			out.flush();
			out.close();
			bImgCreate = true;
		} catch (Exception e) {
			e.printStackTrace();
			bImgCreate = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bImgCreate;
	}

	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
		// Every connection status change reruns the history query and rebuilds the adapter.
		setChatWindowAdapter();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_head:
			Intent intent = new Intent();
			intent.setClass(ActivityChat.this, ActivityCenterOthers.class);
			Bundle theUID = new Bundle();
			theUID.putString("uid", userFriend.getUfID());
			intent.putExtras(theUID);
			startActivity(intent);
			break;
		// The attachment button hides the keyboard, leaves voice mode, closes the face panel and
		// then toggles the attachment row.
		case R.id.btn_switch_add:
			// 隐藏软键盘
			hiddenKey();
			bool_vocie = false;
			mIsFaceShow = false;
			// 隐藏弹出右边
			rl_voice_btn.setVisibility(View.GONE);
			Editx_chat_text.setVisibility(View.VISIBLE);
			img_icon_up_down.setVisibility(View.GONE);
			mFaceRoot.setVisibility(View.GONE);
			btn_switchFace.setBackgroundResource(R.drawable.selector_btn_swtichface);
			if(!mIsAddShow){
				linearlayout_sendOther.setVisibility(View.VISIBLE);
				mIsAddShow = true;
			}else{
				linearlayout_sendOther.setVisibility(View.GONE);
				mIsAddShow = false;
			}
			
			break;
		// The face button mirrors the attachment button: it closes the attachment row and voice
		// panel, then toggles the face panel.
		case R.id.btn_switchFace:

			// 隐藏软键盘
			hiddenKey();
			bool_vocie = false;
			mIsAddShow = false;
			// 隐藏弹出右边
			rl_voice_btn.setVisibility(View.GONE);
			Editx_chat_text.setVisibility(View.VISIBLE);
			img_icon_up_down.setVisibility(View.GONE);
			linearlayout_sendOther.setVisibility(View.GONE);
			btn_switch_voice
					.setBackgroundResource(R.drawable.selector_btn_sendmessage_voice);
			if(!mIsFaceShow){
				mIsFaceShow = true;
				mFaceRoot.setVisibility(View.VISIBLE);
			}else{
				mIsFaceShow = false;
				mFaceRoot.setVisibility(View.GONE);
			}

			break;
		// Expands or collapses the recording panel while in voice mode, flipping the arrow to
		// match.
		case R.id.btn_voice:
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
			// The text is trimmed, so whitespace-only input sends nothing. Clearing the field
			// fires the watcher, which swaps the send button back to the voice button.
			String newMessage = Editx_chat_text.getText().toString().trim();
			if (newMessage.length() > 0) {
				Editx_chat_text.setText("");
				sendTextMsg(newMessage);
			}
			break;
		// Leaving voice mode restores the text field, makes it focusable and toggles the keyboard
		// open. Entering voice mode hides the keyboard and shows the recording panel already
		// expanded.
		case R.id.btn_switch_voice:
			mIsAddShow = false;
			mIsFaceShow = false;

			linearlayout_sendOther.setVisibility(View.GONE);
			btn_switchFace
					.setBackgroundResource(R.drawable.selector_btn_swtichface);
			mFaceRoot.setVisibility(View.GONE);
			if (bool_vocie) {
				bool_vocie = false;
				rl_voice_btn.setVisibility(View.GONE);
				Editx_chat_text.setVisibility(View.VISIBLE);
				img_icon_up_down.setVisibility(View.GONE);
				btn_voice.setVisibility(View.GONE);
				btn_switch_voice
						.setBackgroundResource(R.drawable.selector_btn_sendmessage_voice);
				Editx_chat_text.setFocusable(true);
				Editx_chat_text.setFocusableInTouchMode(true);
				Editx_chat_text.requestFocus();
				mInputMethodManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				bool_vocie = true;
				hiddenKey();
				rl_voice_btn.setVisibility(View.VISIBLE);
				Editx_chat_text.setVisibility(View.GONE);
				img_icon_up_down.setVisibility(View.VISIBLE);
				img_icon_up_down.setImageResource(R.drawable.icon_arrow_down);
				bool_vocie2 = true;
				btn_voice.setVisibility(View.VISIBLE);
				btn_switch_voice
						.setBackgroundResource(R.drawable.selector_btn_sendmessage_key);
			}
			break;
		case R.id.imgbtn_toLeft:
		case R.id.btn_chat_send_gift:
			// The gift button shares this branch and scrolls the face bar back to its start.
			HoriScroll_faceBar.scrollTo(0, 0);
			break;
		case R.id.imgbtn_toRight:
			// HorizontalScrollView clamps scrollTo to its range, so this large offset lands on the
			// right edge whatever the bar's width.
			HoriScroll_faceBar.scrollTo(200000, 0);
			break;
		case R.id.btn_chat_send_img:
			choseLocalImage();
			break;
		case R.id.btn_chat_send_photo:
			takeCaptureImage();
			break;
		default:
			break;
		}

	}

	@Override
	protected void requestNetworkData(String type) {

	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {

	}

	@Override
	protected void UploadVoiceSuccess(int voicetime, JsonObject jsonReturn) {
		// Success is the string "200" in "state"; the uploaded voice ID is read from body.attuid.
		// The local path is set while the HiChatMessage is constructed and emptied before the
		// entity goes to sendXMPPMessage.
		if (jsonReturn.get("state").getAsString().equals("200")) {
			// 语音上传成功，接下来的步骤就是将语音信息发送到xmpp服务
			String attuid = jsonReturn.getAsJsonObject().get("body")
					.getAsJsonObject().get("attuid").getAsString();
			EntityMsgVoice msg = new EntityMsgVoice();
			msg.setContext(this);
			msg.setyUID(userFriend.getUfID());
			msg.setBody("[语音]");
			msg.setVoice(attuid);
			msg.setVoice_length(voicetime);
			msg.setLocal_voice_path(voicePath);
			msg.setDatetime(MyTools.getInstance().getDateTimeNow());
			msg.setIsGroup("0");
			msg.createPacket();
			msg.setAllMessage(msg.getPacket().toString());
			new HiChatMessage(msg, 1);
			msg.setLocal_voice_path("");
			sendXMPPMessage(msg);
		}
	}

	@Override
	protected void requestError(int message) {

	}

	public void UploadImageSuccess(JsonObject jsonReturnImage) {
		// The image path builds its packet from the uploaded attuid and the inherited
		// imageFileSrc. Unlike the text, voice and gif paths, it constructs no HiChatMessage
		// before sending.
		if (jsonReturnImage.get("state").getAsString().equals("200")) {
			// 图片上传成功，接下来的步骤就是将图片信息发送到xmpp服务
			String attuid = jsonReturnImage.get("body").getAsJsonObject()
					.get("attuid").getAsString();
			EntityMsgImage msg = new EntityMsgImage();
			msg.setContext(this);
			msg.setyUID(userFriend.getUfID());
			msg.setBody("[图片]");
			msg.setImage(attuid);
			msg.setLocal_image_path(imageFileSrc);
			msg.setDatetime(MyTools.getInstance().getDateTimeNow());
			msg.createPacket();
			msg.setAllMessage(msg.getPacket().toString());
			sendXMPPMessage(msg);
		}
	}

	@Override
	public void ReceiveFaceEvent(SpannableString args) {
		// Inserts the face span at the cursor, or the selection start if there is a selection.
		Editx_chat_text.getText().insert(Editx_chat_text.getSelectionStart(),
				args);
	}

	@Override
	public void DeleteFaceEvent() {
		// Deletes a whole bracketed face code when the cursor sits right after "]": in "hi[smile]"
		// with the cursor at 9, the search finds "[" at 2 and deletes 2..9, leaving "hi".
		// Otherwise, or when no "[" precedes the cursor, only one character is removed. With the
		// cursor at 0, nothing changes.
		int selection = Editx_chat_text.getSelectionStart();
		String text = Editx_chat_text.getText().toString();
		if (selection > 0) {
			String text2 = text.substring(selection - 1, selection);
			int start = text.lastIndexOf("[", selection - 1);
			if ("]".equals(text2) && start >= 0) {
				int end = selection;
				Editx_chat_text.getText().delete(start, end);
			} else {
				Editx_chat_text.getText().delete(selection - 1, selection);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is stopped if it is playing at destroy time, and then released.
		if (adapter != null) {
			if (adapter.getMediaPlayer().isPlaying()) {
				adapter.getMediaPlayer().stop();
			}
			adapter.getMediaPlayer().release();
		}
		// The cursor is closed and nulled so that a late query callback does not close it a second
		// time.
		if (mChatCursor != null) {
			mChatCursor.close();
			mChatCursor = null;
		}
	}

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			L.d("onTextChanged", s.length() + "|" + start + "|" + before + "|"
					+ count);
			// Whitespace-only text counts as empty, matching the trim check in the send handler.
			if (s.toString().trim().length() > 0) {
				btn_switch_voice.setVisibility(View.GONE);
				btn_chat_sendmsg.setVisibility(View.VISIBLE);
			} else {
				btn_switch_voice.setVisibility(View.VISIBLE);
				btn_chat_sendmsg.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to the service's own binder type. The screen registers for status
			// callbacks, then logs in with the stored uid and password when the service is not yet
			// authenticated.
			mXxService = ((AsfService.XXBinder) service).getService();
			mXxService.registerConnectionStatusCallback(ActivityChat.this);

			if (!mXxService.isAuthenticated()) {
				String account = SharedPreferencesUtil.getPrefString(
						ActivityChat.this, "uid", "", "uid");
				String password = SharedPreferencesUtil.getPrefString(
						ActivityChat.this, "pwd", "", "userinfo");
				mXxService.Login(account, password);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service process dies unexpectedly, not on a normal unbind.
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
	};

	@Override
	public void SendGifFaceToYou(String gifName) {

		// Sending a gif closes the face panel and the keyboard first, then builds and sends the
		// gif message the same way as a text message.
		mFaceRoot.setVisibility(View.GONE);
		mInputMethodManager.hideSoftInputFromWindow(
				Editx_chat_text.getWindowToken(), 0);
		btn_switchFace
				.setBackgroundResource(R.drawable.selector_btn_swtichface);
		mIsFaceShow = false;

		EntityMsgGif msg = new EntityMsgGif();
		msg.setContext(this);
		msg.setyUID(userFriend.getUfID());
		msg.setGif(gifName);
		msg.setBody("[动态表情]");
		msg.setDatetime(MyTools.getInstance().getDateTimeNow());
		msg.setIsGroup("0");
		msg.createPacket();
		msg.setAllMessage(msg.getPacket().toString());
		new HiChatMessage(msg, 1);
		sendXMPPMessage(msg);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		// Tapping the text field opens the keyboard and closes both panels. Returning false lets
		// the EditText still handle the touch for focus and cursor placement.
		case R.id.Editx_chat_text:
			mInputMethodManager.showSoftInput(Editx_chat_text, 0);
			btn_switchFace
			.setBackgroundResource(R.drawable.selector_btn_swtichface);
			mFaceRoot.setVisibility(View.GONE);
			mIsFaceShow = false;
			linearlayout_sendOther.setVisibility(View.GONE);
			mIsAddShow = false;
			break;
		}
		return false;
	}

}
