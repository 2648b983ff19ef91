/*
 * Shows the answer-reply layout and nothing more: the click handler and ActivityBasic's request,
 * finish and error hooks are all empty, so no data is loaded.
 */
package answer;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

public class ActivityAnswerSearch extends ActivityBasic implements View.OnClickListener{
	
	private Button btn_back;
	
	private final String TAG = "ActivityAnswerSearch";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses activity_answer_reply_show as its layout; no views from it are looked up here.
		setContentView(R.layout.activity_answer_reply_show);
	}

	@Override
	public void onClick(View v) {
		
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
