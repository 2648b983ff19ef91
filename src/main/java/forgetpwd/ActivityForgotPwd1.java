/*
 * Runs the first step of password recovery. The user types an 11-character phone number, and
 * checkPhone posts it to the server. A "200" state in requestFinish then sends an SMS code to that
 * number and starts a 60-second resend countdown. The isWork flag blocks a second check while one
 * is in flight, and both response callbacks and requestError clear it. SMS SDK events are
 * forwarded through handler, which opens ActivityForgotPwd2 with the number once the typed code is
 * accepted. onDestroy unregisters the SMS listeners and stops the timer.
 */
package forgetpwd;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import basic.ActivityBasic;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.L;
import utils.T;

public class ActivityForgotPwd1 extends ActivityBasic implements View.OnClickListener{
	private Button btn_next,btn_getcode,btn_back;
	private ImageButton btn_delete_all_phone;
	private TextView tv_exist_tel;
	//获取验证码的手机号
	public String phString;
	/**
	 * Number sent by the pending check; it is copied to phString only when the server answers with
	 * state 200.
	 */
	private String checkedPhone;
	private EditText et_getcode,et_confirmcode;
	
	//http请求所需变量
	private final String TAG = "ActivityForgotPwd";//日志标识
	private String requestUrl = "chkUserTel.php";// 请求的网址
	
	//功能变量
	private boolean isWork;//判断当前是否在请求网络数据
	
