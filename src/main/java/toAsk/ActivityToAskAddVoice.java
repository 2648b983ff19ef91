/*
 * Records a voice clip while a view is held down, draws a live strip of amplitude bars with a
 * timer in tenths of a second, and uploads the clip when the press ends. A subclass attaches
 * longClick and touchListener to the same view. The long click starts mSensor and the polling
 * runnable on mHandler. The release stops both, then either discards a clip shorter than two
 * seconds or posts it to upload.php. The reply is parsed and handed to the subclass through
 * UploadVoiceSuccess with the clip length in whole seconds. The subclass must set mSensor,
 * view_voice, ly_amp and txt_time before the first long click.
 */
package toAsk;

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

public abstract class ActivityToAskAddVoice extends ActivityToAskUpLoad {
	/**
	 * TAG
	 */
	private final String TAG = ActivityToAskAddVoice.class.getSimpleName();
	// 声音采集器
	protected SoundMeter mSensor;
	// 长按是否进行识别
	private  boolean isLongClick = false;
	// 语音显示View控件
	protected LinearLayout view_voice;
	/**
	 * Base delay in milliseconds: the first tick waits POLL_INTERVAL, and every later tick waits
	 * POLL_INTERVAL * 10, that is 100 ms.
	 */
	private static final int POLL_INTERVAL = 10;
	private Handler mHandler = new Handler();
	// 保存录音的文件名
	protected String voiceName;
	// 存储路径
	protected String voicePath;
	/**
	 * Set for one handler turn after a too-short clip, so a pending long-click runnable leaves
	 * view_voice and ly_amp untouched.
	 */
	private boolean isShosrt = false;
	protected TextView txt_time;
	//记时时
	protected int int_second = 0;		
	// 步伐记时
	private int int_step = 0;
	//音量
	protected LinearLayout ly_amp;	
	protected TextView tv_voice_time;
	//语音开始与结束时间
	private long startVoiceT;
	private long endVoiceT ;

	private long voiceLong;
	//语音时长（秒）
	private int time;

