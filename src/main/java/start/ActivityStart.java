/*
 * Entry screen that offers two paths: the select-school button opens ActivitySelectSchoolNew and
 * keeps this screen on the back stack, while the old-client text opens ActivityLogin and finishes
 * this screen. During setup it writes the inherited server address under key "URL" into the
 * "ipconfig" preferences. The network callbacks required by ActivityBasic are left empty because
 * this screen makes no requests.
 */
package start;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import java.util.HashMap;

import login.ActivityLogin;

import selectSchool.ActivitySelectSchoolNew;

import utils.SharedPreferencesUtil;

public class ActivityStart extends ActivityBasic implements View.OnClickListener{
    /**
     * 开始选择学校
     */
    private Button btn_select_school;
    /**
     * 老用户登录
     */
    private TextView tv_oldclient;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		initComp();
	}
	/**
	 * Wires both click targets and saves the server address; it runs from onCreate after
	 * setContentView, because findViewById needs the inflated layout.
	 */
	private void initComp() {
		btn_select_school = (Button) findViewById(R.id.btn_select_school);
		btn_select_school.setOnClickListener(this);
		tv_oldclient = (TextView) findViewById(R.id.tv_oldclient);
		tv_oldclient.setOnClickListener(this);
		//保存服务器地址到SharedPreferences
		HashMap<String, String> hm = new HashMap<>();
		hm.put("URL", str_server);	
		SharedPreferencesUtil.setPrefString(ActivityStart.this, hm, "ipconfig");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_select_school:
			Intent intent_selectSchool = new Intent(ActivityStart.this,ActivitySelectSchoolNew.class);
			startActivity(intent_selectSchool);
			break;
		case R.id.tv_oldclient:
			Intent intent_oldClient = new Intent(ActivityStart.this,ActivityLogin.class);
			startActivity(intent_oldClient);
			// Finishing here means pressing back from login does not return to this start screen,
			// unlike the school-selection path.
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		
	}
	@Override
	protected void requestNetworkData(String args) {
		
	}
	@Override
	protected void requestError(int message) {
		
	}
	
	

}
