/*
 * Shows up to 20 schools from the local t_universities table as a hot list, replaces it with
 * prefix-search results while the search field has text, and opens ActivitySelroVel with the
 * tapped school's id. initComp runs one query whose cursor is held by both cursor and hotCursor.
 * Later searches replace only cursor, which is why the close calls compare the two before closing.
 * afterTextChanged toggles which list view is visible, and onItemClick picks the cursor that
 * belongs to the tapped list.
 */
package selectSchool;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import selroVel.ActivitySelroVel;

import utils.SchoolDbCreate;

public class ActivitySelectSchoolNew extends ActivityBasic implements 
	View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener{

	private Button btn_back;

	private RelativeLayout rl_head;
	private SQLiteDatabase schooldb;

	private Cursor cursor;
	private Cursor hotCursor;
	
	private EditText et_school;
	
	private ListView lv_schoollist;
	
	private LinearLayout ll_hot_schoollist;

	private ListView lv_hot_school;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_school_new);

		SchoolDbCreate sdc = new SchoolDbCreate(this);
		schooldb = sdc.openDatabase();
		initComp();

	}

	private void initComp() {
		rl_head = (RelativeLayout) findViewById(R.id.rl_head);
		// onClick has no case for rl_head, so its taps fall to default and do nothing.
		rl_head.setOnClickListener(this);
		et_school = (EditText) findViewById(R.id.et_school);
		et_school.addTextChangedListener(this);
		lv_schoollist = (ListView) findViewById(R.id.lv_schoollist);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		ll_hot_schoollist = (LinearLayout) findViewById(R.id.ll_hot_schoollist);
		lv_schoollist.setOnItemClickListener(this);
		// limit 0,20 means offset 0 and at most 20 rows, taken in table order since there is no
		// ORDER BY.
		cursor = schooldb.rawQuery("select * from t_universities limit 0,20", null);
		hotCursor = cursor;
		lv_hot_school = (ListView) findViewById(R.id.lv_hot_school);
		lv_hot_school.setOnItemClickListener(this);
		CourseNameAdapter hotSchoolAdapter = new CourseNameAdapter(this, cursor, true);
		lv_hot_school.setAdapter(hotSchoolAdapter);

	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {


		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
		
	}


	@Override
	protected void requestNetworkData(String args) {
		
	}
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		
	}
	@Override
	protected void requestError(int message) {
		
	}
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	public void afterTextChanged(Editable s) {
		Log.i("devuser", "textchage");
		// Hidden on every change; the else branch shows it again once the field is empty.
		// Whitespace-only text such as " " still counts as non-empty and searches "%", which lists
		// every row.
		ll_hot_schoollist.setVisibility(View.GONE);
		String contentStr = s.toString();
		if (contentStr != null && contentStr.length() > 0) {
			Log.i("devuser", "afterTextChanged not null");
			lv_schoollist.setVisibility(View.VISIBLE);
			// Each search replaces the cursor field; taps on the search list resolve against it,
			// taps on the hot list against hotCursor.
			if (cursor != null && cursor != hotCursor) {
				// On the first search, cursor still equals hotCursor, which stays open for the hot
				// list. From the second search on, the previous search cursor is closed here.
				cursor.close();
			}
			cursor = schooldb.rawQuery("select * from t_universities where m_nUniversity_Name like ?", new String[] { contentStr.trim() + "%" });
			CourseNameAdapter dictionaryAdapter = new CourseNameAdapter(this, cursor, true);
			lv_schoollist.setAdapter(dictionaryAdapter);
		} else {
			Log.i("devuser", "afterTextChanged null");
			ll_hot_schoollist.setVisibility(View.VISIBLE);
			lv_schoollist.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cursor is assigned in initComp, so the cursors and the database are closed here.
		if(cursor != null){
			cursor.close();
			// If no search ever ran, the two fields hold the same cursor, so this check keeps it
			// from being closed twice.
			if(hotCursor != null && hotCursor != cursor){
				hotCursor.close();
			}
			schooldb.close();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// An empty cursor makes the tap do nothing. Otherwise the clicked position selects the row
		// of the list that was tapped, whose id is sent on.
		Cursor clickedCursor = (parent == lv_hot_school) ? hotCursor : cursor;
		if(clickedCursor.moveToFirst()){
			// The list position is used directly as the cursor row: tapping the third item,
			// position 2, reads the third row.
			clickedCursor.moveToPosition(position);//定位到点击项所在行
			String schoolId = clickedCursor.getString(clickedCursor.getColumnIndex("m_nUniversity_ID"));
			Intent intent_seletecollege = new Intent(this,ActivitySelroVel.class);
			intent_seletecollege.putExtra("schoolId", schoolId);
			startActivity(intent_seletecollege);
		}
		
	}
}
