/*
 * Shows one question the user has answered, with a header for the asker, text, pictures, tags and
 * voice clip, and the list of answers below it. The load comes from getData in the parent class,
 * which calls back requestFinish or requestError; a pull-down calls getData again, and handler2
 * stops the pull indicator after either callback. requestFinish stores the question in
 * obj_question and only then makes rl_answer clickable. That clickable area, and a tap on the
 * user's own answer, run addToDbQuestion, which reads obj_question. If the local question table
 * has no rows for the question, it inserts the question's text, pictures and voice as chat
 * messages, then opens the answer chat. The edit button opens a bottom popup whose delete path
 * confirms, POSTs the deletion and finishes the activity.
 */
package myanswer;

import activityViewPager.ActivityViewPager;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import answer.chat.ActivityChatAnswer;

import app.MainApplication;

import chat.FragmentFace;
import chat.FragmentGifGrid;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import db.ChatProvider;

import delegate.FragmentFaceDelegate;

import entity.EntityMsgImageQuestion;
import entity.EntityMsgTextQuestion;
import entity.EntityMsgVoiceQuestion;
import entity.UserFriend;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

import dallazo.ActivityDallaZoChat;

import personalCenter.ActivityCenterMine;
import personalCenter.ActivityCenterOthers;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;

/**
 * 我的回答----聊天页面
 */
