/*
 * Password-change screen where the user enters the old password, a new one and a confirmation, and
 * OK posts the change to the server. onClick runs checkPwd first and only on success calls
 * changePwd, which wraps the inherited user fields as "validator" and the new password as "body"
 * into one JSON string. requestNetworkData posts that string as the "args" field to the inherited
 * server address plus "updPwd.php". responseHandler parses the reply and hands it to
 * requestFinish, or calls requestError on failure; both paths hide the waiting dialog shown at
 * request start. On success the new password is stored in the "userinfo" preferences and the
 * screen closes.
 */
package systemsettings;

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

import org.apache.http.Header;

import utils.L;
import utils.SharedPreferencesUtil;

public class ActivityChangePwd extends ActivityBasic implements View.OnClickListener{
	private final String TAG = "ActivityChangePwd";
	/**
     * 返回按钮
     */
	private Button btn_back;
	/**
	 * 原密码
	 */
	private EditText et_old_pwd;
	/**
	 * 新密码
	 */
	private EditText et_new_pwd;
	/**
	 * 确认密码
	 */
	private EditText et_confirm_pwd;
	/**
	 * 删除原密码
	 */
	private ImageButton btn_delete_all_pwd_1;
	/**
	 * 删除新密码
	 */
	private ImageButton btn_delete_all_pwd_2;
	/**
	 * 删除确认密码
	 */
	private ImageButton btn_delete_all_pwd_3;
	/**
	 * 确定按钮
	 */
	private Button btn_ok;
	/**
	 * 请求服务器方法
	 */
	private String requestUrl = "updPwd.php";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		initcomp();
	
	}
	/**
	 * Binds all views and listeners; the text watchers keep each clear button visible only while
	 * its field holds text.
	 */
	private void initcomp() {
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_delete_all_pwd_1 = (ImageButton) findViewById(R.id.btn_delete_all_pwd_1);
		btn_delete_all_pwd_1.setOnClickListener(this);
		btn_delete_all_pwd_2 = (ImageButton) findViewById(R.id.btn_delete_all_pwd_2);
		btn_delete_all_pwd_2.setOnClickListener(this);
		btn_delete_all_pwd_3 = (ImageButton) findViewById(R.id.btn_delete_all_pwd_3);
		btn_delete_all_pwd_3.setOnClickListener(this);
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_confirm_pwd = (EditText) findViewById(R.id.et_confirm_pwd);
		et_old_pwd.addTextChangedListener(watcher_name1);
		et_new_pwd.addTextChangedListener(watcher_name2);
		et_confirm_pwd.addTextChangedListener(watcher_name3);	
	}
	/**
	 * Each watcher records the latest text in onTextChanged, then in afterTextChanged shows its
	 * clear button when that text is non-empty and hides it when empty; the three watchers differ
	 * only in which button they toggle.
	 */
	private TextWatcher watcher_name1 = new TextWatcher() {
		private CharSequence cs;
        
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			cs = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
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
	
	private TextWatcher watcher_name2 = new TextWatcher() {
		private CharSequence cs;
        
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			cs = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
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
	
	private TextWatcher watcher_name3 = new TextWatcher() {
		private CharSequence cs;
        
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			cs = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			if (cs.length() > 0) {
				btn_delete_all_pwd_3.setVisibility(View.VISIBLE);
			    } else {
				btn_delete_all_pwd_3.setVisibility(View.GONE);
			   }
		}
	};
	
	
	
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		// The server signals success with a "state" string of "200"; any other value counts as
		// failure, and the screen stays open so the user can retry.
		if (jsonObjectReturn.get("state").getAsString()
				.equals("200")) {
			Toast.makeText(ActivityChangePwd.this, "修改密码成功", Toast.LENGTH_LONG).show();
			// 修改成功,保存信息到sharepreference
			HashMap<String, String> map = new HashMap<String, String>();
			// Keeps the locally stored password in step with the password just accepted by the
			// server.
			map.put("pwd", et_new_pwd.getText().toString());
			SharedPreferencesUtil.setPrefString(ActivityChangePwd.this, map,
					"userinfo");
			SharedPreferencesUtil.getPrefString(ActivityChangePwd.this, "pwd", "", "userinfo");	
			finish();
		} else {
			Toast.makeText(ActivityChangePwd.this, "修改密码失败", Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Builds {"validator": {uid, uname, pwd, uguid}, "body": {"npwd": new password}} from the
	 * inherited user fields and serializes it with Gson. Here pwd is the inherited PWD, which
	 * checkPwd has already required to equal the typed old password.
	 */
	protected void changePwd() {
		//验证字段
		Map<String, Object> valuesMap = new HashMap<>();
		valuesMap.put("uid", UID);
		valuesMap.put("uname", UNAME);
		valuesMap.put("pwd", PWD);
		valuesMap.put("uguid", UGUID);
		Map<String, Object> postDataMap = new HashMap<>();
		//新密码
		postDataMap.put("npwd", et_new_pwd.getText().toString());
		Map<String, Object> params = new HashMap<>();
		params.put("validator", valuesMap);
		params.put("body", postDataMap);
		Gson gson = new Gson();
		String str2 = gson.toJson(params);
		requestNetworkData(str2);
		
	}
	/**
	 * Checks in order and toasts only the first failure: empty old password, new length outside 6
	 * to 20, confirmation mismatch, then old password not matching the inherited PWD. For example,
	 * a 5-character new password fails on length even when the old password is also wrong, because
	 * that check comes first. Returns true only when all four checks pass.
	 */
	private boolean checkPwd() {
		//原密码
		String str_old_pwd = et_old_pwd.getText().toString();	
		//新密码
		String str_new_pwd = et_new_pwd.getText().toString();
		//确认密码
		String str_confirm_pwd = et_confirm_pwd.getText().toString();
		if(str_old_pwd.equals("")){
			Toast.makeText(ActivityChangePwd.this,"原密码不能为空", Toast.LENGTH_LONG).show();
		}
		else if(str_new_pwd.length()<6||str_new_pwd.length()>20){
			Toast.makeText(ActivityChangePwd.this,"密码长度为6-20个字符", Toast.LENGTH_LONG).show();			
		}
		else if(!str_new_pwd.equals(str_confirm_pwd)){
			Toast.makeText(ActivityChangePwd.this,"两次输入的密码不一致", Toast.LENGTH_LONG).show();
		}
		else if(!str_old_pwd.equals(PWD)){
			Toast.makeText(ActivityChangePwd.this,"原密码不正确", Toast.LENGTH_LONG).show();
		}
		else {
			return true;
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_delete_all_pwd_1:
			et_old_pwd.setText(R.string.nullstring);
			btn_delete_all_pwd_1.setVisibility(View.GONE);
			break;
		case R.id.btn_delete_all_pwd_2:
			et_new_pwd.setText(R.string.nullstring);
			btn_delete_all_pwd_2.setVisibility(View.GONE);
			break;
		case R.id.btn_delete_all_pwd_3:
			et_confirm_pwd.setText(R.string.nullstring);
			btn_delete_all_pwd_3.setVisibility(View.GONE);
			break;
		case R.id.btn_ok:
			if(checkPwd()){
				changePwd();
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void requestNetworkData(String args) {
		// The dialog shown here is hidden by responseHandler on success, or through requestError
		// on failure.
		watingDialog.show();
		String str_url = str_server+requestUrl;	 //服务器地址 + 请求方法名 = 地址
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("args", args);
		client.post(str_url,params,responseHandler);
				
	}
	@Override
	protected void requestError(int message) {
		watingDialog.hide();		
	}
		
	
	/**
	 * Decodes the reply as UTF-8 and parses it as a JSON object. If either step throws,
	 * requestError hides the dialog and requestFinish is skipped, so requestFinish only receives a
	 * parsed object.
	 */
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		JsonObject jsObj = null;
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			watingDialog.hide();
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
				JsonParser jsParser = new JsonParser();
				jsObj = jsParser.parse(str_jsonReturn).getAsJsonObject();
				L.i(jsObj.toString());
			} catch (Exception e) {
				requestError(0);
				// 返回内容无法解析时不再处理结果
				return;
			}
			requestFinish(jsObj);

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// Network and HTTP failures are handled like unparseable replies: the dialog is hidden
			// and no message is shown.
			requestError(0);
		}
	};
	
	/**
	 * Dismisses the dialog so it does not outlive the window, and drops the handler reference on
	 * destroy.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		watingDialog.dismiss();
		responseHandler = null;
	}
}
