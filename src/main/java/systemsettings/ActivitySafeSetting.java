/*
 * Shows the safety settings screen. Its back button closes the screen and its password button
 * opens ActivityChangePwd. The network callbacks required by ActivityBasic have empty bodies.
 */
package systemsettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

/**
 * 安全设置: leads to changing the password.
 */
public class ActivitySafeSetting extends ActivityBasic implements View.OnClickListener {

	private Button btn_back;
	/**
	 * 修改密码
	 */
	private Button btn_setpwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they return null and
		// setting the listeners fails.
		setContentView(R.layout.activity_safe_settings);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_setpwd = (Button) findViewById(R.id.btn_setpwd);
		btn_setpwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_setpwd:
			// The screen is not finished here, so it stays on the back stack and returning from
			// the password screen lands back on it.
			startActivity(new Intent(ActivitySafeSetting.this, ActivityChangePwd.class));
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
