/*
 * Profile edit screen that fills its held values and labels from the launching intent and lets the
 * user change each field through dialogs or child screens. On save it passes the collected values
 * to saveData in the parent class. Name, education state and signature are read back from the
 * TextViews, sex from usex, and the college and entry year arrive through onActivityResult keyed
 * by result code. When the parent's request completes, requestFinish checks the returned state; on
 * "200" it writes selected values to the "personal" preferences and closes the screen. onNewIntent
 * reloads the values when the running screen receives a new intent.
 */
package personalCenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import garbevik.GarbeVik;

import java.util.HashMap;
import java.util.Map;

import utils.MyTools;
import utils.SharedPreferencesUtil;

/**
 * 个人中心--我的资料编辑页面
 * */
public class ActivityCenterMineEdit extends ActivityCenterMineEditSaveData implements View.OnClickListener {

	private Button btn_back;
	private Button btn_save;
	private Button btn_username, btn_sex, btn_pa_signature, btn_school,
			btn_department, btn_time_entrance, btn_state, btn_specialty;
	private TextView tv_username, tv_sex, tv_pa_signature, tv_school,
			tv_department, tv_time_entrance, tv_state, tv_specialty;
	private String username;
	private String usex;
	private String signature;
	private String collegeName;
	private String schoolName;
	private String year;
	private String edu;
	// 擅长领域
	private String goodAtNameList;
	private String goodAt;
	/**
	 * Reused for every save; each save puts the same keys again, so earlier values are overwritten
	 * rather than accumulated.
	 */
	private Map<String, String> argsBody = new HashMap<String, String>();
	/**
	 * Set only by a "200" response in requestFinish; saveLocalData does nothing until then.
	 */
	private Boolean bl_saveInfor = false;
	private String schoolId;// 学校id
	private String collegeId;// 学院id
	private Intent initIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_mine_edit);
		super.onCreate(savedInstanceState);
		initIntent();
		initcomp();
	}

	// 获取个人信息
	private void initIntent() {
		initIntent = getIntent();
		// The launching intent must carry a "from" extra, otherwise equals is called on null; both
		// branches read the same set of extras, so "from" only has to be present.
		if (initIntent.getStringExtra("from").equals("0")) {
			username = initIntent.getStringExtra("username");
			usex = initIntent.getStringExtra("usex");
			signature = initIntent.getStringExtra("signature");
			schoolName = initIntent.getStringExtra("schoolName");
			collegeName = initIntent.getStringExtra("collegeName");
			year = initIntent.getStringExtra("year");
			edu = initIntent.getStringExtra("edu");
			schoolId = initIntent.getStringExtra("schoolId");
			collegeId = initIntent.getStringExtra("collegeId");
			// 擅长领域
			goodAt = initIntent.getStringExtra("goodAt");
			goodAtNameList = initIntent.getStringExtra("goodAtNameList");

		} else {
			username = initIntent.getStringExtra("username");
			usex = initIntent.getStringExtra("usex");
			signature = initIntent.getStringExtra("signature");
			schoolName = initIntent.getStringExtra("schoolName");
			collegeName = initIntent.getStringExtra("collegeName");
			year = initIntent.getStringExtra("year");
			edu = initIntent.getStringExtra("edu");
			schoolId = initIntent.getStringExtra("schoolId");
			collegeId = initIntent.getStringExtra("collegeId");
			// 擅长领域
			goodAt = initIntent.getStringExtra("goodAt");
			goodAtNameList = initIntent.getStringExtra("goodAtNameList");

		}

	}

	/**
	 * Looks up the views, registers this activity as click listener for every button, and copies
	 * the held values into the labels. It also runs from onNewIntent, where the same views are
	 * found again and the listeners are simply set again.
	 */
	private void initcomp() {
		btn_username = (Button) findViewById(R.id.btn_username);
		btn_sex = (Button) findViewById(R.id.btn_sex);
		btn_pa_signature = (Button) findViewById(R.id.btn_pa_signature);
		btn_school = (Button) findViewById(R.id.btn_school);
		btn_department = (Button) findViewById(R.id.btn_department);
		btn_time_entrance = (Button) findViewById(R.id.btn_time_entrance);
		btn_state = (Button) findViewById(R.id.btn_state);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_specialty = (Button) findViewById(R.id.btn_specialty);
		btn_save = (Button) findViewById(R.id.btn_save);

		btn_username.setOnClickListener(this);
		btn_sex.setOnClickListener(this);
		btn_pa_signature.setOnClickListener(this);
		btn_school.setOnClickListener(this);
		btn_department.setOnClickListener(this);
		btn_time_entrance.setOnClickListener(this);
		btn_state.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_specialty.setOnClickListener(this);
		btn_save.setOnClickListener(this);

		// 初始化显示信息
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_pa_signature = (TextView) findViewById(R.id.tv_pa_signature);
		tv_school = (TextView) findViewById(R.id.tv_school);
		tv_department = (TextView) findViewById(R.id.tv_department);
		tv_time_entrance = (TextView) findViewById(R.id.tv_time_entrance);
		tv_state = (TextView) findViewById(R.id.tv_state);
		tv_specialty = (TextView) findViewById(R.id.tv_specialty);
		// 显示个人信息
		tv_username.setText(username);
		// usex holds the numeric code as text: "1" shows 男, "2" shows 女, any other number also
		// shows 男, and null or empty leaves the label as it was; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		if (usex != null && !usex.equals("")) {
			switch (Integer.valueOf(usex)) {
			case 1:
				tv_sex.setText("男");
				break;
			case 2:
				tv_sex.setText("女");
				break;
			default:
				tv_sex.setText("男");
				break;
			}
		}
		tv_pa_signature.setText(signature);
		tv_school.setText(schoolName);
		tv_department.setText(collegeName);
		tv_time_entrance.setText(year);
		tv_state.setText(edu);
		tv_specialty.setText(goodAtNameList);
	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		// The state is compared as text, so both "200" and the number 200 match through
		// getAsString, and get returns null for a missing key, so "state" and "desc" must both be
		// present. For example, {"state":"200","desc":"ok"} shows "ok", marks the save done and
		// closes the screen; any other state shows desc and keeps the page open for another try.
		if (jsonObjectReturn.get("state").getAsString().equals("200")) {
			Toast.makeText(this, jsonObjectReturn.get("desc").getAsString(),
					Toast.LENGTH_LONG).show();
			bl_saveInfor = true;
			saveLocalData();
		} else {
			Toast.makeText(this, jsonObjectReturn.get("desc").getAsString(),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Runs only after a successful save: dismisses the waiting dialog, stores the trimmed label
	 * texts and usex in the "personal" preferences, then finishes the activity.
	 */
	private void saveLocalData() {
		if (bl_saveInfor) {
			watingDialog.dismiss();
			watingDialog.cancel();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("username", tv_username.getText().toString().trim());
			map.put("usex", usex);
			map.put("uhead", tv_school.getText().toString().trim());
			map.put("rstate", tv_department.getText().toString().trim());
			map.put("pgift", tv_time_entrance.getText().toString().trim());
			SharedPreferencesUtil.setPrefString(getApplicationContext(), map,
					"personal");
			finish();
		}
	}

	/**
	 * Left empty, so network and parse failures reported by the parent show no message here; the
	 * parent has already hidden the waiting dialog before calling this.
	 */
	@Override
	protected void requestError(int message) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// Name, signature and education state are read from the labels, while usex, schoolId,
		// collegeId and year come from fields that the dialogs and onActivityResult keep up to
		// date.
		case R.id.btn_save:
			// 保存
			argsBody.put("username", tv_username.getText().toString());
			argsBody.put("usex", usex);
			argsBody.put("sign", tv_pa_signature.getText().toString());
			argsBody.put("schoolID", schoolId);
			argsBody.put("academyID", collegeId);
			argsBody.put("year", year);
			argsBody.put("uedu", tv_state.getText().toString());
			argsBody.put("uheight", "178");
			argsBody.put("ubirthday", "1998-10-01");
			argsBody.put("ustar", "金牛座");
			argsBody.put("ubody", "胖熊");
			argsBody.put("uwork", "教师");
			argsBody.put("umoney", "0");
			saveData(argsBody);
			break;
		case R.id.btn_username:
			// 用户名修改
			showUserNameDialog();
			break;
		case R.id.btn_sex:
			// 性别修改
			showSexDialog();
			break;
		// Started with request code 0; onActivityResult tells child screens apart only by the
		// result code they return.
		case R.id.btn_pa_signature:
			// 账号签名
			Intent intentSingature = new Intent(ActivityCenterMineEdit.this,
					ActivityCenterMineSignature.class);
			intentSingature.putExtra("signature", signature);
			startActivityForResult(intentSingature, 0);

			break;
		// Started without asking for a result, so onActivityResult receives nothing from this
		// screen.
		case R.id.btn_school:
			// 学校
			Intent intentSchool = new Intent(ActivityCenterMineEdit.this,
					ActivitySelectSchoolEdit.class);
			intentSchool.putExtra("username", tv_username.getText().toString());
			intentSchool.putExtra("usex", usex);
			intentSchool.putExtra("signature", tv_pa_signature.getText()
					.toString());
			startActivity(intentSchool);
			break;
		// Also uses request code 0, so the result code alone decides which field onActivityResult
		// updates.
		case R.id.btn_department:
			// 院系
			Intent intentCollege = new Intent(ActivityCenterMineEdit.this,
					ActivitySelroVelEdit.class);
			intentCollege.putExtra("tag", "edit");
			intentCollege.putExtra("collegeId", tv_username.getText()
					.toString());
			intentCollege.putExtra("usex", usex);
			intentCollege.putExtra("signature", tv_pa_signature.getText()
					.toString());
			intentCollege.putExtra("schoolName", schoolName);
			intentCollege.putExtra("schoolId", schoolId);
			startActivityForResult(intentCollege, 0);
			break;
		case R.id.btn_time_entrance:
			// 入校时间
			Intent intentYear = new Intent(ActivityCenterMineEdit.this,
					ActivitySelectYearEdit.class);
			intentYear.putExtra("tag", "edit");
			intentYear.putExtra("collegeId", tv_username.getText().toString());
			intentYear.putExtra("usex", usex);
			intentYear.putExtra("signature", tv_pa_signature.getText()
					.toString());
			intentYear.putExtra("schoolName", schoolName);
			intentYear.putExtra("schoolId", schoolId);
			startActivityForResult(intentYear, 0);
			break;
		case R.id.btn_state:
			// 状态
			showStateDialog();
			break;
		case R.id.btn_specialty:
			// 擅长领域
			startActivity(new Intent(ActivityCenterMineEdit.this, GarbeVik.class));
			break;
		}
	}

	// 修改用户名(提示框)
	private void showUserNameDialog() {
		// The edit box starts with the current name and the cursor at its end; OK copies the text
		// into tv_username only, and nothing is sent until the save button is pressed.
		final EditText et = new EditText(this);
		et.setText(tv_username.getText());
		et.setSelection(et.getText().length());

		new AlertDialog.Builder(this)
				.setTitle(R.string.desc_please_input_username)
				.setIcon(android.R.drawable.ic_menu_edit).setView(et)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv_username.setText(et.getText());

					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	// 修改性别
	private void showSexDialog() {

		// The choice becomes usex by comparing the chosen label with the literal 男, so if
		// R.string.male resolves to a different text, every choice sets usex to "2".
		final String[] items = new String[] { getString(R.string.male),
				getString(R.string.female) };

		new AlertDialog.Builder(this).setTitle(R.string.desc_choose_sex)
				.setIcon(android.R.drawable.ic_menu_edit)
				.setItems(items, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						String s = items[which];
						tv_sex.setText(s);
						if (s.equals("男")) {
							usex = "1";
						} else {
							usex = "2";
						}
						tv_sex.setTag(MyTools.getInstance().getSexIDBySexName(
								s));

					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	// 账号签名(提示框)
	@SuppressWarnings("unused")
	private void showSignDialog() {
		final EditText et = new EditText(this);
		et.setSingleLine(false);
		et.setText(tv_pa_signature.getText());
		et.setSelection(et.getText().length());

		new AlertDialog.Builder(this).setTitle(R.string.mySay)
				.setIcon(android.R.drawable.ic_menu_edit).setView(et)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv_pa_signature.setText(et.getText());
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent collegeInfo) {
		super.onActivityResult(requestCode, resultCode, collegeInfo);

		// All child screens use request code 0, so the result code picks the field: 1 sets the
		// college label and id, 2 the entry year, 3 the signature. RESULT_OK (-1), RESULT_CANCELED
		// (0) and any other code change nothing and do not read collegeInfo, which Android may
		// pass as null on cancel.
		switch (resultCode) {
		case 1:// 院系
			tv_department.setText(collegeInfo.getStringExtra("collegeName"));
			collegeId = collegeInfo.getStringExtra("collegeId");
			break;
		case 2:// 入学时间- 级别
			year = collegeInfo.getStringExtra("year");
			tv_time_entrance.setText(year);
			break;
		case 3:// 签名
			signature = collegeInfo.getStringExtra("signature");
			tv_pa_signature.setText(signature);
		default:
			break;
		}
	}

	private void showStateDialog() {
		// Only the label text changes; it is sent as uedu on save, while the edu field itself is
		// not updated.
		final String[] items = new String[] { "本科/专科", "研究生" };

		new AlertDialog.Builder(this).setTitle(R.string.select_graduate)
				.setIcon(android.R.drawable.ic_menu_edit)
				.setItems(items, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						String s = items[which];
						tv_state.setText(s);

					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		watingDialog.dismiss();
		finish();
	}

	/**
	 * 接收新的资料数据并刷新显示。
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the held values and redraws the labels through initcomp. goodAt and
		// goodAtNameList are not read here, so the specialty label keeps its previous text.
		username = intent.getStringExtra("username");
		usex = intent.getStringExtra("usex");
		signature = intent.getStringExtra("signature");
		schoolName = intent.getStringExtra("schoolName");
		collegeName = intent.getStringExtra("collegeName");
		year = intent.getStringExtra("year");
		edu = intent.getStringExtra("edu");
		schoolId = intent.getStringExtra("schoolId");
		collegeId = intent.getStringExtra("collegeId");
		System.out.println("schoolname..........." + schoolName);
		initcomp();
	}
}
