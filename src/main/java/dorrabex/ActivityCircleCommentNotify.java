/*
 * Shows one circle post with its list of comments and lets the user post a reply that may contain
 * emoji faces. onCreate reads the post id, builds the views and calls getData. The superclass
 * answers through requestFinish or requestError, which fill the header via initData and the list
 * via replyAdapter, then end the pull-to-refresh animation through handler2. A reply goes out
 * through sendReply, and sendReplySuccess clears the input and fetches the post again. The flag
 * mIsFaceShow is shared by the face toggle button, the edit box touch handler and the back key,
 * which together decide whether the face panel or the keyboard is showing.
 */
package dorrabex;

import activityViewPager.ActivityViewPager;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.TextUtils;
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.MainApplication;

import chat.FragmentFace;
import chat.FragmentGifGrid;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import delegate.FragmentFaceDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import personalCenter.ActivityCenterMine;
import personalCenter.ActivityCenterOthers;

import utils.L;
import utils.MyTools;

import widget.MyGridView;

/**
 * Implements FragmentFaceDelegate so FragmentFace can insert or delete faces in the edit box,
 * OnTouchListener for touches on the edit box, and OnClickListener for the back button.
 */
public class ActivityCircleCommentNotify extends ActivityCircleCommentNotifyGetData implements FragmentFaceDelegate,
        OnTouchListener, OnClickListener {

    private final String TAG = "ActivityCircleComment";

    /**
     * Collects the comment objects of each successful "200" response; requestFinish clears it
     * first when page equals 1, so later pages append to it.
     */
    private List<JsonObject> datalist = new ArrayList<JsonObject>();
    /**
     * Rebuilt from the response array on every requestFinish call, so the list shows only the
     * array from the latest response.
     */
    private replyAdapter replydpt = null;

    /**
     * Post id read from the "c_id" extra and passed to both getData and sendReply; it becomes null
     * if the intent has no such extra.
     */
    private String NID = "";

    private PullToRefreshListView pull_list;
    private ImageView img_progressBar;
    private Button btn_back;
    private ImageView iv_head;
    private TextView tv_nameofask;
    private TextView tv_time;
    private TextView tv_contentofask;
    private TextView tv_voice_length;
    private MyGridView gv_ask_picture;
    private RelativeLayout rl_voice;
    private ImageView iv_voice;
    private ImageView iv_voice_play;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private DisplayImageOptions options_head;
    private RelativeLayout rl_head;
    private ImageView iv_head_sex;
    private Button btn_head;
    /**
     * Stored as the third tag of the voice view and later read back as a string by onclick_voice.
     */
    private int position;

    private Button btn_chat_sendmsg;

    private EditText Editx_chat_text;
    private LinearLayout mFaceRoot;
    private Button btn_switchFace;
    /**
     * True while the face panel is visible; showFace, hiddenFace, onTouch and onKeyDown keep it in
     * step with the panel's visibility.
     */
    private boolean mIsFaceShow = false;
    private InputMethodManager mInputMethodManager;
    private FragmentManager fragmentManager;
    private FragmentFace fragmentFace;
    private FragmentGifGrid fragmentGifGrid;

    /**
     * Runs after a reply is accepted: stops the progress animation started in clickSendMsg and
     * reloads the post with getData(NID), so the new reply appears in the list.
     */
    @Override
    protected void sendReplySuccess(JsonObject jsonObjectReturn) {
        Editx_chat_text.setText("");
        hiddenImgProgressBar();
        hiddenKey();
        getData(NID);
    }

    /**
     * Order matters: getParameter must set NID before getData uses it, and initComp must create
     * the views before the request callbacks touch them. setTabSelection("0") puts FragmentFace
     * into the face container, and hiddenKey keeps the keyboard closed when the screen opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_reply);
        getParameter();
        initComp();
        getData(NID);
        setTabSelection("0");

        hiddenKey();
    }

    private void getParameter() {
        Intent intent = getIntent();
        NID = intent.getStringExtra("c_id");
    }

    /**
     * Builds two image option sets: options_head for avatars, decoded as RGB_565 and drawn with a
     * corner radius of 500 with a default avatar placeholder, and options for post pictures,
     * downsampled by powers of two. It also creates the header view and wires the listeners.
     */
    private void initComp() {

        // 初始化图片配置
        imageLoader = ImageLoader.getInstance();
        options_head = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .showImageOnLoading(R.drawable.defaultman)
                .showImageForEmptyUri(R.drawable.defaultman)
                .showImageOnFail(R.drawable.defaultman).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(500))
                .build();
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnLoading(R.drawable.img_moutain_150)
                .showImageForEmptyUri(R.drawable.img_moutain_150)
                .showImageOnFail(R.drawable.img_moutain_150).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).build();

        // The header is inflated without a parent and handed to the list, so every header widget
        // below is looked up in rl_head rather than in the activity layout.
        rl_head = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.item_circle_answer_head, null);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_chat_sendmsg = (Button) findViewById(R.id.btn_chat_sendmsg);
        btn_chat_sendmsg.setOnClickListener(clickSendMsg);

        btn_switchFace = (Button) findViewById(R.id.btn_switchFace);
        btn_switchFace.setOnClickListener(clickSwitchFace);

        pull_list = (PullToRefreshListView) findViewById(R.id.pull_list);
        pull_list.xxxAddHeadView(rl_head);
        pull_list.setOnRefreshListener(onRefresh);

        Editx_chat_text = (EditText) findViewById(R.id.Editx_chat_text);
        // Touching the edit box goes through onTouch, which closes the face panel and brings up
        // the keyboard.
        Editx_chat_text.setOnTouchListener(this);
        mFaceRoot = (LinearLayout) findViewById(R.id.face_ll);

        iv_head = (ImageView) rl_head.findViewById(R.id.iv_head);
        iv_head_sex = (ImageView) rl_head.findViewById(R.id.iv_head_sex);
        btn_head = (Button) rl_head.findViewById(R.id.btn_head);
        tv_nameofask = (TextView) rl_head.findViewById(R.id.tv_nameofask);
        tv_time = (TextView) rl_head.findViewById(R.id.tv_time);
        tv_contentofask = (TextView) rl_head.findViewById(R.id.tv_contentofask);
        tv_voice_length = (TextView) rl_head.findViewById(R.id.tv_voice_length);
        gv_ask_picture = (MyGridView) rl_head
                .findViewById(R.id.gv_ask_picture);
        rl_voice = (RelativeLayout) rl_head.findViewById(R.id.rl_voice);
        iv_voice = (ImageView) rl_head.findViewById(R.id.iv_voice);
        iv_voice_play = (ImageView) rl_head.findViewById(R.id.iv_voice_play);

        img_progressBar = (ImageView) findViewById(R.id.img_progressBar);
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        fragmentManager = getSupportFragmentManager();

        btn_back.setOnClickListener(this);
    }

    /**
     * Fills the header from the "personArry" object of the post: name (empty if it is JSON null),
     * uid tag, text, time and avatar URL (str_server + phosmall). Only username is null-checked;
     * uid, ncontent, npubtime, phosmall and usex are read directly and must be present. It also
     * puts the superclass's aDrawable into the progress image and registers this activity with
     * MainApplication through setHiChat.
     */
    private void initData(JsonObject title) {

        img_progressBar.setImageDrawable(aDrawable);
        MainApplication.getInstance().setHiChat(this);

        // A null post object leaves the header exactly as it was.
        if (title != null) {
            JsonObject qstArray = title.getAsJsonObject("personArry");
            final String str_uid = qstArray.get("uid").getAsString();
            tv_nameofask
                    .setText(qstArray.get("username").isJsonNull() ? "" : qstArray
                            .get("username").getAsString());
            tv_nameofask.setTag(str_uid);
            CharSequence content = MyTools
                    .convertNormalStringToSpannableString(this, qstArray.get(
                            "ncontent").getAsString(), true);
            // Text that is empty after trimming hides the view, and the copy menu is attached only
            // while the text is shown.
            if (!TextUtils.isEmpty(content.toString().trim())) {
                tv_contentofask.setVisibility(View.VISIBLE);
                tv_contentofask.setText(content);
                tv_contentofask.setOnLongClickListener(txtLongClick);
            } else {
                tv_contentofask.setVisibility(View.GONE);
            }
            tv_time.setText(MyTools.beautifulDateTime(qstArray
                    .get("npubtime").getAsString()));
            imageLoader.displayImage(str_server
                    + qstArray.get("phosmall").getAsString(), iv_head,
                    options_head);

            JsonArray jaryPic = title.get("miniBlogImg").getAsJsonArray();
            int imgCnt = jaryPic.size();

            // The picture grid is made visible only when there is at least one image; with none,
            // its visibility is left as it was.
            if (imgCnt > 0) {
                gv_ask_picture
                        .setAdapter(new Gv_ask_pictureAdapter(jaryPic));
                gv_ask_picture.setVisibility(View.VISIBLE);
            }

            // A usex of 1 selects the boy icon; 2 and every other value select the girl icon.
            int sex = qstArray.get("usex").getAsInt();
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

            JsonArray miniBlogVoice = title.getAsJsonArray("miniBlogVoice");
            int voiceCnt = miniBlogVoice.size();

            // Only the first entry of miniBlogVoice is used. Its "videolong" value is shown as the
            // length ("0" when null), and the tags carry the play-animation view, the attuid and
            // the position for onclick_voice.
            if (voiceCnt > 0) {
                rl_voice.setVisibility(View.VISIBLE);
                JsonObject js_voice = (JsonObject) miniBlogVoice.get(0)
                        .getAsJsonObject();
                final String s = js_voice.get("videolong").isJsonNull() ? "0"
                        : js_voice.get("videolong").getAsString();
                final String strAttuid = js_voice.get("attuid").getAsString();
                tv_voice_length.setText(s);
                L.d("播放的位置", playPositon);

                iv_voice_play
                        .setBackgroundResource(R.drawable.animation_ask_voice);
                iv_voice_play.getBackground();
                iv_voice.setTag(R.id.tag_first, iv_voice_play);
                iv_voice.setTag(R.id.tag_second, strAttuid);
                iv_voice.setTag(R.id.tag_third, position);
                iv_voice.setOnClickListener(onclick_voice);
            } else {
                rl_voice.setVisibility(View.GONE);
            }

            // The header avatar always opens ActivityCenterOthers with the poster's uid, even when
            // that uid is the current user's; reply rows compare against UID first.
            btn_head.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(ActivityCircleCommentNotify.this,
                            ActivityCenterOthers.class);
                    Bundle theUID = new Bundle();
                    theUID.putString("uid", str_uid);
                    intent.putExtras(theUID);
                    startActivity(intent);
                }
            });

            System.out.println("获取回答列表");
        }

    }

    /**
     * Paired with hiddenImgProgressBar, which requestFinish, requestError and sendReplySuccess
     * call to stop the animation.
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
     * Inserts the face span at the cursor, so a face goes where the user is typing rather than at
     * the end.
     */
    @Override
    public void ReceiveFaceEvent(SpannableString args) {
        Editx_chat_text.getText().insert(Editx_chat_text.getSelectionStart(),
                args);
    }

    /**
     * Deletes a whole face tag when the cursor is right after "]" and an earlier "[" exists.
     * Example: "hi[smile]" with the cursor at 9 gives "]" and lastIndexOf("[", 8) = 2, so 2..9 is
     * removed, leaving "hi". For "a]" no "[" is found (-1), so only one character is deleted. At
     * cursor 0 nothing happens.
     */
    @Override
    public void DeleteFaceEvent() {

        int selection = Editx_chat_text.getSelectionStart();
        String text = Editx_chat_text.getText().toString();

        if (selection > 0) {
            // character right before the cursor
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

    /**
     * Returns false so the EditText still handles the touch itself (focus and cursor placement)
     * after the face panel is closed.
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
        }
        return false;
    }

    /**
     * In every case it stops the progress animation and ends the pull-to-refresh 500 ms later
     * through handler2. State "200" fills the header from "Fallow", reads pagetotal and lists
     * body.LikeList. State "201" lists body.fallowMsgList and leaves the header alone. Any other
     * state changes only the spinner. The "state" field must be present.
     */
    @Override
    protected void requestFinish(JsonObject jsonObjectReturn) {

        hiddenImgProgressBar();
        handler2.sendEmptyMessageDelayed(1, 500);

        if (jsonObjectReturn.get("state").getAsString().equals("200")) {
            JsonObject title = jsonObjectReturn.get("Fallow").getAsJsonObject();
            initData(title);

            L.i(TAG, jsonObjectReturn.toString());

            /**
             * 获取页数
             */
            pagetotal = jsonObjectReturn.getAsJsonObject("body")
                    .get("pagetotal").getAsInt();
            L.e(pagetotal + "总页数");

            JsonArray jsonary = jsonObjectReturn.getAsJsonObject("body")
                    .getAsJsonArray("LikeList");
            replydpt = new replyAdapter(this, jsonary);
            pull_list.setAdapter(replydpt);

            L.d("page:" + page);
            // Page 1 means a fresh load, so earlier items are dropped before this response's items
            // are appended.
            if (page == 1) {
                datalist.clear();
            }

            for (JsonElement jsonElement : jsonary) {
                datalist.add((JsonObject) jsonElement.getAsJsonObject());
            }
            replydpt.notifyDataSetChanged();

        } else if (jsonObjectReturn.get("state").getAsString().equals("201")) {

            JsonArray jsonary = jsonObjectReturn.getAsJsonObject("body")
                    .getAsJsonArray("fallowMsgList");

            replydpt = new replyAdapter(this, jsonary);
            pull_list.setAdapter(replydpt);
        }
    }

    /**
     * Caches the six row widgets in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolderReply {
        ImageView img_head_item;
        ImageView img_head_sex;
        Button btn_photo_item;
        TextView textView_name_item;
        TextView textView_datetime_item;
        TextView textView_reply_item;
    }

    /**
     * Binds one response array to list rows. With an empty array getCount reports 1, so a single
     * hint row is shown instead of a blank list; getItem is valid only when the array is
     * non-empty.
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

        public int getCount() {
            return jsary.size() == 0 ? 1 : jsary.size();
        }

        public Object getItem(int position) {
            return jsary.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // The empty-state row is a new centered TextView filling the row, showing only a hint,
            // and it ignores convertView.
            if (jsary.size() == 0) {
                TextView tv = new TextView(ActivityCircleCommentNotify.this);
                tv.setHint("期待您的回复哦");
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT);
                tv.setLayoutParams(params);
                tv.setGravity(Gravity.CENTER);
                convertView = tv;

            } else {
                final JsonObject obj = jsary.get(position).getAsJsonObject();
                ViewHolderReply holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.item_reply, null);

                    holder = new ViewHolderReply();
                    holder.img_head_item = (ImageView) convertView
                            .findViewById(R.id.item_n_photo);
                    holder.img_head_sex = (ImageView) convertView
                            .findViewById(R.id.item_n_sex);
                    holder.btn_photo_item = (Button) convertView
                            .findViewById(R.id.btn_photo_item);
                    holder.textView_name_item = (TextView) convertView
                            .findViewById(R.id.txt_reply_username);
                    holder.textView_datetime_item = (TextView) convertView
                            .findViewById(R.id.item_n_time);
                    holder.textView_reply_item = (TextView) convertView
                            .findViewById(R.id.item_n_content);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderReply) convertView.getTag();
                }

                // Avatar URL is str_server + filesrc, or just str_server when filesrc is JSON
                // null, in which case the loader shows the default avatar on failure.
                imageLoader.displayImage(
                        str_server
                                + (obj.get("filesrc").isJsonNull() ? "" : obj
                                        .get("filesrc").getAsString()),
                        holder.img_head_item, options_head);

                holder.textView_name_item.setText(obj.get("username")
                        .getAsString());

                // A null fcontent becomes "", so the row shows blank text.
                CharSequence fcontent = MyTools
                        .convertNormalStringToSpannableString(
                                ctx,
                                obj.get("fcontent").isJsonNull() ? "" : obj.get(
                                        "fcontent").getAsString(), true);

                holder.textView_reply_item.setText(fcontent);

                String dt = MyTools.beautifulDateTime(obj.get("fpubtime")
                        .getAsString());
                holder.textView_datetime_item.setText(dt);
                // The row's uid travels in the button tag. The click opens ActivityCenterMine when
                // it equals the current UID, and otherwise opens ActivityCenterOthers with that
                // uid as the "uid" extra.
                holder.btn_photo_item.setTag(obj.get("uid").getAsString());
                holder.btn_photo_item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String s_uid = v.getTag().toString();
                        Intent intent = new Intent();
                        if (TextUtils.equals(s_uid, UID)) {
                            intent.setClass(ActivityCircleCommentNotify.this,
                                    ActivityCenterMine.class);
                        } else {
                            intent.setClass(ActivityCircleCommentNotify.this,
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
     * Both showFace and hiddenFace set the same button background, so only the panel's visibility
     * and mIsFaceShow differ between them.
     */
    private void showFace() {
        mIsFaceShow = true;
        mFaceRoot.setVisibility(View.VISIBLE);
        btn_switchFace.setBackgroundResource(R.drawable.selector_btn_swtichface);
    }

    private void hiddenFace() {
        mIsFaceShow = false;
        mFaceRoot.setVisibility(View.GONE);
        btn_switchFace.setBackgroundResource(R.drawable.selector_btn_swtichface);
    }

    /**
     * Sets the window to keep the keyboard hidden and also dismisses it at once using the edit
     * box's window token; the window-mode call alone would not close a keyboard that is already
     * open.
     */
    private void hiddenKey() {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mInputMethodManager.hideSoftInputFromWindow(
                Editx_chat_text.getWindowToken(), 0);
    }

    /**
     * "0" shows FragmentFace; any other value is passed as the gif key to a new FragmentGifGrid.
     * Each call creates a new fragment and replaces whatever is in FrameLayout_faceContent.
     */
    private void setTabSelection(String tab) {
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
     * With the face panel open, Back only closes the panel. super.onKeyDown is skipped, so the
     * press never reaches the default back handling and the activity stays open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN && mIsFaceShow) {
            mIsFaceShow = false;
            mFaceRoot.setVisibility(View.GONE);
            btn_switchFace
                    .setBackgroundResource(R.drawable.selector_btn_swtichface);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Failure path: the same spinner cleanup as requestFinish, and the list keeps its previous
     * content.
     */
    @Override
    protected void requestError(int jsonObjectReturn) {
        hiddenImgProgressBar();
        handler2.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * Only pulling down reloads. The refresh animation is ended later by handler2, posted from
     * requestFinish or requestError.
     */
    private OnRefreshListener2<ListView> onRefresh = new OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            getData(NID);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

        }
    };
    /**
     * "-1" means no header voice is playing. It is set to the clip's position when playback starts
     * and reset to "-1" when hhh receives a message from playMusic2.
     */
    private String playPositon = "-1";
    /**
     * The local path is the app voice directory + "/" + attuid. For attuid "abc" that is dir/abc.
     * If the file exists it plays at once. Otherwise "download.php?attuid=abc" is downloaded to
     * that path, and playback starts when the download handler receives a message.
     */
    private OnClickListener onclick_voice = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final String voice = v.getTag(R.id.tag_second).toString();
            final ImageView img = (ImageView) v.getTag(R.id.tag_first);
            final String position = v.getTag(R.id.tag_third).toString();
            final String str_localFile = MainApplication.getInstance()
                    .getAppVoiceDirectory() + "/" + voice;

            // Created inside the click, so it binds to the main thread's looper and its reset of
            // playPositon runs on the UI thread.
            final Handler hhh = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    playPositon = "-1";
                }
            };

            File voiceFile = new File(str_localFile);
            if (voiceFile.exists()) {
                playPositon = position;
                MyTools.getInstance().playMusic2(str_localFile, position, img,
                        hhh);

            } else {

                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        playPositon = position;
                        MyTools.getInstance().playMusic2(str_localFile,
                                position, img, hhh);
                    }
                };

                String filesrc = "download.php?attuid=" + voice;
                MyTools.getInstance().downLoadFileByFilePath2(filesrc,
                        1, str_localFile, handler);
            }
        }
    };

    /**
     * Shows a one-item menu; item 0 copies the long-pressed TextView's text to the clipboard.
     * Returning true consumes the long press so no click follows it.
     */
    private View.OnLongClickListener txtLongClick = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(final View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    ActivityCircleCommentNotify.this);
            builder.setIcon(null);
            builder.setTitle(null);
            builder.setItems(str_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {

                    case 0:
                        @SuppressWarnings("deprecation")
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
     * Item order must match the "which" index in txtLongClick. The array is read only when the
     * menu opens, by which time this field is initialized even though it is declared after the
     * listener.
     */
    private String[] str_menu = { "复制到剪贴板" };

    /**
     * Same routing as the reply rows: the tag must hold a uid, and the current user goes to
     * ActivityCenterMine without extras, while anyone else goes to ActivityCenterOthers with a
     * "uid" extra.
     */
    private View.OnClickListener getInfoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String s_uid = v.getTag().toString();
            Intent intent = new Intent();
            if (TextUtils.equals(s_uid, UID)) {
                intent.setClass(ActivityCircleCommentNotify.this,
                        ActivityCenterMine.class);
            } else {
                intent.setClass(ActivityCircleCommentNotify.this,
                        ActivityCenterOthers.class);
                Bundle theUID = new Bundle();
                theUID.putString("uid", v.getTag().toString());
                intent.putExtras(theUID);
            }
            startActivity(intent);
        }
    };

    /**
     * Expects a JsonObject tag with "filesrc". The cache file name is UID + "_" + the stringToMD5
     * value of filesrc + ".amr". An existing file plays directly; otherwise it is downloaded first
     * and played from the handler.
     */
    private View.OnClickListener itemPlayVoice = new View.OnClickListener() {

        public void onClick(View v) {
            String filesrc = ((JsonObject) v.getTag()).get("filesrc")
                    .getAsString();
            String str_voice_fileName = MyTools.stringToMD5(filesrc) + ".amr";
            final String str_localFile = MainApplication.getInstance()
                    .getAppVoiceDirectory()
                    + "/"
                    + UID
                    + "_"
                    + str_voice_fileName;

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
                MyTools.getInstance().downLoadFileByFilePath2(filesrc,
                        1, str_localFile, handler);
            }
        }
    };

    /**
     * Built as a field initializer on the main thread, so onRefreshComplete runs on the UI thread.
     * The message's content is ignored; only its delayed arrival matters.
     */
    Handler handler2 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            pull_list.onRefreshComplete();
        }
    };

    /**
     * Opens the image pager with the whole image array as a JSON string plus the tapped index.
     * Both are read from the tags set by Gv_ask_pictureAdapter.
     */
    private OnClickListener onclick_pic = new OnClickListener() {

        @Override
        public void onClick(View v) {
            L.d("tag", v.getTag(R.id.tag_first).toString());
            Intent intent = new Intent();
            intent.setClass(ActivityCircleCommentNotify.this,
                    ActivityViewPager.class);
            intent.putExtra("images", v.getTag(R.id.tag_first).toString());
            intent.putExtra("position",
                    Integer.parseInt(v.getTag(R.id.tag_second).toString()));
            startActivity(intent);
        }
    };

    /**
     * Trims the input and ignores it if empty. Otherwise it starts the progress animation, sends
     * the text with NID, and clears the box at once without waiting for sendReplySuccess.
     */
    private OnClickListener clickSendMsg = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final String str_reply = Editx_chat_text.getText().toString().trim();
            if (!TextUtils.isEmpty(str_reply)) {
                showImgProgressBar();
                sendReply(str_reply, NID);

                // 清空编辑框.键盘隐藏,表情隐藏
                Editx_chat_text.setText("");
                hiddenKey();
                hiddenFace();
            }
        }
    };

    /**
     * Hides the keyboard first in both branches, so the keyboard and the face panel are never
     * shown together after a toggle.
     */
    private OnClickListener clickSwitchFace = new OnClickListener() {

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

    /**
     * Inflates a fresh cell on every getView call without reusing convertView. Each image is
     * tagged with the full array JSON and its index, so onclick_pic can open the pager at the
     * tapped picture.
     */
    public class Gv_ask_pictureAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater
                .from(ActivityCircleCommentNotify.this);
        private JsonArray jsonArray;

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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.item_ask_picture, null);
            ImageView item_ask_picture = (ImageView) view
                    .findViewById(R.id.item_ask_picture);
            imageLoader.displayImage(
                    str_server
                            + jsonArray.get(position).getAsJsonObject()
                                    .get("filesrc").getAsString(),
                    item_ask_picture, options);
            item_ask_picture.setTag(R.id.tag_first, jsonArray.toString());
            item_ask_picture.setTag(R.id.tag_second, position);
            item_ask_picture.setOnClickListener(onclick_pic);
            return view;
        }
    }

    /**
     * Only the back button is routed here; any other view id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;

        default:
            break;
        }
    }

    /**
     * ImageLoader.getInstance() is a process-wide singleton, so this clears the in-memory image
     * cache for every screen, not just this one.
     */
    @Override
    public void onDestroy() {
        imageLoader.clearMemoryCache();
        super.onDestroy();
    }
}
