/*
 * Records a voice clip while a view is held down, draws a live amplitude chart, and uploads the
 * file once the finger lifts. longClick starts SoundMeter recording into the app voice directory
 * and schedules runnable. Every 100 ms, runnable appends a bar sized by the current amplitude to
 * view_voice and advances a tenths-of-a-second counter. On ACTION_UP, touchListener stops
 * recording, deletes clips shorter than two counted seconds, and otherwise calls UploadVoice.
 * UploadVoice posts the file with JSON args, and rpHandler passes the parsed reply plus the
 * counted seconds to the subclass's UploadVoiceSuccess; both listeners must sit on the same view
 * so isLongClick links press to release.
 */
package dorrabex;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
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
 * 校友圈Activity 父类 发表，转发 语音录制页面
 */
abstract public class ActivityCircleAddVoice extends ActivityCircleUpLoad {
	// 上传语音
	private final String TAG = "ActivityCircleAddVoice";
	/**
	 * Delay in ms before the first amplitude sample; every later sample is scheduled 100 ms after
	 * the previous one.
	 */
	private static final int POLL_INTERVAL = 10;
	protected TextView tv_voice_time, txt_time;
	protected LinearLayout view_voice;
	protected SoundMeter mSensor;
	private long startVoiceT, endVoiceT;
	private long voiceLong;
	private int time;
	private boolean isLongClick = false;
	private Handler mHandler = new Handler();
	private File uploadFile;
	protected String voicePath, voiceName;
	protected LinearLayout ly_amp;
	/**
	 * Elapsed recording time counted by runnable as whole seconds and tenths; these counters, not
	 * the wall-clock difference in time, decide the short-clip check and the length sent to the
	 * server.
	 */
	protected int int_second = 0;
	protected int int_step = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 公共控制
	 */
	protected View.OnLongClickListener longClick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			isLongClick = true;
			MyTools.getInstance().playStop();
			// The posted task clears the old bars and shows the amplitude panel, unless isShosrt
			// is still set from a clip that was just discarded as too short.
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
			String uguid = SharedPreferencesUtil.getPrefString(ActivityCircleAddVoice.this, "uguid", "", "guid");
			// The file name joins the stored uguid preference with the current millis and an .amr
			// suffix, so each press writes a new file.
			voiceName = uguid + "_" + System.currentTimeMillis() + ".amr";
			start(voiceName);
			return true;
		}
	};

	/**
	 * The counters are reset before the first tick, so the display starts again from 0"0.
	 */
	private void start(String name) {
		voicePath = MainApplication.getInstance().getAppVoiceDirectory() + "/" + name;
		mSensor.start(voicePath);
		int_second = 0;
		int_step = 0;
		mHandler.postDelayed(runnable, POLL_INTERVAL);

	}

	private void stop() {
		// Callbacks are removed before the meter stops so runnable cannot sample a stopped
		// SoundMeter.
		mHandler.removeCallbacks(runnable);
		mSensor.stop();

	}

	private boolean isShosrt = false;
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			int_step++;
			// Ten ticks make one second: after 25 ticks int_second is 2 and int_step is 5, shown
			// as 2"5.
			if (int_step >= 10) {
				int_step = 0;
				int_second++;
			}
			ImageView v;
			// Once more than 80 bars exist, the oldest view is detached and reused at the end, so
			// the chart scrolls left instead of growing.
			if (view_voice.getChildCount() > 80) {
				ImageView vv = (ImageView) view_voice.getChildAt(0);
				view_voice.removeView(vv);
				v = vv;
			} else {
				v = new ImageView(ActivityCircleAddVoice.this);
			}
			double amp = mSensor.getAmplitude();
			L.d(amp + "<<<<<<<<<<<<<");
			// Bar height is 14 px times k: an amplitude of 3.0 gives floor(3.9)+1 = 4, i.e. 56 px,
			// while an amplitude of 0 still draws a 14 px dot.
			int k = (int) Math.floor(1.3 * amp) + 1;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(14, 14 * k);
			params.setMargins(3, 0, 3, 0);
			v.setLayoutParams(params);
			v.setBackgroundResource(R.drawable.shape_voice_dot);
			view_voice.addView(v);
			txt_time.setText(int_second + "\"" + int_step);
			// Recording stops itself after 60 counted seconds; the upload still waits for the
			// finger to lift.
			if (int_second == 60) {
				stop();
			} else {
				mHandler.postDelayed(this, 100);
			}
		}
	};

	protected View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Only a release that follows a long press ends a recording; ordinary touches fall
			// through, and returning false leaves the view's own long-click detection working.
			if (isLongClick) {
				switch (event.getAction()) {
				// 手指  离开屏幕 
				case MotionEvent.ACTION_UP:
					if (isLongClick) {
						stop();
						ly_amp.setVisibility(View.GONE);
						isLongClick = false;
						endVoiceT = System.currentTimeMillis();
						voiceLong = endVoiceT - startVoiceT;
						time = (int) (voiceLong / 1000);
						// 录音间隔
						L.i("time", time + "时长");

						// 上传语音
						if (int_second < 2) {
							Toast.makeText(ActivityCircleAddVoice.this, "语音时间太短！", 1).show();
							isShosrt = true;
							File file = new File(MainApplication.getInstance().getAppVoiceDirectory() + "/" + voiceName);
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
							UploadVoice(voicePath);
						}
					}
					break;
				default:
					break;
				}

			}
			return false;
		}

	};

	private void UploadVoice(String fileSrc) {

		uploadFile = new File(fileSrc.trim());
		// A missing or empty file is not uploaded, and no message or dialog is shown.
		if (uploadFile.exists() && uploadFile.length() > 0) {
			watingDialog.show();
			// A fresh client is used here instead of the shared one so the one-minute timeout
			// applies only to this upload.
			AsyncHttpClient client = new AsyncHttpClient();
			String contType = URLConnection.guessContentTypeFromName(fileSrc);
			RequestParams params = new RequestParams();
			try {
				params.put("args", getJsonArgs());
				params.put("attfile", uploadFile, contType);
				client.setTimeout(1000 * 60);// 超时，一分钟
				client.post(str_server + "upload.php", params, rpHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	abstract protected void UploadVoiceSuccess(int seconds, JsonObject jsonReturn);

	/**
	 * 获取json参数
	 * 
	 * @return
	 */
	private String getJsonArgs() {
		Map<String, Object> validator = new HashMap<String, Object>();
		validator.put("uid", UID);
		validator.put("uname", UNAME);
		validator.put("pwd", PWD);
		validator.put("uguid", UGUID);

		Map<String, Object> body = new HashMap<String, Object>();
		// The body carries typeid 6, the local file path, the length in whole counted seconds, and
		// an MD5 of the file content.
		body.put("typeid", 6);
		body.put("filedatasrc", uploadFile.getPath());
		body.put("videolong", int_second);
		body.put("md5id", MyTools.getMd5ByFile(uploadFile));

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("validator", validator);
		args.put("body", body);

		Gson gson = new Gson();
		String s = gson.toJson(args);
		L.d("argsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargs:" + s);
		return s;

	}

	/**
	 * ResponseHandlerInterface 处理回调
	 */
	private ResponseHandlerInterface rpHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onProgress(int bytesWritten, int totalSize) {

		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			watingDialog.hide();
			String str_jsonReturn;
			try {
				str_jsonReturn = new String(responseBody, "UTF-8");

				JsonParser parse = new JsonParser();
				JsonObject jsonReturn = parse.parse(str_jsonReturn).getAsJsonObject();
				L.i(TAG, jsonReturn.toString());
				// The seconds value is read from int_second when the reply arrives, not captured
				// when the upload started.
				UploadVoiceSuccess(int_second, jsonReturn);
			} catch (Exception e) {
				requestError(R.string.desc_server_error);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			watingDialog.hide();
			requestError(R.string.desc_server_error);
		}

	};

}
