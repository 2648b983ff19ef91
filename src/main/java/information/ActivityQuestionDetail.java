/*
 * Android screen that shows one question with its answers and lets the user play the question's
 * voice clip, view its pictures, copy its text and open user profiles. onCreate reads the question
 * id into the inherited str_qtid, builds a header view that sits above a pull-to-refresh list, and
 * starts a load through the inherited getData. The requestFinish and requestError overrides fill
 * or leave the header and list, and both end any running refresh 500 ms later through handler2. A
 * pull down re-runs the same load, which swaps in a fresh reply adapter. The voice listener,
 * onStop and requestFinish share the isplay and playPositon fields.
 */
package information;

import activityViewPager.ActivityViewPager;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

import personalCenter.ActivityCenterMine;
import personalCenter.ActivityCenterOthers;

import utils.L;
import utils.MyTools;

import widget.MyGridView;

/**
 * str_qtid, str_server, UID, img_progressBar, aDrawable, watingDialog and responseHandler are not
 * declared here and come from the superclass chain, as do getData and hiddenImgProgressBar.
 */
public class ActivityQuestionDetail extends
        ActivityQuestionDetailGetData implements OnClickListener {
    private final String TAG = "ActivityQuestionDetail";
    private Button btn_back;
    /**
     * Holds the "body" object of the latest successful response; each new response replaces it.
     */
    private JsonObject obj = null;
    /**
     * Stays null until the first response whose state is "200", which is why onRestart checks for
     * null before notifying.
     */
    private replyAdapter replydpt = null;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;   
    private Intent initIntent;
    /**
     * Never reassigned in this class, so every load and refresh passes the same value to getData.
     */
    private String NID = "";
    /**
     * Tells onclick_voice whether the next tap should start or stop playback; onStop resets it to
     * false.
     */
    private boolean isplay;

    private LinearLayout rl_head;
    private PullToRefreshListView pull_list;
    private TextView tv_nameofask, tv_time;
    private Button btn_head;
    private ImageView iv_head,iv_head_sex;
    private JsonObject obj_question;
    private TextView tv_num_answer;
    private MyGridView gv_ask_picture;
    private TextView tv_contentofask;
    private ImageView iv_voice, iv_voice_play;
    private RelativeLayout rl_voice;
    private TextView tv_voice_length;

    private View delete_view, parent;
    private Button btn_delete, btn_cancle;
    private DisplayImageOptions options_head;
    private String position;
    /**
     * Views are built before initData starts the first load, because the result callbacks write
     * straight into the header views and the list.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        getParameter();
        initComp();
        initData();
    }

    private void getParameter() {
        initIntent = this.getIntent();
        // getStringExtra gives null when the launching intent has no "qtid" extra.
        str_qtid = initIntent.getStringExtra("qtid");
    }

    private void initComp() {
        imageLoader = ImageLoader.getInstance();
        // Avatar style: RGB_565 uses 2 bytes per pixel instead of 4, the large corner radius of
        // 500 draws avatars as rounded shapes, and defaultman is shown while loading, for an empty
        // URI and on failure.
        options_head = new DisplayImageOptions.Builder()
                .bitmapConfig(Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .showImageOnLoading(R.drawable.defaultman)
                .showImageForEmptyUri(R.drawable.defaultman)
                .showImageOnFail(R.drawable.defaultman)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(500)).build();

        // Thumbnail style for question pictures; IN_SAMPLE_POWER_OF_2 decodes the image
        // downsampled by a power of two, with img_moutain_150 as the placeholder.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnLoading(R.drawable.img_moutain_150)
                .showImageForEmptyUri(R.drawable.img_moutain_150)
                .showImageOnFail(R.drawable.img_moutain_150)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();

        // Inflated with no parent so it can be handed to the list as a header instead of being
        // attached to the activity layout.
        rl_head = (LinearLayout) getLayoutInflater().inflate(
                R.layout.item_answer_head, null);
        btn_back = (Button) findViewById(R.id.btn_back);
        pull_list = (PullToRefreshListView) findViewById(R.id.pull_list);
        // The header is added before any adapter is set; until the first "200" response, the list
        // shows only this header.
        pull_list.xxxAddHeadView(rl_head);
        rl_head.setClickable(false);
        pull_list.setAdapter(null);
        pull_list.setOnRefreshListener(onRefresh);
        iv_head = (ImageView) rl_head.findViewById(R.id.iv_head);
        iv_head_sex = (ImageView) rl_head.findViewById(R.id.iv_head_sex);
        btn_head = (Button) rl_head.findViewById(R.id.btn_head);
        tv_nameofask = (TextView) rl_head.findViewById(R.id.tv_nameofask);
        tv_time = (TextView) rl_head.findViewById(R.id.tv_time);
        tv_contentofask = (TextView) rl_head
                .findViewById(R.id.tv_contentofask);
        tv_voice_length = (TextView) rl_head.findViewById(R.id.tv_voice_length);
        gv_ask_picture = (MyGridView) rl_head
                .findViewById(R.id.gv_ask_picture);
        rl_voice = (RelativeLayout) rl_head.findViewById(R.id.rl_voice);
        iv_voice = (ImageView) rl_head.findViewById(R.id.iv_voice);
        iv_voice_play = (ImageView) rl_head.findViewById(R.id.iv_voice_play);
        tv_num_answer = (TextView) rl_head.findViewById(R.id.tv_num_answer);
        // Assigned here so that initData can give it the progress drawable and the callbacks can
        // hide it.
        img_progressBar = (ImageView) findViewById(R.id.img_progressBar);

        btn_back.setOnClickListener(this);
        parent = findViewById(R.id.rl_body);
        getLayoutInflater();
        delete_view = LayoutInflater.from(this).inflate(
                R.layout.view_delete_question, null);
        btn_delete = (Button) delete_view.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);
        btn_cancle = (Button) delete_view.findViewById(R.id.btn_cancle);
        btn_cancle.setOnClickListener(this);
    }

    /**
     * A pull down reloads the whole question with getData; a pull up does nothing. The refresh
     * spinner is stopped by handler2, which both result callbacks schedule.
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
     * Reads two tags set in Gv_ask_pictureAdapter.getView: tag_first is the whole picture array as
     * JSON text, and tag_second is the tapped index. For example, tapping the third of three
     * pictures sends "position" 2 together with the full array.
     */
    private OnClickListener onclick_pic = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ActivityQuestionDetail.this,
                    ActivityViewPager.class);
            intent.putExtra("images", v.getTag(R.id.tag_first)
                    .toString());
            intent.putExtra(
                    "position",
                    Integer.parseInt(v.getTag(R.id.tag_second)
                            .toString()));
            startActivity(intent);
        }
    };

    /**
     * Starts at "-1"; when a tapped clip's file exists, it is overwritten with the position field,
     * and requestFinish logs it.
     */
    private String playPositon = "-1";
    /**
     * The tags come from requestFinish: tag_first is the animated play ImageView, and tag_second
     * is the clip's attuid. The local path is the app voice directory plus "/" plus that attuid.
     */
    private OnClickListener onclick_voice = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String voice = v.getTag(R.id.tag_second).toString();
            ImageView img = (ImageView) v.getTag(R.id.tag_first);
            String str_localFile = MainApplication.getInstance()
                    .getAppVoiceDirectory() + "/" + voice;
            // An empty Handler subclass, so any message the player posts to it does nothing here.
            Handler hhh = new Handler() {
                    };
            File voiceFile = new File(str_localFile);
            // With the file on disk, the first tap plays it and the next tap stops it, because
            // isplay flips on each tap.
            if (voiceFile.exists()) {
                playPositon = position;
                if (!isplay) {
                    isplay = true;
                    MyTools.getInstance().playMusic2(str_localFile, "1",
                            img, hhh);
                } else {
                    isplay = false;
                    MyTools.getInstance().playStop2();
                }
            } else {
                // When the file is missing, this tap only starts a download to the same local
                // path, through an empty handler, so nothing plays now; a later tap finds the file
                // and plays it.
                Handler handler = new Handler() {
                };
                String filesrc = "download.php?attuid=" + voice;
                MyTools.getInstance().downLoadFileByFilePath2(filesrc,
                        1, str_localFile, handler);
            }
        }
    };

    /**
     * Long press offers a one-item menu, and only index 0 does anything: it copies the pressed
     * view's text to the clipboard.
     */
    private OnLongClickListener txtLongClick = new OnLongClickListener() {
        private String[] str_menu = { "复制到剪贴板" };

        @Override
        public boolean onLongClick(final View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    ActivityQuestionDetail.this);
            builder.setIcon(null);
            builder.setTitle(null);
            builder.setItems(str_menu, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0:
                        // The cast holds because this listener is attached only to
                        // tv_contentofask; the copied text includes the two-character prefix that
                        // requestFinish adds in front of the content.
                        ClipData clip = ClipData.newPlainText("问学友",
                                ((TextView) v).getText().toString());
                        ClipboardManager cmb = (ClipboardManager) ActivityQuestionDetail.this.getSystemService(CLIPBOARD_SERVICE);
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
     * Shows the loading drawable first, then starts the first request with the same argument the
     * pull-down uses.
     */
    private void initData() {
        img_progressBar.setImageDrawable(aDrawable);
        getData(NID);
    }

    /**
     * Ends the pull-to-refresh animation; both result callbacks post to it with a 500 ms delay,
     * and the message value is ignored.
     */
    Handler handler2 = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            pull_list.onRefreshComplete();
        };
    };

    /**
     * The tag is the asker's uid, set in requestFinish. Unlike the reply avatar listener, this one
     * does not compare it with UID and always opens ActivityCenterOthers.
     */
    private OnClickListener onclick_name = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String str_uid = v.getTag().toString();
            Intent intent = new Intent();
            intent.setClass(ActivityQuestionDetail.this, ActivityCenterOthers.class);
            Bundle theUID = new Bundle();
            theUID.putString("uid", str_uid);
            intent.putExtras(theUID);
            startActivity(intent);
        }
    };

    /**
     * Header fields are filled before the state check, so body.question must be present whatever
     * the state is. Apart from username, videolong and the qtVoice object, each field is read
     * without a null check, so a missing or JSON-null value throws and leaves the remaining views
     * unfilled.
     */
    @Override
    protected void requestFinish(JsonObject jsonObjectReturn) {
        hiddenImgProgressBar();
        handler2.sendEmptyMessageDelayed(1, 500);
        L.i(TAG, jsonObjectReturn.toString());
        obj = jsonObjectReturn.getAsJsonObject("body");
        obj_question = jsonObjectReturn.getAsJsonObject("body")
                .get("question").getAsJsonObject();
        String str_uid = obj_question.get("uid").getAsString();
        tv_nameofask.setText(obj_question.get("username").isJsonNull() ? "": obj_question.get("username").getAsString());
        // The uid is stored on the name view so that onclick_name can read it back on tap.
        tv_nameofask.setTag(str_uid);
        tv_nameofask.setOnClickListener(onclick_name);
        String content = obj_question.get("qtContent").getAsString();
        // Text that is only whitespace hides the content view, so neither the prefix nor the
        // long-press menu appears.
        if (!TextUtils.isEmpty(content.toString().trim())) {
            tv_contentofask.setVisibility(View.VISIBLE);
            tv_contentofask.setOnLongClickListener(txtLongClick);
            SpannableStringBuilder builder = new SpannableStringBuilder("问："
                    + content);
            ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);
            // The span covers indices 0 to 2, which is exactly the two-character prefix, so only
            // that prefix is blue and the question text keeps the default color.
            builder.setSpan(blueSpan, 0, 2,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            tv_contentofask.setText(builder);
        } else {
            tv_contentofask.setVisibility(View.GONE);
        }

        tv_time.setText(MyTools.beautifulDateTime(obj_question.get(
                "qtDatetime").getAsString()));
        // The answer count is nested one level deep: a "qtAnswer" object holding a "qtAnswer"
        // value, and the suffix is appended to that value.
        tv_num_answer.setText(obj_question.get("qtAnswer").getAsJsonObject()
                .get("qtAnswer").getAsString() + "人回答");

        // Image paths in the response are relative and are joined onto str_server.
        imageLoader.displayImage(str_server
                + obj_question.get("uhead").getAsString(), iv_head,
                options_head);
        // A new picture adapter is built on each response, so a refresh replaces the grid rather
        // than adding to it.
        JsonArray jaryPic = obj_question.get("qtImgList").getAsJsonArray();
        gv_ask_picture.setAdapter(new Gv_ask_pictureAdapter(jaryPic));

        
        // usex 1 shows the boy icon; 2 and any other value show the girl icon.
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
        
        // A JSON-null qtVoice hides the whole voice row; otherwise a null videolong is shown as
        // "0".
        if (!obj_question.get("qtVoice").isJsonNull()) {
            rl_voice.setVisibility(View.VISIBLE);
            JsonObject obj_voice = obj_question.get("qtVoice")
                    .getAsJsonObject();
            String s = obj_voice.get("videolong").isJsonNull() ? "0"
                    : obj_voice.get("videolong").getAsString();
            final String strAttuid = obj_voice.get("attuid").getAsString();
            tv_voice_length.setText(s);
            L.d("播放的位置", playPositon);
            // The animation drawable is set as the background of the play icon, and that icon is
            // handed to the player through the tag on iv_voice.
            iv_voice_play.setBackgroundResource(R.drawable.animation_ask_voice);
            iv_voice_play.getBackground();
            iv_voice.setTag(R.id.tag_first, iv_voice_play);
            iv_voice.setTag(R.id.tag_second, strAttuid);
            iv_voice.setTag(R.id.tag_third, position);
            iv_voice.setOnClickListener(onclick_voice);
        } else {
            rl_voice.setVisibility(View.GONE);
        }

        obj_question.get("qtID").getAsString();
        System.out.println("获取回答列表");
        // The state is compared as a string. On "200", a new replyAdapter replaces the old one, so
        // each pull-down rebuilds the answer list from the new answerList instead of appending to
        // it.
        if (TextUtils.equals(jsonObjectReturn.get("state").getAsString(),
                "200")) {
            JsonArray jsary = jsonObjectReturn.getAsJsonObject("body")
                    .getAsJsonArray("answerList");
            replydpt = new replyAdapter(this, jsary);
            pull_list.setAdapter(replydpt);
            replydpt.notifyDataSetChanged();
        }
    }

    /**
     * Each cell is inflated fresh, and convertView is not reused. Each thumbnail carries the whole
     * array and its own index so that onclick_pic can open the pager at the tapped picture.
     */
    public class Gv_ask_pictureAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater
                .from(ActivityQuestionDetail.this);
        private JsonArray jsonArray;

        public Gv_ask_pictureAdapter(JsonArray ary) {
            jsonArray = ary;
        }

        @Override
        public int getCount() {
            return jsonArray.size();
        }

        @Override
        public Object getItem(int postion) {
            return jsonArray.get(postion);
        }

        @Override
        public long getItemId(int postion) {
            return postion;
        }

        @Override
        public View getView(final int postion, View convertView,
                ViewGroup parent) {
            View view;
            view = mInflater.inflate(R.layout.item_ask_picture, null);
            ImageView item_ask_picture = (ImageView) view
                    .findViewById(R.id.item_ask_picture);

            // Uses the "phosmall" path of each picture object for the thumbnail.
            imageLoader.displayImage(str_server
                    + jsonArray.get(postion).getAsJsonObject()
                            .get("phosmall").getAsString(),
                    item_ask_picture, options);
            item_ask_picture.setTag(R.id.tag_first, jsonArray.toString());
            item_ask_picture.setTag(R.id.tag_second, postion);
            item_ask_picture.setOnClickListener(onclick_pic);
            return view;
        }

    }

    /**
     * Does the same cleanup as requestFinish, ignores the message id, and leaves the header and
     * list showing whatever they held before.
     */
    @Override
    protected void requestError(int message) {
        hiddenImgProgressBar();
        handler2.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * Only the back button is handled; a click on any other view ends in the default branch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            this.finish();
            break;
        default:
            break;
        }
    }
    
    /**
     * Caches the views of one reply row. answer_text_size keeps the layout's original text size in
     * pixels so that a recycled row can undo the smaller placeholder size.
     */
    private static class ViewHolderReply {
        Button btn_head;
        ImageView iv_head,iv_head_sex;
        TextView tv_nameofask, tv_time, tv_answer_content;
        private TextView item_n_count;
        private RelativeLayout rl_red;
        float answer_text_size;
    }

    /**
     * Adapter over the answerList array, with one row per element.
     */
    protected class replyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private JsonArray jsary;
        private Context ctx;

        public replyAdapter(Context context, JsonArray ary) {
            this.mInflater = LayoutInflater.from(context);
            this.jsary = ary;
            this.ctx = context;
        }

        public int getCount() {
            return this.jsary.size();
        }

        public Object getItem(int position) {
            return this.jsary.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // This local obj shadows the activity's obj field inside getView.
            final JsonObject obj = this.jsary.get(position).getAsJsonObject();
            ViewHolderReply holder_reply;
            // Rows are inflated and their holders built only when the list has no recycled view to
            // pass in; otherwise the holder is read back from the view's tag.
            if (convertView == null) {
                convertView = this.mInflater.inflate(
                        R.layout.item_index_answer, null);
                holder_reply = new ViewHolderReply();
                holder_reply.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                holder_reply.iv_head_sex = (ImageView) convertView.findViewById(R.id.iv_head_sex);
                holder_reply.btn_head = (Button) convertView.findViewById(R.id.btn_head);
                holder_reply.tv_nameofask = (TextView) convertView.findViewById(R.id.tv_nameofask);
                holder_reply.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                holder_reply.tv_answer_content = (TextView) convertView.findViewById(R.id.tv_answer_content);
                holder_reply.item_n_count = (TextView) convertView.findViewById(R.id.item_n_count);
                holder_reply.rl_red = (RelativeLayout) convertView.findViewById(R.id.rl_red);
                // getTextSize returns pixels, which is why the restore below uses COMPLEX_UNIT_PX.
                holder_reply.answer_text_size = holder_reply.tv_answer_content.getTextSize();
                convertView.setTag(holder_reply);
            } else {
                holder_reply = (ViewHolderReply) convertView.getTag();
            }
            imageLoader.displayImage(
                    str_server
                            + obj.get("phosmall").getAsString(),
                    holder_reply.iv_head, options_head);
            holder_reply.tv_nameofask.setText(obj.get("username").getAsString());

            // Bodies that are exactly one of the three bracketed placeholder labels are shown as
            // plain text at 12 sp, since the one-argument setTextSize uses sp. Any other body,
            // with null taken as empty, goes through MyTools for span conversion.
            if (!obj.get("body").isJsonNull()
                    && (obj.get("body").getAsString().equals("[动态表情]")
                    || obj.get("body").getAsString().equals("[语音]")
                    || obj.get("body").getAsString().equals("[图片]"))) {
                holder_reply.tv_answer_content.setText(obj.get("body")
                        .getAsString());
                holder_reply.tv_answer_content.setTextSize(12);
            } else {
                CharSequence fcontent = MyTools.convertNormalStringToSpannableString(
                        ctx,
                        obj.get("body").isJsonNull() ? "" : obj.get("body").getAsString(),
                        true);
                // The original size must be restored here, because a recycled row may still carry
                // the 12 sp set for a placeholder row.
                holder_reply.tv_answer_content.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        holder_reply.answer_text_size);
                holder_reply.tv_answer_content.setText(fcontent);
            }
            String dt = MyTools.beautifulDateTime(obj.get("creationDate")
                    .getAsString());
            holder_reply.tv_time.setText(dt);
            // The tag is the reply's fromusername. The click listener compares it with UID: on a
            // match it opens ActivityCenterMine with no extras, and otherwise it opens
            // ActivityCenterOthers with the tag as "uid".
            holder_reply.btn_head
                    .setTag(obj.get("fromusername").getAsString());
            holder_reply.btn_head.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    String s_uid = v.getTag().toString();
                    Intent intent = new Intent();
                    if(TextUtils.equals(s_uid, UID)){                    
                        intent.setClass(ActivityQuestionDetail.this, ActivityCenterMine.class);
                    }else{
                        intent.setClass(ActivityQuestionDetail.this, ActivityCenterOthers.class);
                        Bundle theUID = new Bundle();
                        theUID.putString("uid", v.getTag().toString());
                        intent.putExtras(theUID);
                    }
                    startActivity(intent);
                }});
            String str_n_sex = obj.get("usex").getAsString();
            try {
                Integer.valueOf(str_n_sex);
            } catch (Exception e) {
            }
            return convertView;
        }
    }

    /**
     * Dismisses the waiting dialog, drops responseHandler and clears the image memory cache before
     * the superclass teardown.
     */
    public void onDestroy() {
        watingDialog.dismiss();
        responseHandler = null;
        imageLoader.clearMemoryCache();
        super.onDestroy();
    };

    /**
     * Decodes the response body as UTF-8, parses it as JSON and hands it to GetChatSuccess.
     * Encoding or HTTP failures hide the dialog and route to requestError with a string id.
     */
    protected AsyncHttpResponseHandler responseHandlerGetChat = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            watingDialog.hide();
            try {
                String str_jsonReturn = new String(responseBody, "UTF-8");
                L.i(str_jsonReturn);
                JsonParser parser = new JsonParser();
                JsonObject jsObj = parser.parse(str_jsonReturn)
                        .getAsJsonObject();
                L.i(jsObj.toString());
                GetChatSuccess(jsObj);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                requestError(R.string.replyError);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            watingDialog.hide();
            requestError(R.string.desc_server_error);
        }
    };

    /**
     * A toast appears only when the state is "200"; any other state is logged and produces no
     * message for the user.
     */
    private void GetChatSuccess(JsonObject jsObj) {
        L.i(TAG, jsObj.toString());
        if (jsObj.get("state").getAsString().equals("200")) {
            Toast.makeText(this, jsObj.get("desc").getAsString(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops any playing clip when the screen is no longer visible and resets isplay, so the next
     * tap starts playback instead of stopping it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isplay = false;
        MyTools.getInstance().playStop2();
    }

    /**
     * Redraws the existing rows with the data already loaded; no new request is sent.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (replydpt != null) {
            replydpt.notifyDataSetChanged();
        }
    }
}
