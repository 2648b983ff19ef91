/*
 * Adds hold-to-talk voice messages to a chat screen. A long press records an .amr file through
 * SoundMeter, and a polling runnable draws an amplitude bar and a seconds counter. Lifting the
 * finger then discards the recording, keeps it unsent, or uploads it. longClick and touchListener
 * work as a pair on one view, because touchListener acts only after isLongClick is set. The upload
 * is a multipart post of the file plus a JSON args string, and the parsed reply goes to the
 * subclass through UploadVoiceSuccess with the length in seconds. mSensor, view_voice, ly_amp,
 * txt_time and btn_voice_delete_l are never assigned here, so they must be set before a long
 * press.
 */
package chat;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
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

public abstract class ActivityChatVoice extends BasicActivityChat {
	/**
	 * Delay in milliseconds before the first amplitude poll; every later poll is reposted 100 ms
	 * apart.
	 */
	private static final int POLL_INTERVAL = 10;
	/**
	 * Request path appended to str_server for the voice upload.
	 */
	private final String str_requestNameUpload = "upload.php";
	
	// 录音振幅
	protected SoundMeter mSensor;
	private int time;

	protected String voiceName;
	/**
	 * Set when a long press has started recording; touchListener ignores every event while it is
	 * false.
	 */
	private boolean isLongClick = false;
	/**
	 * True only from a too-short release until the next handler turn, so a bar reset still pending
	 * from onLongClick is skipped.
	 */
	private boolean isShosrt = false;
	private Handler mHandler = new Handler();
	// 录音已进行的秒数
	private int int_second = 0;
	// 当前的步数
	private int int_step = 0;
	// 录音悬浮框
	protected LinearLayout view_voice;
	// 录音的时间
	protected TextView txt_time;
	// 声音录制的根布局
	protected LinearLayout ly_amp;
	// 语音录制时长
	private long voiceLong;
	/**
	 * Wall-clock start and end of the press; their difference becomes voiceLong, which is sent in
	 * milliseconds as videolong.
	 */
	private long startVoiceT;
	private long endVoiceT;
	protected String voicePath;

	protected Button btn_voice_delete_l;

	/**
	 * Recording being uploaded; getJsonArgs reads its path and MD5, so it is set before the
	 * arguments are built.
	 */
	private File uploadFile;

