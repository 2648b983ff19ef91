/*
 * Shows one question with its answers and lets the user open a chat about it. onCreate reads the
 * "qtid" extra, builds the views and calls the inherited getData(NID). The requestFinish callback
 * fills a list header with the asker, text, time, answer count, avatar, up to three thumbnails,
 * tags, sex icon and voice clip, then binds "answerList" to a new replyAdapter. Pull-down refresh
 * and sendReplySuccess reload the same way. Both requestFinish and requestError close the pull
 * indicator through handler2. Tapping the answer bar or one's own answer seeds the local question
 * chat table once per question id before opening the answer chat.
 */
package answer;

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
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import answer.chat.ActivityChatAnswer;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import db.ChatProvider;

import entity.EntityMsgImageQuestion;
import entity.EntityMsgTextQuestion;
import entity.EntityMsgVoiceQuestion;
import entity.UserFriend;

import java.io.File;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

import dallazo.ActivityDallaZoChat;

import personalCenter.ActivityCenterMine;
import personalCenter.ActivityCenterOthers;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;

/**
 *
 * 问题回复页面
 *
 */

public class ActivityAnswerReplyShow extends ActivityAnswerReplyGetData implements
        View.OnTouchListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Log tag passed to L.d and L.i throughout this activity.
     */
    private final String TAG = "ActivityAnswerReply";

    /**
     * Header view inflated in initComp and attached above the answers; requestFinish rewrites its
     * children on every successful load.
     */
    private LinearLayout rl_head;
    private Button btn_head, btn_back;
    private ImageView iv_head, iv_head_sex, iv_time;
    private TextView tv_time, tv_answer_count, tv_nameofask,
            tv_contentofask, tv_voice_length, tv_num_answer;
    private LinearLayout ll_tag, ll_picture_all, ll_picture_1, ll_picture_2,
            ll_picture_3;
    /**
     * Pull-to-refresh list whose header is rl_head and whose rows come from replyAdapter.
     */
    private PullToRefreshListView pull_list;

    /**
     * Holds the "body" object of the last response whose state was "200".
     */
    JsonObject obj = null;
    /**
     * A fresh adapter is built on every successful load, replacing the previous one.
     */
    private replyAdapter replydpt = null;

    /**
     * Argument handed to getData on the first load, on pull-down and after a reply is sent.
     */
    private String NID = "";

    /**
     * Emoji panel; while mIsFaceShow is true, the back key hides it instead of leaving.
     */
    private LinearLayout mFaceRoot;
    // 定义表情变量
    private boolean mIsFaceShow = false;

    private InputMethodManager mInputMethodManager;
    /**
     * Set first thing in onCreate; addChatMessageToDBQuestion inserts through it.
     */
    private ContentResolver mContentResolver;

    /**
     * rl_answer starts unclickable and is enabled only after a successful load, because
     * addToDbQuestion reads obj_question.
     */
    private RelativeLayout rl_answer,rl_voice;

    /**
     * Columns asked for in addToDbQuestion; the callback only looks at the cursor's row count.
     */
    private static final String[] PROJECTION_FROM = new String[] {"_id", "hi_id",
            "name", "body", "state", "read_state",
            "download", "times", "siID", "uhead", "qs_id"};

    /**
     * options_head draws round avatars and options2 draws question thumbnails.
     */
    private DisplayImageOptions options, options_head, options2;

    private ImageLoader imageLoader;

    /**
     * Intent kept from getParameter; only its "qtid" extra is read.
     */
    private Intent initIntent;

    /**
     * Only pull-down does anything: it reloads the same question, and pull-up is an empty handler.
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> onRefresh = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            // The indicator is not closed here; requestFinish or requestError closes it through
            // handler2.
            getData(NID);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

        }
    };
    /**
     * iv_voice is the tappable voice bubble in the header; iv_voice_play is the image handed to
     * playback through the tag_first tag.
     */
    private ImageView iv_voice,iv_voice_play;
    /**
     * Opens ActivityViewPager with the whole image array as a JSON string plus the tapped index;
     * the tags are set in showPicture and Gv_ask_pictureAdapter.
     */
    private View.OnClickListener onclick_pic = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ActivityAnswerReplyShow.this,
                    ActivityViewPager.class);
            intent.putExtra("images", v.getTag(R.id.tag_first).toString());
            // tag_second holds an Integer index, so it goes through toString and parseInt to reach
            // the int extra.
            intent.putExtra("position", Integer.parseInt(v.getTag(R.id.tag_second)
                    .toString()));
            startActivity(intent);
        }
    };

    /**
     * playPositon is "-1" while nothing plays and takes position when a clip starts; isplay drives
     * the play/stop toggle in onclick_voice.
     */
    private String position,playPositon="-1";
    private boolean isplay;
    /**
     * Question object from the last successful load; addToDbQuestion and onItemClick read it, so
     * they depend on a load having finished.
     */
    private JsonObject obj_question;
    /**
     * ---------------------语音播放--------------------------------
     */
    private View.OnClickListener onclick_voice = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The attachment id comes from tag_second and the animation view from tag_first, both
            // set in requestFinish; the local file is the app voice directory plus "/" plus that
            // id.
            final String voice = v.getTag(R.id.tag_second).toString();
            final ImageView img = (ImageView) v.getTag(R.id.tag_first);

            final String str_localFile = MainApplication.getInstance()
                    .getAppVoiceDirectory()
                    + "/"
                    + voice;
            // hhh is passed to playMusic2; any message it receives resets playPositon to "-1" and
            // isplay to false.
            final Handler hhh = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    playPositon = "-1";
                    isplay = false;
                }

                ;
            };
            File voiceFile = new File(str_localFile);
            // With the file present a tap toggles: the first starts playMusic2, the next calls
            // playStop2 and clears isplay.
            if (voiceFile.exists()) {
                playPositon = position;
                if (!isplay) {
                    isplay = true;
                    MyTools.getInstance().playMusic2(str_localFile, "1", img,
                            hhh);
                } else {
                    isplay = false;
                    MyTools.getInstance().playStop2();
                }
            } else {
                // When the file is missing it is downloaded to str_localFile, and any message this
                // handler receives starts playback and marks isplay.
                Handler handler = new Handler() {
                    public void handleMessage(android.os.Message msg) {
                        playPositon = position;
                        isplay = true;
                        MyTools.getInstance().playMusic2(str_localFile, "1",
                                img, hhh);
                    }
                };
                // 文件不存在
                String filesrc = "download.php?attuid=" + voice;
                // The relative "download.php?attuid=" path, mode 1 and the target path go to
                // downLoadFileByFilePath2, which reports back through handler.
                MyTools.getInstance().downLoadFileByFilePath2(filesrc,1, str_localFile,handler);
            }
        }
    };


    /**
     * A long press on the question text opens a one-item dialog that copies the text; returning
     * true consumes the press so no click follows.
     */
    private View.OnLongClickListener txtLongClick = new View.OnLongClickListener() {

        private String[] str_menu = new String[] { "复制到剪贴板" };

        @Override
        public boolean onLongClick(final View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    ActivityAnswerReplyShow.this);
            builder.setIcon(null);
            builder.setTitle(null);

            builder.setItems(str_menu, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 is the only menu item, so every other value falls through to
                    // default.
                    switch (which) {
                        case 0:
                            // The clip is labelled "问学友" and takes the full text of the
                            // long-pressed TextView, including the "问：" prefix set in
                            // requestFinish.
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

    // 头像点击事件
    private View.OnClickListener getInfoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view's tag holds a uid; the user's own uid opens ActivityCenterMine with no
            // extras, and any other uid opens ActivityCenterOthers with a "uid" extra.
            String s_uid = v.getTag().toString();
            Intent intent = new Intent();
            if (TextUtils.equals(s_uid, UID)) {
                intent.setClass(ActivityAnswerReplyShow.this,
                        ActivityCenterMine.class);
            } else {
                intent.setClass(ActivityAnswerReplyShow.this,
                        ActivityCenterOthers.class);
                Bundle theUID = new Bundle();
                theUID.putString("uid", v.getTag().toString());
                intent.putExtras(theUID);
            }
            startActivity(intent);
        }
    };

    // 列表项语音播放，本地不存在时先下载
    private View.OnClickListener itemPlayVoice = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be a JsonObject with "filesrc"; the cache name is UID, "_", the MD5 of
            // filesrc and ".amr", so the same source maps to the same file for each user.
            String filesrc = ((JsonObject) v.getTag()).get("filesrc").getAsString();
            String str_voice_fileName = MyTools.stringToMD5(filesrc) + ".amr";
            final String str_localFile = MainApplication.getInstance()
                    .getAppVoiceDirectory()
                    + "/"
                    + UID
                    + "_"
                    + str_voice_fileName;
            File voiceFile = new File(str_localFile);
            if (voiceFile.exists()) {
                // A cached file plays at once; otherwise the handler plays it after
                // downLoadFileByFilePath2 reports back.
                MyTools.getInstance().playMusic(str_localFile, null);
            } else {
                Handler handler = new Handler() {
                    public void handleMessage(android.os.Message msg) {
                        MyTools.getInstance().playMusic(str_localFile, null);
                    }
                };
                MyTools.getInstance().downLoadFileByFilePath2(filesrc, 1, str_localFile, handler);
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every touch to the view's normal handling.
        return false;
    }

    @Override
    protected void sendReplySuccess(JsonObject obj) {
        hiddenKey();
        getData(NID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the resolver and qtid come first, then the views, because the load
        // callbacks write into views that initComp creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_reply_show);
        mContentResolver = getContentResolver();
        getParameter();
        initComp();
        getData(NID);
    }

    /**
     * str_qtid comes from the "qtid" extra and is later forwarded to ActivityDallaZoChat.
     */
    private void getParameter() {
        initIntent = getIntent();
        str_qtid = initIntent.getStringExtra("qtid");
        L.d(TAG, "str_qtid：" + str_qtid);
    }

    /**
     * Builds the image options, inflates the header, looks up every header child and wires the
     * listeners.
     */
    private void initComp() {
        imageLoader = ImageLoader.getInstance();
        // A corner radius of 500 px makes avatars of ordinary size round; defaultman is shown
        // while loading, for an empty URI and on failure, and RGB_565 uses half the memory of
        // ARGB_8888.
        options_head = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.defaultman)
                .showImageForEmptyUri(R.drawable.defaultman)
                .showImageOnFail(R.drawable.defaultman)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(500))
                .build();

        // Thumbnails are decoded at power-of-two sample sizes and fall back to img_moutain_150
        // while loading, for an empty URI and on failure.
        options2 = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnLoading(R.drawable.img_moutain_150)
                .showImageForEmptyUri(R.drawable.img_moutain_150)
                .showImageOnFail(R.drawable.img_moutain_150)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true).build();

         rl_head = (LinearLayout)getLayoutInflater().inflate(R.layout.item_answer_head, null);

        rl_answer = (RelativeLayout) findViewById(R.id.rl_answer);
        rl_answer.setOnClickListener(this);
        // Re-enabled in requestFinish once obj_question exists; a tap before that would reach
        // addToDbQuestion with no question.
        rl_answer.setClickable(false);

        btn_back = (Button) findViewById(R.id.btn_back);

        pull_list = (PullToRefreshListView) findViewById(R.id.pull_list);
        // The header goes in before any adapter is set; setAdapter(null) then leaves the list
        // empty until requestFinish supplies replyAdapter.
        pull_list.xxxAddHeadView(rl_head, null, false);
        pull_list.setAdapter(null);
        pull_list.setOnRefreshListener(onRefresh);
        // requestFinish detaches this listener when the answer list is empty.
        pull_list.setOnItemClickListener(this);

        mFaceRoot = (LinearLayout) findViewById(R.id.face_ll);

        tv_answer_count = (TextView) rl_head.findViewById(R.id.tv_answer_count);
        iv_head = (ImageView) rl_head.findViewById(R.id.iv_head);
        iv_head_sex = (ImageView) rl_head.findViewById(R.id.iv_head_sex);
        btn_head = (Button) rl_head.findViewById(R.id.btn_head);
        tv_nameofask = (TextView) rl_head.findViewById(R.id.tv_nameofask);
        tv_time = (TextView) rl_head.findViewById(R.id.tv_time);
        tv_contentofask = (TextView) rl_head
                .findViewById(R.id.tv_contentofask);
        tv_voice_length = (TextView) rl_head.findViewById(R.id.tv_voice_length);
        ll_picture_all = (LinearLayout) rl_head.findViewById(R.id.ll_picture_all);
        ll_picture_1 = (LinearLayout) rl_head.findViewById(R.id.ll_picture_1);
        ll_picture_2 = (LinearLayout) rl_head.findViewById(R.id.ll_picture_2);
        ll_picture_3 = (LinearLayout) rl_head.findViewById(R.id.ll_picture_3);
        ll_tag = (LinearLayout) rl_head.findViewById(R.id.ll_tag);
        rl_voice = (RelativeLayout) rl_head.findViewById(R.id.rl_voice);
        iv_voice = (ImageView) rl_head.findViewById(R.id.iv_voice);
        iv_voice_play = (ImageView) rl_head.findViewById(R.id.iv_voice_play);
        iv_time = (ImageView) rl_head.findViewById(R.id.iv_time);
        tv_num_answer = (TextView) rl_head.findViewById(R.id.tv_num_answer);
        img_progressBar = (ImageView) findViewById(R.id.img_progressBar);

        img_progressBar = (ImageView) findViewById(R.id.img_progressBar);
        // aDrawable is inherited and shown in the progress image until hiddenImgProgressBar runs.
        img_progressBar.setImageDrawable(aDrawable);

        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        btn_back.setOnClickListener(this);
    }

    @Override
    protected void requestFinish(JsonObject jsonObjectReturn) {
        hiddenImgProgressBar();
        // The pull indicator is closed 500 ms later through handler2, whatever the state.
        // requestError posts the same message.
        handler2.sendEmptyMessageDelayed(1, 500);
        if (jsonObjectReturn.get("state").getAsString().equals("200")) {
            rl_answer.setClickable(true);
            L.i(TAG, jsonObjectReturn.toString());
            obj = jsonObjectReturn.getAsJsonObject("body");
            // Fields read here with getAsString must be present and not JSON null, because Gson
            // throws on JsonNull; username is the one field checked for null first.
            obj_question = jsonObjectReturn.getAsJsonObject("body").get("question").getAsJsonObject();
            final String str_uid = obj_question.get("uid").getAsString();
            tv_nameofask.setText(obj_question.get("username").isJsonNull() ? ""
                    : obj_question.get("username").getAsString());
            // The tag carries the asker's uid for onclick_name.
            tv_nameofask.setTag(str_uid);
            tv_nameofask.setOnClickListener(onclick_name);

            String content = obj_question.get("qtContent").getAsString();

            // Text that is empty after trimming hides the view, leaving room for a question that
            // has only pictures or voice.
            if (!TextUtils.isEmpty(content.toString().trim())) {
                tv_contentofask.setVisibility(View.VISIBLE);
                tv_contentofask.setOnLongClickListener(txtLongClick);
                SpannableStringBuilder builder = new SpannableStringBuilder("问：" + content);
                ForegroundColorSpan blueSpan = new ForegroundColorSpan(0xff1460be);
                // The span covers indices 0 to 2, exactly the two-character "问：" prefix; for
                // "问：hi" only "问：" turns blue and "hi" keeps the default color.
                builder.setSpan(blueSpan, 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                tv_contentofask.setText(builder);
            } else {
                tv_contentofask.setVisibility(View.GONE);
            }
            tv_time.setText(MyTools.beautifulDateTime(obj_question.get("qtDatetime").getAsString()));
            iv_time.setVisibility(View.VISIBLE);
            // The count is nested as qtAnswer.qtAnswer; for example "3" shows as "3人回答".
            tv_num_answer.setText(obj_question.get("qtAnswer").getAsJsonObject().get("qtAnswer").getAsString() + "人回答");

            // uhead is a path relative to the inherited str_server prefix.
            imageLoader.displayImage(str_server
                            + obj_question.get("uhead").getAsString(), iv_head,
                    options_head);

            // qtImgList must be an array, possibly empty; showPicture reads its size.
            JsonArray jaryPic = obj_question.get("qtImgList").getAsJsonArray();
            showPicture(jaryPic);

            JsonArray jaryTag = null;
            // A JSON null tag list becomes null, which showTag treats the same as an empty list.
            if (obj_question.get("qtTags").isJsonNull()) {
                jaryTag = null;
            } else {
                jaryTag = obj_question.get("qtTags").getAsJsonArray();
            }
            showTag(jaryTag);


            final int sex = obj_question.get("usex").getAsInt();

            // Sex 1 shows the boy icon; 2 and every other value show the girl icon.
            switch (sex) {
                case 1:
                    iv_head_sex.setBackgroundResource(R.drawable.icon_boy_index);
                    break;

                case 2:
                    iv_head_sex.setBackgroundResource(R.drawable.icon_girl_index);
                    break;
                default:
                    iv_head_sex.setBackgroundResource(R.drawable.icon_girl_index);
                    break;

            }
            //语音
            if (!obj_question.get("qtVoice").isJsonNull() ) {
                rl_voice.setVisibility(View.VISIBLE);
                JsonObject obj_voice = obj_question.get("qtVoice").getAsJsonObject();
                // A null length is shown as "0".
                String s = obj_voice.get("videolong").isJsonNull() ? "0" : obj_voice.get("videolong").getAsString();

                String strAttuid = obj_voice.get("attuid").getAsString();
                tv_voice_length.setText(s);
                L.d("播放的位置", playPositon);

                // The animation drawable is set as background; onclick_voice passes this view to
                // playMusic2 through tag_first.
                iv_voice_play.setBackgroundResource(R.drawable.animation_voice_index);
                iv_voice_play.getBackground();

                // onclick_voice reads tag_first as the view to animate and tag_second as the
                // attachment id used for the file name and the download.
                iv_voice.setTag(R.id.tag_first, iv_voice_play);
                iv_voice.setTag(R.id.tag_second, strAttuid);
                iv_voice.setTag(R.id.tag_third, "1");

                iv_voice.setVisibility(View.VISIBLE);
                iv_voice.setOnClickListener(onclick_voice);
            } else {
                // Without a voice clip the whole voice row is removed from layout.
                rl_voice.setVisibility(View.GONE);
            }

            // Rebuilt on each load so the closure holds the current asker's uid.
            btn_head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (str_uid.equals(UID)) {
                        Intent intent_mine = new Intent(
                                ActivityAnswerReplyShow.this,
                                ActivityCenterMine.class);
                        startActivity(intent_mine);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(ActivityAnswerReplyShow.this,
                                ActivityCenterOthers.class);
                        Bundle theUID = new Bundle();
                        theUID.putString("uid", str_uid);
                        intent.putExtras(theUID);
                        startActivity(intent);
                    }
                }
            });

            obj_question.get("qtID").getAsString();

            if (TextUtils.equals(
                    jsonObjectReturn.get("state").getAsString(), "200")) {
                obj_question = jsonObjectReturn.getAsJsonObject("body")
                        .getAsJsonObject("question");
                // answerList must be present as an array; an empty array still yields one
                // placeholder row through replyAdapter.
                JsonArray jsary = jsonObjectReturn.getAsJsonObject("body")
                        .getAsJsonArray("answerList");
                // With no answers the only row is the placeholder, which getItem cannot resolve,
                // so item clicks are detached until a reload brings answers.
                pull_list.setOnItemClickListener(jsary.size() == 0 ? null : this);
                    // Setting a new adapter replaces the old rows completely rather than appending
                    // to them.
                    replydpt = new replyAdapter(this, jsary);
                    pull_list.setAdapter(replydpt);
                    replydpt.notifyDataSetChanged();

            }
        }
    }

    /**
     * Only one to three images are drawn, all in ll_picture_1; with four or more, ll_picture_all
     * is made visible but nothing is added here, and with none its visibility is left as it was.
     */
    private void showPicture(JsonArray imgArray) {
        ll_picture_1.removeAllViews();
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // Zero width with weight 1 splits the row equally, and the height is a third of the screen
        // width; on a 1080 px wide screen each cell is 360 px tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, screenWidth/3, 1);
        params.setMargins(5, 5, 5, 5);

        if (imgArray.size() > 0) {
            ll_picture_all.setVisibility(View.VISIBLE);
            if (imgArray.size() >0&& imgArray.size() < 4) {
                ll_picture_1.setVisibility(View.VISIBLE);
                for (int i = 0; i < imgArray.size(); i++) {
                    ImageView iv = new ImageView(this);
                    //1是中间的，设置不同的margin
                    if(i==1){
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, screenWidth/3, 1);
                        params2.setMargins(0, 5, 0, 5);
                        iv.setLayoutParams(params2);
                    }else{
                        iv.setLayoutParams(params);
                    }
                    ll_picture_1.addView(iv);
                    imageLoader.displayImage(str_server
                                    + imgArray.get(i).getAsJsonObject().get(
                                            "phosmall").getAsString(), iv,
                            options2);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The whole array and the index let onclick_pic open the pager at the tapped
                    // picture.
                    iv.setTag(R.id.tag_first, imgArray.toString());
                    iv.setTag(R.id.tag_second, i);
                    iv.setOnClickListener(onclick_pic);
                }
            }
        }
    }

    /**
     * Clears old tags, then adds one equally weighted tag view per entry.
     */
    private void showTag(JsonArray tagArray) {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        float density = metric.density;

        LayoutInflater mInflater = LayoutInflater.from(this);
        ll_tag.removeAllViews();
        if (tagArray != null && tagArray.size() > 0) {
            int size = tagArray.size();
            for (int i = 0; i < size; i++) {
                View tag = mInflater.inflate(R.layout.item_tag_question, null);
                TextView item_tv_ask_tag = (TextView) tag.findViewById(R.id.item_tv_ask_tag);
                item_tv_ask_tag.setBackgroundResource(R.drawable.shape_index_tag);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, (int)(16*density), 1);

                tag.setLayoutParams(params);

                item_tv_ask_tag.setText(tagArray.get(i).getAsJsonObject().get("tagname").getAsString());
                ll_tag.addView(tag);
                // Names longer than four characters drop to text size 8, which setTextSize(float)
                // reads as sp.
                if(tagArray.get(i).getAsJsonObject().get("tagname").getAsString().length() >4){
                    item_tv_ask_tag.setTextSize(8);
                }
            }
        }
    }

    /**
     * Hiding closes the open keyboard through mInputMethodManager and sets the window's soft input mode to hidden.
     */
    private void hiddenKey() {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mInputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Back pressed while the emoji panel is open only hides the panel; super.onKeyDown is skipped,
     * so the default back handling does not start for that press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN && mIsFaceShow) {
            mIsFaceShow = false;
            mFaceRoot.setVisibility(View.GONE);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void requestError(int message) {
        hiddenImgProgressBar();
        handler2.sendEmptyMessageDelayed(1, 500);
    }


    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolderReply {
        ImageView iv_head;
        ImageView iv_head_sex;
        Button btn_head;
        TextView tv_nameofask;
        TextView tv_answer_content;
        TextView tv_time;
    }

    /**
     * Binds the answerList array to rows; an empty array produces one centered hint row instead of
     * answers.
     */
    protected class replyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private JsonArray jsary;

        private Context ctx;

        public replyAdapter(Context context, JsonArray jay) {
            this.mInflater = LayoutInflater.from(context);
            this.jsary = jay;
            this.ctx = context;
        }

        @Override
        public int getCount() {
            // Never returns 0, so the hint can show: 0 answers give 1 row and 5 answers give 5.
            return jsary.size() == 0 ? 1 : jsary.size();
        }

        @Override
        public Object getItem(int position) {
            // Indexes the array directly, so it is only valid when answers exist.
            return jsary.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The hint row is a new TextView built on each call, filling the list and centered.
            if (jsary.size() == 0) {
                TextView tv = new TextView(ActivityAnswerReplyShow.this);
                tv.setHint("期待您的回答哦");
                AbsListView.LayoutParams params = new AbsListView.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                tv.setLayoutParams(params);
                tv.setGravity(Gravity.CENTER);
                convertView = tv;
            } else {
                JsonObject obj = jsary.get(position).getAsJsonObject();
                ViewHolderReply holder = null;
                // Each row layout is inflated only once; later calls reuse it and take the holder
                // back from the tag.
                if (convertView == null) {
                    holder = new ViewHolderReply();
                    convertView = mInflater.inflate(R.layout.item_index_answer, null);
                    holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                    holder.iv_head_sex = (ImageView) convertView.findViewById(R.id.iv_head_sex);
                    holder.btn_head = (Button) convertView.findViewById(R.id.btn_head);
                    holder.tv_nameofask = (TextView) convertView.findViewById(R.id.tv_nameofask);
                    holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    holder.tv_answer_content = (TextView) convertView.findViewById(R.id.tv_answer_content);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderReply) convertView.getTag();
                }

                // The answerer's avatar comes from "phosmall" under the server prefix, drawn round
                // with options_head.
                imageLoader.displayImage(str_server
                        + obj.get("phosmall").getAsString(), holder.iv_head,
                        options_head);
                holder.tv_nameofask.setText(obj.get("username").getAsString());
                String body = obj.get("body").isJsonNull() ? "" : obj.get("body").getAsString();
                // These three placeholder bodies are shown as they are; any other text goes
                // through MyTools.convertNormalStringToSpannableString with ctx and true.
                if (body.equals("[动态表情]") || body.equals("[语音]") || body.equals("[图片]") ) {
                    holder.tv_answer_content.setText(body);
                } else {
                    CharSequence fcontent = MyTools
                            .convertNormalStringToSpannableString(
                                    ctx,
                                    body, true);
                    holder.tv_answer_content.setText(fcontent);
                }

                String dt = MyTools.beautifulDateTime(obj.get("creationDate").getAsString());
                holder.tv_time.setText(dt);

                // The button tag holds "fromusername", which the click handler compares with UID
                // to choose the profile screen.
                holder.btn_head.setTag(obj.get("fromusername").getAsString());

                holder.btn_head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String s_uid = v.getTag().toString();
                        Intent intent = new Intent();
                        if (TextUtils.equals(s_uid, UID)) {
                            intent.setClass(ActivityAnswerReplyShow.this,
                                    ActivityCenterMine.class);
                        } else {
                            intent.setClass(ActivityAnswerReplyShow.this,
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

            }
            return convertView;
        }

    }

    /**
     * Any message completes the pull refresh; the field is built while the activity is
     * constructed, so it handles messages on that thread's looper.
     */
    Handler handler2 = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            pull_list.onRefreshComplete();
        }

        ;
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_answer:
                addToDbQuestion();
                break;

        }
    }

    private void addToDbQuestion() {

        String selection = "qs_id=? and qs_push!='1'";
        String[] selectionArgs = new String[] { obj_question.get("qtID").getAsString() };
        // The query runs off the main thread, and onQueryComplete comes back on the thread that
        // built the handler.
        AsyncQueryHandler asyncQuery = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                System.out.println("cursor.getCount()..." + cursor.getCount());
                JsonArray picArray = obj_question.get("qtImgList").getAsJsonArray();
                // A nonzero count means the question was already seeded, since the inserted rows
                // carry qs_push "0", which the selection matches.
                if(cursor.getCount()==0){
                    if (!obj_question.get("qtContent").getAsString().equals("")) {
                        //[文本]
                        addMessageText(obj_question);
                    }
                    // Each picture becomes its own image message, in array order.
                    if (picArray.size() > 0) {
                        for (int i = 0; i < picArray.size(); i++) {
                            //[图片]
                            addMessageImage(obj_question, picArray.get(i).getAsJsonObject());
                        }

                    }
                    if (!obj_question.get("qtVoice").isJsonNull()) {
                        JsonObject jobVoice = obj_question.get("qtVoice").getAsJsonObject();
                        //[语音]
                        addMessageVoice(obj_question, jobVoice);
                    }
                }
                // The cursor is closed before navigating, because nothing else uses it.
                cursor.close();
                Intent answerChatIntent = new Intent(ActivityAnswerReplyShow.this, ActivityChatAnswer.class);
                answerChatIntent.putExtra("question_id", obj_question.get("qtID").getAsString());

                UserFriend friend = new UserFriend();
                String str_n_name = obj_question.get("username").isJsonNull() ? "" : obj_question.get("username").getAsString();
                String str_n_photo = obj_question.get("uhead").isJsonNull() ? "" : obj_question.get("uhead").getAsString();
                String str_n_uid = obj_question.get("uid").isJsonNull() ? "" : obj_question.get("uid").getAsString();

                friend.setUfName(str_n_name);
                friend.setUfPhoto(str_n_photo);
                friend.setUfID(str_n_uid);
                // The summary is the text if present, else "[图片]" when pictures exist, else
                // "[语音]".
                if (!obj_question.get("qtContent").getAsString().equals("")) {
                    //[文本]
                    friend.setQuestion_Content(obj_question.get("qtContent").getAsString());
                } else {
                    //[图片]
                    if (picArray.size() > 0) {
                        friend.setQuestion_Content("[图片]");
                    } else {
                        friend.setQuestion_Content("[语音]");
                    }
                }
                friend.setQuestion_uid(obj_question.get("uid").getAsString());
                Bundle bundleUF = new Bundle();
                // The asker's data travels to ActivityChatAnswer as a Serializable UserFriend
                // under this key.
                bundleUF.putSerializable("com.askSchoolFellow.UserFriend", friend);
                answerChatIntent.putExtras(bundleUF);

                startActivity(answerChatIntent);
            }
        };
        // Token 0 and a null cookie are ignored by the callback.
        asyncQuery.startQuery(0, null, ChatProvider.CONTENT_URI_QUESTION,
                PROJECTION_FROM, selection, selectionArgs, null);
    }

    //添加到聊天(文字)
    private void addMessageText(JsonObject obj) {
        // Builds a text message with the asker as yUID and the user's uid from preferences as
        // mUID; createPacket must run before getPacket is read.
        EntityMsgTextQuestion msg = new EntityMsgTextQuestion();
        msg.setContext(ActivityAnswerReplyShow.this);
        msg.setBody(obj.get("qtContent").getAsString());
        msg.setyUID(obj.get("uid").getAsString());
        msg.setUsername(obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString());
        msg.setDatetime(MyTools.getInstance().getDateTimeNow());
        msg.setmUID(SharedPreferencesUtil.getPrefString(
                ActivityAnswerReplyShow.this, "uid", "", "uid"));
        msg.setQuestion_id(obj.get("qtID").getAsString());
        msg.setQuestion_Content(obj.get("qtContent").getAsString());
        msg.setQuestion_uid(obj.get("uid").getAsString());

        msg.createPacket();
        // allMessage is captured before the receipt request is added, while "body" below stores
        // the packet serialized after it.
        msg.setAllMessage(msg.getPacket().toString());
        Message sendmMessage = msg.getPacket();

        DeliveryReceiptManager.addDeliveryReceiptRequest(sendmMessage);
        ContentValues values = new ContentValues();
        values.put("body", sendmMessage.toString());
        values.put("download", "0");
        values.put("read_state", "1");
        values.put("hi_id", obj.get("uid").getAsString());
        values.put("name", obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString());
        values.put("siID", msg.getPacket().getPacketID());
        values.put("state", "0");
        values.put("uhead", obj.get("uhead").isJsonNull() ? "" : obj.get("uhead").getAsString());
        values.put("times", msg.getDatetime());
        values.put("sendtimes", "1");
        values.put("received", "0");
        // (1--->问题提问人)
        values.put("qs_id", obj.get("qtID").getAsString());
        values.put("qs_uid", "1");
        // qs_push "0" is what lets addToDbQuestion's selection find this row later and skip
        // seeding again.
        values.put("qs_push", "0");

        addChatMessageToDBQuestion(1, values);

    }



    //添加到聊天(图片)
    private void addMessageImage(JsonObject obj, JsonObject picObj) {
        DiskCache dc = imageLoader.getDiskCache();
        dc.get(
                str_server + picObj.get("phosmall").getAsString()).getAbsolutePath();
        // Same row layout as addMessageText, but the body is "[图片]" and the message carries the
        // picture's attuid with an empty local path.
        EntityMsgImageQuestion msg = new EntityMsgImageQuestion();
        msg.setContext(ActivityAnswerReplyShow.this);
        msg.setBody("[图片]");
        msg.setyUID(obj.get("uid").getAsString());
        msg.setImage(picObj.get("attuid").getAsString());
        msg.setUsername(obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString());
        msg.setLocal_image_path("");
        msg.setDatetime(MyTools.getInstance().getDateTimeNow());
        msg.setmUID(SharedPreferencesUtil.getPrefString(
                ActivityAnswerReplyShow.this, "uid", "", "uid"));
        msg.setQuestion_id(obj.get("qtID").getAsString());
        msg.setQuestion_Content(obj.get("qtContent").getAsString());
        msg.setQuestion_uid(obj.get("uid").getAsString());

        msg.createPacket();
        msg.setAllMessage(msg.getPacket().toString());
        Message sendmMessage = msg.getPacket();

        DeliveryReceiptManager.addDeliveryReceiptRequest(sendmMessage);
        ContentValues values = new ContentValues();
        values.put("body", sendmMessage.toString());
        values.put("download", "0");
        values.put("read_state", "1");
        values.put("hi_id", obj.get("uid").getAsString());
        values.put("name", obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString());
        values.put("siID", msg.getPacket().getPacketID());
        values.put("state", "0");
        values.put("uhead", obj.get("uhead").isJsonNull() ? "" : obj.get("uhead").getAsString());
        values.put("times", msg.getDatetime());
        values.put("sendtimes", "1");
        values.put("received", "0");
        // (1--->问题提问人)
        values.put("qs_id", obj.get("qtID").getAsString());
        values.put("qs_uid", "1");
        values.put("qs_push", "0");

        addChatMessageToDBQuestion(1, values);
    }

    //添加到聊天(语音)
    private void addMessageVoice(JsonObject obj, JsonObject voiceObj) {
        // Same row layout as the other two, with body "[语音]", the voice attuid and its length in
        // the message.
        EntityMsgVoiceQuestion msg = new EntityMsgVoiceQuestion();
        msg.setContext(ActivityAnswerReplyShow.this);
        msg.setBody("[语音]");
        msg.setyUID(obj.get("uid").getAsString());
        msg.setUsername(obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString());
        msg.setVoice(voiceObj.get("attuid").getAsString());
        // videolong must be a numeric string when present. Like the header display, a null length
        // falls back to 0.
        msg.setVoice_length(voiceObj.get("videolong").isJsonNull() ? 0 : Integer.parseInt(voiceObj.get("videolong").getAsString()));
        msg.setLocal_voice_path("");
        msg.setDatetime(MyTools.getInstance().getDateTimeNow());
        msg.setmUID(SharedPreferencesUtil.getPrefString(
                ActivityAnswerReplyShow.this, "uid", "", "uid"));
        msg.setQuestion_id(obj.get("qtID").getAsString());
        msg.setQuestion_Content(obj.get("qtContent").getAsString());
        msg.setQuestion_uid(obj.get("uid").getAsString());

        msg.createPacket();
        msg.setAllMessage(msg.getPacket().toString());
        Message sendmMessage = msg.getPacket();

        DeliveryReceiptManager.addDeliveryReceiptRequest(sendmMessage);
        ContentValues values = new ContentValues();
        values.put("body", sendmMessage.toString());
        values.put("download", "0");
        values.put("read_state", "1");
        values.put("hi_id", obj.get("uid").getAsString());
        values.put("name", obj.get("username").isJsonNull() ? "" : obj.get("username").getAsString());
        values.put("siID", msg.getPacket().getPacketID());
        values.put("state", "0");
        values.put("uhead", obj.get("uhead").isJsonNull() ? "" : obj.get("uhead").getAsString());
        values.put("times", msg.getDatetime());
        values.put("sendtimes", "1");
        values.put("received", "0");
        // (1--->问题提问人)
        values.put("qs_id", obj.get("qtID").getAsString());
        values.put("qs_uid", "1");
        values.put("qs_push", "0");

        addChatMessageToDBQuestion(1, values);
    }

    // 消息提交数据库(问题)
    private synchronized void addChatMessageToDBQuestion(int direction,
                                                         ContentValues values) {
        mContentResolver.insert(ChatProvider.CONTENT_URI_QUESTION, values);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isplay = false;
        MyTools.getInstance().playStop2();
    }


    private View.OnClickListener onclick_name = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Unlike btn_head, this always opens ActivityCenterOthers, even for the user's own
            // uid.
            String str_uid = v.getTag().toString();
            Intent intent = new Intent();
            intent.setClass(ActivityAnswerReplyShow.this, ActivityCenterOthers.class);
            Bundle theUID = new Bundle();
            theUID.putString("uid", str_uid);
            intent.putExtras(theUID);
            startActivity(intent);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row must hold an answer object with "uid"; the user's own answer goes through
        // addToDbQuestion, and any other answer opens ActivityDallaZoChat with the question id,
        // the asker's uid and the answerer's uid.
        JsonObject job = (JsonObject)parent.getAdapter().getItem(position);
        if(job.get("uid").getAsString().equals(this.UID)){
            addToDbQuestion();
        }else{
            Intent answerIntent = new Intent(this, ActivityDallaZoChat.class);
            answerIntent.putExtra("qtid",str_qtid);
            answerIntent.putExtra("qt_uid", obj_question.get("uid").getAsString());
            answerIntent.putExtra("others_uid", job.get("uid").getAsString());
            startActivity(answerIntent);
        }

    }

    @Override
    public void onDestroy() {
        imageLoader.clearMemoryCache();
        super.onDestroy();
    }


    /**
     * Grid adapter for question pictures; it sets the same two tags as showPicture, so onclick_pic
     * works for it, and it inflates a new view on every call.
     */
    public class Gv_ask_pictureAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private JsonArray jsonArray;

        public Gv_ask_pictureAdapter(JsonArray ary) {
            mInflater = LayoutInflater.from(ActivityAnswerReplyShow.this);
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
            imageLoader.displayImage(str_server
                            + jsonArray.get(position).getAsJsonObject().get("phosmall")
                            .getAsString(), item_ask_picture, options2);
            item_ask_picture.setTag(R.id.tag_first, jsonArray.toString());
            item_ask_picture.setTag(R.id.tag_second, position);
            item_ask_picture.setOnClickListener(onclick_pic);
            return view;
        }
    }

    /**
     * Grid adapter for tags with the same rule as showTag: names longer than four characters
     * shrink to size 8.
     */
    public class Gv_ask_tagAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private JsonArray jArray;

        public Gv_ask_tagAdapter(JsonArray ary) {
            mInflater = LayoutInflater.from(ActivityAnswerReplyShow.this);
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

            if(jArray.get(position).getAsJsonObject().get("tagname")
                    .getAsString().length() >4){
                item_tv_ask_tag.setTextSize(8);
            }
            return view;
        }
    }
}