	private static String APPKEY="YOUR_APP_KEY";
	private static String APPSECRET="YOUR_APP_SECRET";	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password_1); // 设置页面对应的布局文件
		initComp();
		initMob();
	}
	private void initComp(){
		btn_next=(Button)findViewById(R.id.btn_next);
		btn_getcode=(Button)findViewById(R.id.btn_getcode);
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_delete_all_phone=(ImageButton)findViewById(R.id.btn_delete_all_phone);

		btn_delete_all_phone.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_getcode.setOnClickListener(this);
		tv_exist_tel=(TextView)findViewById(R.id.tv_exist_tel);
		et_getcode=(EditText)findViewById(R.id.et_getcode);
		et_getcode.addTextChangedListener(watcher_name);
		et_confirmcode=(EditText)findViewById(R.id.et_confirmcode);
	}
	//根据手机号输入显示或隐藏清空按钮
	private TextWatcher watcher_name = new TextWatcher() {
		// Holds the text from onTextChanged, which Android calls before afterTextChanged, so cs is
		// already set when afterTextChanged reads its length.
		private CharSequence cs;
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			cs=s;
			
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable envitText) {
			if(cs.length()>0){
				btn_delete_all_phone.setVisibility(View.VISIBLE);
			}else{
				btn_delete_all_phone.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Must run before any SMSSDK request; the registered handler copies each event, result and
	 * data into a Message and hands it to handler.
	 */
	private void initMob(){
		//用appkey,app secret初始化，不能随意改动
		SMSSDK.initSDK(this,APPKEY,APPSECRET);//(上下文，appkey，appsecrt）
		
		EventHandler eh = new EventHandler() {  //操作，事件监听的合并
			public void afterEvent(int event, int result, Object data) {
				Message msg = new Message();
				msg.arg1 = event;//操作类型
				msg.arg2 = result;//状态结果
				msg.obj = data;
				handler.sendMessage(msg);
			}
		};
		SMSSDK.registerEventHandler(eh);
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages forwarded from
	 * SMSSDK callbacks are handled there, where toasts and startActivity may be used.
	 */
	Handler handler=new Handler(){
		
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			Log.e("event","event="+event);
			// Success is matched against three event ids and ignored for any other; every
			// non-complete result shows the wrong-code toast, whatever the event was.
			if (result == SMSSDK.RESULT_COMPLETE) {//result 状态结果 
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
				//确认验证码提交的结果
					Intent intent_next=new Intent(ActivityForgotPwd1.this,ActivityForgotPwd2.class);
					intent_next.putExtra("telephone", phString);
					startActivity(intent_next);
				//验证码验证成功跳到第二个画面
				} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
				//验证码被获取后返回的结果
					Toast.makeText(getApplicationContext(), "验证码已经发送", Toast.LENGTH_SHORT).show();
				} else if (event ==SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES){
				//返回支持发送验证码的国家列表
					Toast.makeText(getApplicationContext(), "获取国家列表成功", Toast.LENGTH_SHORT).show();
				}
			} else {
				((Throwable)data).printStackTrace();
				//若验证失败，报错
				Toast.makeText(ActivityForgotPwd1.this, "验证码错误", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		//判断此时是否已经注册
		L.i(TAG, "stage"+jsonObjectReturn.get("state").getAsString());
		// Only state "200" sends the SMS; any other state just shows tv_exist_tel and sends
		// nothing.
		if(jsonObjectReturn.get("state").getAsString().equals("200")){
			//SMSSDK
			SMSSDK.getVerificationCode("86", checkedPhone);
			phString=checkedPhone;
			//验证码输入
			timer.start();
			tv_exist_tel.setVisibility(View.GONE);
		}else {
			//否则跳出框框
			tv_exist_tel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void requestNetworkData(String args) {
		String str_url = str_server + requestUrl;
		AsyncHttpClient client = new AsyncHttpClient();
		L.i(TAG, "验证地址：" + str_url);
		RequestParams params = new RequestParams();
		// The JSON goes in a form field named body, and a new client is made for each call.
		params.add("body", args);
		client.post(str_url, params, responseHandler);
	}
	
	
	@Override
	protected void requestError(int message) {
		// Only releases the isWork lock; no message is shown.
		isWork=false;
	}
	
	//所有button事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_delete_all_phone:
			et_getcode.setText(R.string.nullstring);
			btn_delete_all_phone.setVisibility(View.GONE);
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_getcode:
			// This method checks only the length: 11 characters go to checkPhone, while 10 or 12
			// get the format toast.
			if(TextUtils.isEmpty(et_getcode.getText().toString())){
				Toast.makeText(this, "电话不能为空", Toast.LENGTH_LONG).show();
			}else{
				if (et_getcode.getText().toString().length()==11) {
					checkPhone(et_getcode.getText().toString());
				}else {
					Toast.makeText(this, "请填写正确的电话号码", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.btn_next:
			if(TextUtils.isEmpty(et_confirmcode.getText().toString())){
				Toast.makeText(this, "验证码不能为空", Toast.LENGTH_LONG).show();
			}else{
				//验证验证码
				SMSSDK.submitVerificationCode("86", phString, et_confirmcode.getText().toString());
			}
			break;
		default:
			break;
		}
	}
	
	//向服务器检查手机号
	protected void checkPhone(String telephone) {
		
		// While a check is pending, another tap only shows R.string.loading and posts nothing.
		if (!isWork) {
			isWork = true;
			checkedPhone = telephone;

			// 请求信息的body
			 Map<String, Object> body = new HashMap<String, Object>();
			 // The body is just {"uname": telephone}, with no validator block.
			 body.put("uname", telephone);
	
			Gson gson = new Gson();
			String s = gson.toJson(body);
			L.i(TAG, s);
			requestNetworkData(s);
			
		} else {
			T.showShort(this, R.string.loading);
		}
	}
	protected AsyncHttpResponseHandler responseHandler=new AsyncHttpResponseHandler() {
		// Kept across calls; each success overwrites it before requestFinish reads it.
		JsonObject jsObj = null ;
		@Override
		public void onSuccess(int statusCode, Header[] headers,
		byte[] responseBody) {
			isWork=false;
		       // A body that is not a JSON object ends here, so requestFinish is not called and
		       // the screen stays unchanged.
		       try {
		           String str_jsonReturn = new String(responseBody, "UTF-8");
		           L.i(TAG, "str_jsonReturn:"+str_jsonReturn);
		           JsonParser parser = new JsonParser();
		           jsObj = parser.parse(str_jsonReturn)
		                   .getAsJsonObject();
		       } catch (Exception e) {
		    	   isWork=false;
		    	   System.out.println(e.toString());
		    	   return;
		       }
		       // Errors inside requestFinish, such as a missing state field, are printed and
		       // swallowed.
		       try{
		    	   requestFinish(jsObj);
		       }  catch (Exception e) {
		    	   isWork=false;
		    	   System.out.println(e.toString());
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// Failure only clears isWork; the user gets no message.
			isWork=false;
	        
		}
	};
	
	/*获取验证码，60s倒计时* */
	private CountDownTimer timer = new CountDownTimer(60000, 1000) { //60000 时间毫秒数     1000 时间间隔(每隔多少毫秒回调一次onTick())
		// Fires every 1000 ms over 60000 ms; with 42,500 ms left the button reads "42秒后可重发" and
		// stays unclickable.
		@Override
		public void onTick(long millisUntilFinished) {  //millisUntilFinished 剩余时间毫秒
			btn_getcode.setText(millisUntilFinished / 1000+"秒后可重发");
			btn_getcode.setClickable(false);
		}
		@Override
		public void onFinish() {  //计时完成
			// Re-enables the button and restores its label so a new code can be requested.
			btn_getcode.setClickable(true);
			btn_getcode.setText("获取验证码");
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters every SMSSDK event handler, and the next line cancels the countdown so no
		// tick touches the destroyed views.
		SMSSDK.unregisterAllEventHandler();
		timer.cancel();
		responseHandler=null;
	}
}