	// Seconds of the recording handed to the current upload
	private int uploadSecond = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Stops any voice playback, then records to <uguid>_<millis>.amr in the app voice directory.
	 * The bar reset is posted 1 ms later instead of done at once. Returning true consumes the long
	 * click.
	 */
	protected View.OnLongClickListener longClick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			isLongClick = true;
			MyTools.getInstance().playStop();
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
			String uguid = SharedPreferencesUtil.getPrefString(
					ActivityChatVoice.this, "uguid", "", "guid");
			voiceName = uguid + "_" + System.currentTimeMillis() + ".amr";
			start(voiceName);
			return true;
		}
	};

	/**
	 * 开始录音
	 * 
	 * @param name
	 */
	private void start(String name) {
		// Both counters restart at zero so each recording is timed from its own start.
		voicePath = MainApplication.getInstance().getAppVoiceDirectory() + "/"
				+ name;
		mSensor.start(voicePath);
		int_second = 0;
		int_step = 0;
		mHandler.postDelayed(runnable, POLL_INTERVAL);
	}

	/**
	 * On release, a recording under 2 counted seconds is deleted. One released over the delete
	 * button stays on disk unsent, and any other is uploaded. Returning false lets the view's own
	 * touch handling run, which is where the long click is detected.
	 */
	protected View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (isLongClick) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (isLongClick) {
						// 说话结束,发送录音
						stop();
						ly_amp.setVisibility(View.GONE);
						isLongClick = false;
						endVoiceT = System.currentTimeMillis();
						// 语音录制总时长
						voiceLong = endVoiceT - startVoiceT;
						
						time = (int) (voiceLong / 1000);
						L.i("time",time+"时长");
						// The check uses the poll count, not voiceLong: int_second reaches 2 after
						// 20 polls, about two seconds after the press.
						if (int_second < 2) {
							// 说话时间太短,在这里动画返回
							cancelAnimate_l();
							isShosrt = true;
							File file = new File(MainApplication.getInstance()
									.getAppVoiceDirectory()
									+ "/"
									+ voiceName);
							if (file.exists()) {
								file.delete();
							}
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									isShosrt = false;
								}
							}, 1);
						} else {
							// The release point decides between sending and cancelling, so sliding
							// onto the delete button and lifting there drops the message.
							if (!checkVoiceDelete(v, event)) {
								L.d("发送了");
								UploadVoice(voicePath);
							}else {
								L.d("取消了");
							}
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					// The gesture was taken away, so the recording is stopped and dropped.
					stop();
					ly_amp.setVisibility(View.GONE);
					isLongClick = false;
					cancelAnimate_l();
					break;
				case MotionEvent.ACTION_MOVE:
					animationVoiceDelete(v, event);
					break;

				}
			}

			return false;
		}
	};

	/**
	 * On each move, grows btn_voice_delete_l to 1.5x when the raw finger point enters its screen
	 * rectangle and shrinks it back when the point leaves. b_hover and b_hover_l keep each
	 * animation from restarting on every move event.
	 */
	private void animationVoiceDelete(View v, MotionEvent event) {
		// 取消按钮的位置
		int btn_delete_l_x;
		int btn_delete_l_y;
		int btn_delete_l_y_max;
		int btn_delete_l_x_max;

		// 获取左按钮的阈值
		int[] location2 = new int[2];
		btn_voice_delete_l.getLocationOnScreen(location2);
		btn_delete_l_x = location2[0];
		btn_delete_l_y = location2[1];
		btn_delete_l_y_max = btn_delete_l_y + btn_voice_delete_l.getHeight();
		btn_delete_l_x_max = btn_delete_l_x + btn_voice_delete_l.getWidth();

		int btn_delete_x;
		int btn_delete_y;
		int btn_delete_y_max;
		int btn_delete_x_max;

		int[] location1 = new int[2];
		btn_voice_delete_l.getLocationOnScreen(location1);
		btn_delete_y = location1[1];
		btn_delete_x = location1[0];
		btn_delete_y_max = btn_delete_y + btn_voice_delete_l.getHeight();
		btn_delete_x_max = btn_delete_x + btn_voice_delete_l.getWidth();

		// 获取当前按钮的各个点
		int event_x = Math.round(event.getRawX());
		int event_y = Math.round(event.getRawY());

		// 说话中删除按钮
		if (event_x >= btn_delete_x && event_x <= btn_delete_x_max
				&& event_y >= btn_delete_y && event_y <= btn_delete_y_max) {
			if (!b_hover) {
				b_hover = true;
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.5f,
						1.0f, 1.5f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
						android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
				// fillAfter keeps the enlarged scale after the 200 ms animation ends, until a
				// later animation replaces it.
				scaleAnimation.setFillAfter(true);
				scaleAnimation.setDuration(200);
				scaleAnimation.setRepeatCount(0);
				btn_voice_delete_l.startAnimation(scaleAnimation);
			}

		} else {
			if (b_hover) {
				b_hover = false;
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f,
						1.0f, 1.0f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
						android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setFillAfter(true);
				scaleAnimation.setDuration(200);
				scaleAnimation.setRepeatCount(0);
				btn_voice_delete_l.startAnimation(scaleAnimation);
			}
		}

		if (event_x >= btn_delete_l_x && event_x <= btn_delete_l_x_max
				&& event_y >= btn_delete_l_y && event_y <= btn_delete_l_y_max) {
			if (!b_hover_l) {
				b_hover_l = true;
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.5f,
						1.0f, 1.5f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
						android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setFillAfter(true);
				scaleAnimation.setDuration(200);
				scaleAnimation.setRepeatCount(0);
				btn_voice_delete_l.startAnimation(scaleAnimation);
			}

		} else {
			if (b_hover_l) {
				b_hover_l = false;
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f,
						1.0f, 1.0f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
						android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setFillAfter(true);
				scaleAnimation.setDuration(200);
				scaleAnimation.setRepeatCount(0);
				btn_voice_delete_l.startAnimation(scaleAnimation);
			}
		}
	}

	/**
	 * Returns true when the release point lies inside the delete button's screen rectangle, edges
	 * included, and resets the button's scale in that case.
	 */
	private Boolean checkVoiceDelete(View v, MotionEvent event) {
		Boolean b = false;
		int btn_delete_l_x;
		int btn_delete_l_y;
		int btn_delete_l_y_max;
		int btn_delete_l_x_max;

		// 获取左按钮的阈值
		int[] location2 = new int[2];
		btn_voice_delete_l.getLocationOnScreen(location2);
		btn_delete_l_x = location2[0];// 获取左按钮的坐标点P(x,y)
		btn_delete_l_y = location2[1];
		btn_delete_l_y_max = btn_delete_l_y + btn_voice_delete_l.getHeight();
		btn_delete_l_x_max = btn_delete_l_x + btn_voice_delete_l.getWidth();

		// 获取当前按钮的各个点
		int event_x = Math.round(event.getRawX());
		int event_y = Math.round(event.getRawY());

		if (event_x >= btn_delete_l_x
				&& event_x <= btn_delete_l_x_max
				&& event_y >= btn_delete_l_y
				&& event_y <= btn_delete_l_y_max) {
			// 滑动到取消按钮
			cancelAnimate_l();
			b = true;
		}

		return b;
	}

	// 左按钮动画还原
	private void cancelAnimate_l() {
		// A 1x-to-1x animation with fillAfter false replaces any running or retained scale, so the
		// button returns to normal size.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f,
				1.0f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
				android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setFillAfter(false);
		scaleAnimation.setDuration(100);
		scaleAnimation.setRepeatCount(0);
		btn_voice_delete_l.startAnimation(scaleAnimation);
		L.d("左按钮动画结束");
	}

	/**
	 * 结束录音
	 */
	private void stop() {
		// The pending poll is removed before the meter stops, so no later tick reads amplitude or
		// redraws the bar.
		mHandler.removeCallbacks(runnable);
		mSensor.stop();
	}

	/**
	 * Hover state of the delete button, used only so each grow or shrink starts once per enter or
	 * leave.
	 */
	Boolean b_hover = false;

	Boolean b_hover_l = false;

	/**
	 * Only logs move coordinates and returns false, so it never consumes a touch.
	 */
	protected View.OnTouchListener rl_touch_Listener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				break;
			case MotionEvent.ACTION_MOVE:
				L.i(event.getX() + "：" + event.getY());
				break;

			}
			return false;
		}
	};

	/**
	 * One handler serves every upload; a network error or non-2xx reply reaches onFailure, which
	 * only shows a toast.
	 */
	private ResponseHandlerInterface rpHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			try {
				// The reply is expected as a JSON object; a parse error is logged and toasted.
				String str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parse = new JsonParser();
				JsonObject jsonReturn = parse.parse(str_jsonReturn)
						.getAsJsonObject();
				// uploadSecond is taken when the upload starts, so it is the length of the
				// uploaded recording.
				UploadVoiceSuccess(uploadSecond,jsonReturn);
			} catch (Exception e) {
				L.e(e.getMessage());
				Toast.makeText(ActivityChatVoice.this, "语音发送失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			Toast.makeText(ActivityChatVoice.this, "语音发送失败", Toast.LENGTH_SHORT).show();
		}
	};

	protected abstract void UploadVoiceSuccess(int second, JsonObject jsonReturn);

	/**
	 * Sends nothing when the file is missing or empty. Otherwise it posts the file as attfile with
	 * a content type guessed from its name, alongside the args JSON. If building the params
	 * throws, the error is printed and the upload dropped.
	 */
	private void UploadVoice(String fileSrc) {
		uploadFile = new File(fileSrc.trim());

		if (uploadFile.exists() && uploadFile.length() > 0) {
			AsyncHttpClient client = new AsyncHttpClient();
			String contType = URLConnection.guessContentTypeFromName(fileSrc);
			RequestParams params = new RequestParams();
			try {
				params.put("args", getJsonArgs());
				params.put("attfile", uploadFile, contType);
				// Timeout in milliseconds for the upload request.
				client.setTimeout(6000);
				// Copied just before posting, because int_second is reset to zero when the next
				// recording starts.
				uploadSecond = int_second;
				client.post(str_server + str_requestNameUpload, params,
						rpHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs every 100 ms while recording, and ten steps make one counted second. After 37 polls,
	 * for example, int_second is 3 and int_step is 7, so txt_time shows 3"7.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			int_step++;
			if (int_step >= 10) {
				int_step = 0;
				int_second++;
			}

			// 添加voice到bar上
			ImageView v;
			// Past 80 dots, the oldest dot is taken off the front and reused at the end, so the
			// bar scrolls instead of growing.
			if (view_voice.getChildCount() > 80) {
				v = (ImageView) view_voice.getChildAt(0);
				view_voice.removeView(v);
			} else {
				v = new ImageView(ActivityChatVoice.this);
			}
			double amp = mSensor.getAmplitude();
			L.d(amp + "<<<<<<<<<<<<<");
			// For amplitude 3.0, floor(3.9) + 1 gives 4, so the dot is 14 by 56 pixels. Silence at
			// 0 still gives a 14 by 14 dot.
			int height = (int) Math.floor(amp * 1.3) + 1;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					14, height * 14);
			params.setMargins(3, 0, 3, 0);
			v.setLayoutParams(params);
			v.setBackgroundResource(R.drawable.shape_voice_dot);
			view_voice.addView(v);

			// 显示录音时间=>
			txt_time.setText(int_second + "\"" + int_step);
			// ======判断录音是否超时，目前设定60秒==========
			if (int_second == 60) {
				// At 60 counted seconds recording and polling stop, but the file is only sent when
				// the finger lifts.
				stop();
			} else {
				mHandler.postDelayed(this, 100);
			}
		}
	};

	// 生成上传参数
	private String getJsonArgs() {
		// 验证参数
		Map<String, Object> validator = new HashMap<String, Object>();
		// Builds {validator: {uid, uname, pwd, uguid}, body: {typeid 2, filedatasrc, videolong,
		// md5id}} as JSON from stored preferences; a missing preference becomes an empty string.
		String uid = SharedPreferencesUtil.getPrefString(this, "uid", "", "uid");
		String uname = SharedPreferencesUtil.getPrefString(this, "uname", "",
				"userinfo");
		String pwd = SharedPreferencesUtil.getPrefString(this, "pwd", "",
				"userinfo");
		String uguid = SharedPreferencesUtil.getPrefString(this, "uguid", "",
				"guid");

		validator.put("uid", uid);
		validator.put("uname", uname);
		validator.put("pwd", pwd);
		validator.put("uguid", uguid);

		// 内容
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("typeid", 2);
		body.put("filedatasrc", uploadFile.getPath());
		body.put("videolong", voiceLong);
		body.put("md5id", MyTools.getMd5ByFile(uploadFile));

		// 返回
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("validator", validator);
		args.put("body", body);

		Gson gson = new Gson();
		String s = gson.toJson(args);
		return s;
	}
}
