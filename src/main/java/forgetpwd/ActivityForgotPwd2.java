/*
 * Lets the user set a new password twice over and sends it to the server for the phone number
 * passed in by the previous screen. Two text watchers show or hide each field's clear button while
 * the user types. On OK, checkPwd validates the input, and changePwd wraps it in JSON for
 * requestNetworkData. That method posts the JSON to str_server plus requestUrl. The response
 * handler parses the reply and calls requestFinish, which on success stores the password and opens
 * the login screen.
 */
package forgetpwd;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import login.ActivityLogin;

import org.apache.http.Header;

import utils.L;
import utils.SharedPreferencesUtil;

/**
 * 修改密码
 * 
 * 
 */
public class ActivityForgotPwd2 extends ActivityBasic implements View.OnClickListener {
	private final String TAG = "ActivityChangePwd";
	/**
	 * Relative script name, appended to the inherited str_server in requestNetworkData.
	 */
	private String requestUrl = "setNewPwd.php";

	/**
	 * Read once from the "telephone" intent extra and sent as the "uname" field of the validator
	 * object.
	 */
	private String telephone;

	private Button btn_ok;
	private ImageButton btn_delete_all_pwd_1;
	private ImageButton btn_delete_all_pwd_2;
	private Button btn_back;

	private EditText et_new_pwd;
	private EditText et_confirm_pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password_2);

		initIntent();
		initcomp();
	}

	private void initIntent() {
		telephone = getIntent().getStringExtra("telephone");
	}

	private void initcomp() {

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		btn_delete_all_pwd_1 = (ImageButton) findViewById(R.id.btn_delete_all_pwd_1);
		btn_delete_all_pwd_1.setOnClickListener(this);

		btn_delete_all_pwd_2 = (ImageButton) findViewById(R.id.btn_delete_all_pwd_2);
		btn_delete_all_pwd_2.setOnClickListener(this);

		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_confirm_pwd = (EditText) findViewById(R.id.et_confirm_pwd);

		et_new_pwd.addTextChangedListener(watcher_name1);
		et_confirm_pwd.addTextChangedListener(watcher_name2);

	}

	/**
	 * Turns the first clear button on or off for the new-password field. onTextChanged stores the
	 * current text and afterTextChanged reads its length, so this depends on onTextChanged running
	 * first for the same edit. For example, typing one character into an empty field gives length
	 * 1 and VISIBLE, and deleting it again gives 0 and GONE.
	 */
	private TextWatcher watcher_name1 = new TextWatcher() {

		private CharSequence cs;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			cs = s;

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			if (cs.length() > 0) {
				btn_delete_all_pwd_1.setVisibility(View.VISIBLE);
			} else {
				btn_delete_all_pwd_1.setVisibility(View.GONE);
			}

		}

	};

	/**
	 * Same logic as watcher_name1, but for the confirm field and the second clear button.
	 */
	private TextWatcher watcher_name2 = new TextWatcher() {

		private CharSequence cs;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			cs = s;

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			if (cs.length() > 0) {
				btn_delete_all_pwd_2.setVisibility(View.VISIBLE);
			} else {
				btn_delete_all_pwd_2.setVisibility(View.GONE);
			}

		}

	};

	/**
	 * Builds {"validator":{"uname":telephone},"body":{"npwd":newPassword}} from nested HashMaps,
	 * so key order in the JSON is not fixed. Gson serializes it and the whole string becomes the
	 * "args" form value.
	 */
	protected void changePwd() {

		Map<String, Object> validator = new HashMap<String, Object>();
		validator.put("uname", telephone);
		
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("npwd", et_new_pwd.getText().toString());
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("validator", validator);
		map.put("body", body);
		
		Gson gson = new Gson();
		String s = gson.toJson(map);
		
		requestNetworkData(s);
	}

	/**
	 * Checks length before equality and toasts only the first rule that fails. "abc12" (5 chars)
	 * is rejected for length even if the confirm field matches, and 21 chars are rejected too.
	 * Length counts Java chars, not bytes.
	 */
	private boolean checkPwd() {
		boolean b = false;
		String str_new_pwd = et_new_pwd.getText().toString();
		String str_confirm_pwd = et_confirm_pwd.getText().toString();

		if (str_new_pwd.length() < 6 || str_new_pwd.length() > 20) {
			Toast.makeText(this, "密码长度为6-20个字符", Toast.LENGTH_LONG).show();
		} else if (!str_new_pwd.equals(str_confirm_pwd)) {
			Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_LONG).show();
		} else {
			b = true;
		}
		return b;

	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		// The reply counts as a success only when "state" reads as the string "200". A null
		// object, which the handler passes after a parse error, falls through to the failure
		// toast.
		if (jsonObjectReturn != null
				&& jsonObjectReturn.get("state").getAsString().equals("200")) {
			Toast.makeText(this, "修改密码成功", Toast.LENGTH_LONG).show();

			// The new password is written under key "pwd" in the "userinfo" preferences.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("pwd", et_new_pwd.getText().toString());
			SharedPreferencesUtil.setPrefString(ActivityForgotPwd2.this, map,
					"userinfo");
			SharedPreferencesUtil.getPrefString(
					ActivityForgotPwd2.this, "pwd", "", "userinfo");

			// finish() is not called, so this screen stays on the back stack beneath the login
			// screen.
			Intent intent_login = new Intent(ActivityForgotPwd2.this,
					ActivityLogin.class);
			
			startActivity(intent_login);
		} else {
			Toast.makeText(this, "修改密码失败", Toast.LENGTH_LONG).show();

		}

	}

	@Override
	protected void requestNetworkData(String args) {
		// The waiting dialog stays up until the handler hides it on success, parse error or
		// failure.
		watingDialog.show();
		String str_url = str_server + requestUrl;
		// Each call creates its own client and posts the JSON as the form parameter "args".
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", args);
		client.post(str_url, params, responseHandler);
	}

	/**
	 * jsObj is a field of the handler, so it lives across replies. It is reset to null when
	 * parsing fails.
	 */
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		JsonObject jsObj = null;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The dialog is hidden before parsing so it goes away whatever the outcome.
			watingDialog.hide();
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser parser = new JsonParser();
				jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
				L.i(jsObj.toString());
			} catch (Exception e) {
				jsObj = null;
				// requestError only hides the dialog. The failure toast comes from the
				// requestFinish(null) call that follows.
				requestError(0);
			}
			// 解析数据
			requestFinish(jsObj);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Network failures only hide the dialog; requestFinish is not called, so no toast
			// appears.
			requestError(0);
		}
	};

	@Override
	protected void requestError(int message) {
		watingDialog.hide();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_delete_all_pwd_1:
			// Setting GONE explicitly hides the button here, whatever the watcher decides for the
			// new text.
			et_new_pwd.setText(R.string.nullstring);
			btn_delete_all_pwd_1.setVisibility(View.GONE);
			break;
		case R.id.btn_delete_all_pwd_2:
			et_confirm_pwd.setText(R.string.nullstring);
			btn_delete_all_pwd_2.setVisibility(View.GONE);
			break;
		case R.id.btn_ok:
			// The request goes out only when both validation rules pass.
			if (checkPwd()) {
				changePwd();
			}
			break;

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dismiss() rather than hide() releases the dialog along with the activity.
		watingDialog.dismiss();
		responseHandler = null;
	}
}
