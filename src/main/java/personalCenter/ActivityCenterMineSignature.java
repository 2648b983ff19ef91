/*
 * Lets the user edit a signature passed in through the "signature" intent extra. Save returns the
 * edited text under the same extra with result code 3. Back closes the screen without setting a
 * result.
 */
package personalCenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

public class ActivityCenterMineSignature extends ActivityBasic implements
		View.OnClickListener {
	private Button btn_back;
	private Button btn_save;
	private EditText et_content;
	private String signature;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_center_mine_signature);
		getSingature();
		initcomp();
	}

	private void getSingature() {
		signature = getIntent().getStringExtra("signature");
	}

	private void initcomp() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);
		et_content = (EditText) findViewById(R.id.et_content);
		// An empty incoming signature leaves the field showing its layout default.
		if (!signature.equals("")) {
			et_content.setText(signature);
		}
	}

	/**
	 * These request hooks are left empty because this screen sends no network requests.
	 */
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {

	}

	@Override
	protected void requestNetworkData(String args) {

	}

	@Override
	protected void requestError(int message) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save:
			Intent intent = new Intent();
			intent.putExtra("signature", et_content.getText().toString());
			// The caller tells a saved edit apart by result code 3 and reads the new text from the
			// "signature" extra.
			setResult(3, intent);
			finish();
			break;
		default:
			break;
		}
	}

}
