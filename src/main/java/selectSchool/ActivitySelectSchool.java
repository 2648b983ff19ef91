/*
 * Lets the user type a school name, suggests matching rows from the local t_universities table in
 * an AutoCompleteTextView, and opens ActivitySelroVel with the chosen school's id. onCreate opens
 * the database before initComp because initComp's setText fires afterTextChanged, which queries it
 * at once. Each text change swaps in a new cursor and adapter, and the cursor field always holds
 * the latest one. onDestroy closes that cursor together with the database.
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
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import selroVel.ActivitySelroVel;

import utils.SchoolDbCreate;

public class ActivitySelectSchool extends ActivityBasic implements 
	View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener{

	private AutoCompleteTextView actv_school;

	private Button btn_back;

	private RelativeLayout rl_head;
	private SQLiteDatabase schooldb;

	private Cursor cursor;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_school);

		SchoolDbCreate sdc = new SchoolDbCreate(this);
		schooldb = sdc.openDatabase();
		initComp();

	}

	private void initComp() {
		
		actv_school = (AutoCompleteTextView) findViewById(R.id.actv_school);
		actv_school.setThreshold(1); //输入1个字符就开始检索数据库
		actv_school.addTextChangedListener(this);
		actv_school.setOnItemClickListener(this);
		// Must come after addTextChangedListener: the single space fires afterTextChanged, which
		// trims it to an empty prefix and queries with "%". That matches every row, so cursor is
		// not null by the time onDestroy runs.
		actv_school.setText(" ");

		btn_back = (Button) findViewById(R.id.btn_back);

		btn_back.setOnClickListener(this);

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
		String contentStr = s.toString();
		if (contentStr != null && contentStr.length() > 0) {
			Log.i("devuser", "afterTextChanged not null");
			// The previous cursor is closed only after the new adapter is installed, so the view
			// is never left bound to a closed cursor.
			Cursor oldCursor = cursor;
			// Prefix match on the trimmed text: typing " Peking " queries "Peking%".
			cursor = schooldb.rawQuery("select * from t_universities where m_nUniversity_Name like ?", new String[] { contentStr.trim() + "%" });
			System.out.println("contentStr=...." + contentStr);
			CourseNameAdapter dictionaryAdapter = new CourseNameAdapter(this, cursor, true);
			actv_school.setAdapter(dictionaryAdapter);
			if (oldCursor != null) {
				oldCursor.close();
			}
		} else {
			Log.i("devuser", "afterTextChanged null");
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursor.close();
		schooldb.close();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Resolves the id by exact match on the field's whole text, not by position, so if no row
		// has that name nothing opens. This local cursor shadows the field and is closed either
		// way.
		Cursor cursor = schooldb.rawQuery("select m_nUniversity_ID from t_universities where m_nUniversity_Name = ?", new String[] { actv_school.getText().toString() });
		if(cursor.moveToFirst()){
			String schoolId = cursor.getString(0);
			Intent intent_seletecollege = new Intent(this,ActivitySelroVel.class);
			intent_seletecollege.putExtra("schoolId", schoolId);
			startActivity(intent_seletecollege);
		}
		cursor.close();
		
	}
}
