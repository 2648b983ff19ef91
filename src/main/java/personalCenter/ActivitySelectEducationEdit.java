/*
 * Reads the school, college, year and user profile extras passed in and shows two education
 * choices plus a back button. Either choice starts ActivityCenterMineEdit with all of those extras
 * forwarded, plus an "edu" level and a "from" marker. The two branches differ only in those two
 * values. initInfo fills the fields before initComp attaches the listeners, so onClick always
 * reads values that are already loaded.
 */
package personalCenter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

public class ActivitySelectEducationEdit extends ActivityBasic implements View.OnClickListener{

	/**
	 * 选择毕业页面
	 */
	//控件 
	private Button btn_graduate,btn_ungraduate,btn_back;

	private Intent intentInfo;
	/**
	 * Any of these is null when the caller did not put that extra, and the null is forwarded
	 * unchanged in the next intent.
	 */
	private String schoolId, collegeName, collegeId, year, schoolName, username, usex, signature;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_graduate);
		// Order matters: the fields must be set before the buttons can deliver clicks that read
		// them.
		initInfo();
		initComp();
	}

	private void initInfo() {
		intentInfo = getIntent();
		schoolId = intentInfo.getStringExtra("schoolId");
		collegeName = intentInfo.getStringExtra("collegeName");
		collegeId = intentInfo.getStringExtra("collegeId");
		year = intentInfo.getStringExtra("year");
		schoolName = intentInfo.getStringExtra("schoolName");
		username = intentInfo.getStringExtra("username");
		usex = intentInfo.getStringExtra("usex");
		signature = intentInfo.getStringExtra("signature");
		
		// String concatenation prints "null" for any missing extra instead of throwing.
		Log.i("Info", schoolId+".."+collegeName+".."+collegeId+".."+year);
	}

	private void initComp() {
		btn_graduate=(Button)findViewById(R.id.btn_graduate);
		btn_ungraduate=(Button)findViewById(R.id.btn_ungraduate);
		btn_back=(Button)findViewById(R.id.btn_back);
		
		btn_graduate.setOnClickListener(this);
		btn_ungraduate.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		// Dispatches on the clicked view's id; only the three buttons registered in initComp reach
		// here.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_graduate:
			Intent intent_inputTelephone = new Intent(ActivitySelectEducationEdit.this,ActivityCenterMineEdit.class);
			intent_inputTelephone.putExtra("username", username);
			intent_inputTelephone.putExtra("usex", usex);
			intent_inputTelephone.putExtra("signature", signature);
			// This branch sends the class name as "from", while the postgraduate branch sends "1",
			// so the next screen can tell which button was pressed.
			intent_inputTelephone.putExtra("from", "ActivitySelectEducationEdit");//绑定标记，区分两个绑定入口
			intent_inputTelephone.putExtra("schoolName", schoolName);
			intent_inputTelephone.putExtra("schoolId", schoolId);
			intent_inputTelephone.putExtra("collegeId", collegeId);
			intent_inputTelephone.putExtra("collegeName", collegeName);
			intent_inputTelephone.putExtra("year", year);
			// Undergraduate or junior-college level, sent as display text rather than a code.
			intent_inputTelephone.putExtra("edu", "本科/专科");
			startActivity(intent_inputTelephone);
			break;
		case R.id.btn_ungraduate:
			Intent intent_inputTelephone2 = new Intent(ActivitySelectEducationEdit.this,ActivityCenterMineEdit.class);
			intent_inputTelephone2.putExtra("username", username);
			intent_inputTelephone2.putExtra("usex", usex);
			intent_inputTelephone2.putExtra("signature", signature);
			// Differs from the graduate branch's "from" value, which is how the receiver separates
			// the two entry points.
			intent_inputTelephone2.putExtra("from", "1");//绑定标记，区分两个绑定入口
			intent_inputTelephone2.putExtra("schoolName", schoolName);
			intent_inputTelephone2.putExtra("schoolId", schoolId);
			intent_inputTelephone2.putExtra("collegeId", collegeId);
			intent_inputTelephone2.putExtra("collegeName", collegeName);
			intent_inputTelephone2.putExtra("year", year);
			// Postgraduate level, again passed as display text.
			intent_inputTelephone2.putExtra("edu", "研究生");
			startActivity(intent_inputTelephone2);
			break;
		default:
			break;
		}
	}
	/**
	 * The ActivityBasic request callbacks are left empty because this screen sends no network
	 * request.
	 */
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		
	}
	@Override
	protected void requestError(int request_id) {
		
	}
	@Override
	protected void requestNetworkData(String request_params) {
		
	}
	

	
}
