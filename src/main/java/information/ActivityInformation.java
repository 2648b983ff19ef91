/*
 * Hosts four tabs in one container, switching between them with fragment transactions. initComp
 * wires the back button and the four tab labels to onClick, then selects the information tab.
 * onClick finishes the activity on back and otherwise passes the clicked view's id to
 * setTabSelection. Each fragment is created and added on its first selection and only hidden or
 * shown after that, so it lives as long as the activity; currentFragment tracks which one is
 * visible.
 */
package information;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

public class ActivityInformation extends ActivityBasic implements View.OnClickListener{
	private Button btn_back;
	
	private FragmentManager fragmentManager;
	private FragmentInformation fragmentInformation;
	private FragmentInformationQuestionMine fragmentQuestionMine;
	private FragmentInformationQuestionOthers fragmentQuestionOthers;
	private FragmentInformationQuestionPush fragmentQuestionPush;
	// The fragment the container shows now.
	private Fragment currentFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		initComp();
	}
	
	private void initComp() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		// Every tab label shares this activity as its click listener.
		for (int id : new int[] { R.id.tv_myinformation, R.id.tv_answer_me, R.id.tv_ask_me, R.id.tv_push }) {
			((TextView) findViewById(id)).setOnClickListener(this);
		}
		
		fragmentManager = getSupportFragmentManager();
		// Shows the default tab on start.
		setTabSelection(R.id.tv_myinformation);
	}
	
	/**
	 * Hides the fragment shown now and shows the tab's one, adding it to the active_main_content
	 * container on its first use. commit() is asynchronous: the change happens when the main
	 * thread runs the transaction.
	 */
	private void setTabSelection(int id) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Null only on the first selection, when nothing is shown yet.
		if (null != currentFragment) {
			transaction.hide(currentFragment);
		}
		switch (id) {
		case R.id.tv_answer_me:
			if (null == fragmentQuestionMine) {
				fragmentQuestionMine = new FragmentInformationQuestionMine();
				transaction.add(R.id.active_main_content, fragmentQuestionMine);
			}
			currentFragment = fragmentQuestionMine;
			break;
		case R.id.tv_ask_me:
			if (null == fragmentQuestionOthers) {
				fragmentQuestionOthers = new FragmentInformationQuestionOthers();
				transaction.add(R.id.active_main_content, fragmentQuestionOthers);
			}
			currentFragment = fragmentQuestionOthers;
			break;
		case R.id.tv_push:
			if (null == fragmentQuestionPush) {
				fragmentQuestionPush = new FragmentInformationQuestionPush();
				transaction.add(R.id.active_main_content, fragmentQuestionPush);
			}
			currentFragment = fragmentQuestionPush;
			break;
		// Covers tv_myinformation and any other id that reaches here.
		default:
			if (null == fragmentInformation) {
				fragmentInformation = new FragmentInformation();
				transaction.add(R.id.active_main_content, fragmentInformation);
			}
			currentFragment = fragmentInformation;
			break;
		}
		// Called for new and reused fragments alike, so a tab hidden earlier becomes visible
		// again.
		transaction.show(currentFragment);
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
			finish();
			break;
		// Every other registered view is a tab label, so its id picks the tab.
		default:
			setTabSelection(v.getId());
			break;
		}
	}
	
	
}
