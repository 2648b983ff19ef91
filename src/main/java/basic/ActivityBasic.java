/*
 * Base for the app's screens. onCreate reads the server address and the stored account fields from
 * preferences and builds a waiting dialog and a loading animation. Subclasses must call
 * super.onCreate before using these fields and must implement the three request hooks.
 */
package basic;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import utils.SharedPreferencesUtil;

import widget.WatingProgressDialog;

/**
 * Base activity, the twin of FragmentBasic: reloads the server address and the stored user
 * fields from preferences on every onCreate. Subclasses set their own content view.
 */
public abstract class ActivityBasic extends FragmentActivity {

	/**
	 * Read with "" as the default, so these are empty before any login. They are a snapshot taken
	 * at onCreate and are not refreshed afterwards.
	 */
	protected String UID;
	protected String UNAME;
	protected String UGUID;
	protected String PWD;
	protected String str_server = null;
	protected Typeface msyh = null;
	protected AnimationDrawable aDrawable;
	protected WatingProgressDialog watingDialog;

	protected abstract void requestFinish(JsonObject json);

	protected abstract void requestError(int error_code);

	protected abstract void requestNetworkData(String flag);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		str_server = SharedPreferencesUtil.getPrefString(this, "URL", "", "ipconfig");
		watingDialog = new WatingProgressDialog(this, R.style.WatingProgressDialog);
		// The resource must be an animation list, or this cast throws.
		aDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.common_loading4);
		UID = SharedPreferencesUtil.getPrefString(this, "uid", "", "uid");
		UNAME = SharedPreferencesUtil.getPrefString(this, "uname", "", "userinfo");
		PWD = SharedPreferencesUtil.getPrefString(this, "pwd", "", "userinfo");
		UGUID = SharedPreferencesUtil.getPrefString(this, "uguid", "", "guid");
	}
}
