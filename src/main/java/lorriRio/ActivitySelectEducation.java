/*
 * Receives the school, college and year picked on earlier screens through its launching intent,
 * and forwards them with an education level chosen by button to ActivityInputTelephone. onCreate
 * loads the layout, then initInfo copies the four extras into fields before initComp attaches the
 * click listener, so onClick only reads values already loaded. The request hooks from
 * ActivityBasic have empty bodies, and no network call is made here.
 */
package lorriRio;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import inputTelephone.ActivityInputTelephone;

public class ActivitySelectEducation extends ActivityBasic implements View.OnClickListener{
	/**
	 * 返回
	 */
	private Button btn_back;
	/**
	 * 毕业
	 */
	private Button btn_graduate;
	/**
	 * 未毕业
	 */
	private Button btn_ungraduate;

	private Intent intentInfo;
	//年级信息
	private String year;

	private String schoolId;
	//学院名称信息
	private String collegeName;
	//学院信息Id
	private String collegeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_graduate);
		initInfo();
		initComp();
	}
	/**
	 * An extra missing from the intent leaves its field null, and onClick forwards that null
	 * unchanged.
	 */
	private void initInfo() {
		
		intentInfo = getIntent();
		schoolId = intentInfo.getStringExtra("schoolId");
		collegeName = intentInfo.getStringExtra("collegeName");
		collegeId = intentInfo.getStringExtra("collegeId");
		year = intentInfo.getStringExtra("year");
		Log.i("Info", schoolId+".."+collegeName+".."+collegeId+".."+year);
	}
	private void initComp() {

		btn_graduate = (Button) findViewById(R.id.btn_graduate);
		btn_ungraduate = (Button) findViewById(R.id.btn_ungraduate);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_graduate.setOnClickListener(this);
		btn_ungraduate.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}
	/**
	 * Empty, like requestFinish and requestNetworkData below, because this screen issues no
	 * request.
	 */
	@Override
	protected void requestError(int message) {
		
	}
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		
	}
	@Override
	protected void requestNetworkData(String args) {
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// Both education buttons build the same intent with schoolId, collegeId, collegeName and
		// year. Only the education extra differs: "本科/专科" here and "研究生" for btn_ungraduate. This
		// activity is not finished, so going back from the next screen returns here.
		case R.id.btn_graduate:
			Intent intent_inputTelephone = new Intent(this,ActivityInputTelephone.class);
			intent_inputTelephone.putExtra("schoolId", schoolId);
			intent_inputTelephone.putExtra("collegeId", collegeId);
			intent_inputTelephone.putExtra("collegeName", collegeName);
			intent_inputTelephone.putExtra("year", year);
			intent_inputTelephone.putExtra("education", "本科/专科");
			startActivity(intent_inputTelephone);
			break;
		case R.id.btn_ungraduate:
			Intent intent_inputTelephone2 = new Intent(this,ActivityInputTelephone.class);
			intent_inputTelephone2.putExtra("schoolId", schoolId);
			intent_inputTelephone2.putExtra("collegeId", collegeId);
			intent_inputTelephone2.putExtra("collegeName", collegeName);
			intent_inputTelephone2.putExtra("year", year);
			intent_inputTelephone2.putExtra("education", "研究生");
			startActivity(intent_inputTelephone2);
			break;

		default:
			break;
		}
		
	}
}
