/*
 * Gives subclasses a base fragment that, when its view is created, loads the server address and
 * the stored user identity from shared preferences into protected fields. It also prepares a
 * waiting dialog and a loading animation. Subclasses supply the network request and its success
 * and error callbacks, and can use closeIfLeft to drop query results that arrive after the
 * fragment has lost its activity.
 */
package basic;

import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import utils.SharedPreferencesUtil;

import widget.WatingProgressDialog;

public abstract class FragmentBasic extends Fragment{

	protected String SERVER_IP;
	protected String UID;
	protected String UNAME;
	protected String UGUID;
	protected String PWD;
	protected String str_server = null;
	protected Typeface msyh = null;
	protected AnimationDrawable aDrawable;
	protected abstract void requestFinish(JsonObject json);
	protected abstract void requestError(int error_code);
	protected WatingProgressDialog watingDialog;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Read from the "ipconfig" preference file under "URL", with an empty string as the
		// default; SERVER_IP receives the same value.
		str_server = SharedPreferencesUtil.getPrefString(MainApplication.getInstance(), "URL", "", "ipconfig");
		SERVER_IP = str_server;
		watingDialog = new WatingProgressDialog(getActivity(), R.style.WatingProgressDialog);
		aDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.common_loading4);
		UID = SharedPreferencesUtil.getPrefString(getActivity(), "uid", "", "uid");
		UNAME = SharedPreferencesUtil.getPrefString(getActivity(), "uname", "", "userinfo");
		PWD = SharedPreferencesUtil.getPrefString(getActivity(), "pwd", "", "userinfo");
		UGUID = SharedPreferencesUtil.getPrefString(getActivity(), "uguid", "", "guid");
		// The base Fragment returns null here, so a subclass must inflate and return its own view
		// after calling this method for the fields to be filled.
		return super.onCreateView(inflater, container, savedInstanceState);
		
	}
	
	protected abstract void requestNetworkData(String flag);

	/**
	 * For a query that comes back after the screen was left: true, with the cursor closed, when
	 * nothing is there to show its rows.
	 */
	protected boolean closeIfLeft(Cursor cursor) {
		// A null activity means the fragment is detached; while it is attached the cursor stays
		// open for the caller to use and close.
		if (getActivity() != null) {
			return false;
		}
		if (cursor != null) {
			cursor.close();
		}
		return true;
	}

}
