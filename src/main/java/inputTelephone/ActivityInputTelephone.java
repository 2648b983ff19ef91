/*
 * Handles the registration step where the user enters a mobile number and an SMS verification
 * code, carrying the school, college, year and education extras from the incoming intent on to
 * ActivityInputPassword. Tapping the get-code button with an 11-digit number calls checkPhone,
 * which posts {"uname": number} as JSON to the server's userExists.php. A reply with state 200
 * asks the SMS SDK to send a code to that number with country code 86 and starts a 60-second
 * resend lock. SMS SDK callbacks are forwarded as Messages to handler, where a successful code
 * submission opens the password screen. The isWork flag allows only one existence check in flight
 * at a time.
 */
package inputTelephone;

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

import inputPassword.ActivityInputPassword;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.L;
import utils.T;

/**
 * 注册第一步，输入手机号码，和验证码
 */
public class ActivityInputTelephone extends ActivityBasic implements
        View.OnClickListener {
    /**
     * SMS SDK credentials, passed to SMSSDK.initSDK in initMob before any code request is made.
     */
    private static String APPKEY = "YOUR_SMSSDK_APPKEY";
    private static String APPSECRET = "YOUR_SMSSDK_APPSECRET";
    private final String TAG = "ActivityInputTelephone";

    private EditText et_getcode, et_confirmcode;
    private Button btn_getcode, btn_ok, btn_back;
    private ImageButton btn_delete_all_phone;
    private String requestUrl = "userExists.php";

    /**
     * Registration details read from the launching intent in initInfo and forwarded unchanged to
     * the password screen.
     */
    private String schoolId, collegeName, collegeId, year, education;
    private Intent intentInfo;
    /**
     * True while a userExists request is outstanding; checkPhone refuses to start another until
     * onSuccess, onFailure or requestError clears it.
     */
    private boolean isWork = false;

    /**
     * Number the SMS code was actually requested for, set only after the server answers 200; the
     * OK button submits the code against this value rather than the current text field.
     */
    public String phString;
    /**
     * Number from the latest checkPhone call, held until the server reply arrives so requestFinish
     * knows which number to send the code to.
     */
    private String checkedPhone;
    /**
     * Receives SMS SDK events repackaged by initMob's EventHandler (arg1 = event, arg2 = result,
     * obj = data) and does all Toasts and navigation here. A Handler built without a Looper binds
     * to the thread that creates it, which is the activity's main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int event = msg.arg1;
            int result = msg.arg2;
            Object data = msg.obj;

            Log.e("event", "event=" + event);
            if (result == SMSSDK.RESULT_COMPLETE) {
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
                    Toast.makeText(getApplicationContext(), "提交验证码成功",
                            Toast.LENGTH_SHORT).show();
                    Intent intent_inputPassword = new Intent(
                            ActivityInputTelephone.this,
                            ActivityInputPassword.class);
                    intent_inputPassword.putExtra("schoolId", schoolId);
                    intent_inputPassword.putExtra("collegeId", collegeId);
                    intent_inputPassword.putExtra("collegeName", collegeName);
                    intent_inputPassword.putExtra("year", year);
                    intent_inputPassword.putExtra("education", education);
                    // The number passed on is phString, the number the code was sent to and
                    // submitted with.
                    intent_inputPassword.putExtra("telephone", phString);
                    startActivity(intent_inputPassword);
                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    Toast.makeText(getApplicationContext(), "验证码已经发送",
                            Toast.LENGTH_SHORT).show();
                } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {// 返回支持发送验证码的国家列表
                    Toast.makeText(getApplicationContext(), "获取国家列表成功",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                ((Throwable) data).printStackTrace();
                Toast.makeText(ActivityInputTelephone.this, "验证码错误",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_telephone);
        // Intent extras are read before the views and SDK are set up, so schoolId and the other
        // fields are ready before any callback can forward them.
        initInfo();
        initComp();
        initMob();
    }

    private void initInfo() {
        intentInfo = getIntent();
        schoolId = intentInfo.getStringExtra("schoolId");
        collegeName = intentInfo.getStringExtra("collegeName");
        collegeId = intentInfo.getStringExtra("collegeId");
        year = intentInfo.getStringExtra("year");
        education = intentInfo.getStringExtra("education");
        Log.i("Info", schoolId + ".." + collegeName + ".." + collegeId + ".."
                + year + ".." + education);
    }

    private void initComp() {
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_getcode = (Button) findViewById(R.id.btn_getcode);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_ok.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_getcode.setOnClickListener(this);
        btn_delete_all_phone = (ImageButton) findViewById(R.id.btn_delete_all_phone);
        btn_delete_all_phone.setOnClickListener(this);

        et_getcode = (EditText) findViewById(R.id.et_getcode);
        et_confirmcode = (EditText) findViewById(R.id.et_confirmcode);
        et_getcode.addTextChangedListener(watcher_name);
    }

    /**
     * The SDK must be initialised before the handler is registered and before getVerificationCode
     * or submitVerificationCode is called from the click and reply paths.
     */
    private void initMob() {
        SMSSDK.initSDK(this, APPKEY, APPSECRET);
        EventHandler eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        };
        // 注册回调接口
        SMSSDK.registerEventHandler(eh);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the SMS callbacks so that no late event reaches handler after the activity
        // is gone.
        SMSSDK.unregisterAllEventHandler();
        // Cancels the resend countdown so its ticks stop touching btn_getcode; cancelling a timer
        // that was never started has no effect.
        timer.cancel();
        responseHandler = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        case R.id.btn_ok:
            // The code is submitted together with phString, so it is verified against the number
            // the server approved, even if the field has been edited since.
            if (!TextUtils.isEmpty(et_confirmcode.getText().toString())) {
                SMSSDK.submitVerificationCode("86", phString, et_confirmcode
                        .getText().toString());
            } else {
                Toast.makeText(this, "验证码不能为空", Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.btn_delete_all_phone:
            et_getcode.setText(R.string.nullstring);
            btn_delete_all_phone.setVisibility(View.GONE);
            break;
        case R.id.btn_getcode:
            // A number must be non-empty and exactly 11 characters to reach checkPhone. For
            // example, "1381234567" (10 digits) shows the wrong-number message, and an empty field
            // shows the empty-phone message.
            if (!TextUtils.isEmpty(et_getcode.getText().toString())) {
                if (et_getcode.getText().toString().length() == 11) {
                    checkPhone(et_getcode.getText().toString());
                } else {
                    Toast.makeText(this, "请填写正确的电话号码", Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, "电话不能为空", Toast.LENGTH_LONG).show();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Shows the clear button only while the phone field has text. TextWatcher calls onTextChanged
     * before afterTextChanged, so cs is set by the time it is read.
     */
    private TextWatcher watcher_name = new TextWatcher() {
        private CharSequence cs;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            this.cs = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (cs.length() > 0) {
                btn_delete_all_phone.setVisibility(View.VISIBLE);
            } else {
                btn_delete_all_phone.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Wraps the number as {"uname": "<number>"} with Gson and hands that string to
     * requestNetworkData. A second tap while a request is pending only shows the loading message.
     */
    protected void checkPhone(String phoneString) {
        if (!isWork) {
            isWork = true;
            checkedPhone = phoneString;
            Map<String, Object> body = new HashMap<String, Object>();
            body.put("uname", phoneString);
            Gson gson = new Gson();
            String s = gson.toJson(body);
            L.i(TAG, s);
            requestNetworkData(s);
        } else {
            T.showShort(this, R.string.loading);
        }
    }

    @Override
    protected void requestFinish(JsonObject jsonObjectReturn) {
        L.i(TAG, "stage" + jsonObjectReturn.get("state").getAsString());
        if (jsonObjectReturn.get("state").getAsString().equals("200")) {
            SMSSDK.getVerificationCode("86", checkedPhone);
            phString = checkedPhone;
            timer.start();
        } else if (jsonObjectReturn.get("state").getAsString().equals("201")) {
            Toast.makeText(this, jsonObjectReturn.get("desc").getAsString(),
                    Toast.LENGTH_LONG).show();
        } else if (jsonObjectReturn.get("state").getAsString().equals("202")) {
            Toast.makeText(this, jsonObjectReturn.get("desc").getAsString(),
                    Toast.LENGTH_LONG).show();
        } else if (jsonObjectReturn.get("state").getAsString().equals("204")) {
            Toast.makeText(this, jsonObjectReturn.get("desc").getAsString(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parses the userExists reply as UTF-8 JSON and passes it to requestFinish. Parsing and
     * handling each sit in their own try block, so an error in either is only printed.
     */
    protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

        JsonObject jsObj = null;

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The busy flag is cleared before the body is handled, so a new check can begin even
            // if parsing or handling fails.
            isWork = false;
            jsObj = null;
            try {
                String str_jsonReturn = new String(responseBody,
                        "UTF-8");
                L.i(TAG, "str_jsonReturn:" + str_jsonReturn);
                JsonParser parser = new JsonParser();
                // jsObj is a field of this handler and is reset on each reply. If parsing fails,
                // requestFinish gets null, and the resulting exception is caught below.
                jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
            } catch (Exception e) {
                isWork = false;
                System.out.println(e.toString());
            }
            try {
                requestFinish(jsObj);
            } catch (Exception e) {
                isWork = false;
                System.out.println(e.toString());
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            // A transport failure only releases the busy flag; the user gets no message.
            isWork = false;

        }
    };

    @Override
    protected void requestNetworkData(String args) {
        // str_server comes from ActivityBasic, and the number travels as the form field "body"
        // holding the JSON string. Each call builds a new AsyncHttpClient that shares the single
        // responseHandler.
        String str_url = str_server + requestUrl;
        AsyncHttpClient client = new AsyncHttpClient();
        L.i(TAG, "验证地址：" + str_url);
        RequestParams params = new RequestParams();
        params.add("body", args);
        client.post(str_url, params, responseHandler);
    }

    @Override
    protected void requestError(int message) {
        isWork = false;
    }

    /**
     * 60-second lock on the get-code button with 1-second ticks. onTick shows whole seconds left,
     * so 45500 ms remaining gives 45500 / 1000 = 45 and the text "45秒后可重发". onFinish makes the
     * button clickable again and restores its label.
     */
    private CountDownTimer timer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            btn_getcode.setText((millisUntilFinished / 1000) + "秒后可重发");
            btn_getcode.setClickable(false);
        }

        @Override
        public void onFinish() {
            btn_getcode.setClickable(true);
            btn_getcode.setText("获取验证码");
        }

    };
}
