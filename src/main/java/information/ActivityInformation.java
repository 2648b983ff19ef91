package information;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

public class ActivityInformation extends ActivityBasic implements View.OnClickListener{
	private Button btn_back;
	
	private FragmentManager fragmentManager;
	private FragmentInformation fragmentInformation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		initComp();
	}
	
	private void initComp() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		// initComp runs only from onCreate on a new instance, where this field is still null, so
		// the add branch is the one taken.
		if (null == fragmentInformation) {
			fragmentInformation = new FragmentInformation();
			// The fragment is placed in the active_main_content container of activity_information.
			transaction.add(R.id.active_main_content, fragmentInformation);
		} else {
			transaction.show(fragmentInformation);
		}
		// commit() is asynchronous. The fragment is attached when the main thread runs the
		// transaction, not on this line.
		transaction.commit();
	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		
	}

	@Override
	protected void requestNetworkData(String JSONString) {
		
	}

	@Override
	protected void requestError(int error) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Back closes only this activity.
			finish();
			break;
		}
	}
	
	
}
