/*
 * Shows one of the user's own questions with the answers it received, and lets the user reply,
 * open a one-to-one chat with an answerer, or delete the question. A successful load arrives in
 * requestFinish. It fills a header view with the asker, the text, the pictures, the tags and the
 * voice clip, and it puts a replyAdapter over the answer list. Each answer row counts its unread
 * local messages with an asynchronous ChatProvider query. Tapping an answer first writes the
 * question into the local question table as chat rows, if those rows are not there yet, and then
 * opens ActivityChatAnswer. The fields obj and obj_question are set in requestFinish and are read
 * later by click handlers, so those clicks depend on at least one successful load.
 */
package myquestion;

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
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

import personalCenter.ActivityCenterMine;
import personalCenter.ActivityCenterOthers;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;

public class ActivityMyQuestionReply extends ActivityMyQuestionReplyGetData implements
        FragmentFaceDelegate, OnTouchListener, OnClickListener, OnItemClickListener {
    /**
     * Log tag used for the response logs in requestFinish and deleteQuestionSuccess.
     */
    private final String TAG = "ActivityAnswerReply";
    private PullToRefreshListView pull_list;
    private EditText Editx_chat_text;
    private Button btn_chat_sendmsg;
    private Button btn_switchFace;
    private FragmentFace fragmentFace;
    private FragmentGifGrid fragmentGifGrid;
    /**
     * Holds the "body" object of the last successful load. onItemClick passes it on to
     * addToDbQuestion.
     */
    private JsonObject obj = null;
    private ImageView iv_head,
            iv_head_sex, iv_time, iv_voice, iv_voice_play;
    private TextView tv_nameofask, tv_time, tv_contentofask, tv_voice_length, tv_num_answer;
    private Button btn_head;
    private LinearLayout rl_head, ll_picture_all, ll_picture_1, ll_picture_2, ll_picture_3,
            ll_tag;
    private RelativeLayout rl_voice;
    private LinearLayout mFaceRoot;
    private FragmentManager fragmentManager;
    private InputMethodManager mInputMethodManager;
    private ImageLoader imageLoader;
    private DisplayImageOptions options, options_head;// DisplayImageOptions是用于设置图片显示的类
    private boolean mIsFaceShow = false;
    /**
     * The "question" object from the latest successful response. The header binding, startChat,
     * addToDbQuestion and all three addMessage methods read it, so they need requestFinish to have
     * succeeded at least once.
     */
    private JsonObject obj_question;
    /**
     * Never reassigned in this class. The same value goes to every getData call and to sendReply.
     */
    private String NID = "";
    /**
     * Comes from the "username_me" intent extra and is forwarded unchanged to ActivityChatAnswer
     * in startChat.
     */
    private String username_me;
    private Intent initIntent;
    /**
     * Projection used only by the query in setChatWindowAdapter.
     */
    private String[] colums = new String[] { "hi_id", "name", "uhead", "cnt", "times", "body",
            "_id", "qs_id" };
    private Button btn_back;
    private Button btn_edit;

    /**
     * After a reply is accepted, this clears the input and hides the keyboard, then reloads the
     * question so the new answer appears in the list.
     */
    @Override
    protected void sendReplySuccess(JsonObject obj) {
        Editx_chat_text.setText("");
        hiddenKey();
        getData(NID);
    }

    /**
     * Pulling down reloads the whole question and answer list through getData. Pulling up does
     * nothing. The refresh indicator is stopped later by handler2, which requestFinish and
     * requestError post to.
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> onRefresh = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            getData(NID);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

        }

    };
    /**
     * Opens the full-screen image pager. It reads two tags that showPicture and
     * Gv_ask_pictureAdapter set: tag_first holds the JSON text of the whole image array, and
     * tag_second holds the tapped index. Tapping the third thumbnail, for example, passes position
     * 2 together with the full array.
     */
    private View.OnClickListener onclick_pic = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ActivityMyQuestionReply.this, ActivityViewPager.class);
            intent.putExtra("images", v.getTag(R.id.tag_first).toString());
            // The index is stored as a boxed Integer tag, so it goes through toString and parseInt
            // to become an int extra.
            intent.putExtra("position", Integer.parseInt(v.getTag(R.id.tag_second).toString()));
            startActivity(intent);
        }
    };
    private String position;
    /**
     * True while the header voice clip is playing. onclick_voice toggles it, and playFinishHandler
     * and onStop reset it to false.
     */
    private boolean isplay;
    /**
     * Holds "-1" when nothing is playing. In this class it is only logged, in requestFinish.
     */
    private String playPositon = "-1";

    /**
     * Plays or stops the question's voice clip. tag_second holds the attachment id, which is also
     * the file name under the app voice directory. tag_first holds the ImageView that playMusic2
     * receives. A file already on disk is toggled between play and stop. A missing file is
     * downloaded first, and playback starts from the download handler.
     */
    private OnClickListener onclick_voice = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final String voice = v.getTag(R.id.tag_second).toString();
            final ImageView img = (ImageView) v.getTag(R.id.tag_first);

            final String str_localFile = MainApplication.getInstance().getAppVoiceDirectory()
                    + "/" + voice;
            // Given to playMusic2. Any message it receives clears the playing state, so the next
            // tap starts playback again instead of stopping it.
            final Handler playFinishHandler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    playPositon = "-1";
                    isplay = false;
                }
            };
            File voiceFile = new File(str_localFile);
            // A clip saved by an earlier download is played from disk, so it is not fetched again.
            if (voiceFile.exists()) {
                playPositon = position;
                if (!isplay) {
                    isplay = true;
                    MyTools.getInstance().playMusic2(str_localFile, "1", img, playFinishHandler);
                } else {
                    isplay = false;
                    MyTools.getInstance().playStop2();
                }

            } else {
                // 下载完成后开始播放
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        playPositon = position;
                        isplay = true;
                        MyTools.getInstance().playMusic2(str_localFile, "1", img, playFinishHandler);
                    }
                };
                // The server path is "download.php?attuid=" followed by the attachment id. For an
                // id "abc" the request path is "download.php?attuid=abc".
                String filesrc = "download.php?attuid=" + voice;
                MyTools.getInstance().downLoadFileByFilePath2(filesrc, 1, str_localFile, handler);
            }
        }
    };

    /**
     * A long press shows a one-item menu. Choosing item 0 copies the pressed TextView's text to
     * the clipboard as plain text. Returning true consumes the long press, so no click fires after
     * it.
     */
    private View.OnLongClickListener txtLongClick = new View.OnLongClickListener() {
        private String[] str_menu = { "复制到剪贴板" };

        @Override
        public boolean onLongClick(final View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMyQuestionReply.this);
            builder.setIcon(null);
            builder.setTitle(null);
            builder.setItems(str_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
                    // The menu has a single entry, so index 0 is the only case that acts.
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
     * Opens ActivityCenterMine when the uid in the view's tag equals the logged-in UID, and
     * otherwise opens ActivityCenterOthers with that uid in the "uid" extra. The avatar listener
     * in replyAdapter.getView repeats this same rule.
     */
    private OnClickListener getInfoClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String s_uid = v.getTag().toString();
            Intent intent = new Intent();
            if (TextUtils.equals(s_uid, UID))
                intent.setClass(ActivityMyQuestionReply.this, ActivityCenterMine.class);
            else {
                intent.setClass(ActivityMyQuestionReply.this, ActivityCenterOthers.class);
                Bundle theUID = new Bundle();
                theUID.putString("uid", v.getTag().toString());
                intent.putExtras(theUID);
            }
            startActivity(intent);
        }
    };
    /**
     * Ends the pull-to-refresh animation. requestFinish and requestError post to it with a 500 ms
     * delay, so the indicator stops shortly after every load, whether it succeeded or failed.
     */
    Handler handler2 = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            pull_list.onRefreshComplete();
        }

    };
    private JsonArray jaryPic;
    private JsonArray jaryTag;
    private replyAdapter replydpt = null;
    /**
     * Opens ActivityCenterOthers for the uid stored in the tag. Unlike getInfoClick, it does not
     * compare the uid with UID.
     */
    private View.OnClickListener onclick_name = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String str_uid = v.getTag().toString();
            Intent intent = new Intent();
            intent.setClass(ActivityMyQuestionReply.this, ActivityCenterOthers.class);
            Bundle theUID = new Bundle();
            theUID.putString("uid", str_uid);
            intent.putExtras(theUID);
            startActivity(intent);
        }
    };
    /**
     * Trims the input, so text that is only whitespace sends nothing. The field is cleared as soon
     * as the reply is handed to sendReply, before the server answers. sendReplySuccess clears it
     * again and reloads the list.
     */
    private View.OnClickListener clickSendMsg = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String str_reply = Editx_chat_text.getText().toString().trim();
            if (!TextUtils.isEmpty(str_reply)) {

                showImgProgressBar();
                sendReply(str_reply, NID, str_qtid);
                Editx_chat_text.setText("");
                hiddenKey();
                hiddenFace();

            }
        }
    };
    /**
     * The keyboard is hidden on every tap. The emoticon panel is then opened if it was closed and
     * closed if it was open, and mIsFaceShow tracks which.
     */
    private View.OnClickListener clickSwitchFace = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hiddenKey();
            if (!mIsFaceShow) {
                showFace();
            } else {
                hiddenFace();
            }
        }
    };
    private Button btn_delete;
    private Button btn_cancle;
    /**
     * Positive button of the delete confirmation dialog. It starts the delete request through
     * deleteData.
     */
    private DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            deleteData();
        }
    };
    private View delete_view;
    /**
     * Root body view. The delete popup is anchored to it at the bottom.
     */
    private View parent;
    private WindowManager wm;
    private PopupWindow edit_popup;

    /**
     * The order matters. getParameter sets str_qtid before any request uses it. mContentResolver
     * is set before any insert. initComp creates img_progressBar and the list before initData uses
     * them. setTabSelection("0") then puts the emoticon grid into the hidden panel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myquestion_reply);
        getParameter();
        mContentResolver = getContentResolver();
        initComp();
        initData();
        setTabSelection("0");

    }

    /**
     * Reads the "qtid" and "username_me" extras. An extra that is missing leaves the field null.
     */
    private void getParameter() {
        // 获取参数
        initIntent = this.getIntent();
        str_qtid = initIntent.getStringExtra("qtid");
        username_me = initIntent.getStringExtra("username_me");
    }

    /**
     * Builds the image options and binds every view. It also inflates the question header into the
     * list and prepares the delete popup, but it does not show the popup yet.
     */
    private void initComp() {
        // 初始化控件
        imageLoader = ImageLoader.getInstance();
        // Avatar options: 16-bit bitmaps, exact stretched scaling, memory and disk caching, and
        // EXIF rotation. The defaultman image shows while loading, for an empty URI and on
        // failure. Corners are rounded with radius 500.
        options_head = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .showImageOnLoading(R.drawable.defaultman).showImageForEmptyUri(R.drawable.defaultman)
                .showImageOnFail(R.drawable.defaultman).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).displayer(new RoundedBitmapDisplayer(500)).build();// 设置图片的相关属性

        // Thumbnail options: images are decoded at power-of-two sample sizes to save memory, and
        // the mountain placeholder covers the loading, empty and failed cases.
        options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnLoading(R.drawable.img_moutain_150)
                .showImageForEmptyUri(R.drawable.img_moutain_150)
                .showImageOnFail(R.drawable.img_moutain_150).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();// 设置图片的相关属性
        rl_head = (LinearLayout) getLayoutInflater().inflate(R.layout.item_answer_head, null);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_chat_sendmsg = (Button) findViewById(R.id.btn_chat_sendmsg);
        btn_chat_sendmsg.setOnClickListener(clickSendMsg);
        btn_switchFace = (Button) findViewById(R.id.btn_switchFace);
        btn_switchFace.setOnClickListener(clickSwitchFace);
        pull_list = (PullToRefreshListView) findViewById(R.id.pull_list);
        pull_list.xxxAddHeadView(rl_head, null, false);
        rl_head.setClickable(false);
        // The list stays empty below the header until requestFinish sets a replyAdapter.
        pull_list.setAdapter(null);
        pull_list.setOnRefreshListener(onRefresh);
        pull_list.setOnItemClickListener(this);
        Editx_chat_text = (EditText) findViewById(R.id.Editx_chat_text);
        // Touching the input runs onTouch, which shows the keyboard and closes the emoticon panel.
        Editx_chat_text.setOnTouchListener(this);
        mFaceRoot = (LinearLayout) findViewById(R.id.face_ll);
        iv_head = (ImageView) rl_head.findViewById(R.id.iv_head);
        iv_head_sex = (ImageView) rl_head.findViewById(R.id.iv_head_sex);
        btn_head = (Button) rl_head.findViewById(R.id.btn_head);
        tv_nameofask = (TextView) rl_head.findViewById(R.id.tv_nameofask);
        tv_time = (TextView) rl_head.findViewById(R.id.tv_time);
        iv_time = (ImageView) rl_head.findViewById(R.id.iv_time);
        tv_contentofask = (TextView) rl_head.findViewById(R.id.tv_contentofask);
        tv_voice_length = (TextView) rl_head.findViewById(R.id.tv_voice_length);
        ll_picture_all = (LinearLayout) rl_head.findViewById(R.id.ll_picture_all);
        ll_picture_1 = (LinearLayout) rl_head.findViewById(R.id.ll_picture_1);
        ll_picture_2 = (LinearLayout) rl_head.findViewById(R.id.ll_picture_2);
        ll_picture_3 = (LinearLayout) rl_head.findViewById(R.id.ll_picture_3);
        ll_tag = (LinearLayout) rl_head.findViewById(R.id.ll_tag);
        rl_voice = (RelativeLayout) rl_head.findViewById(R.id.rl_voice);
        iv_voice = (ImageView) rl_head.findViewById(R.id.iv_voice);
        iv_voice_play = (ImageView) rl_head.findViewById(R.id.iv_voice_play);
        tv_num_answer = (TextView) rl_head.findViewById(R.id.tv_num_answer);
        img_progressBar = (ImageView) findViewById(R.id.img_progressBar);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        fragmentManager = getSupportFragmentManager();

        btn_back.setOnClickListener(this);

        // 編輯按鈕
        btn_edit = (Button) findViewById(R.id.btn_edit);
        btn_edit.setOnClickListener(this);
        // 編輯彈出框
        parent = this.findViewById(R.id.rl_body);
        LayoutInflater layoutInflater = getLayoutInflater();
        delete_view = LayoutInflater.from(this).inflate(R.layout.view_delete_question, null);
        btn_delete = (Button) delete_view.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);
        btn_cancle = (Button) delete_view.findViewById(R.id.btn_cancle);
        btn_cancle.setOnClickListener(this);

        wm = getWindowManager();
        // The popup fills the width and takes 30% of the display height. The multiplication comes
        // before the division: on a 1920 px display, 1920*30 = 57600, and 57600/100 = 576 px.
        edit_popup = new PopupWindow(delete_view, ViewGroup.LayoutParams.FILL_PARENT, wm.getDefaultDisplay()
                .getHeight() * 30 / 100);
        edit_popup.setAnimationStyle(R.style.sex_animation);
        // The popup is focusable and outside-touchable, and it has a background drawable. Together
        // these let a tap outside it, or the Back key, dismiss it.
        edit_popup.setFocusable(true);
        edit_popup.setOutsideTouchable(true);
        edit_popup.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Sets the loading animation drawable and registers this activity with MainApplication through
     * setHiChat. It then starts the first load with getData.
     */
    private void initData() {
        // 加载数据
        img_progressBar.setImageDrawable(aDrawable);
        MainApplication.getInstance().setHiChat(this);
        getData(NID);
    }

    /**
     * Inserts the chosen emoticon span at the start of the current selection, so it goes in at the
     * cursor, not at the end of the text.
     */
    @Override
    public void ReceiveFaceEvent(SpannableString args) {
        Editx_chat_text.getText().insert(Editx_chat_text.getSelectionStart(), args);
    }

    /**
     * Removes one emoticon token or one character before the cursor. When the character before the
     * cursor is "]" and a "[" comes before it, it deletes from that "[" to the cursor. For example,
     * with "ab[smile]cd" and the cursor at 9, it deletes from index 2 to 9 and leaves "abcd".
     * Otherwise it deletes a single character. At position 0 it does nothing.
     */
    @Override
    public void DeleteFaceEvent() {
        int selection = Editx_chat_text.getSelectionStart();
        String text = Editx_chat_text.getText().toString();
        if (selection > 0) {
            String text2 = text.substring(selection - 1, selection);
            // The lastIndexOf search starts at selection - 1, which is the "]" itself. Since that
            // character is not "[", the search finds the nearest "[" before it.
            if ("]".equals(text2) && text.lastIndexOf("[", selection - 1) >= 0) {
                int start = text.lastIndexOf("[", selection - 1);
                int end = selection;
                Editx_chat_text.getText().delete(start, end);
                return;
            }
            Editx_chat_text.getText().delete(selection - 1, selection);
        }

    }

    /**
     * Touching the chat input asks for the soft keyboard and closes the emoticon panel, restoring
     * the panel button icon. It returns false so the EditText still handles the touch itself, for
     * example to place the cursor.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
        case R.id.Editx_chat_text:

            mInputMethodManager.showSoftInput(Editx_chat_text, 0);
            btn_switchFace.setBackgroundResource(R.drawable.selector_btn_swtichface);
            mFaceRoot.setVisibility(View.GONE);
            mIsFaceShow = false;
            break;
        default:
            break;
        }

        return false;
    }

    /**
     * Handles a loaded question. When "state" is "200", the header is filled from body.question
     * and the list from body.answerList. Any other state shows a failure toast. In both cases the
     * refresh indicator is stopped 500 ms later.
     */
    @Override
    protected void requestFinish(JsonObject jsonObjectReturn) {
        hiddenImgProgressBar();
        if (jsonObjectReturn.get("state").getAsString().equals("200")) {
            handler2.sendEmptyMessageDelayed(1, 500);
            L.i(TAG, jsonObjectReturn.toString());
            obj = jsonObjectReturn.getAsJsonObject("body");

            obj_question = jsonObjectReturn.getAsJsonObject("body").get("question")
                    .getAsJsonObject();
            // The asker uid is put on the name view's tag, where onclick_name reads it.
            String str_uid = obj_question.get("uid").getAsString();
            String content = obj_question.get("qtContent").getAsString();

            // A JSON null username shows as an empty name and does not throw.
            tv_nameofask.setText(obj_question.get("username").isJsonNull() ? "" : obj_question
                    .get("username").getAsString());
            tv_nameofask.setTag(str_uid);
            tv_nameofask.setOnClickListener(onclick_name);

            // When the content is empty or only whitespace, the text view is hidden instead of
            // showing just the prefix.
            if (!TextUtils.isEmpty(content.toString().trim())) {
                tv_contentofask.setVisibility(View.VISIBLE);
                tv_contentofask.setOnLongClickListener(txtLongClick);
                // The span from 0 to 2 covers exactly the two-character prefix "问：", so only that
                // prefix is blue and the question text keeps its normal color.
                SpannableStringBuilder builder = new SpannableStringBuilder("问：" + content);
                ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);
                builder.setSpan(blueSpan, 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                tv_contentofask.setText(builder);
            } else {
                tv_contentofask.setVisibility(View.GONE);
            }
            tv_time.setText(MyTools.beautifulDateTime(obj_question.get("qtDatetime").getAsString()));
            iv_time.setVisibility(View.VISIBLE);
            // The count is nested: qtAnswer is an object whose own qtAnswer field holds the
            // number. A value of "3" is shown as "3人回答".
            tv_num_answer.setText(obj_question.get("qtAnswer").getAsJsonObject().get("qtAnswer")
                    .getAsString() + "人回答");

            imageLoader.displayImage(
                    str_server + obj_question.get("uhead").getAsString(), iv_head, options_head);
            // qtImgList is read as an array with no null check. qtTags, by contrast, may be JSON
            // null, and it is then passed to showTag as null.
            jaryPic = obj_question.get("qtImgList").getAsJsonArray();
            showPicture(jaryPic);
            jaryTag = obj_question.get("qtTags").isJsonNull() ? null : obj_question.get("qtTags")
                    .getAsJsonArray();
            showTag(jaryTag);
            // A usex of 1 selects the boy icon. A value of 2 selects the girl icon, and so does
            // any other value.
            int sex = obj_question.get("usex").getAsInt();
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
            // A null qtVoice hides the voice row. Otherwise the length shows videolong, with a
            // null length shown as "0".
            if (!obj_question.get("qtVoice").isJsonNull()) {
                rl_voice.setVisibility(View.VISIBLE);

                JsonObject obj_voice = obj_question.get("qtVoice").getAsJsonObject();
                String s = obj_voice.get("videolong").isJsonNull() ? "0" : obj_voice.get("videolong")
                        .getAsString();
                String strAttuid = obj_voice.get("attuid").getAsString();
                tv_voice_length.setText(s);

                L.d("播放的位置", playPositon);

                iv_voice_play.setBackgroundResource(R.drawable.animation_voice_index);
                iv_voice_play.getBackground();
                // These tags feed onclick_voice: tag_first is the view that playMusic2 animates,
                // and tag_second is the attachment id that names the local file.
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
            // This repeats the outer state check, so at this point it always holds.
            if (TextUtils.equals(jsonObjectReturn.get("state").getAsString(), "200")) {
                JsonArray jsary = jsonObjectReturn.getAsJsonObject("body").getAsJsonArray(
                        "answerList");
                // A new adapter is built on each successful load and replaces the previous one.
                // Rows are rebound, and their unread counts are queried again.
                replydpt = new replyAdapter(this, jsary);
                pull_list.setAdapter(replydpt);

                replydpt.notifyDataSetChanged();

            }

        } else {
            handler2.sendEmptyMessageDelayed(1, 500);
            Toast.makeText(this, "获取问题回答聊天失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lays out one to three thumbnails in a single row. Each image has weight 1 and zero width, so
     * the row is shared equally. Each is one third of the screen width tall: on a 1080 px wide
     * screen, every image is 360 px high. The image at index 1 has no side margins, while the
     * others have 5 px on every side. Arrays of four or more add no image views. ll_picture_1 is
     * cleared first, so a reload does not duplicate images.
     */
    private void showPicture(JsonArray imgArray) {
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, screenWidth / 3, 1.0f);
        params.setMargins(5, 5, 5, 5);
        ll_picture_1.removeAllViews();
        if (imgArray.size() > 0) {
            ll_picture_all.setVisibility(View.VISIBLE);
            if (imgArray.size() < 4) {
                ll_picture_1.setVisibility(View.VISIBLE);
                for (int i = 0; i < imgArray.size(); i++) {
                    ImageView iv = new ImageView(this);
                    if (i == 1) {
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, screenWidth / 3, 1.0f);
                        params2.setMargins(0, 5, 0, 5);
                        iv.setLayoutParams(params2);
                    } else {
                        iv.setLayoutParams(params);
                    }
                    ll_picture_1.addView(iv);
                    imageLoader.displayImage(
                            str_server
                                    + imgArray.get(i).getAsJsonObject().get("phosmall")
                                            .getAsString(), iv, options);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Each thumbnail carries the whole array and its own index, which onclick_pic
                    // forwards to the pager.
                    iv.setTag(R.id.tag_first, imgArray.toString());
                    iv.setTag(R.id.tag_second, i);
                    iv.setOnClickListener(onclick_pic);
                }
            }
        }
    }

    /**
     * Rebuilds the tag row from scratch. Each tag gets an equal weight and a fixed height of 16 dp
     * converted to pixels: with density 2.0, that is 32 px. Tag names longer than four characters
     * drop to text size 8 so they fit. A null or empty array leaves the row empty.
     */
    private void showTag(JsonArray tagArray) {

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int widthPixels = metric.widthPixels; // 宽度（PX）
        int heightPixels = metric.heightPixels; // 高度（PX）
        float density = metric.density; // 密度（0.75 / 1.0 / 1.5）
        int densityDpi = metric.densityDpi; // 密度DPI（120 / 160 / 240）

        LayoutInflater mInflater;
        mInflater = LayoutInflater.from(this);

        ll_tag.removeAllViews();
        if (tagArray != null && tagArray.size() > 0) {
            View tag;
            int size = tagArray.size();
            for (int i = 0; i < size; i++) {
                tag = mInflater.inflate(R.layout.item_tag_question, null);
                TextView item_tv_ask_tag = (TextView) tag.findViewById(R.id.item_tv_ask_tag);
                item_tv_ask_tag.setBackgroundResource(R.drawable.shape_index_tag);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) (16 * density), 1.0f);
                tag.setLayoutParams(params);
                item_tv_ask_tag
                        .setText(tagArray.get(i).getAsJsonObject().get("tagname").getAsString());
                ll_tag.addView(tag);
                if (tagArray.get(i).getAsJsonObject().get("tagname").getAsString().length() > 4) {
                    item_tv_ask_tag.setTextSize(8);
                }
            }
        }

    }

    /**
     * Keeps mIsFaceShow, the panel's visibility and the switch button icon in step. onTouch and
     * onKeyDown change the same three things inline.
     */
    private void showFace() {
        mIsFaceShow = true;
        mFaceRoot.setVisibility(View.VISIBLE);
        btn_switchFace.setBackgroundResource(R.drawable.selector_btn_sendmessage_txt);
    }

    private void hiddenFace() {
        mIsFaceShow = false;
        mFaceRoot.setVisibility(View.GONE);
        btn_switchFace.setBackgroundResource(R.drawable.selector_btn_swtichface);
    }

    /**
     * 隐藏系统键盘
     */
    private void hiddenKey() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mInputMethodManager.hideSoftInputFromWindow(Editx_chat_text.getWindowToken(), 0);
    }

    /**
     * A tab of "0" shows the emoticon grid, and any other value shows the GIF grid, with that
     * value as its key. replace() keeps only one fragment in the container.
     */
    private void setTabSelection(String tab) {
        // 开启一个Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (tab.equals("0")) {
            fragmentFace = new FragmentFace();
            transaction.replace(R.id.FrameLayout_faceContent, fragmentFace);
        } else {
            fragmentGifGrid = new FragmentGifGrid();
            fragmentGifGrid.setGifKey(tab);
            transaction.replace(R.id.FrameLayout_faceContent, fragmentGifGrid);
        }
        transaction.commit();
    }

    /**
     * Back pressed while the emoticon panel is open only closes the panel. super is not called
     * then, so the activity stays open. Every other key, or Back with the panel closed, goes to
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && mIsFaceShow) {
            mIsFaceShow = false;
            mFaceRoot.setVisibility(View.GONE);
            btn_switchFace.setBackgroundResource(R.drawable.selector_btn_swtichface);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Shared error path for load and network failures. It hides the loading animation and stops
     * the pull-to-refresh indicator after 500 ms.
     */
    @Override
    protected void requestError(int message) {
        hiddenImgProgressBar();
        handler2.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * Caches the views of one answer row, so a recycled row needs no findViewById calls.
     */
    private static class ViewHolderReply { // 答案与聊天合并
        private TextView item_n_count;
        TextView tv_answer_content;
        TextView tv_time;
        Button btn_head;
        TextView tv_nameofask;
        ImageView iv_head;
        ImageView iv_head_sex;
        private RelativeLayout rl_red;
    }

    /**
     * Adapter over the answerList array, with one row per answer. Each bound row also starts an
     * asynchronous count of unread local messages from that answerer.
     */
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
            // The caller supplies the array, and a null array would throw here. requestFinish
            // always passes the value read from the response.
            return jsary.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            final JsonObject obj = jsary.get(position).getAsJsonObject();
            ViewHolderReply holder;
            // New rows are inflated and their holder stored in the view's tag. Recycled rows reuse
            // that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_index_answer, null);
                holder = new ViewHolderReply();
                holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                holder.iv_head_sex = (ImageView) convertView.findViewById(R.id.iv_head_sex);
                holder.btn_head = (Button) convertView.findViewById(R.id.btn_head);
                holder.tv_nameofask = (TextView) convertView.findViewById(R.id.tv_nameofask);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tv_answer_content = (TextView) convertView
                        .findViewById(R.id.tv_answer_content);
                holder.item_n_count = (TextView) convertView.findViewById(R.id.item_n_count);
                holder.rl_red = (RelativeLayout) convertView.findViewById(R.id.rl_red);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderReply) convertView.getTag();
            }
            // 未读消息数
            String selection = "hi_id=? and read_state='0' and qs_uid=? and qs_push='0' and qs_id=?";
            String[] selectionArgs = new String[] { obj.get("fromusername").getAsString(),
                    String.valueOf(UID), String.valueOf(str_qtid) };
            // A final copy of the holder lets the query callback write the badge for the row that
            // started the query.
            final ViewHolderReply reply = holder;
            new AsyncQueryHandler(getContentResolver()) {
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    System.out.println("cursor.getCount()//////" + cursor.getCount());
                    // A count of 0 clears and hides the red badge. A count of 3, for example,
                    // shows "3".
                    if (cursor.getCount() == 0) {
                        reply.item_n_count.setText("");
                        reply.rl_red.setVisibility(View.GONE);
                    } else {
                        reply.item_n_count.setText(cursor.getCount() + "");
                        reply.rl_red.setVisibility(View.VISIBLE);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }.startQuery(0, null, ChatProvider.CONTENT_URI_QUESTION_INFORMATION, PROJECTION_FROM,
                    selection, selectionArgs, null);

            // Loads the answerer's avatar with the rounded avatar options.
            imageLoader.displayImage(str_server + obj.get("phosmall").getAsString(), holder.iv_head,
                    options_head);
            holder.tv_nameofask.setText(obj.get("username").getAsString());
            // The placeholder bodies "[动态表情]", "[语音]" and "[图片]" are shown as plain text. Any
            // other body goes through convertNormalStringToSpannableString, and a JSON null body
            // becomes an empty string first.
            if (!obj.get("body").isJsonNull() && (obj.get("body").getAsString().equals("[动态表情]")
                    || obj.get("body").getAsString().equals("[语音]")
                    || obj.get("body").getAsString().equals("[图片]"))) {
                holder.tv_answer_content.setText(obj.get("body").getAsString());
            } else {
                CharSequence fcontent = MyTools.convertNormalStringToSpannableString(ctx, obj.get(
                        "body").isJsonNull() ? "" : obj.get("body").getAsString(), true);
                holder.tv_answer_content.setText(fcontent);
            }

            // The time text comes from beautifulDateTime applied to the row's creationDate.
            String dt = MyTools.beautifulDateTime(obj.get("creationDate").getAsString());
            holder.tv_time.setText(dt);
            // The tag holds the answerer's fromusername, which the click listener below compares
            // with UID to choose between the own profile and another user's profile.
            holder.btn_head.setTag(obj.get("fromusername").getAsString());
            holder.btn_head.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String s_uid = v.getTag().toString();
                    Intent intent = new Intent();
                    if (TextUtils.equals(s_uid, UID))
                        intent.setClass(ActivityMyQuestionReply.this, ActivityCenterMine.class);
                    else {
                        intent.setClass(ActivityMyQuestionReply.this, ActivityCenterOthers.class);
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
     * Column list for both local queries on the question tables. The unread query uses only the
     * row count of its result.
     */
    private static final String[] PROJECTION_FROM = new String[] { "_id", "hi_id", "name",
            "body", "state", "read_state", "download", "times", "siID", "uhead", "qs_id" };

    /**
     * Grid-style adapter for question pictures. It inflates a fresh view on every call and does
     * not recycle convertView. It sets the same two tags as showPicture, so onclick_pic works the
     * same way for its items.
     */
    public class Gv_ask_pictureAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater.from(ActivityMyQuestionReply.this);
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
            ImageView item_ask_picture = (ImageView) view.findViewById(R.id.item_ask_picture);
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
     * Grid-style adapter for question tags. It uses the same rule as showTag: names longer than
     * four characters are shown at text size 8.
     */
    public class Gv_ask_tagAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater.from(ActivityMyQuestionReply.this);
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
            TextView item_tv_ask_tag = (TextView) view.findViewById(R.id.item_tv_ask_tag);
            item_tv_ask_tag.setText(jArray.get(position).getAsJsonObject().get("tagname")
                    .getAsString());
            if (jArray.get(position).getAsJsonObject().get("tagname").getAsString().length() > 4) {
                item_tv_ask_tag.setTextSize(8);
            }
            return view;
        }

    }

    /**
     * Dismisses the waiting dialog and drops both response handlers, then clears the image memory
     * cache before the normal teardown.
     */
    @Override
    public void onDestroy() {
        watingDialog.dismiss();
        responseHandler = null;
        responseHandlerGetChat = null;
        imageLoader.clearMemoryCache();
        super.onDestroy();
    }

    /**
     * Shared click handler for the title bar and the delete popup. Back finishes the activity, and
     * edit shows the popup at the bottom of the body. Cancel dismisses the popup. Delete asks for
     * confirmation.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        // 返回
        case R.id.btn_back:
            finish();
            break;
        // 編輯按鈕
        case R.id.btn_edit:
            edit_popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            break;

        case R.id.btn_cancle:
            edit_popup.dismiss();
            break;

        case R.id.btn_delete:
            deleteQuestion();
            break;

        default:
            break;
        }

    }

    /**
     * Only the "yes" button proceeds, through okClick. "no" closes the dialog and does nothing
     * else, and the popup stays open behind it.
     */
    private void deleteQuestion() {
        new AlertDialog.Builder(this).setTitle(R.string.confirm).setMessage("确定要删除该问题么？")
                .setPositiveButton(R.string.yes, okClick).setNegativeButton(R.string.no, null)
                .show();

    }

    /**
     * Packs the user's credentials and the question id into one JSON object, for example
     * {"uid":..., "qtID":...}. A HashMap gives no fixed key order. The resulting string is sent as
     * the single form field "args".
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
     * Shows the waiting dialog, then posts "args" to delAskByQTID.php on str_server. The reply
     * goes to responseHandler.
     */
    private void requestNetworkDeleteQuestion(String args) {
        watingDialog.show();
        String str_url = str_server + "delAskByQTID.php";
        AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("args", args);
        client.post(str_url, params, responseHandler);

    }

    // 网络请求回复
    protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            watingDialog.hide();
            String str_jsonReturn = null;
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

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            watingDialog.hide();
            requestError(R.string.desc_server_error);
        }
    };

    /**
     * Shows the server's "desc" text when state is "200", and a fixed failure message otherwise.
     * The activity finishes in either case, so the user leaves this screen even when the delete
     * was refused.
     */
    private void deleteQuestionSuccess(JsonObject jsObj) {
        L.i(TAG, jsObj.toString());
        if (jsObj.get("state").getAsString().equals("200")) {
            Toast.makeText(this, jsObj.get("desc").getAsString(), 1).show();
        } else {
            Toast.makeText(this, "删除失败", 1).show();
        }
        finish();
    }

    /**
     * 获取聊天信息请求的回复
     */
    protected AsyncHttpResponseHandler responseHandlerGetChat = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            watingDialog.hide();
            String str_jsonReturn = null;
            try {
                str_jsonReturn = new String(responseBody, "UTF-8");
                L.i(str_jsonReturn);
                JsonParser parser = new JsonParser();
                JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
                L.i(jsObj.toString());
                GetChatSuccess(jsObj);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                requestError(R.string.replyError);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            watingDialog.hide();
            requestError(R.string.desc_server_error);
        }
    };

    /**
     * Reacts only to a "200" state, by showing the server's "desc" text. Any other state is only
     * logged.
     */
    private void GetChatSuccess(JsonObject jsObj) {
        L.i(TAG, jsObj.toString());
        if (jsObj.get("state").getAsString().equals("200")) {
            Toast.makeText(this, jsObj.get("desc").getAsString(), 1).show();
        }
    }

    /**
     * The item at the clicked position is read through the list's own adapter. Position 1 is
     * ignored. Any other position stores the question locally if needed and then opens the chat
     * with that answerer.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        System.out.println("position............." + position);
        JsonObject obj_others = (JsonObject) parent.getAdapter().getItem(position);

        if (position != 1) {
            addToDbQuestion(obj, obj_others, "1");
        }
    }

    /**
     * Starts ActivityChatAnswer for one answer. A UserFriend built from the answer row is passed
     * as a Serializable extra, and JSON null name, photo or uid values become empty strings. The
     * question summary is its text when that is not empty, otherwise "[图片]" when pictures exist,
     * and otherwise "[语音]".
     */
    private void startChat(JsonObject obj_others, JsonArray picArray) {
        Intent answerChatIntent = new Intent(ActivityMyQuestionReply.this,
                ActivityChatAnswer.class);
        answerChatIntent.putExtra("question_id", obj_others.get("qtID").getAsString());
        answerChatIntent.putExtra("username_me", username_me);

        UserFriend friend = new UserFriend();
        String str_n_name = obj_others.get("username").isJsonNull() ? "" : obj_others
                .get("username").getAsString();
        String str_n_photo = obj_others.get("phosmall").isJsonNull() ? "" : obj_others.get(
                "phosmall").getAsString();
        String str_n_uid = obj_others.get("fromusername").isJsonNull() ? "" : obj_others.get(
                "fromusername").getAsString();

        friend.setUfName(str_n_name);
        friend.setUfPhoto(str_n_photo);
        friend.setUfID(str_n_uid);
        if (!obj_question.get("qtContent").getAsString().equals("")) {
            friend.setQuestion_Content(obj_question.get("qtContent").getAsString());
        } else {
            if (picArray.size() > 0) {
                friend.setQuestion_Content("[图片]");
            } else {
                friend.setQuestion_Content("[语音]");
            }
        }
        friend.setQuestion_uid(obj_question.get("uid").getAsString());
        Bundle bundleUF = new Bundle();
        bundleUF.putSerializable("com.askSchoolFellow.UserFriend", friend);
        answerChatIntent.putExtras(bundleUF);
        startActivity(answerChatIntent);
    }

    /**
     * Shows the waiting dialog and posts "args" to getChatInfo.php on str_server.
     * responseHandlerGetChat handles the reply.
     */
    private void requestNetworkGetChat(String args) {
        watingDialog.show();
        String str_url = str_server + "getChatInfo.php";
        AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("args", args);
        client.post(str_url, params, responseHandlerGetChat);
    }

    /**
     * Checks whether this question is already stored as chat rows for this answerer, keyed by
     * qs_id, the question's datetime as times, and hi_id. If no row matches, it inserts one text
     * row when the content is not empty, one row per picture, and one voice row when a clip
     * exists. The chat opens after the query either way. For example, a question with text and two
     * pictures inserts three rows on the first tap and none on later taps, because all the rows
     * share the same times value.
     */
    private void addToDbQuestion(final JsonObject obj, final JsonObject obj_others,
            final String tag) {
        // 问题未写入本地时先写入，再进入聊天
        String selection = "qs_id=? and times=? and hi_id=?";
        String[] selectionArgs = new String[] { obj_question.get("qtID").getAsString(),
                obj_question.get("qtDatetime").getAsString(),
                obj_others.get("fromusername").getAsString() };
        System.out.println("selection" + selection);
        new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                System.out.println("cursor.getCount()..." + cursor.getCount());
                final JsonArray picArray = obj_question.get("qtImgList").getAsJsonArray();
                if (cursor.getCount() == 0) {
                    if (!obj_question.get("qtContent").getAsString().equals("")) {
                        addMessageText(obj_question, obj_others, tag);
                    }

                    if (picArray.size() > 0) {
                        for (int i = 0; i < picArray.size(); i++) {
                            addMessageImage(obj_question, obj_others, picArray.get(i)
                                    .getAsJsonObject(), tag);
                        }
                    }

                    if (!obj_question.get("qtVoice").isJsonNull()) {
                        JsonObject jobVoice = obj_question.get("qtVoice").getAsJsonObject();
                        addMessageVoice(obj_question, obj_others, jobVoice, tag);
                    }
                }
                // The cursor is closed before the chat starts. picArray was read before the
                // inserts and is passed on, so startChat can pick the summary text.
                cursor.close();
                startChat(obj_others, picArray);
            }
        }.startQuery(0, null, ChatProvider.CONTENT_URI_QUESTION, PROJECTION_FROM, selection,
                selectionArgs, null);
    }

    /**
     * Builds the question text as a message packet, asks for a delivery receipt on it, and stores
     * the packet's string form as the row body. read_state is "1", so the unread query in
     * replyAdapter, which needs '0', never counts these rows. tag becomes the row's state value.
     */
    private void addMessageText(JsonObject obj, JsonObject obj_others, String tag) {
        EntityMsgTextQuestion msg = new EntityMsgTextQuestion();
        msg.setContext(this);
        msg.setBody(obj.get("qtContent").getAsString());
        msg.setyUID(obj_others.get("fromusername").getAsString());
        msg.setDatetime(obj_question.get("qtDatetime").getAsString());
        msg.setmUID(SharedPreferencesUtil.getPrefString(this, "uid", "", "uid"));
        msg.setQuestion_id(obj_question.get("qtID").getAsString());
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
        // 发给谁
        values.put("hi_id", obj_others.get("fromusername").getAsString());
        values.put("name", obj_others.get("username").getAsString());
        values.put("siID", msg.getPacket().getPacketID());

        values.put("state", tag);
        values.put("uhead", obj_others.get("phosmall").getAsString());
        values.put("times", msg.getDatetime());
        values.put("sendtimes", "1");
        values.put("received", "0");
        values.put("qs_id", obj_question.get("qtID").getAsString());
        values.put("qs_uid", "1");

        values.put("qs_push", "0");

        addChatMessageToDBQuestion(1, values);
    }

    /**
     * Same row layout as addMessageText, but for one picture. The body and summary are "[图片]", the
     * image is the picture's attuid, and the local path is empty, so the picture is identified by
     * the attachment id alone.
     */
    private void addMessageImage(JsonObject obj, JsonObject obj_others, JsonObject picObj,
            String tag) {
        DiskCache dc = imageLoader.getDiskCache();
        dc.get(str_server + picObj.get("phosmall").getAsString()).getAbsolutePath();
        EntityMsgImageQuestion msg = new EntityMsgImageQuestion();

        msg.setContext(this);
        msg.setBody("[图片]");
        msg.setyUID(obj_others.get("fromusername").getAsString());
        msg.setImage(picObj.get("attuid").getAsString());
        msg.setLocal_image_path("");
        msg.setDatetime(obj_question.get("qtDatetime").getAsString());
        msg.setmUID(SharedPreferencesUtil.getPrefString(this, "uid", "", "uid"));
        msg.setQuestion_id(obj_question.get("qtID").getAsString());
        msg.setQuestion_Content("[图片]");
        msg.setQuestion_uid(obj.get("uid").getAsString());
        msg.createPacket();

        msg.setAllMessage(msg.getPacket().toString());

        Message sendmMessage = msg.getPacket();
        DeliveryReceiptManager.addDeliveryReceiptRequest(sendmMessage);

        ContentValues values = new ContentValues();
        values.put("body", sendmMessage.toString());
        values.put("download", "0");
        values.put("read_state", "1");
        // 发给谁
        values.put("hi_id", obj_others.get("fromusername").getAsString());
        values.put("name", obj_others.get("username").getAsString());
        values.put("siID", msg.getPacket().getPacketID());

        values.put("state", tag);
        values.put("uhead", obj_others.get("phosmall").getAsString());
        values.put("times", msg.getDatetime());
        values.put("sendtimes", "1");
        values.put("received", "0");
        values.put("qs_id", obj_question.get("qtID").getAsString());
        values.put("qs_uid", "1");

        values.put("qs_push", "0");

        addChatMessageToDBQuestion(1, values);
    }

    /**
     * Same row layout as addMessageText, but for the voice clip. A null videolong is stored as 0,
     * as the header shows it as "0".
     */
    private void addMessageVoice(JsonObject obj, JsonObject obj_others, JsonObject voiceObj,
            String tag) {
        EntityMsgVoiceQuestion msg = new EntityMsgVoiceQuestion();
        msg.setContext(this);
        msg.setBody("[语音]");
        msg.setyUID(obj_others.get("fromusername").getAsString());
        msg.setVoice(voiceObj.get("attuid").getAsString());
        // A videolong of "12" is stored as 12. This uses parseInt, so the value is expected to be
        // a plain integer string.
        msg.setVoice_length(voiceObj.get("videolong").isJsonNull() ? 0 : Integer.parseInt(voiceObj.get("videolong").getAsString()));
        msg.setLocal_voice_path("");
        msg.setDatetime(obj_question.get("qtDatetime").getAsString());
        msg.setmUID(SharedPreferencesUtil.getPrefString(this, "uid", "", "uid"));
        msg.setQuestion_id(obj_question.get("qtID").getAsString());
        msg.setQuestion_Content("[语音]");
        msg.setQuestion_uid(obj.get("uid").getAsString());
        msg.createPacket();

        msg.setAllMessage(msg.getPacket().toString());

        Message sendmMessage = msg.getPacket();
        DeliveryReceiptManager.addDeliveryReceiptRequest(sendmMessage);

        ContentValues values = new ContentValues();
        values.put("body", sendmMessage.toString());
        values.put("download", "0");
        values.put("read_state", "1");
        // 发给谁
        values.put("hi_id", obj_others.get("fromusername").getAsString());
        values.put("name", obj_others.get("username").getAsString());
        values.put("siID", msg.getPacket().getPacketID());

        values.put("state", tag);
        values.put("uhead", obj_others.get("phosmall").getAsString());
        values.put("times", msg.getDatetime());
        values.put("sendtimes", "1");
        values.put("received", "0");
        values.put("qs_id", obj_question.get("qtID").getAsString());
        values.put("qs_uid", "1");

        values.put("qs_push", "0");

        addChatMessageToDBQuestion(1, values);
    }

    private ContentResolver mContentResolver;

    /**
     * Every local question-row insert in this class goes through this one synchronized method into
     * CONTENT_URI_QUESTION.
     */
    private synchronized void addChatMessageToDBQuestion(int direction, ContentValues values) {
        mContentResolver.insert(ChatProvider.CONTENT_URI_QUESTION, values);
    }

    /**
     * Stops the voice clip whenever the activity leaves the screen. isplay is cleared so that the
     * next tap starts playback instead of calling stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isplay = false;
        MyTools.getInstance().playStop2();
    }

    /**
     * Queries the local question rows for one answerer uid using the colums projection. The
     * completion callback is empty, so the result is not used.
     */
    private void setChatWindowAdapter(String answer_uid) {
        String selection = "hi_id=?";
        String[] selectionArgs = new String[] { String.valueOf(answer_uid) };
        new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            }
        }.startQuery(0, null, ChatProvider.CONTENT_URI_QUESTION, colums, selection, selectionArgs,
                null);
    }

    /**
     * On return, for example from a chat, the list is rebound. getView then runs its unread query
     * again, so the badges reflect messages read in the meantime.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (replydpt != null)
            replydpt.notifyDataSetChanged();
    }
}
