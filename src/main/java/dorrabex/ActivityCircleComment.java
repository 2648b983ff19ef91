/*
 * Shows one circle post with its author, text, pictures and optional voice clip above a
 * pull-to-refresh list of replies, plus an input bar with a face panel for posting replies. The
 * post owner also gets a popup that deletes the post. onCreate parses the "circle" extra into obj
 * and NID, binds the views, fills the header from obj and then calls getData(NID). The reply
 * response comes back through requestFinish or requestError, which build the list adapter and stop
 * the spinner and refresh indicator. The voice handlers share the playPositon and isplay fields to
 * track which clip is playing.
 */
package dorrabex;

import activityViewPager.ActivityViewPager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.MainApplication;

import chat.FragmentFace;
import chat.FragmentGifGrid;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import delegate.FragmentFaceDelegate;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import personalCenter.ActivityCenterMine;
import personalCenter.ActivityCenterOthers;

import utils.L;
import utils.MyTools;

import widget.MyGridView;

/**
 * Fields such as UID, str_server, page and aDrawable, and calls such as getData and sendReply,
 * come from ActivityCircleCommentGetData. This activity also acts as the face-picker delegate, the
 * touch listener for the input box and the click listener for the back, edit, cancel and delete
 * buttons.
 */
public class ActivityCircleComment extends ActivityCircleCommentGetData implements FragmentFaceDelegate,View.OnTouchListener,View.OnClickListener {
	private final String TAG = "ActivityCircleComment";
	/**
	 * Post JSON parsed from the "circle" extra. Its "personArry" object holds the post fields, and
	 * "miniBlogImg" and "miniBlogVoice" hold the attachments.
	 */
	JsonObject obj = null;
	/**
	 * Collects reply objects across responses and is cleared only when page is 1. The adapter is
	 * built from each response array, not from this list.
	 */
	private List<JsonObject> datalist = new ArrayList<JsonObject>();
	private replyAdapter replydpt = null;
	private EditText Editx_chat_text;
	private Button btn_chat_sendmsg;
	private Button btn_switchFace;
	private FragmentFace fragmentFace;
	private FragmentGifGrid fragmentGifGrid;
	private Button btn_back,btn_head,btn_cancle,btn_delete,btn_edit;
	private ImageView img_head_sex,img_progressBar;
	private FragmentManager fragmentManager;
	/**
	 * Post id, read from personArry.nid. It is sent with every reply fetch, reply send and delete
	 * request.
	 */
	private String NID = "";
	private LinearLayout mFaceRoot,ll_picture_all,ll_picture_1,ll_picture_2,ll_picture_3;
	private InputMethodManager mInputMethodManager;
	/**
	 * True while the face panel is visible. showFace, hiddenFace, onTouch and onKeyDown keep it in
	 * step with mFaceRoot's visibility.
	 */
	private boolean mIsFaceShow = false;
	/**
	 * Index from the "position" extra, defaulting to 0. It is compared with playPositon to decide
	 * whether the voice animation runs, and it is stored as a tag on the voice button.
	 */
	private int position;
	private ImageView iv_head,iv_location,iv_voice_play,iv_voice;
	private RelativeLayout rl_voice;
	private ImageLoader imageLoader;
	private TextView tv_contentofask,tv_location,tv_time,tv_nameofask,tv_voice_length;
	private DisplayImageOptions options_head,options2;
	private RelativeLayout rl_head,button_layout;
	private PullToRefreshListView pull_list;
	private View parent,delete_view;
	private WindowManager wm; 
	private PopupWindow edit_popup;
	
