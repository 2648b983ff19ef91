/*
 * Records a voice message while the user presses and holds a button, shows a live amplitude strip
 * and timer, and uploads the finished file. longClick names the file and calls start, which begins
 * the SoundMeter and schedules runnable. runnable ticks every 100 ms, adding a bar and counting
 * tenths into int_second. touchListener handles the release: recordings under 2 counted seconds
 * are deleted, a release over btn_voice_delete_l discards the message, and anything else goes to
 * UploadVoice. rpHandler passes the captured seconds and parsed reply to the subclass through
 * UploadVoiceSuccess.
 */
package answer.chat;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;

import widget.SoundMeter;

/**
 * 聊天时语音
 * 
 */
public abstract class ActivityChatVoiceAnswer extends BasicActivityChatAnswer {

    protected LinearLayout view_voice;
    protected Button btn_voice_delete_l;
    /**
     * Set by UploadVoice before getJsonArgs runs, which reads its path and MD5.
     */
    private File uploadFile;
    // Seconds of the recording handed to the current upload
    private int uploadSecond = 0;

    private final String str_requestNameUpload = "upload.php"; // 上传请求地址

    /**
     * Used both as the first tick's delay in milliseconds and as the number of 100 ms ticks per
     * counted second.
     */
    private static final int POLL_INTERVAL = 10;

    private Handler mHandler = new Handler();
    // 声音相关
    protected SoundMeter mSensor;
    /**
     * Set to uguid + "_" + millis + ".amr" on each long press; ACTION_UP uses it to find and
     * delete short recordings.
     */
    protected String voiceName; // 语音文件名字
    protected String voicePath; // 语音文件路径
    /**
     * Wall-clock times of press and release; their difference, voiceLong in milliseconds, is sent
     * as "videolong".
     */
    private long startVoiceT, endVoiceT; // 开始和结束录音时间
    private long voiceLong; // 时间长度
    /**
     * Whole seconds from voiceLong, only logged; the short-recording rule uses int_second instead.
     */
    private int time; // 时间长度秒
    protected LinearLayout ly_amp; // 话筒区域
    /**
     * Set by longClick and cleared on release or cancel; touchListener ignores every event while
     * it is false.
     */
    private boolean isLongClick = false; // 是否长按
    protected TextView txt_time; // 录音时间显示
    private int int_second = 0; // 录音秒
    private int int_step = 0; // 录音步数（每步100毫秒）


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** 开始记录信号 */
    private void start(String name) {
        // Recording goes to the app voice directory, and the counters are reset so each
        // recording's timer starts at 0"0.
        voicePath =
                MainApplication.getInstance().getAppVoiceDirectory() + "/" + name;
        mSensor.start(voicePath);

        int_second = 0;
        int_step = 0;
        mHandler.postDelayed(runnable, POLL_INTERVAL);
    }

    /** 开始结束指令时改变按钮状态－缩小、缩放 */
    Boolean b_hover = false;
    /**
     * b_hover and b_hover_l let animationVoiceDelete start the grow or shrink animation only when
     * the finger crosses the button edge, not on every move.
     */
    Boolean b_hover_l = false;