public class ActivityMyAnswerReply extends ActivityMyAnswerReplyGetData implements FragmentFaceDelegate, OnTouchListener, OnClickListener,
        OnItemClickListener {

    /**
     * Launching intent, kept from getParameter; only its "qtid" extra is read.
     */
    private Intent initIntent;

    /**
     * Anchor for showing edit_popup at the bottom of the screen; showAtLocation takes its window
     * from this view.
     */
    private View parent;

    /**
     * Used once, to size edit_popup to 30% of the display height.
     */
    private WindowManager wm;

    private final String TAG = "ActivityAnswerReply";

    private FragmentManager fragmentManager;
    private InputMethodManager mInputMethodManager;

    private Button btn_back, btn_edit, btn_cancle, btn_delete;

    /**
     * Holds the parent's aDrawable animation; both requestFinish and requestError hide it and stop
     * the animation.
     */
    private ImageView img_progressBar;

    /**
     * Bottom popup built from delete_view; btn_edit opens it, and btn_cancle, a tap outside it or
     * a back press closes it.
     */
    private PopupWindow edit_popup;

    /**
     * Entry to the answer chat. It stays non-clickable until a load succeeds, so addToDbQuestion
     * cannot run while obj_question is still null.
     */
    private RelativeLayout rl_answer;

    /**
     * Header inflated from item_answer_head and put above the answer rows; requestFinish fills its
     * child views on each successful load.
     */
    private LinearLayout rl_head;

    /**
     * Body of the last successful response; replaced on every load.
     */
    private JsonObject obj = null;

    /**
     * Adapter rebuilt from answerList on every successful load, never updated in place.
     */
    private replyAdapter replydpt = null;

    /**
     * Avatar options: stretched to the view and drawn through RoundedBitmapDisplayer(500), which
     * rounds them into circles at normal avatar sizes.
     */
    private DisplayImageOptions options_head;
    /**
     * Options for question thumbnails: power-of-two downsampling, with a placeholder drawable for
     * loading, empty URI and failure.
     */
    private DisplayImageOptions options;

    private ImageLoader imageLoader;// 图片加载类

    /**
     * Header views; iv_voice carries the tags that onclick_voice reads.
     */
    private ImageView iv_head, iv_head_sex, iv_time, iv_voice, iv_voice_play;
    private Button btn_head;
    private TextView tv_nameofask, tv_time, tv_contentofask, tv_voice_length, tv_num_answer;
    /**
     * ll_picture_1 gets the thumbnail ImageViews and ll_tag gets the tag views; both are emptied
     * before they are refilled.
     */
    private LinearLayout ll_picture_all, ll_picture_1, ll_picture_2, ll_picture_3, ll_tag;

    /**
     * Shown only when the question's qtVoice is not JSON null.
     */
    private RelativeLayout rl_voice;// 语音的点击图

    /** 问题 */
    private String NID = "";

    /**
     * Answer list with pull-down refresh; handler2 ends the refresh animation.
     */
    private PullToRefreshListView pull_list;

    /**
     * Content of edit_popup, holding btn_delete and btn_cancle.
     */
    private View delete_view;

    /**** 表情、动态表情 ****/
    private LinearLayout mFaceRoot;
    /**
     * Face fragments swapped into FrameLayout_faceContent by setTabSelection.
     */
    private FragmentFace fragmentFace;
    private FragmentGifGrid fragmentGifGrid;
    // 表情面板是否显示
    private boolean mIsFaceShow = false;

    /**
     * A pull-down reloads the whole question and its answer list. A pull-up does nothing.
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> onRefresh = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // requestFinish or requestError then posts to handler2, which ends this refresh.
            getData(NID);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        }

    };

    /**
     * Opens the image pager. tag_first holds the whole picture array as a JSON string and
     * tag_second holds the tapped index as an Integer, set by showPicture or
     * Gv_ask_pictureAdapter. Tapping the third thumbnail sends position 2 with the full array.
     */
    private OnClickListener onclick_pic = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ActivityMyAnswerReply.this, ActivityViewPager.class);
            intent.putExtra("images", v.getTag(R.id.tag_first).toString());
            // The Integer tag goes through toString and back through parseInt, so the tag must
            // hold a plain integer.
            intent.putExtra("position", Integer.parseInt(v.getTag(R.id.tag_second)
                    .toString()));
            startActivity(intent);
        }
    };

    /**
     * Copied into playPositon when header playback starts, and stored as tag_third on iv_voice.
     */
    private String position;
    /**
     * "-1" means nothing is playing; hhh sets it back when playMusic2 reports back.
     */
    private String playPositon = "-1";
    /**
     * Play/stop toggle for the header voice; a second tap on a playing clip stops it, and onStop
     * clears it.
     */
    private boolean isplay;

    /**
     * Plays the question's voice. tag_first is the icon for playMusic2 to animate and tag_second
     * is the attuid, used directly as the local file name: attuid "a1" maps to the voice directory
     * plus "/a1". A cached file is toggled between play and stop; a missing file is downloaded,
     * then played.
     */
    private OnClickListener onclick_voice = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final String voice = v.getTag(R.id.tag_second).toString();

            final ImageView img = (ImageView) v.getTag(R.id.tag_first);
            final String str_localFile = MainApplication.getInstance()
                    .getAppVoiceDirectory()
                    + "/"
                    + voice;

            // Passed to playMusic2; any message on it clears the playing state, so the next tap
            // starts playback again.
            final Handler hhh = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    playPositon = "-1";
                    isplay = false;
                }
            };

            File voiceFile = new File(str_localFile);
            if (voiceFile.exists()) {

                playPositon = position;

                // The toggle only checks isplay, not which clip is playing.
                if (!isplay) {
                    isplay = true;
                    MyTools.getInstance().playMusic2(str_localFile, "1", img, hhh);
                } else {
                    isplay = false;
                    MyTools.getInstance().playStop2();
                }

            } else {
                // Runs after the download finishes and starts playback straight away, setting
                // isplay so that the next tap stops it.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        playPositon = position;
                        isplay = true;
                        MyTools.getInstance().playMusic2(str_localFile, "1", img, hhh);
                    }
                };
                // Only the relative download path with the attuid query goes to
                // downLoadFileByFilePath2; the local target is str_localFile.
                String filesrc = "download.php?attuid=" + voice;
                MyTools.getInstance().downLoadFileByFilePath2(filesrc, 1, str_localFile,
                        handler);
            }
        }
    };

    /**
     * Long-press menu with a single entry that copies the long-pressed TextView's text as plain
     * text. Returning true consumes the long press, so no click fires after it.
     */
    private OnLongClickListener txtLongClick = new OnLongClickListener() {
        private String[] str_menu = {"复制到剪贴板"};

        @Override
        public boolean onLongClick(final View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    ActivityMyAnswerReply.this);
            builder.setIcon(null);
            builder.setTitle(null);
            builder.setItems(str_menu, new DialogInterface.OnClickListener() {

                @SuppressWarnings("deprecation")
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 is the only menu entry; any other index does nothing.
                    switch (which) {

                        case 0:
                            ClipData clip = ClipData.newPlainText("问学友",
                                    ((TextView) v).getText().toString());
                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setPrimaryClip(clip);
                            break;

                        default:
                            break;
                    }
                }
            });
            builder.show();
            return true;
        }
    };

    /**
     * The tag holds a uid. The current user's own uid opens ActivityCenterMine with no extras; any
     * other uid opens ActivityCenterOthers with that uid under "uid".
     */
    private OnClickListener getInfoClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String s_uid = v.getTag().toString();
            Intent intent = new Intent();
            if (TextUtils.equals(s_uid, UID)) {
                intent.setClass(ActivityMyAnswerReply.this, ActivityCenterMine.class);
            } else {
                intent.setClass(ActivityMyAnswerReply.this, ActivityCenterOthers.class);
                Bundle theUID = new Bundle();
                theUID.putString("uid", v.getTag().toString());
                intent.putExtras(theUID);
            }
            startActivity(intent);
        }
    };

    /**
     * Plays a voice from the tagged JsonObject's "filesrc". The cache file is UID + "_" +
     * MD5(filesrc) + ".amr" in the voice directory, so with UID "7" one source maps to
     * "7_<md5>.amr" for each user. A missing file is downloaded from filesrc, then played.
     */
    private OnClickListener itemPlayVoice = new OnClickListener() {

        @Override
        public void onClick(View v) {

            final String filesrc = ((JsonObject) v.getTag()).get("filesrc")
                    .getAsString();

            final String str_voice_fileName = MyTools.stringToMD5(filesrc) + ".amr";
            final String str_localFile = MainApplication.getInstance()
                    .getAppVoiceDirectory()
                    + "/" + UID + "_" + str_voice_fileName;

            File voiceFile = new File(str_localFile);
            if (voiceFile.exists()) {
                MyTools.getInstance().playMusic(str_localFile, null);
            } else {
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        MyTools.getInstance().playMusic(str_localFile, null);
                    }
                };
                MyTools.getInstance().downLoadFileByFilePath2(filesrc, 1, str_localFile,
                        handler);
            }
        }
    };

    /**
     * Posted 500 ms after every load result, success or failure, to end the pull-to-refresh
     * animation; the message content is ignored.
     */
    Handler handler2 = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);

            pull_list.onRefreshComplete();
        }
    };

    /**
     * Always opens ActivityCenterOthers with the tagged uid, even when that uid is the current
     * user's; getInfoClick is the version that checks.
     */
    private OnClickListener onclick_name = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String str_uid = v.getTag().toString();
            Intent intent = new Intent();
            intent.setClass(ActivityMyAnswerReply.this, ActivityCenterOthers.class);
            Bundle theUID = new Bundle();
            theUID.putString("uid", str_uid);
            intent.putExtras(theUID);
            startActivity(intent);
        }
    };

    /**
     * Called by the parent after a reply is sent: hides the keyboard, then reloads so that the new
     * reply appears in the list.
     */
    @Override
    protected void sendReplySuccess(JsonObject obj) {
        hiddenKey();
        getData(NID);
    }

    /**
     * The order matters. mContentResolver must be set before any insert, getParameter before the
     * loads, and initComp must create fragmentManager before setTabSelection uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myanswer_reply);

        mContentResolver = getContentResolver();

        // Reads qtid into str_qtid, which deleteData later sends as qtID.
        getParameter();// 获取参数

        initComp();

        initData();

        // Puts the static face grid ("0") into the face panel at start.
        setTabSelection("0");
    }

    /**
     * Reads the question id; a missing extra leaves str_qtid null.
     */
    private void getParameter() {
        initIntent = getIntent();
        str_qtid = initIntent.getStringExtra("qtid");
    }

    /**
     * Builds the image options, the header, the list wiring and the delete popup. It only sets
     * views up; no data is loaded here.
     */
    private void initComp() {
        imageLoader = ImageLoader.getInstance();// 获取图片加载实例

        // 头像图片加载设置
        options_head = new DisplayImageOptions.Builder()//
                .bitmapConfig(Bitmap.Config.RGB_565)//
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)//
                .showImageOnLoading(R.drawable.defaultman)// 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.defaultman)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.defaultman)// 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .displayer(new RoundedBitmapDisplayer(500))// 设置成圆角图片
                .build();// 构建完成

        // 图片加载设置
        options = new DisplayImageOptions.Builder()//
                .bitmapConfig(Bitmap.Config.RGB_565)//
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)//
                .showImageOnLoading(R.drawable.img_moutain_150)// 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.img_moutain_150)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.img_moutain_150)// 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .build();// 构建完成

        // 头部
        rl_head = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.item_answer_head, null);
        rl_answer = (RelativeLayout) findViewById(R.id.rl_answer);
        rl_answer.setOnClickListener(this);
        // Must come after setOnClickListener, which makes the view clickable again; requestFinish
        // enables it after a successful load.
        rl_answer.setClickable(false);
        btn_back = (Button) findViewById(R.id.btn_back);
        pull_list = (PullToRefreshListView) findViewById(R.id.pull_list);

        // The header goes into the list before any adapter is set; it is added with null data and
        // a false flag.
        pull_list.xxxAddHeadView(rl_head, null, false);
        // Starts with no adapter; requestFinish sets the real one.
        pull_list.setAdapter(null);
        pull_list.setOnRefreshListener(onRefresh);
        pull_list.setOnItemClickListener(this);

        // Face panel root; onKeyDown hides it on back while mIsFaceShow is true.
        mFaceRoot = (LinearLayout) findViewById(R.id.face_ll);

        // 头部
        iv_head = (ImageView) rl_head.findViewById(R.id.iv_head);
        iv_head_sex = (ImageView) rl_head.findViewById(R.id.iv_head_sex);
        iv_time = (ImageView) rl_head.findViewById(R.id.iv_time);
        btn_head = (Button) rl_head.findViewById(R.id.btn_head);
        tv_nameofask = (TextView) rl_head.findViewById(R.id.tv_nameofask);
        tv_time = (TextView) rl_head.findViewById(R.id.tv_time);
        tv_contentofask = (TextView) rl_head.findViewById(R.id.tv_contentofask);
        tv_voice_length = (TextView) rl_head.findViewById(R.id.tv_voice_length);

        ll_picture_all = (LinearLayout) rl_head.findViewById(R.id.ll_picture_all);
        ll_picture_1 = (LinearLayout) rl_head.findViewById(R.id.ll_picture_1);
        ll_picture_2 = (LinearLayout) rl_head.findViewById(R.id.ll_picture_2);
        ll_picture_3 = (LinearLayout) rl_head.findViewById(R.id.ll_picture_3);
        ll_tag = (LinearLayout) rl_head.findViewById(R.id.ll_tag);

        rl_voice = (RelativeLayout) rl_head
                .findViewById(R.id.rl_voice);

        iv_voice = (ImageView) rl_head
                .findViewById(R.id.iv_voice);

        iv_voice_play = (ImageView) rl_head
                .findViewById(R.id.iv_voice_play);

        tv_num_answer = (TextView) rl_head.findViewById(R.id.tv_num_answer);

        img_progressBar = (ImageView) findViewById(R.id.img_progressBar);

        // Input method manager kept in a field; keyboard hiding goes through hiddenKey.
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        fragmentManager = getSupportFragmentManager();

        btn_back.setOnClickListener(this);

        btn_edit = (Button) findViewById(R.id.btn_edit);
        btn_edit.setOnClickListener(this);

        // Layout填充器
        parent = findViewById(R.id.rl_body);
        LayoutInflater layoutInflater = getLayoutInflater();
        // Popup content inflated once and reused for every showing.
        delete_view = LayoutInflater.from(this).inflate(
                R.layout.view_delete_question, null);
        btn_delete = (Button) delete_view.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);
        btn_cancle = (Button) delete_view.findViewById(R.id.btn_cancle);
        btn_cancle.setOnClickListener(this);

        wm = getWindowManager();
        // 创建PopupWindow对象，其中：
        // 第一个参数是用于PopupWindow中的View，第二个参数是PopupWindow的宽，第三个参数是PopupWindow的高
        edit_popup = new PopupWindow(delete_view, ViewGroup.LayoutParams.MATCH_PARENT,
                wm.getDefaultDisplay().getHeight() * 30 / 100);
        // 设置PopupWindow的动画
        edit_popup.setAnimationStyle(R.style.sex_animation);
        // 设置PopupWindow可获得焦点
        edit_popup.setFocusable(true);
        // 设置PopupWindow可点击屏幕其他地方消失
        edit_popup.setOutsideTouchable(true);
        // 必须要给调用setOutsideTouchable(true)的pop设置背景才能点击外部会消失。
        edit_popup.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Registers this activity with the application through setHiChat and starts the first load.
     */
    private void initData() {
        img_progressBar.setImageDrawable(aDrawable);
        MainApplication.getInstance().setHiChat(this);
        getData(NID);
    }

    /**
     * Shows the progress image and starts its frame animation; hiddenImgProgressBar undoes both.
     */
    private void showImgProgressBar() {
        img_progressBar.setVisibility(View.VISIBLE);
        aDrawable.start();
    }

    private void hiddenImgProgressBar() {
        img_progressBar.setVisibility(View.GONE);
        aDrawable.stop();
    }

    /**
     * Face picks are ignored; nothing on this screen takes typed input from the face panel.
     */
    @Override
    public void ReceiveFaceEvent(SpannableString args) {
    }

    @Override
    public void DeleteFaceEvent() {
    }


    /**
     * Returns false so that touches reach the view's own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
        }
        return false;
    }

    // 获取问题及它的评论
    @Override
    protected void requestFinish(JsonObject jsonObjectReturn) {

        hiddenImgProgressBar();

        // Posted before the state check so that a failed load also ends the pull-down animation.
        handler2.sendEmptyMessageDelayed(1, 500);
        if (!jsonObjectReturn.get("state").getAsString().equals("200")) {
            Toast.makeText(this, "获取问题回答聊天失败", Toast.LENGTH_LONG).show();
            return;
        }
        // From here obj_question is set, so addToDbQuestion can run safely.
        rl_answer.setClickable(true);

        L.i(TAG, jsonObjectReturn.toString());
        obj = jsonObjectReturn.getAsJsonObject("body");
        obj_question = jsonObjectReturn.getAsJsonObject("body").get("question")
                .getAsJsonObject();

        String str_uid = obj_question.get("uid").getAsString();

        // A JSON-null username is shown as empty; the uid tag drives onclick_name.
        tv_nameofask.setText(obj_question.get("username").isJsonNull() ? "" : obj_question
                .get("username").getAsString());
        tv_nameofask.setTag(str_uid);
        tv_nameofask.setOnClickListener(onclick_name);

        String content = obj_question.get("qtContent").getAsString();
        // Whitespace-only text hides the text view entirely.
        if (!TextUtils.isEmpty(content.toString().trim())) {
            tv_contentofask.setVisibility(View.VISIBLE);
            tv_contentofask.setOnLongClickListener(txtLongClick);
            // With content "如何学习", the text is "问：如何学习"; the span covers characters 0 and 1, so
            // only the "问：" prefix is blue.
            SpannableStringBuilder builder = new SpannableStringBuilder("问：" + content);
            ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);
            builder.setSpan(blueSpan, 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tv_contentofask.setText(builder);
        } else {
            tv_contentofask.setVisibility(View.GONE);
        }

        tv_time.setText(MyTools.beautifulDateTime(obj_question.get("qtDatetime")
                .getAsString()));
        iv_time.setVisibility(View.VISIBLE);
        // The count sits in qtAnswer.qtAnswer; a value of "3" reads "3人回答".
        tv_num_answer.setText(obj_question.get("qtAnswer").getAsJsonObject()
                .get("qtAnswer").getAsString()
                + "人回答");

        imageLoader.displayImage(str_server
                + obj_question.get("uhead").getAsString(), iv_head, options_head);

        // showPicture assumes qtImgList is an array; it is not checked for JSON null the way
        // qtTags is.
        JsonArray jaryPic = obj_question.get("qtImgList").getAsJsonArray();// 图片列表
        showPicture(jaryPic);

        JsonArray jaryTag = null;
        // JSON-null tags become a Java null, which showTag treats as "no tags" and uses to clear
        // ll_tag.
        if (obj_question.get("qtTags").isJsonNull()) {
            jaryTag = null;
        } else {
            jaryTag = obj_question.get("qtTags").getAsJsonArray();
        }
        showTag(jaryTag);

        // Sex code 1 gets the boy icon; 2 and every other value get the girl icon.
        int sex = obj_question.get("usex").getAsInt();// 性别(1=男，2=女)
        switch (sex) {

            case 1:// 男
                iv_head_sex.setBackgroundResource(R.drawable.icon_boy_index);
                break;

            case 2:// 女
                iv_head_sex.setBackgroundResource(R.drawable.icon_girl_index);
                break;

            default:// 默认
                iv_head_sex.setBackgroundResource(R.drawable.icon_girl_index);
                break;

        }

        if (!obj_question.get("qtVoice").isJsonNull()) {
            rl_voice.setVisibility(View.VISIBLE);

            JsonObject obj_voice = obj_question.get("qtVoice").getAsJsonObject();
            // A null length is shown as "0"; otherwise the server's text is shown as is.
            String s = obj_voice.get("videolong").isJsonNull() ? "0" : obj_voice.get(
                    "videolong").getAsString();
            String strAttuid = obj_voice.get("attuid").getAsString();

            tv_voice_length.setText(s);
            // 播放语音

            L.d("播放的位置", playPositon);
            // The icon takes the voice animation drawable that playMusic2 is given through
            // tag_first.
            iv_voice_play.setBackgroundResource(R.drawable.animation_voice_index);
            iv_voice_play.getBackground();

            // These tags are what onclick_voice reads: tag_first is the icon and tag_second the
            // attuid file name.
            iv_voice.setTag(R.id.tag_first, iv_voice_play);
            iv_voice.setTag(R.id.tag_second, strAttuid);
            iv_voice.setTag(R.id.tag_third, position);

            iv_voice.setVisibility(View.VISIBLE);
            iv_voice.setOnClickListener(onclick_voice);

        } else {
            rl_voice.setVisibility(View.GONE);
        }

        obj_question.get("qtID").getAsString();

        System.out.println("获取回答列表");
        if (TextUtils.equals(jsonObjectReturn.get("state").getAsString(), "200")) {
            final JsonArray jsary = jsonObjectReturn.getAsJsonObject("body")
                    .getAsJsonArray("answerList");
            // A new adapter is built on every load. An empty answerList still gives one hint row.
            replydpt = new replyAdapter(ActivityMyAnswerReply.this, jsary);
            // The "no answers" row has no JSON behind it, so it takes no clicks.
            pull_list.setOnItemClickListener(jsary.size() == 0 ? null : this);
            pull_list.setAdapter(replydpt);
            replydpt.notifyDataSetChanged();
        }

    }

    // 显示图片
    private void showPicture(JsonArray imgArray) {
        ll_picture_1.removeAllViews();
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();// 屏幕宽度

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, screenWidth / 3, 1.0f);
        params.setMargins(5, 5, 5, 5);
        ImageView iv;

        if (imgArray.size() > 0) {
            ll_picture_all.setVisibility(View.VISIBLE);

            if (imgArray.size() < 4) {
                ll_picture_1.setVisibility(View.VISIBLE);
                for (int i = 0; i < imgArray.size(); i++) {
                    iv = new ImageView(this);

                    // The middle thumbnail (index 1) has no side margins, while its neighbours
                    // have 5 px on all sides.
                    if (i == 1) {
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                                0, screenWidth / 3, 1.0f);
                        params2.setMargins(0, 5, 0, 5);
                        iv.setLayoutParams(params2);
                    } else {
                        iv.setLayoutParams(params);
                    }

                    ll_picture_1.addView(iv);
                    imageLoader.displayImage(str_server
                            + imgArray.get(i).getAsJsonObject().get("phosmall")
                            .getAsString(), iv, options);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Same tag layout as Gv_ask_pictureAdapter, so onclick_pic gets the full array
                    // and this index.
                    iv.setTag(R.id.tag_first, imgArray.toString());
                    iv.setTag(R.id.tag_second, i);
                    iv.setOnClickListener(onclick_pic);
                }
            }
        }
    }

    // 显示标签
    private void showTag(JsonArray tagArray) {

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        float density = metric.density;

        LayoutInflater mInflater = LayoutInflater.from(this);
        // Cleared first so that reloads do not stack tags; a null or empty array leaves the row
        // empty.
        ll_tag.removeAllViews();

        if (tagArray != null && tagArray.size() > 0) {
            int size = tagArray.size();
            for (int i = 0; i < size; i++) {

                View tag = mInflater.inflate(R.layout.item_tag_question, null);
                TextView item_tv_ask_tag = (TextView) tag
                        .findViewById(R.id.item_tv_ask_tag);

                item_tv_ask_tag.setBackgroundResource(R.drawable.shape_index_tag);
                android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                        0, (int) (16 * density), 1.0f);

                tag.setLayoutParams(params);
                item_tv_ask_tag.setText(tagArray.get(i).getAsJsonObject().get("tagname")
                        .getAsString());

                ll_tag.addView(tag);

                if (tagArray.get(i).getAsJsonObject().get("tagname").getAsString()
                        .length() > 4) {
                    item_tv_ask_tag.setTextSize(8f);
                }
            }
        }
    }

    /**
     * Sets the window's soft input mode to always hidden instead of asking the input method
     * manager directly.
     */
    private void hiddenKey() {
        getWindow().setSoftInputMode(

        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /* 选中的fragment */
    // 设置面板图片切换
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

    /**
     * Back with the face panel open only hides the panel. super is skipped on key down, so the
     * later key up does not reach onBackPressed and the activity stays open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean b = false;

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (mIsFaceShow) {
                mIsFaceShow = false;
                mFaceRoot.setVisibility(View.GONE);
                b = false;
            } else {
                b = super.onKeyDown(keyCode, event);
            }
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    /**
     * Load failure: hides the progress image and ends the pull refresh; the message id is not
     * shown here.
     */
    @Override
    protected void requestError(int message) {
        hiddenImgProgressBar();

        handler2.sendEmptyMessageDelayed(1, 500);
    }

    // ************************************答案适配器************************************************
    protected class replyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private JsonArray jsary;
        private Context ctx;

        public replyAdapter(Context context, JsonArray jay) {
            mInflater = LayoutInflater.from(context);
            jsary = jay;
            ctx = context;
        }

        @Override
        public int getCount() {
            // An empty list still has one row: the "no answers" hint.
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

            // The hint row is a plain new TextView with no holder. Only an empty array produces
            // it, and each load builds a new adapter.
            if (jsary.size() == 0) {
                TextView tv = new TextView(ActivityMyAnswerReply.this);
                tv.setHint("还没有人回答哦");
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT);
                tv.setLayoutParams(params);
                tv.setGravity(Gravity.CENTER);
                return tv;
            }

            // Each answer object needs phosmall, username, creationDate, fromusername and usex;
            // body may be JSON null.
            final JsonObject obj = jsary.get(position).getAsJsonObject();
            ViewHolderReply holder;

            // The row is inflated once and its views are cached in the tag; recycled rows reuse
            // the holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_index_answer, null);
                holder = new ViewHolderReply();

                holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                holder.iv_head_sex = (ImageView) convertView
                        .findViewById(R.id.iv_head_sex);

                holder.btn_head = (Button) convertView.findViewById(R.id.btn_head);

                holder.tv_nameofask = (TextView) convertView
                        .findViewById(R.id.tv_nameofask);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tv_answer_content = (TextView) convertView
                        .findViewById(R.id.tv_answer_content);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderReply) convertView.getTag();
            }

            imageLoader.displayImage(
                    str_server + obj.get("phosmall").getAsString(), holder.iv_head,
                    options_head);
            holder.tv_nameofask.setText(obj.get("username").getAsString());

            // A null body becomes empty. The three bracketed placeholders are shown as literal
            // text, and any other text goes through convertNormalStringToSpannableString.
            String body = obj.get("body").isJsonNull() ? "" : obj.get("body").getAsString();
            if (body.equals("[动态表情]")
                    || body.equals("[语音]")
                    || body.equals("[图片]")) {
                holder.tv_answer_content.setText(body);
            } else {
                CharSequence fcontent = MyTools.convertNormalStringToSpannableString(ctx,
                        body,
                        true);
                holder.tv_answer_content.setText(fcontent);
            }

            String dt = MyTools.beautifulDateTime(obj.get("creationDate").getAsString());
            holder.tv_time.setText(dt);

            // The avatar button's tag is fromusername, which the click compares against UID to
            // choose between the user's own center and someone else's.
            holder.btn_head.setTag(obj.get("fromusername").getAsString());
            holder.btn_head.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String s_uid = v.getTag().toString();
                    Intent intent = new Intent();
                    if (TextUtils.equals(s_uid, UID)) {
                        intent.setClass(ActivityMyAnswerReply.this, ActivityCenterMine.class);
                    } else {
                        intent.setClass(ActivityMyAnswerReply.this,
                                ActivityCenterOthers.class);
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

    private static class ViewHolderReply {
        ImageView iv_head, iv_head_sex;
        Button btn_head;
        TextView tv_nameofask, tv_time, tv_answer_content;
    }

    /**
     * Confirm button of the delete dialog; only this path reaches deleteData.
     */
    private DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            deleteData();
        }
    };

    /**
     * Shared click handler for the back button, answer area, edit button and both popup buttons;
     * other ids fall through.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_back:
                finish();
                break;

            case R.id.rl_answer:
                addToDbQuestion();
                break;

            case R.id.btn_edit:
                // Shown at the bottom of rl_body's window; it stays open until cancel, an outside
                // tap or the delete result finishes the activity.
                edit_popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
                break;

            case R.id.btn_cancle:
                edit_popup.dismiss();
                break;

            case R.id.btn_delete:
                deleteQuestion();
                break;

        }
    }

    /**
     * Asks for confirmation first; "no" has no listener and only closes the dialog.
     */
    private void deleteQuestion() {
        new AlertDialog.Builder(this).setTitle(R.string.confirm)
                .setMessage("确定要删除该问题么？")
                .setPositiveButton(R.string.yes, okClick)
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Builds the delete request as JSON; Gson writes the map as one object, for example
     * {"uid":"7","qtID":"42",...}, with credentials from the parent and the question id from the
     * intent.
     */
    private void deleteData() {

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("uid", UID);
        args.put("uname", UNAME);
        args.put("guid", UGUID);
        args.put("steganogram", PWD);
        args.put("qtID", str_qtid);

        Gson gson = new Gson();
        String s = gson.toJson(args);
        L.d(s);

        requestNetworkDeleteQuestion(s);
    }

    /**
     * Shows the waiting dialog, then POSTs the JSON as the single form field "args" to
     * delAskByQTID.php on str_server; the reply goes to responseHandler.
     */
    private void requestNetworkDeleteQuestion(String args) {

        watingDialog.show();

        String str_url = str_server + "delAskByQTID.php";
        AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();

        RequestParams params = new RequestParams();
        params.add("args", args);

        client.post(str_url, params, responseHandler);
    }

    /**
     * Result of the delete POST. Both paths hide the waiting dialog first.
     */
    protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            watingDialog.hide();

            String str_jsonReturn = null;
            // The catch covers only the UTF-8 decoding failure, which goes to requestError with
            // replyError.
            try {
                str_jsonReturn = new String(responseBody, "UTF-8");

                L.i(str_jsonReturn);

                JsonParser parser = new JsonParser();
                JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();

                L.i(jsObj.toString());

                deleteQuestionSuccess(jsObj);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

                requestError(R.string.replyError);
            }
        }

        // Network or HTTP failure: requestError hides the progress image and ends any pull
        // refresh, and the activity stays open.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {

            watingDialog.hide();
            requestError(R.string.desc_server_error);
        }
    };

    /**
     * State "200" shows the server's desc text; any other state shows a generic failure toast. The
     * activity finishes in both cases.
     */
    private void deleteQuestionSuccess(JsonObject jsObj) {
        L.i(TAG, jsObj.toString());
        if (jsObj.get("state").getAsString().equals("200")) {

            Toast.makeText(this, jsObj.get("desc").getAsString(), Toast.LENGTH_LONG)
                    .show();
        } else {
            Toast.makeText(this, "删除失败", Toast.LENGTH_LONG).show();
        }

        finish();
    }

    /**
     * Dismisses the waiting dialog so that it does not outlive the window, frees cached bitmaps,
     * and drops the response handler.
     */
    @Override
    public void onDestroy() {
        watingDialog.dismiss();
        imageLoader.clearMemoryCache();
        responseHandler = null;
        super.onDestroy();
    }

    /**
     * Current question from the last successful load. Both addToDbQuestion and onItemClick read
     * it, and neither can fire before requestFinish sets it.
     */
    private JsonObject obj_question;// 问题对象

    /**
     * Columns for the duplicate check in addToDbQuestion; only the row count of the result is
     * used.
     */
    private static final String[] PROJECTION_FROM = new String[]{
            "_id", "hi_id",
            "name", "body",
            "state", "read_state",
            "download", "times",
            "siID", "uhead",
            "qs_id"};

    /**
     * Set in onCreate; every message insert goes through it.
     */
    private ContentResolver mContentResolver;

    // 添加到数据库
    private void addToDbQuestion() {

        // The selection is built by string concatenation, with the id placed inside single quotes.
        String selection = "qs_id" + "='"
                + obj_question.get("qtID").getAsString() + "'";

        // The query runs off the main thread, and onQueryComplete is delivered on the thread that
        // created the handler, so the startActivity below runs on the UI thread.
        AsyncQueryHandler handler = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

                System.out.println("cursor.getCount()..." + cursor.getCount());

                JsonArray picArray = obj_question.get("qtImgList").getAsJsonArray();
                // The emptiness check is read before close, since the cursor is unusable
                // afterwards.
                boolean isNew = cursor.getCount() == 0;
                cursor.close();
                if (isNew) {
                    if (!obj_question.get("qtContent").getAsString().equals("")) {
                        addMessageText(obj_question);
                    }
                    if (picArray.size() > 0) {
                        for (int i = 0; i < picArray.size(); i++) {
                            addMessageImage(obj_question, picArray.get(i)
                                    .getAsJsonObject());// 添加全部图片
                        }
                    }

                    if (!obj_question.get("qtVoice").isJsonNull()) {
                        JsonObject jobVoice = obj_question.get("qtVoice")
                                .getAsJsonObject();
                        addMessageVoice(obj_question, jobVoice);

                    }

                }

                Intent answerChatIntent = new Intent(ActivityMyAnswerReply.this,
                        ActivityChatAnswer.class);
                answerChatIntent.putExtra("question_id", obj_question.get("qtID")
                        .getAsString());

                UserFriend friend = new UserFriend();
                String str_n_name = obj_question.get("username").isJsonNull() ? ""
                        : obj_question.get("username").getAsString();
                String str_n_photo = obj_question.get("uhead").isJsonNull() ? ""
                        : obj_question.get("uhead").getAsString();
                String str_n_uid = obj_question.get("uid").isJsonNull() ? ""
                        : obj_question.get("uid").getAsString();

                friend.setUfName(str_n_name);
                friend.setUfPhoto(str_n_photo);
                friend.setUfID(str_n_uid);

                // The preview text is the question text, or "[图片]" when there is only a picture,
                // or "[语音]" otherwise.
                if (!obj_question.get("qtContent").getAsString().equals("")) {
                    friend.setQuestion_Content(obj_question.get("qtContent").getAsString());
                } else if (picArray.size() > 0) {
                    friend.setQuestion_Content("[图片]");
                } else {
                    friend.setQuestion_Content("[语音]");
                }

                friend.setQuestion_uid(obj_question.get("uid").getAsString());
                Bundle bundleUF = new Bundle();
                // The receiver must read the friend under this same key.
                bundleUF.putSerializable("com.askSchoolFellow.UserFriend", friend);
                answerChatIntent.putExtras(bundleUF);

                startActivity(answerChatIntent);

            }
        };

        handler.startQuery(0, null, ChatProvider.CONTENT_URI_QUESTION, PROJECTION_FROM,
                selection, null, null);

    }

    /**
     * Stores the question text as an unread-by-server chat row for the question. createPacket must
     * run before getPacket, and the receipt request goes in before the packet is turned into the
     * stored body string.
     */
    private void addMessageText(JsonObject obj) {
        // 文字
        EntityMsgTextQuestion msg = new EntityMsgTextQuestion();
        msg.setContext(ActivityMyAnswerReply.this);
        msg.setBody(obj.get("qtContent").getAsString());
        msg.setyUID(obj.get("uid").getAsString());// 设置对方 UID
        msg.setUsername(obj.get("username").getAsString());
        msg.setDatetime(MyTools.getInstance().getDateTimeNow());
        msg.setmUID(SharedPreferencesUtil.getPrefString(ActivityMyAnswerReply.this,
                "uid", "", "uid"));
        msg.setQuestion_id(obj.get("qtID").getAsString());// 对应问题ID
        msg.setQuestion_Content(obj.get("qtContent").getAsString());// 对应问题内容
        msg.setQuestion_uid(obj.get("uid").getAsString());// 对应问题 用户ID

        msg.createPacket();
        // Keeps the full packet XML on the entity as well as in the row body.
        msg.setAllMessage(msg.getPacket().toString());

        org.jivesoftware.smack.packet.Message sendmMessage = msg.getPacket();

        // 请求消息回执
        DeliveryReceiptManager.addDeliveryReceiptRequest(sendmMessage);

        // 保存消息到数据库
        final ContentValues values = new ContentValues();
        // Row flags: download "0", read_state "1", state "0", sendtimes "1", received "0", qs_push
        // "0"; hi_id and qs_uid are both the asker's uid.
        values.put("body", sendmMessage.toString());
        values.put("download", "0");
        values.put("read_state", "1");
        values.put("hi_id", obj.get("uid").getAsString());// 联系人
        values.put("name", obj.get("username")
                .getAsString());// 对方名字
        values.put("siID", msg.getPacket().getPacketID());
        values.put("state", "0");
        values.put("uhead", obj.get("uhead").getAsString());
        values.put("times", msg.getDatetime());
        values.put("sendtimes", "1");
        values.put("received", "0");// 未接收

        values.put("qs_id", obj.get("qtID").getAsString());
        values.put("qs_uid", obj.get("uid").getAsString());
        values.put("qs_push", "0");

        addChatMessageToDBQuestion(1, values);

    }

    /**
     * Same row layout as addMessageText, with body "[图片]" and the picture's attuid as the image.
     */
    private void addMessageImage(JsonObject obj, JsonObject picObj) {
        DiskCache dc = imageLoader.getDiskCache();

        // Looks up the disk-cache file for the same thumbnail URL that showPicture loaded.
        String localPath = dc.get(str_server + picObj.get("phosmall").getAsString())
                .getAbsolutePath();

        // 图片
        EntityMsgImageQuestion msg = new EntityMsgImageQuestion();
        msg.setContext(ActivityMyAnswerReply.this);
        msg.setBody("[图片]");
        msg.setyUID(obj.get("uid").getAsString());// 设置对方 UID
        // The attuid identifies the picture in the message; the local image path is left empty.
        msg.setImage(picObj.get("attuid").getAsString());
        msg.setUsername(obj.get("username").getAsString());
        msg.setLocal_image_path("");
        msg.setDatetime(MyTools.getInstance().getDateTimeNow());
        msg.setmUID(SharedPreferencesUtil.getPrefString(ActivityMyAnswerReply.this,
                "uid", "", "uid"));
        msg.setQuestion_id(obj.get("qtID").getAsString());// 对应问题ID
        msg.setQuestion_Content(obj.get("qtContent").getAsString());// 对应问题内容
        msg.setQuestion_uid(obj.get("uid").getAsString());// 对应问题 用户ID

        msg.createPacket();
        msg.setAllMessage(msg.getPacket().toString());

        org.jivesoftware.smack.packet.Message sendmMessage = msg.getPacket();

        // 请求消息回执
        DeliveryReceiptManager.addDeliveryReceiptRequest(sendmMessage);

        // 保存消息到数据库
        final ContentValues values = new ContentValues();
        values.put("body", sendmMessage.toString());
        values.put("download", "0");
        values.put("read_state", "1");
        values.put("hi_id", obj.get("uid").getAsString());// 联系人
        values.put("name", obj.get("username")
                .getAsString());// 对方名字
        values.put("siID", msg.getPacket().getPacketID());
        values.put("state", "0");
        values.put("uhead", obj.get("uhead").getAsString());
        values.put("times", msg.getDatetime());
        values.put("sendtimes", "1");
        values.put("received", "0");// 未接收

        values.put("qs_id", obj.get("qtID").getAsString());
        values.put("qs_uid", obj.get("uid").getAsString());
        values.put("qs_push", "0");

        addChatMessageToDBQuestion(1, values);

    }

    /**
     * Same row layout as addMessageText, with body "[语音]" and the attuid as the voice. Unlike the
     * text and image rows, this row sets no qs_push value.
     */
    private void addMessageVoice(JsonObject obj, JsonObject voiceObj) {

        // 语音
        EntityMsgVoiceQuestion msg = new EntityMsgVoiceQuestion();
        msg.setContext(ActivityMyAnswerReply.this);
        msg.setBody("[语音]");
        msg.setyUID(obj.get("uid").getAsString());// 设置对方 UID
        msg.setVoice(voiceObj.get("attuid").getAsString());
        msg.setUsername(obj.get("username").getAsString());
        // A null videolong becomes 0; any other value must be a plain integer string for parseInt.
        msg.setVoice_length(voiceObj.get("videolong").isJsonNull() ? 0 : Integer.parseInt(voiceObj.get("videolong").getAsString()));
        msg.setLocal_voice_path("");
        msg.setDatetime(MyTools.getInstance().getDateTimeNow());
        msg.setmUID(SharedPreferencesUtil.getPrefString(ActivityMyAnswerReply.this,
                "uid", "", "uid"));
        msg.setQuestion_id(obj.get("qtID").getAsString());// 对应问题ID
        msg.setQuestion_Content(obj.get("qtContent").getAsString());// 对应问题内容
        msg.setQuestion_uid(obj.get("uid").getAsString());// 对应问题 用户ID

        msg.createPacket();
        msg.setAllMessage(msg.getPacket().toString());

        org.jivesoftware.smack.packet.Message sendmMessage = msg.getPacket();

        // 请求消息回执
        DeliveryReceiptManager.addDeliveryReceiptRequest(sendmMessage);

        // 保存消息到数据库
        final ContentValues values = new ContentValues();
        values.put("body", sendmMessage.toString());
        values.put("download", "0");
        values.put("read_state", "1");
        values.put("hi_id", obj.get("uid").getAsString());// 联系人
        values.put("name", obj.get("username")
                .getAsString());// 对方名字
        values.put("siID", msg.getPacket().getPacketID());
        values.put("state", "0");
        values.put("uhead", obj.get("uhead").getAsString());
        values.put("times", msg.getDatetime());
        values.put("sendtimes", "1");
        values.put("received", "0");// 未接收

        values.put("qs_id", obj.get("qtID").getAsString());
        values.put("qs_uid", obj.get("uid").getAsString());

        addChatMessageToDBQuestion(1, values);

    }

    /*** 存入数据库 **/
    private synchronized void addChatMessageToDBQuestion(int direction,
            ContentValues values) {
        mContentResolver.insert(ChatProvider.CONTENT_URI_QUESTION, values);
    }

    /**
     * Stops any header playback when the screen leaves view and clears isplay, so the next tap
     * plays instead of stopping.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isplay = false;
        MyTools.getInstance().playStop2();
    }


    /**
     * Answer row tap. The current user's own answer goes through addToDbQuestion; any other answer
     * opens ActivityDallaZoChat with the question id, the asker's uid and that answerer's uid.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The item comes from the list's own adapter, not from replydpt.
        JsonObject job = ((JsonObject) parent.getAdapter().getItem(position));

        if (job.get("uid").getAsString().equals(UID)) {
            // 私聊我的回答
            addToDbQuestion();
        } else {
            // 私聊别人的回答
            Intent answerIntent = new Intent(this, ActivityDallaZoChat.class);

            answerIntent.putExtra("qtid", obj_question.get("qtID").getAsString());
            answerIntent.putExtra("qt_uid", obj_question.get("uid").getAsString());
            answerIntent.putExtra("others_uid", job.get("uid").getAsString());
            startActivity(answerIntent);
        }

    }


    /**
     * Grid adapter for question thumbnails. It inflates a new view for every position and sets the
     * same tags as showPicture, so onclick_pic can open the pager at the tapped index.
     */
    public class Gv_ask_pictureAdapter extends BaseAdapter {

        private LayoutInflater mInflater = LayoutInflater
                .from(ActivityMyAnswerReply.this);

        private JsonArray jsonArray;

        public Gv_ask_pictureAdapter(JsonArray ary) {
            jsonArray = ary;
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = mInflater.inflate(R.layout.item_ask_picture, null);
            ImageView item_ask_picture = (ImageView) view
                    .findViewById(R.id.item_ask_picture);

            imageLoader.displayImage(
                    str_server
                            + jsonArray.get(position).getAsJsonObject().get("phosmall")
                                    .getAsString(), item_ask_picture, options);
            item_ask_picture.setTag(R.id.tag_first, jsonArray.toString());
            item_ask_picture.setTag(R.id.tag_second, position);
            item_ask_picture.setOnClickListener(onclick_pic);

            return view;
        }

    }

    /**
     * Grid adapter for tag names; as in showTag, names longer than 4 characters drop to 8 sp, but
     * no height is forced here.
     */
    public class Gv_ask_tagAdapter extends BaseAdapter {

        private LayoutInflater mInflater = LayoutInflater
                .from(ActivityMyAnswerReply.this);

        private JsonArray jArray;

        public Gv_ask_tagAdapter(JsonArray ary) {
            jArray = ary;
        }

        @Override
        public int getCount() {
            return jArray.size();
        }

        @Override
        public Object getItem(int position) {
            return jArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = mInflater.inflate(R.layout.item_tag_question, null);
            TextView item_tv_ask_tag = (TextView) view
                    .findViewById(R.id.item_tv_ask_tag);

            item_tv_ask_tag.setText(jArray.get(position).getAsJsonObject().get("tagname")
                    .getAsString());
            if (jArray.get(position).getAsJsonObject().get("tagname").getAsString()
                    .length() > 4) {
                item_tv_ask_tag.setTextSize(8f);
            }

            return view;
        }

    }

}
