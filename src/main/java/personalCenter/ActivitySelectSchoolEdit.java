/*
 * Opens the local school database, fills a hot list with the first rows of t_universities, and
 * replaces that list with a prefix search while the search box holds text. Both lists share
 * onItemClick, which picks the cursor behind the clicked list and reads the id and name from it.
 * hotCursor stays fixed for the life of the screen. cursor starts as the same object and is
 * replaced on each search. The identity checks in afterTextChanged and onDestroy make sure the hot
 * cursor is not closed while its list still uses it.
 */
package personalCenter;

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

import selectSchool.CourseNameAdapter;

import utils.SchoolDbCreate;

/**
 * School picker backed by the local t_universities table. Picking a row opens
 * ActivitySelroVelEdit with the school's id and name and the user fields passed in.
 */
public class ActivitySelectSchoolEdit extends ActivityBasic implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener  {

	/**
	 * 选择大学页面
	 */
	private EditText et_school;
	private Button btn_back;
	private RelativeLayout rl_head;
	private ListView lv_schoollist,lv_hot_school;
	private LinearLayout ll_hot_schoollist;
	private SQLiteDatabase schooldb;
	/**
	 * Current search cursor. After initComp it is the same object as hotCursor until the first
	 * non-empty search.
	 */
	private Cursor cursor;
	//热门大学列表使用的游标
	private Cursor hotCursor;
	private static final String TAG = "SchoolEditLog";
	private Intent initIntent;
	/**
	 * User fields carried through this picker so they reach the screens further on.
	 */
	private String username,usex,signature;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_school_new);
		
		// The database must be open before initComp, because initComp queries it immediately.
		SchoolDbCreate sdc = new SchoolDbCreate(this);
		schooldb = sdc.openDatabase();
		initIntent();
		initComp();

	}

	private void initIntent() {
		initIntent = getIntent();
		username = initIntent.getStringExtra("username");
		usex = initIntent.getStringExtra("usex");
		signature  = initIntent.getStringExtra("signature");
		System.out.println("username:"+username+"usex:"+usex+"signature:"+signature);
	}

	private void initComp() {
		rl_head = (RelativeLayout) findViewById(R.id.rl_head);
		rl_head.setOnClickListener(this);
		
		
		et_school = (EditText) findViewById(R.id.et_school);
		et_school.addTextChangedListener(this);
		lv_schoollist = (ListView) findViewById(R.id.lv_schoollist);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this); 
		ll_hot_schoollist = (LinearLayout) findViewById(R.id.ll_hot_schoollist);
		
		
		lv_schoollist.setOnItemClickListener(this);
		
		
		// "limit 0,20" means offset 0 and 20 rows. With no ORDER BY, the hot list is simply the
		// first 20 rows in the table's own order.
		cursor = schooldb.rawQuery("select * from t_universities limit 0,20", null);
		// Aliasing both fields to one cursor lets later code compare by identity to decide which
		// cursor it may close.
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
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		
	}
	@Override
	public void afterTextChanged(Editable s) {

		Log.i(TAG, "textchage");
		// The hot list is hidden on every change, including an emptied box; the else branch shows
		// it again.
		ll_hot_schoollist.setVisibility(View.GONE);//隐藏热门大学列表
		String contentStr = s.toString();
		
		// Editable.toString does not return null, so only the length test decides the branch. A
		// box holding only spaces passes it, trims to "", and becomes the pattern "%", which
		// matches every row.
		if(contentStr != null && contentStr.length() > 0){
			Log.i(TAG, "afterTextChanged not null");
			lv_schoollist.setVisibility(View.VISIBLE);
			// The previous search cursor is closed, but never the hot cursor, because the hot
			// list's adapter still reads from it.
			if(cursor != null && cursor != hotCursor){
				cursor.close();
			}
			// The text is bound through "?" with a trailing "%", so typing "abc" matches names
			// that start with "abc".
			cursor = schooldb.rawQuery("select * from t_universities where m_nUniversity_Name like ?",new String[]{contentStr.trim()+"%"});
			//这里构造adapter
			CourseNameAdapter dictionaryAdapter = new CourseNameAdapter(this, cursor, true);
			// A new adapter is built on each keystroke, tied to the cursor that was just queried.
			lv_schoollist.setAdapter(dictionaryAdapter);	
		}else {
			Log.i(TAG, "afterTextChanged null");
			// An empty box shows the hot list again. The last search cursor stays open behind the
			// hidden list until the next search or onDestroy.
			ll_hot_schoollist.setVisibility(View.VISIBLE);
			lv_schoollist.setVisibility(View.GONE);
		}
	
	}
	
	//释放游标和数据库
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Before any search, both fields point to one cursor. It is skipped here so that the block
		// below closes it once.
		if(hotCursor!=null && hotCursor!=cursor){
			hotCursor.close();
		}
		if(cursor!=null){
			cursor.close();
			// The database is closed only inside this branch, and cursor is non-null once initComp
			// has run.
			schooldb.close();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		//按被点击的列表选择对应的游标
		Cursor clickedCursor = (parent == lv_hot_school) ? hotCursor : cursor;
		// moveToFirst returns false on an empty cursor, so nothing happens. Otherwise the cursor
		// moves to the clicked position, because list rows follow cursor rows one to one.
		if(clickedCursor.moveToFirst()){
			clickedCursor.moveToPosition(position); //移动到被点击的位置
			// Columns are looked up by name, so they do not depend on their order in "select *".
			String schoolId = clickedCursor.getString(clickedCursor.getColumnIndex("m_nUniversity_ID"));
			String schoolName = clickedCursor.getString(clickedCursor.getColumnIndex("m_nUniversity_Name"));
			
			Intent intent_seletecollege = new Intent(ActivitySelectSchoolEdit.this,ActivitySelroVelEdit.class);
			intent_seletecollege.putExtra("tag", "schoolEdit");//标记是从修改个人信息界面跳转而来
			intent_seletecollege.putExtra("username", username);
			intent_seletecollege.putExtra("usex", usex);
			intent_seletecollege.putExtra("signature", signature);
			intent_seletecollege.putExtra("schoolName", schoolName);
			intent_seletecollege.putExtra("schoolId", schoolId);
			startActivity(intent_seletecollege);
			
		}
		
	}


	/**
	 * ActivityBasic request hooks are empty here; this screen reads only the local database.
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

}
