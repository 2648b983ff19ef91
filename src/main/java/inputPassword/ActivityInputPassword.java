/*
 * Collects and checks the password step of registration, using school, college, year, education
 * and telephone passed in as intent extras. After local validation the fields are serialized to
 * JSON and posted as one "body" form field to str_server plus "reg.php". The response handler
 * parses the reply and passes it to requestFinish, which branches on "state". On "200" it saves
 * the returned credentials and ids into three preference groups and opens ActivityInputUsername.
 * The isWork flag keeps a second submit from posting until a reply or failure arrives.
 */
package inputPassword;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import inputUsername.ActivityInputUsername;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import utils.L;
import utils.SharedPreferencesUtil;
import utils.T;

public class ActivityInputPassword extends ActivityBasic implements View.OnClickListener {
	private final String TAG ="ActivityInputPassword";
	/**
	 * Relative path appended to str_server from the base class.
	 */
	private String requestUrl = "reg.php";
	private ImageButton btn_delete_all_pwd_1,btn_delete_all_pwd_2;
	private EditText et_pwd,et_pwd2;
	private Button btn_back,btn_ok;
	private Intent intentInfo;
	/**
	 * Set in saveData and cleared on success, failure, parse error and requestError; while true,
	 * pressing OK only shows the loading toast.
	 */
	private boolean isWork = false;
	/**
	 * collegeName is only logged; the request sends collegeId instead.
	 */
	private String schoolId,collegeName,collegeId,year,education,telephone,pwd;
	private String uid;
	private String uname;
	private String uguid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_password);
		initInfo();
		initComp();
	}
	
	private void initInfo() {
		intentInfo = getIntent();
		schoolId = intentInfo.getStringExtra("schoolId");
		collegeName = intentInfo.getStringExtra("collegeName");
		collegeId = intentInfo.getStringExtra("collegeId");
		year = intentInfo.getStringExtra("year");
		education = intentInfo.getStringExtra("education");
		telephone = intentInfo.getStringExtra("telephone");
		Log.i("Info", schoolId+".."+collegeName+".."+collegeId+".."+year+".."+education+".."+telephone);
	}
	
	private void initComp() {
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_delete_all_pwd_1 = (ImageButton) findViewById(R.id.btn_delete_all_pwd_1);
		btn_delete_all_pwd_1.setOnClickListener(this);
		btn_delete_all_pwd_2 = (ImageButton) findViewById(R.id.btn_delete_all_pwd_2);
		btn_delete_all_pwd_2.setOnClickListener(this);
		
		et_pwd = (EditText)findViewById(R.id.et_pwd);
		et_pwd2 = (EditText)findViewById(R.id.et_pwd2);
		
		et_pwd.addTextChangedListener(watcher_name1);
		et_pwd2.addTextChangedListener(watcher_name2);
	}

	private void goRegedit() {
		// Maps each checkPassword result to a toast, except 1, which proceeds to submission.
		switch (checkPassword()) {
		case 0:
			T.showShort(this, R.string.desc_request_pwd);
			break;
		case 1:
			// Re-read with the same trim that checkPassword validated, so the sent value matches
			// the checked one.
			pwd = et_pwd.getText().toString().trim();
			saveData(schoolId,collegeId,year,education,telephone,pwd);
			break;
			case -1:
				T.showShort(this, R.string.desc_pwd_is_not_same);
				break;
			case -2:
				T.showShort(this, "密码长度为6-20位字符");
				break;
		}
	}
	
	/**
	 * Returns 0 for an empty trimmed password, -2 if its length is outside 6 to 20, -1 if the
	 * second field differs, else 1. Length is checked before equality, so "abc" versus "xyz" gives
	 * -2, while "abcdef" versus "abcdeg" gives -1.
	 */
	private int checkPassword() {
		String pwd = et_pwd.getText().toString().trim();
		String pwdAgain = et_pwd2.getText().toString().trim();
		if (pwd != null && pwd.length() > 0) {
			if(pwd.length() >=6 && pwd.length() <=20){
				if (pwd.equals(pwdAgain)) {
					return 1;
				} else {
					return -1;
				}
			}else{
				return -2;
			}
		}
		return 0;
	}
	
	protected void saveData(String schoolId,String collegeId,String year,String education,String telephone, String pwd){
		if (!isWork) {
			isWork = true;
			Map<String, Object> body = new HashMap<String, Object>();
			// The telephone number is sent as the account name under "uname".
			body.put("uname", telephone);
			body.put("pwd", pwd);
			body.put("schoolID", schoolId);
			body.put("academyID", collegeId);
			body.put("year", year);
			body.put("education", education);

			Gson gson = new Gson();
			// The whole map becomes one JSON string, which requestNetworkData sends as the single
			// "body" form parameter.
			String s = gson.toJson(body);
			this.requestNetworkData(s);
		} else {
			T.showShort(this, R.string.loading);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_delete_all_pwd_1:
			// Clearing the text also triggers the watcher; hiding the button here matches what the
			// watcher would do for empty text.
			et_pwd.setText(R.string.nullstring);
			btn_delete_all_pwd_1.setVisibility(View.GONE);
			break;
		case R.id.btn_delete_all_pwd_2:
			et_pwd2.setText(R.string.nullstring);
			btn_delete_all_pwd_2.setVisibility(View.GONE);
			break;
		case R.id.btn_ok:
			goRegedit();
			break;
		case R.id.btn_back:
			this.finish();
			break;
		}
	}
	
	/**
	 * onTextChanged stores the new text and afterTextChanged uses its length to show the clear
	 * button only while the first field is non-empty.
	 */
	private TextWatcher watcher_name1 = new TextWatcher() {
		private CharSequence cs;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			cs = s;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable arg0) {
			if(cs.length()>0){
				btn_delete_all_pwd_1.setVisibility(View.VISIBLE);
			}else{
				btn_delete_all_pwd_1.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Same pattern as watcher_name1, driving the clear button of the second field.
	 */
	private TextWatcher watcher_name2 = new TextWatcher() {
		private CharSequence cs;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			cs = s;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable arg0) {
			if(cs.length()>0){
				btn_delete_all_pwd_2.setVisibility(View.VISIBLE);
			}else{
				btn_delete_all_pwd_2.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		
		L.i(TAG, "stage"+jsonObjectReturn.get("state").getAsString());
		// State is compared as a string; only "200" is treated as success.
		if (jsonObjectReturn.get("state").getAsString().equals("200")) {
			Toast.makeText(this, jsonObjectReturn.get("desc").getAsString(), Toast.LENGTH_LONG).show();
			// For "200" the reply must carry a body object with uid, uname, pwd and uguid.
			String str_uid = jsonObjectReturn.get("body").getAsJsonObject().get("uid").getAsString();
			String str_uname = jsonObjectReturn.get("body").getAsJsonObject().get("uname").getAsString();
			String str_pwd = jsonObjectReturn.get("body").getAsJsonObject().get("pwd").getAsString();
			String str_uguid = jsonObjectReturn.get("body").getAsJsonObject().get("uguid").getAsString();
			L.i(TAG, "uid:" + str_uid + "uname:" + str_uname + "uguid:" + str_uguid );
			HashMap<String ,String > map =new HashMap<String, String>();
			map.put("uname", str_uname);
			map.put("pwd", str_pwd);
			// Credentials, guid and uid go into three separate preference groups keyed "userinfo",
			// "guid" and "uid".
			SharedPreferencesUtil.setPrefString(this, map, "userinfo");
			HashMap<String ,String > mapuguid =new HashMap<String, String>();
			mapuguid.put("uguid", str_uguid);
			SharedPreferencesUtil.setPrefString(this, mapuguid, "guid");
			HashMap<String ,String > mapuid =new HashMap<String, String>();
			mapuid.put("uid", str_uid);
			SharedPreferencesUtil.setPrefString(this, mapuid, "uid");
			
			Intent itentn_InputUsername = new Intent(this,ActivityInputUsername.class);
			// This screen is not finished here, so going back from the next screen returns to it.
			startActivity(itentn_InputUsername);
		} else if(jsonObjectReturn.get("state").getAsString().equals("201")){
			Toast.makeText(this, jsonObjectReturn.get("desc").getAsString(), Toast.LENGTH_LONG).show();
		}else if(jsonObjectReturn.get("state").getAsString().equals("202")){
			Toast.makeText(this, jsonObjectReturn.get("desc").getAsString(), Toast.LENGTH_LONG).show();
		}else if(jsonObjectReturn.get("state").getAsString().equals("204")){
			Toast.makeText(this, jsonObjectReturn.get("desc").getAsString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void requestNetworkData(String args) {
		String str_url = str_server + requestUrl;
		AsyncHttpClient client = new AsyncHttpClient();
		L.i(TAG, "注册地址："+ str_url);
		RequestParams params = new RequestParams();
		params.add("body", args);
		// A new client is created per request, but the response handler is the shared field below.
		client.post(str_url, params, responseHandler);
	}

	@Override
	protected void requestError(int message) {
		isWork = false;
	}

	/**
	 * Every callback clears isWork before anything else, so the OK button works again whatever the
	 * outcome.
	 */
	protected AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		JsonObject jsObj = null;

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			isWork = false;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			isWork = false;
			try {
				// The reply is decoded as UTF-8; if decoding or JSON parsing fails, the method
				// returns without calling requestFinish.
				String str_jsonReturn = new String(responseBody, "UTF-8");
				L.i(TAG, "str_jsonReturn:"+str_jsonReturn);
				JsonParser parser = new JsonParser();
				jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
			} catch (Exception e) {
				isWork = false;
				System.out.println(e.toString());
				return;
			}
			requestFinish(jsObj);
		}

	};
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Drops the handler reference once the activity is destroyed.
		responseHandler = null;
	}
}