	protected View.OnLongClickListener longClick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Marks the press as a long click so that touchListener acts on the release that
			// follows.
			isLongClick = true;
			MyTools.getInstance().playStop();
			// The view reset is posted instead of run directly, so it runs after the current event
			// and is skipped while isShosrt is set.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!isShosrt) {
						view_voice.removeAllViews();
						ly_amp.setVisibility(View.VISIBLE);
					}
				}
			}, 1L);
			startVoiceT = System.currentTimeMillis();
			String uguid = SharedPreferencesUtil.getPrefString(ActivityToAskAddVoice.this,
					"uguid", "",
					"guid");
			// The file name joins the stored uguid (empty if none) with the current time in
			// milliseconds, e.g. uguid abc gives abc_<millis>.amr.
			voiceName = uguid + "_" + System.currentTimeMillis() + ".amr";
			start(voiceName);
			return true;
		}
	};

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Each tick is 100 ms, so ten steps make one second: on the tenth tick int_step wraps
			// to 0 and int_second goes up by one.
			int_step++;
			if (int_step >= 10) {
				int_step = 0;
				int_second++;
			}

			ImageView v;
			int k;
			// Keeps at most 81 bars: once there are more than 80 children, the oldest bar is taken
			// off the front and reused at the end, so the strip scrolls left.
			if (view_voice.getChildCount() > 80) {
				ImageView vv = (ImageView) view_voice.getChildAt(0);
				view_voice.removeView(vv);
				v = vv;
			} else {
				v = new ImageView(ActivityToAskAddVoice.this);
			}
			double amp = mSensor.getAmplitude();
			L.d(amp + "<<<<<<<<<<<<<");
			// Bar height grows with amplitude: amp 2.0 gives floor(2.6) + 1 = 3, so the bar is 42
			// px high and 14 px wide, while amp 0 still draws a 14 px dot.
			k = (int) Math.floor(amp * 1.3) + 1;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(int) (14), (int) (k * 14));
			params.setMargins(3, 0, 3, 0);
			v.setLayoutParams(params);
			v.setBackgroundResource(R.drawable.shape_voice_dot);
			view_voice.addView(v);
			// Shows seconds and tenths, e.g. 3"7 after 37 ticks.
			txt_time.setText(int_second + "\"" + int_step);

			// Recording stops by itself at 60 seconds, and the finger release still runs the
			// normal end-of-press path.
			if (int_second == 60) {
				stop();
			} else {
				mHandler.postDelayed(this, POLL_INTERVAL * 10);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void start(String name) {
		// mSensor writes to voicePath, and touchListener later deletes or uploads this same file.
		voicePath = MainApplication.getInstance().getAppVoiceDirectory() + "/" + name;
		mSensor.start(voicePath);
		int_second = 0;
		int_step = 0;
		mHandler.postDelayed(runnable, POLL_INTERVAL);
	}

	//停止计时与录音
	private void stop() {
		// Pending ticks are removed first, so the timer and bar drawing end before the recorder is
		// stopped.
		mHandler.removeCallbacks(runnable);
		mSensor.stop();
	}

	protected View.OnTouchListener touchListener = new View.OnTouchListener() {

		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acts only on the release or cancel that ends a long click. Returning false leaves the touch
			// unconsumed, so the view's own long-click detection keeps working.
			if (isLongClick) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_CANCEL:
					stop();
					ly_amp.setVisibility(View.GONE);
					isLongClick = false;
					voicePath = null;
					break;
				case MotionEvent.ACTION_UP:
					if (isLongClick) {
						stop();
						ly_amp.setVisibility(View.GONE);
						isLongClick = false;
						endVoiceT = System.currentTimeMillis();
						voiceLong = endVoiceT-startVoiceT;
						// time comes from the wall clock and is only logged; the short-clip check
						// and the uploaded length use int_second from the tick count.
						time = (int) (voiceLong/1000);
						L.i("time",time+"时长");
						// With under two seconds of ticks, the file is deleted and voicePath
						// cleared instead of uploading.
						if (int_second < 2) {
							Toast.makeText(ActivityToAskAddVoice.this, "语音时间太短！",
									Toast.LENGTH_LONG).show();
							isShosrt = true;
							File file = new File(MainApplication.getInstance()
									.getAppVoiceDirectory()
									+ "/"
									+ voiceName);
							if (file.exists()) {
								file.delete();
							}
							voicePath = null;
							// isShosrt is cleared on the next handler turn.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									isShosrt = false;
								}
							}, 1L);
						} else {
							UploadVoice(voicePath);
						}
					}
					break;
				}
			}
			return false;
		}
	};
	
	
	//上传语音
	private File uploadFile;
	
	//上传文件方法
	private void UploadVoice(String fileSrc){
		// Nothing is sent if the file is missing or empty; getJsonArgs reads uploadFile, so it
		// must be assigned before that call.
		uploadFile = new File(fileSrc.trim());
		if(uploadFile.exists()&&uploadFile.length()>0){
			watingDialog.show();
			AsyncHttpClient client = new AsyncHttpClient();
			String contType = URLConnection.guessContentTypeFromName(fileSrc);
			RequestParams params = new RequestParams();
			try {
				params.put("args", getJsonArgs());
				params.put("attfile", uploadFile, contType);
				// The multipart post carries the JSON args and the audio file, with a 60-second
				// timeout.
				client.setTimeout(60*1000);
				client.post(str_server + "upload.php", params, rpHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//json数据拼装
	private String getJsonArgs(){
		// Builds {"validator": credentials, "body": file details} and serializes it with Gson;
		// videolong is int_second, the whole seconds counted by the timer.
		Map<String, Object> validator = new HashMap<String, Object>();
		validator.put("uid", UID);
		validator.put("uname", UNAME);
		validator.put("pwd", PWD);
		validator.put("uguid", UGUID);
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("typeid", 22);
		body.put("filedatasrc", uploadFile.getPath());
		body.put("videolong", int_second);
		body.put("md5id", MyTools.getMd5ByFile(uploadFile));
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("validator", validator);
		args.put("body", body);
		Gson gson = new Gson();
		String s = gson.toJson(args);
		L.d("argsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargsargs:" + gson.toJson(body));
		return s;
	}
	
	private ResponseHandlerInterface rpHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			watingDialog.hide();
			try {
				// The reply must be a UTF-8 JSON object; any decode or parse exception, or one
				// thrown by UploadVoiceSuccess, is reported as a server error.
				String str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parse = new JsonParser();  //创建json解析器
				JsonObject jsonReturn = parse.parse(str_jsonReturn).getAsJsonObject();
				L.i("ActivityToAskAddVoice",jsonReturn.toString());
				// 业务逻辑
				UploadVoiceSuccess(int_second, jsonReturn);

			} catch (Exception e)  {
				requestError(R.string.desc_server_error);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			watingDialog.hide();
			requestError(R.string.desc_server_error);
		}

		@Override
		public void onProgress(int bytesWritten, int totalSize) {
		}
		
	};
	
	
	/**
	 * Called on success with the clip length in whole seconds and the parsed reply.
	 */
	protected abstract void UploadVoiceSuccess(int second,JsonObject jsonReturn);

}