    // 按住说话按钮监听器
    protected View.OnLongClickListener longClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            isLongClick = true;
            MyTools.getInstance().playStop();
            // Clears the old bar strip and shows the microphone area on a later loop pass, unless
            // isShosrt marks a just-discarded short recording.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!isShosrt) {
                        view_voice.removeAllViews();
                        ly_amp.setVisibility(View.VISIBLE);
                    }
                }
            }, 1);
            startVoiceT = System.currentTimeMillis();
            String uguid = SharedPreferencesUtil.getPrefString(ActivityChatVoiceAnswer.this, "uguid", "", "guid");
            voiceName =
                    uguid + "_" + System.currentTimeMillis() + ".amr";
            start(voiceName);
            return true;
        }
    };

    // 按住说话按钮事件监听器
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isLongClick) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        if (isLongClick) {
                            stop();
                            ly_amp.setVisibility(View.GONE);
                            isLongClick = false;
                            endVoiceT = System.currentTimeMillis();
                            voiceLong = endVoiceT - startVoiceT;
                            time = (int) (voiceLong / 1000);
                            L.i("time", time + "时长");
                            // int_second counts runnable ticks, not wall time: a 1.5 s hold gives
                            // about 15 ticks, so int_second is 1 and the file is deleted instead
                            // of sent.
                            if (int_second < 2) {
                                cancelAnimate_l();
                                isShosrt = true;
                                // 删除录音文件
                                File file = new File(MainApplication.getInstance().getAppVoiceDirectory()
                                        + "/"
                                        + voiceName);
                                if (file.exists()) {
                                    file.delete();
                                }
                                // isShosrt stays set only until this posted reset runs.
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        isShosrt = false;
                                    }
                                }, 1);
                            } else {
                                // A release over the delete button keeps the file on disk but does
                                // not upload it.
                                if (checkVoiceDelete(v, event)) {
                                    L.d("取消了");
                                } else {
                                    L.d("发送了");
                                    // 发送语音
                                    UploadVoice(voicePath);
                                }
                            }
                        }
                        break;
                    }
                    // Unlike ACTION_UP, no length check or upload happens here, and the file is
                    // left in place.
                    case MotionEvent.ACTION_CANCEL: {
                        // The gesture was taken away, so the recording is stopped and dropped.
                        stop();
                        ly_amp.setVisibility(View.GONE);
                        isLongClick = false;
                        cancelAnimate_l();
                        break;
                    }
                    // Only drives the hover animation; whether the release counts as a cancel is
                    // decided again on ACTION_UP.
                    case MotionEvent.ACTION_MOVE: {
                        animationVoiceDelete(v, event);
                        break;
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the view's own long-press detection
            // still sees the touch stream.
            return false;
        }
    };

    // 移动时输出触摸坐标
    protected View.OnTouchListener rl_touch_Listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    L.i(event.getX() + "：" + event.getY());
                    break;
                }
            }

            return false;
        }
    };

    // 网络请求回调
    private ResponseHandlerInterface rpHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Any exception here, including a reply that is not a JSON object or one thrown by
            // UploadVoiceSuccess, shows the same failure toast as onFailure.
            try {
                String str_jsonReturn = new String(responseBody, "UTF-8");// 返回值
                JsonParser parse = new JsonParser();
                JsonObject jsonReturn = parse.parse(str_jsonReturn).getAsJsonObject();
                // uploadSecond, not int_second, is passed because a new recording resets
                // int_second before this reply may arrive.
                UploadVoiceSuccess(uploadSecond, jsonReturn);

            } catch (Exception e) {
                L.e(e.getMessage());
                Toast.makeText(ActivityChatVoiceAnswer.this, "语音发送失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            L.e("upload failed: " + statusCode);
            Toast.makeText(ActivityChatVoiceAnswer.this, "语音发送失败", Toast.LENGTH_SHORT).show();
        }
    };

    // 录音动画
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Ten ticks make one counted second: int_step runs 0 to 9 and rolls over into
            // int_second.
            int_step++;
            if (int_step >= POLL_INTERVAL) {
                int_step = 0;
                int_second++;
            }
            ImageView v;
            // Once the strip holds 81 bars, the oldest is detached and reused at the end, so the
            // strip never grows past 81.
            if (view_voice.getChildCount() > 80) {
                ImageView vv = (ImageView) view_voice.getChildAt(0);
                view_voice.removeView(vv);
                v = vv;
            } else {
                v = new ImageView(ActivityChatVoiceAnswer.this);
            }

            double amp = mSensor.getAmplitude();
            L.d(amp + "<<<<<<<<<<<<<");
            // Bar height is 14 px per level: an amplitude of 2.0 gives floor(2.6) + 1 = 3, a 42 px
            // bar, and silence gives 14 px.
            int k = (int) Math.floor(1.3 * amp) + 1;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(14, 14 * k);
            params.setMargins(3, 0, 3, 0);
            v.setLayoutParams(params);
            v.setBackgroundResource(R.drawable.shape_voice_dot);
            view_voice.addView(v);
            // Shows seconds and tenths, for example 3"4 after 34 ticks.
            txt_time.setText(int_second + "\"" + int_step);
            // At 60 counted seconds the recording stops but isLongClick stays set, so the later
            // ACTION_UP still runs the length check and upload.
            if (int_second == 60) { // 录音时间过长就自动停止
                stop();
            } else {
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Enlarges btn_voice_delete_l 1.5x about its center while the raw touch point is inside its
     * screen bounds, and returns it to normal size when the point leaves; fillAfter keeps the
     * enlarged scale between moves.
     */
    private void animationVoiceDelete(View v, MotionEvent event) {
        int[] location2 = new int[2];
        btn_voice_delete_l.getLocationOnScreen(location2);
        int btn_delete_l_x = location2[0];
        int btn_delete_l_y = location2[1];
        int btn_delete_l_y_max = btn_delete_l_y + btn_voice_delete_l.getHeight();
        int btn_delete_l_x_max = btn_delete_l_x + btn_voice_delete_l.getWidth();

        int[] location1 = new int[2];
        btn_voice_delete_l.getLocationOnScreen(location1);
        int btn_delete_y = location1[1];
        int btn_delete_x = location1[0];
        int btn_delete_y_max = btn_delete_y + btn_voice_delete_l.getHeight();
        int btn_delete_x_max = btn_delete_x + btn_voice_delete_l.getWidth();

        int event_x = Math.round(event.getRawX());
        int event_y = Math.round(event.getRawY());
        // Bounds are inclusive on all four edges and compared in raw screen coordinates, matching
        // getLocationOnScreen.
        if (event_x >= btn_delete_x && event_x <= btn_delete_x_max && event_y >= btn_delete_y
                && event_y <= btn_delete_y_max) {
            if (!b_hover) {
                b_hover = true;
                Animation scaleAnimation = new ScaleAnimation(1, 1.5f, 1, 1.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setDuration(200);
                scaleAnimation.setRepeatCount(0);
                btn_voice_delete_l.startAnimation(scaleAnimation);
            }
        } else {
            if (b_hover) {
                b_hover = false;
                Animation scaleAnimation = new ScaleAnimation(1, 1, 1, 1,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setDuration(200);
                scaleAnimation.setRepeatCount(0);
                btn_voice_delete_l.startAnimation(scaleAnimation);
            }
        }

        if (event_x >= btn_delete_l_x && event_x <= btn_delete_l_x_max && event_y >= btn_delete_l_y
                && event_y <= btn_delete_l_y_max) {
            if (!b_hover_l) {
                b_hover_l = true;
                Animation scaleAnimation = new ScaleAnimation(1, 1.5f, 1, 1.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setDuration(200);
                scaleAnimation.setRepeatCount(0);
                btn_voice_delete_l.startAnimation(scaleAnimation);
            }
        } else {
            if (b_hover_l) {
                b_hover_l = false;
                Animation scaleAnimation = new ScaleAnimation(1, 1, 1, 1,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setDuration(200);
                scaleAnimation.setRepeatCount(0);
                btn_voice_delete_l.startAnimation(scaleAnimation);
            }
        }
    }

    /**
     * Uses the same inclusive screen-bounds test as animationVoiceDelete; on a hit it also resets
     * the button's scale before reporting true.
     */
    private Boolean checkVoiceDelete(View v, MotionEvent event) {
        int[] location2 = new int[2];
        btn_voice_delete_l.getLocationOnScreen(location2);
        int btn_delete_l_x = location2[0];
        int btn_delete_l_y = location2[1];
        int btn_delete_l_y_max = btn_delete_l_y + btn_voice_delete_l.getHeight();
        int btn_delete_l_x_max = btn_delete_l_x + btn_voice_delete_l.getWidth();

        int event_x = Math.round(event.getRawX());
        int event_y = Math.round(event.getRawY());
        if (event_x >= btn_delete_l_x && event_x <= btn_delete_l_x_max && event_y >= btn_delete_l_y
                && event_y <= btn_delete_l_y_max) {
            cancelAnimate_l();
            return true;
        } else {
            return false;
        }
    }

    /**
     * An identity scale without fillAfter replaces any held 1.5x animation, so the button returns
     * to its normal size.
     */
    private void cancelAnimate_l() {
        Animation scaleAnimation = new ScaleAnimation(1, 1, 1, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setFillAfter(false);
        scaleAnimation.setDuration(100);
        scaleAnimation.setRepeatCount(0);
        btn_voice_delete_l.startAnimation(scaleAnimation);
        L.d("左按钮动画结束");
    }

    /**
     * Set when a too-short recording is discarded and cleared by a posted runnable; longClick's
     * deferred setup is skipped while it is set.
     */
    private boolean isShosrt = false;

    /**
     * Removing pending ticks first freezes the counter and bar strip before the meter itself is
     * stopped.
     */
    private void stop() {
        mHandler.removeCallbacks(runnable);
        mSensor.stop();
    }

    private void UploadVoice(String fileSrc) {
        uploadFile = new File(fileSrc.trim());
        // A missing or empty file is skipped with no toast or callback.
        if (uploadFile.exists() && uploadFile.length() > 0) {
            // A fresh client per upload with a 6000 ms timeout, separate from the shared
            // application client.
            AsyncHttpClient client = new AsyncHttpClient();
            String contType = URLConnection.guessContentTypeFromName(fileSrc);
            RequestParams params = new RequestParams();
            try {
                params.put("args", getJsonArgs());
                params.put("attfile", uploadFile, contType);
                client.setTimeout(6000); // 设置连接超时
                // Snapshot taken just before posting so rpHandler reports this recording's length.
                uploadSecond = int_second;
                client.post(str_server + str_requestNameUpload, params,
                        rpHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 上传文件结果
    protected abstract void UploadVoiceSuccess(int second, JsonObject jsonReturn);

    // 动态自定义json串
    private String getJsonArgs() {

        // Credentials are read from the "uid", "userinfo" and "guid" preference files.
        Map<String, Object> validator = new HashMap<String, Object>();
        String uid = SharedPreferencesUtil.getPrefString(this, "uid", "", "uid");
        String uname = SharedPreferencesUtil.getPrefString(this, "uname", "", "userinfo");
        String pwd = SharedPreferencesUtil.getPrefString(this, "pwd", "", "userinfo");
        String uguid = SharedPreferencesUtil.getPrefString(this, "uguid", "", "guid");
        validator.put("uid", uid);
        validator.put("uname", uname);
        validator.put("pwd", pwd);
        validator.put("uguid", uguid);

        Map<String, Object> body = new HashMap<String, Object>();
        // typeid 2, the local path and voiceLong in milliseconds go under "body" next to the
        // validator credentials; uploadFile must already be set.
        body.put("typeid", 2);
        body.put("filedatasrc", uploadFile.getPath());
        body.put("videolong", voiceLong);
        // 文件名MD5编号（客户端用）
        body.put("md5id", MyTools.getMd5ByFile(uploadFile));

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("validator", validator);
        args.put("body", body);

        Gson gson = new Gson();
        String s = gson.toJson(args);

        return s;
    }

}