	//回复callBack
	@Override
	protected void sendReplySuccess(JsonObject obj) {
		// After a reply is sent, the box is cleared and the keyboard closed, then the reply list
		// is fetched again so the new reply shows.
		this.Editx_chat_text.setText("");
		hiddenKey();
		getData(NID);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_reply);
		// Order matters: initComp reads obj's uid and initData reads obj, so getParameter must
		// come first, and initData writes into the views that initComp looks up.
		getParameter();
		initComp();
		initData();
		// Loads FragmentFace into the face container so the panel has content before it is first
		// opened.
		setTabSelection("0");	
		hiddenKey();//关闭键盘
	}

	private void getParameter(){
		// The extra must be a JSON object with personArry.nid. Gson's get returns null for a
		// missing key, so getAsString would then throw.
		String jsongStr =  getIntent().getStringExtra("circle");
		JsonParser parse = new JsonParser();
		obj = parse.parse(jsongStr).getAsJsonObject();
		NID = obj.getAsJsonObject("personArry").get("nid").getAsString();
		position = getIntent().getIntExtra("position", 0);
		L.d(TAG,obj.toString());
	}
	private void initComp(){
		imageLoader = ImageLoader.getInstance();
		// The image memory cache is cleared on entry and again in onDestroy.
		imageLoader.clearMemoryCache();
	
		//头像参数
		options_head = new DisplayImageOptions.Builder()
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
		//使用图片参数
		options2 = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.showImageOnLoading(R.drawable.img_moutain_150)
		.showImageForEmptyUri(R.drawable.img_moutain_150)
		.showImageOnFail(R.drawable.img_moutain_150)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		//大编辑
		
		button_layout = (RelativeLayout) this.findViewById(R.id.button_layout);
		btn_edit = (Button) this.findViewById(R.id.btn_edit);
		btn_edit.setOnClickListener(this);
		String uid_b = obj.getAsJsonObject("personArry").get("uid").getAsString();
		// The edit button is shown only when the post author's uid equals the logged-in UID.
		// setVisibility(0) is View.VISIBLE.
		if (uid_b.equals(UID)) {
			button_layout.setVisibility(0);
		}
		//popupwindow
		parent = this.findViewById(R.id.rl_body);
		LayoutInflater inflater = getLayoutInflater();
		delete_view = LayoutInflater.from(this).inflate(R.layout.view_delete_question, null);
		btn_delete = (Button) delete_view.findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(this);
		btn_cancle = (Button) delete_view.findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
		wm = this.getWindowManager();
		// The popup is full width and 20% of the display height. For example, a 1920 px display
		// gives a 384 px popup.
		edit_popup = new PopupWindow(delete_view, ViewGroup.LayoutParams.FILL_PARENT, wm.getDefaultDisplay().getHeight()*20/100);
		edit_popup.setAnimationStyle(R.style.sex_animation);
		edit_popup.setFocusable(true);
		edit_popup.setOutsideTouchable(true);
		// A background drawable is set so that outside touches and the back key can dismiss the
		// focusable popup.
		edit_popup.setBackgroundDrawable(new BitmapDrawable());

		// The header is inflated without a parent. Its child views are looked up below and filled
		// in initData.
		rl_head = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_circle_answer_head, null);

		btn_back= (Button) findViewById(R.id.btn_back);
		btn_chat_sendmsg = (Button) findViewById(R.id.btn_chat_sendmsg);
		btn_chat_sendmsg.setOnClickListener(clickSendMsg);
		btn_switchFace = (Button) findViewById(R.id.btn_switchFace);
		btn_switchFace.setOnClickListener(clickSwitchFace);
		
		this.pull_list = (PullToRefreshListView) findViewById(R.id.pull_list);
		this.pull_list.xxxAddHeadView(rl_head, null, false);
		this.pull_list.setOnRefreshListener(onRefresh);
		
		Editx_chat_text = (EditText) findViewById(R.id.Editx_chat_text);
		// Touching the input box runs onTouch, which closes the face panel and brings up the
		// keyboard.
		Editx_chat_text.setOnTouchListener(this);
		
		mFaceRoot=(LinearLayout) findViewById(R.id.face_ll);
		

		iv_head  = (ImageView) rl_head.findViewById(R.id.iv_head);
		img_head_sex  = (ImageView) rl_head.findViewById(R.id.iv_head_sex);
		btn_head = (Button) rl_head.findViewById(R.id.btn_head);
		tv_nameofask = (TextView) rl_head.findViewById(R.id.tv_nameofask);
		tv_time = (TextView) rl_head.findViewById(R.id.tv_time);
		tv_contentofask = (TextView) rl_head.findViewById(R.id.tv_contentofask);
		tv_voice_length = (TextView) rl_head.findViewById(R.id.tv_voice_length);
		iv_location = (ImageView) rl_head.findViewById(R.id.iv_location);
		tv_location = (TextView) rl_head.findViewById(R.id.tv_location);
		ll_picture_all = (LinearLayout) rl_head.findViewById(R.id.ll_picture_all);
		ll_picture_1 = (LinearLayout) rl_head.findViewById(R.id.ll_picture_1);
		ll_picture_2 = (LinearLayout) rl_head.findViewById(R.id.ll_picture_2);
		ll_picture_3 = (LinearLayout) rl_head.findViewById(R.id.ll_picture_3);
		rl_voice = (RelativeLayout) rl_head.findViewById(R.id.rl_voice);
		iv_voice = (ImageView) rl_head.findViewById(R.id.iv_voice);
		iv_voice_play = (ImageView) rl_head.findViewById(R.id.iv_voice_play);
		img_progressBar = (ImageView) findViewById(R.id.img_progressBar);

		mInputMethodManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		fragmentManager=getSupportFragmentManager();
		btn_back.setOnClickListener(this);
	}
	
	private void initData(){
		// The progress image uses the base class's aDrawable. showImgProgressBar and
		// hiddenImgProgressBar start and stop it.
		img_progressBar.setImageDrawable(aDrawable);
		MainApplication.getInstance().setHiChat(this);
		if (obj != null) {
			JsonObject qstArray = obj.getAsJsonObject("personArry");
			// A JSON null distance is passed to the formatter as "0".
			String str_juli = MyTools.getInstance().beautifulDistance(qstArray.get("juli").isJsonNull()?"0":qstArray.get("juli").getAsString());
			tv_location.setText(str_juli);
			iv_location.setVisibility(View.VISIBLE);
			final String str_uid = qstArray.get("uid").getAsString();
			tv_nameofask.setText(qstArray.get("username").isJsonNull()?"":qstArray.get("username").getAsString());
			tv_nameofask.setTag(str_uid);
			CharSequence content = MyTools.convertNormalStringToSpannableString(this, qstArray.get("ncontent").getAsString(),true);
			// An empty post text hides its view. Otherwise the converted spannable is shown.
			if (qstArray.get("ncontent").getAsString().equals("")) {
				tv_contentofask.setVisibility(View.GONE);
			}else {
				tv_contentofask.setText(content);
			}
			tv_time.setText(MyTools.beautifulDateTime(qstArray.get("npubtime").getAsString()));
			// Image URLs are str_server followed by the relative path from the JSON.
			imageLoader.displayImage(str_server+qstArray.get("phosmall").getAsString(),iv_head,options_head);

			JsonArray jaryPic = obj.get("miniBlogImg").getAsJsonArray();
			int imgCnt = jaryPic.size();
			if (imgCnt > 0) {
				ll_picture_all.setVisibility(View.VISIBLE);
				showPicture(jaryPic);
			}else{
				ll_picture_all.setVisibility(View.GONE);
			}
			
			//获取头像性别
			int sex = qstArray.get("usex").getAsInt();
			// usex 1 shows the boy icon. Both 2 and any other value show the girl icon.
			switch (sex) {
			case 1:
				this.img_head_sex.setBackgroundResource(R.drawable.icon_boy_index);
				break;
			case 2:
				this.img_head_sex.setBackgroundResource(R.drawable.icon_girl_index);
				break;
			default:
				this.img_head_sex.setBackgroundResource(R.drawable.icon_girl_index);
				break;
			}
			
			JsonArray miniBlogVoice = obj.getAsJsonArray("miniBlogVoice");
			int voiceCnt = miniBlogVoice.size();
			if (voiceCnt>0) {
				rl_voice.setVisibility(View.VISIBLE);
				JsonObject js_voice = miniBlogVoice.get(0).getAsJsonObject();
				// The ternary binds tighter than the concatenation, so a null length gives "0"
				// with no suffix, while 12 gives "12 ''".
				String strLong  = js_voice.get("videolong").isJsonNull()?"0":js_voice.get("videolong").getAsString()+" ''";
				String strAttuid = js_voice.get("attuid").getAsString();
				tv_voice_length.setText(strLong);
				L.d("播放的位置",playPositon);
				iv_voice_play.setBackgroundResource(R.drawable.animation_voice_index);
				AnimationDrawable animationDrawable =  (AnimationDrawable) iv_voice_play.getBackground();
				// The animation runs only when this post's position equals playPositon; otherwise
				// it is stopped and reset to frame 0. For example, playPositon "3" with position 3
				// starts it.
				if (TextUtils.equals(playPositon, String.valueOf(position))) {
					L.d("赋值了");
					if (animationDrawable != null) {
						animationDrawable.start();
					}
				}else {
					L.d("没赋值");
					if (animationDrawable != null) {
						animationDrawable.stop();
						animationDrawable.selectDrawable(0);
					}
				}
				// These tags pass the animation view, the attachment id and the position to
				// onclick_voice.
				iv_voice.setTag(R.id.tag_first, iv_voice_play);
				iv_voice.setTag(R.id.tag_second, strAttuid);
				iv_voice.setTag(R.id.tag_third, position);
				iv_voice.setOnClickListener(onclick_voice);
			} else {
				rl_voice.setVisibility(View.GONE);
			}
			btn_head.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(ActivityCircleComment.this, ActivityCenterOthers.class);
					Bundle theUID = new Bundle();
					theUID.putString("uid", str_uid);
					intent.putExtras(theUID);
					startActivity(intent);
				}
			});
			
			// The spinner shown here is hidden by requestFinish or requestError once the fetch
			// returns.
			showImgProgressBar();
			System.out.println("获取回答列表");
			getData(NID);
		}
	}
	/**
	 * Pictures are laid out in rows of three: indexes 0–2 go in row 1, 3–5 in row 2, and all later
	 * ones in row 3. Cells are square.
	 */
	private void showPicture(JsonArray imgArray){
		DisplayMetrics metric = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(metric);  
		int widthPixels = metric.widthPixels;  
		int heightPixels = metric.heightPixels; 
		float density = metric.density;  
		int densityDpi = metric.densityDpi; 
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Cell width is the screen width minus 20 dp minus 10 px, divided by 3. For example, 1080
		// px at density 3 gives (1080 − 60 − 10) / 3 = 336 px.
		int width_ll_all = (int) (screenWidth-density*20-5*2);
		int width_iv = width_ll_all/3;//宽高度数相同
		System.out.println("width://///////" + width_iv);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, width_iv, 1);
		params.setMargins(5, 3, 5, 3);

		if (imgArray.size()>0) {
			for (int i = 0,size = imgArray.size(); i < size; i++) {
				ImageView iv = new ImageView(this);
				if (i<3) {
					initImageView(i,width_ll_all/3, ll_picture_1, iv, params, imgArray);
				}else if (i<6) {
					initImageView(i,width_ll_all/3, ll_picture_2, iv, params, imgArray);
				}else {
					initImageView(i,width_ll_all/3, ll_picture_3, iv, params, imgArray);
				}
			}
		}
	}
	/**
	 * Middle-column images (indexes 1, 4 and 7) get zero side margins. The others share the 5 px
	 * side-margin params, so each row keeps its gaps.
	 */
	private void initImageView(int i,int width,LinearLayout ll_picture,ImageView iv,LinearLayout.LayoutParams params,JsonArray imgArray){
		
		if (i == 1||i == 4||i == 7) {
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, width, 1);
			params2.setMargins(0, 3, 0, 3);
			iv.setLayoutParams(params2);
		}else {
			iv.setLayoutParams(params);
		}
		imageLoader.displayImage(str_server+imgArray.get(i).getAsJsonObject().get("filesrc").getAsString(),iv,options2);
		ll_picture.addView(iv);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The tags give onclick_pic the whole image array and this index, so the viewer can open
		// at the tapped picture.
		iv.setTag(R.id.tag_first, imgArray.toString());
		iv.setTag(R.id.tag_second, i);
		iv.setOnClickListener(onclick_pic);
	}
	private void showImgProgressBar(){
		img_progressBar.setVisibility(View.VISIBLE);
		aDrawable.start();
	}
	private void hiddenImgProgressBar(){
		img_progressBar.setVisibility(View.GONE);
		aDrawable.stop();
	}
	@Override
	public void ReceiveFaceEvent(SpannableString args) {
		// The face text is inserted at the cursor's start rather than appended at the end.
		Editx_chat_text.getText().insert(Editx_chat_text.getSelectionStart(),args);
	}
	
	@Override
	public void DeleteFaceEvent() {
		// If the character before the cursor is "]" and a "[" precedes it, the whole bracketed
		// code is removed as one face. For example, "hi[smile]" with the cursor at 9 deletes 2 to
		// 9, leaving "hi". Otherwise one character is removed, and nothing happens at position 0.
		int selection=Editx_chat_text.getSelectionStart();
		String text=Editx_chat_text.getText().toString();
		if(selection>0){
			String text2=text.substring(selection-1,selection);
			if("]".equals(text2)&&text.lastIndexOf("[",selection-1)>=0){
				int start=text.lastIndexOf("[",selection-1);
				int end=selection;
				Editx_chat_text.getText().delete(start,end);
				return;
			}
			Editx_chat_text.getText().delete(selection-1,selection);
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.Editx_chat_text:
			mInputMethodManager.showSoftInput(Editx_chat_text, 0);
			btn_switchFace.setBackgroundResource(R.drawable.selector_btn_swtichface);
			mFaceRoot.setVisibility(View.GONE);
			mIsFaceShow=false;
			break;
		default :
			break;
		}
		// Returning false lets the EditText still handle the touch for focus and the cursor.
		return false;
	}
	
	//刷新处理
	private PullToRefreshBase.OnRefreshListener2<ListView> onRefresh = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Only pulling down reloads the list; pulling up does nothing.
			getData(NID);
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		}
	};
	//语音播放
	private String playPositon = "-1";
	private View.OnClickListener onclick_voice = new View.OnClickListener() {
		@SuppressLint("HandlerLeak")
		@Override
		public void onClick(View v) {
			// If the file exists: when idle, the clip plays; when another position is playing,
			// that one stops and this one plays; when this same position is playing, it stops. If
			// the file is missing, it is downloaded from download.php with this attuid, and
			// handler5 plays it afterwards.
			String voice = v.getTag(R.id.tag_second).toString();
			ImageView img = (ImageView) v.getTag(R.id.tag_first);
			final String position = v.getTag(R.id.tag_third).toString();
			final String str_localFile = MainApplication.getInstance().getAppVoiceDirectory()+ "/" + voice;
			System.out.println("isplay..." + isplay);
			// hhh is passed to playMusic2. Any message it receives resets the state to idle.
			Handler hhh = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					playPositon = "-1";
					isplay = false;
				}
			};
			File voiceFile = new File(str_localFile);
			if (voiceFile.exists()) {
				if (!isplay) {
					playPositon = position;
					isplay = true;
					MyTools.getInstance().playMusic2(str_localFile, position, img, hhh);
				} else {
					if (!TextUtils.equals(playPositon, position)) {
						playPositon = position;
						MyTools.getInstance().playStop2();
						MyTools.getInstance().playMusic2(str_localFile, position, img, hhh);
					} else {
						playPositon = "-1";
						isplay = false;
						MyTools.getInstance().playStop2();
					}
				}
			} else {
				Handler handler5 = new Handler() {
					@Override
					public void handleMessage(android.os.Message msg) {
						playPositon = position;
						isplay = true;
						MyTools.getInstance().playMusic2(str_localFile, position, img, hhh);
					}
				};
				String filesrc = "download.php?attuid=" + voice;
				MyTools.getInstance().downLoadFileByFilePath2(filesrc, 1, str_localFile, handler5);
			}
		}
	};
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn){
		this.hiddenImgProgressBar();
		// onRefreshComplete is called through handler2 after 500 ms, on both success and error.
		handler2.sendEmptyMessageDelayed(1, 500);
		// For state "200", pagetotal is read and a new adapter is built from fallowMsgList. For
		// "201", the adapter is built from the list without touching datalist. Any other state
		// leaves the current adapter in place.
		if (jsonObjectReturn.get("state").getAsString().equals("200")) {
			L.i(TAG,jsonObjectReturn.toString());
			 pagetotal = jsonObjectReturn.getAsJsonObject("body").get("pagetotal").getAsInt();
			L.e(pagetotal + "总页数");
			JsonArray jsonary = jsonObjectReturn.getAsJsonObject("body").getAsJsonArray("fallowMsgList");
			replydpt = new replyAdapter(this, jsonary);
			pull_list.setAdapter(replydpt);
			
			L.d("page:" + page);
			// The first page replaces datalist. Later pages append to it.
			if (page == 1) {
				datalist.clear();
			}

			for (JsonElement jsonElement : jsonary) {
				datalist.add(jsonElement.getAsJsonObject());
			}
			replydpt.notifyDataSetChanged();
		} else if (jsonObjectReturn.get("state").getAsString().equals("201")) {
			JsonArray jsonary = jsonObjectReturn.getAsJsonObject("body").getAsJsonArray("fallowMsgList");
			replydpt = new replyAdapter(this, jsonary);
			pull_list.setAdapter(replydpt);
		}
	}
	@Override
	protected void requestError(int message){
		// The message resource id is ignored here. Only the spinner and the refresh indicator are
		// stopped.
		this.hiddenImgProgressBar();
		handler2.sendEmptyMessageDelayed(1, 500);
	}
	private View.OnClickListener clickSendMsg=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String str_reply = Editx_chat_text.getText().toString().trim();
			// Whitespace-only input is trimmed to empty and not sent.
			if (!TextUtils.isEmpty(str_reply)) {
				showImgProgressBar();
				sendReply(str_reply, NID);
				// The box is cleared as soon as the reply is sent, before any response arrives.
				Editx_chat_text.setText("");
				hiddenKey();
				hiddenFace();
			}
		}
	};
	private void showFace(){
		mIsFaceShow=true;
		mFaceRoot.setVisibility(View.VISIBLE);
		btn_switchFace.setBackgroundResource(R.drawable.selector_btn_swtichface);
	}
	private void hiddenFace(){
		mIsFaceShow=false;
		mFaceRoot.setVisibility(View.GONE);
		btn_switchFace.setBackgroundResource(R.drawable.selector_btn_swtichface);
	}
	private void hiddenKey(){
		// Besides hiding the keyboard now, this sets the window's soft input mode to stay hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mInputMethodManager.hideSoftInputFromWindow(Editx_chat_text.getWindowToken(),0);
	}
	private View.OnClickListener onclick_pic = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			L.d("tag", v.getTag(R.id.tag_first).toString());
			Intent intent = new Intent();
			intent.setClass(ActivityCircleComment.this, ActivityViewPager.class);
			intent.putExtra("images", v.getTag(R.id.tag_first).toString());
			// The second tag holds the Integer index set in initImageView or
			// Gv_ask_pictureAdapter.
			intent.putExtra("position", Integer.parseInt(v.getTag(R.id.tag_second).toString()));
			startActivity(intent);
		}
	};
	private View.OnClickListener clickSwitchFace=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The keyboard is hidden before toggling so it never overlaps the face panel.
			hiddenKey();
			if(!mIsFaceShow){
				showFace();
			}else {
				hiddenFace();
			}
		}
	};
	/**
	 * "0" loads FragmentFace, and any other string loads FragmentGifGrid keyed by that string.
	 * replace keeps a single fragment in the container.
	 */
	private void setTabSelection(String i) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (i.equals("0")) {
			fragmentFace = new FragmentFace();
			transaction.replace(R.id.FrameLayout_faceContent, fragmentFace);
		} else {
			fragmentGifGrid = new FragmentGifGrid();
			fragmentGifGrid.setGifKey(i);
			transaction.replace(R.id.FrameLayout_faceContent, fragmentGifGrid);
		}
		transaction.commit();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean r=false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_DOWN))
		{
			// With the face panel open, back only closes the panel, and r stays false. Every other
			// key or state gets the default handling.
			if(mIsFaceShow){
				mIsFaceShow=false;
				mFaceRoot.setVisibility(View.GONE);
				btn_switchFace.setBackgroundResource(R.drawable.selector_btn_swtichface);;
			}else{
				r=super.onKeyDown(keyCode, event);
			}
		}else{
			r=super.onKeyDown(keyCode, event);
		}
		return r;
	}
	/**
	 * Caches the item_reply child views on each recycled row.
	 */
	private static class ViewHolderReply {
		ImageView img_head_item;
		ImageView img_head_sex;
		Button btn_photo_item;
		TextView textView_name_item;
		TextView textView_reply_item;
		TextView textView_datetime_item;
	}

	private static class ViewHolder {
		ImageView imgHolder;
	}
	protected class replyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private JsonArray jsary;
		private Context ctx;

		public replyAdapter(Context context, JsonArray jay) {
			mInflater = LayoutInflater.from(context);
			this.jsary = jay;
			this.ctx = context;
		}

		@Override
		public int getCount() {
			// An empty array reports one row, so getView can show the hint text instead of a blank
			// list.
			return jsary.size() == 0 ? 1 : jsary.size();
		}

		@Override
		public Object getItem(int position) {
			return jsary.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The hint row is a new TextView filling the list and is not reused from convertView.
			if (jsary.size() == 0) {
				TextView tv = new TextView(ActivityCircleComment.this);
				tv.setHint("期待您的回复哦");
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
				tv.setLayoutParams(params);
				tv.setGravity(Gravity.CENTER);
				convertView = tv;
				return convertView;
			}

			JsonObject obj = jsary.get(position).getAsJsonObject();
			ViewHolderReply holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_reply, null);
				holder = new ViewHolderReply();
				holder.img_head_item = (ImageView) convertView.findViewById(R.id.item_n_photo);
				holder.img_head_sex = (ImageView) convertView.findViewById(R.id.item_n_sex);
				holder.btn_photo_item = (Button) convertView.findViewById(R.id.btn_photo_item);
				holder.textView_name_item = (TextView) convertView.findViewById(R.id.txt_reply_username);
				holder.textView_datetime_item = (TextView) convertView.findViewById(R.id.item_n_time);
				holder.textView_reply_item = (TextView) convertView.findViewById(R.id.item_n_content);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolderReply) convertView.getTag();
			}
			
			// A null phosmall leaves only the base URL, so the loader falls back to the default
			// avatar.
			imageLoader.displayImage(str_server
					+ (obj.get("phosmall").isJsonNull() ? "" : obj.get("phosmall").getAsString()),
					holder.img_head_item, options_head);
			holder.textView_name_item.setText(obj.get("username").getAsString());

			CharSequence fcontent = MyTools.convertNormalStringToSpannableString(ctx, obj.get("fcontent").isJsonNull() ? "" : obj.get("fcontent").getAsString(), true);
			holder.textView_reply_item.setText(fcontent);
			String dt = MyTools.beautifulDateTime(obj.get("fpubtime").getAsString());
			holder.textView_datetime_item.setText(dt);
			holder.btn_photo_item.setTag(obj.get("uid").getAsString());
			holder.btn_photo_item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					String s_uid = v.getTag().toString();
					Intent intent = new Intent();
					// Tapping your own avatar opens ActivityCenterMine. Any other uid opens
					// ActivityCenterOthers with that uid as an extra.
					if (TextUtils.equals(s_uid, UID)) {
						intent.setClass(ActivityCircleComment.this, ActivityCenterMine.class);
					} else {
						intent.setClass(ActivityCircleComment.this, ActivityCenterOthers.class);
						Bundle theUID = new Bundle();
						theUID.putString("uid", v.getTag().toString());
						intent.putExtras(theUID);
					}
					startActivity(intent);
				}
			});
			String str_n_sex = obj.get("usex").getAsString();
			try {
				Integer.valueOf(str_n_sex);
			} catch (Exception e) {

			}
			return convertView;
		}

	}
	/**
	 * A long press offers one menu item. Choosing index 0 copies the pressed TextView's text to
	 * the clipboard as plain text.
	 */
	private View.OnLongClickListener txtLongClick = new View.OnLongClickListener() {
		private String[] str_menu = { "复制到剪贴板" };

		@Override
		public boolean onLongClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCircleComment.this);
			builder.setIcon(null);
			builder.setTitle(null);
			builder.setItems(str_menu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						ClipData clip = ClipData.newPlainText("问学友", ((TextView) v).getText().toString());
						ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						cmb.setPrimaryClip(clip);
						break;
					}
				}
			});
			builder.show();
			return true;
		}
	};

	/**
	 * Uses the same routing as the reply avatar: your own uid goes to the mine screen, and others
	 * go to the other-user screen with a "uid" extra.
	 */
	private View.OnClickListener getInfoClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String s_uid = v.getTag().toString();
			Intent intent = new Intent();
			if (TextUtils.equals(s_uid, UID)) {
				intent.setClass(ActivityCircleComment.this, ActivityCenterMine.class);
			} else {
				intent.setClass(ActivityCircleComment.this, ActivityCenterOthers.class);
				Bundle theUID = new Bundle();
				theUID.putString("uid", v.getTag().toString());
				intent.putExtras(theUID);
			}
			startActivity(intent);
		}
	};
	// 播放语音
	private boolean isplay;
	private View.OnClickListener itemPlayVoice = new View.OnClickListener() {
		// 播放语音
		@Override
		public void onClick(View v) {
			String filesrc = ((JsonObject) v.getTag()).get("filesrc").getAsString();
			// The local name is the MD5 of filesrc plus ".amr", prefixed with UID and "_". For
			// example, UID "7" gives voiceDir/7_<md5>.amr. A cached file plays at once; otherwise
			// it is downloaded first and played from handler5.
			String str_voice_fileName = MyTools.stringToMD5(filesrc) + ".amr";
			final String str_localFile = MainApplication.getInstance().getAppVoiceDirectory() + "/" + UID + "_" + str_voice_fileName;
			File voiceFile = new File(str_localFile);
			if (voiceFile.exists()) {
				Handler handler5 = null;
				MyTools.getInstance().playMusic(str_localFile,handler5);
			} else {
				// 网络获取加播放
				Handler handler5 = new Handler() {
					@Override
					public void handleMessage(android.os.Message msg) {
						MyTools.getInstance().playMusic(str_localFile,null);
					}
				};
				MyTools.getInstance().downLoadFileByFilePath2(filesrc, 1,str_localFile, handler5);
			}
		}
	};
	
	/**
	 * Created on the activity's thread, so onRefreshComplete runs on that thread's looper.
	 */
	Handler handler2 = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			pull_list.onRefreshComplete();
		}
	};
	

	
	@Override
	public void onDestroy() {
		// Stops any clip and resets the flag before the activity goes away, so playback does not
		// continue afterwards.
		isplay = false;
		MyTools.getInstance().playStop2();
		responseHandler1 = null;
		this.imageLoader.clearMemoryCache();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.btn_back:
			intent = new Intent();
			// Back returns result code 0 with delete_success "2000". A successful delete returns
			// "1000", so the caller can tell the two apart.
			intent.putExtra("delete_success", "2000");
			setResult(0,intent);
			this.finish();
			break;
		case R.id.btn_edit:
			// The delete popup slides up at the bottom of rl_body.
			edit_popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.btn_cancle:
			edit_popup.dismiss();
			break;

		case R.id.btn_delete:
			deleteData();

		default:
			break;
		}
	}
	private void deleteData() {
		// Builds {"validator":{uid,uname,pwd,uguid},"body":{"nid":NID}}, which Gson serializes and
		// which is posted as the "args" form field.
		Map<String, Object> body = new HashMap<String, Object>();
		Map<String, Object> validator = new HashMap<String, Object>();
		Map<String, Object> args = new HashMap<String, Object>();
		body.put("nid", NID);
		validator.put("uid", UID);
		validator.put("uname", UNAME);
		validator.put("pwd", PWD);
		validator.put("uguid", UGUID);
		args.put("validator", validator);
		args.put("body", body);
		Gson gson = new Gson();
		String s = gson.toJson(args);
		L.d(gson.toJson(body));
		requestNetworkDeleteQuestion(s);
		
	}
	/**
	 * 请求服务器执行网络请求
	 */
	private void requestNetworkDeleteQuestion(String args) {
		// The waiting dialog shown here is hidden in both callbacks of responseHandler.
		this.watingDialog.show();
		String str_url = str_server + "miniblog/removeBlog.php";
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", args);
		client.post(str_url, params, responseHandler);
	}

	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			watingDialog.hide();
			String str_jsonReturn;
			try {
				// The body is decoded as UTF-8 and parsed. Malformed JSON, or JSON that is not an
				// object, throws and goes to requestError with replyError.
				str_jsonReturn = new String(responseBody, "UTF-8");
				L.i(str_jsonReturn);
				JsonParser parser = new JsonParser();
				JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				L.i(jsObj.toString());
				deleteQuestionSuccess(jsObj);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				requestError(R.string.replyError);
			} catch (JsonParseException | IllegalStateException e) {
				e.printStackTrace();
				requestError(R.string.replyError);
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			watingDialog.hide();
			// A failed HTTP request goes to requestError with the server error string.
			requestError(R.string.desc_server_error);
		}

	};
	private void deleteQuestionSuccess(JsonObject jsObj) {
		L.i(TAG, jsObj.toString());
		// For state "200", the server's desc is shown and the activity finishes with "1000".
		// Otherwise a failure toast is shown and it finishes without setting a result.
		if (jsObj.get("state").getAsString().equals("200")) {
			Toast.makeText(this, jsObj.get("desc").getAsString(), Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
			intent.putExtra("delete_success", "1000");
			setResult(0,intent);
			this.finish();
		} else {
			Toast.makeText(this, "删除失败", Toast.LENGTH_LONG).show();
			this.finish();
		}
	}
	/**
	 * A grid adapter for post pictures. It sets the same click tags as the header images, so taps
	 * open the same viewer.
	 */
	public class Gv_ask_pictureAdapter extends BaseAdapter {
		private LayoutInflater mInflater = LayoutInflater
				.from(ActivityCircleComment.this);

		private JsonArray jsonArray ;

		public Gv_ask_pictureAdapter(JsonArray ary) {
			this.jsonArray = ary;
		}

		@Override
		public int getCount() {

			return jsonArray.size();
		}

		@Override
		public Object getItem(int position) {

			return jsonArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Counts the getView calls that reach image binding, for the log line below.
		 */
		int i = 0;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;

			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.item_ask_picture, null);

				viewHolder.imgHolder = (ImageView) convertView.findViewById(R.id.item_ask_picture);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				//如果组件正在测量，不做具体操作，直接返回
	            if (parent instanceof MyGridView
	                    && ((MyGridView) parent).isOnMeasure()) {
	                return convertView;
	            }
			}
			// The image and its tags are rebound on each pass, because the view may be recycled
			// from another position.
			imageLoader.displayImage(str_server+ jsonArray.get(position).getAsJsonObject().get("filesrc").getAsString(),
					viewHolder.imgHolder, options2);
			viewHolder.imgHolder.setTag(R.id.tag_first, jsonArray.toString());
			viewHolder.imgHolder.setTag(R.id.tag_second, position);
			viewHolder
					.imgHolder.setOnClickListener(onclick_pic);
			i++;
			System.out.println("i++++++++++++++++++++++++++0::" + i);
			return convertView;
		}
	}

}
