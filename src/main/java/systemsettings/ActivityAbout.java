/*
 * Shows the installed app's version name and closes on any click; initcomp wires the back button
 * and fills the version label from getVersion, while the base-class network callbacks stay empty.
 */
package systemsettings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

public class ActivityAbout extends ActivityBasic implements View.OnClickListener {
    private TextView textView_currentversion;
	private Button btn_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initcomp();
	}
	private void initcomp() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		textView_currentversion = (TextView) findViewById(R.id.textView_currentversion);
		textView_currentversion.setText(getVersion());
	}
	/**
	 * Only the back button is given this listener, so every click simply closes the screen.
	 */
	@Override
	public void onClick(View v) {
		finish();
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
	
	
	  /**
	   * Looks up this package's own PackageInfo and prefixes its versionName; for example,
	   * versionName 1.2 gives "version:1.2". Any exception is logged and the fixed fallback label
	   * is returned instead.
	   */
	  public String getVersion() {   
			try {   
			PackageManager manager = this.getPackageManager();   
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);   
			String version = info.versionName; 
			return "version:"+version;   
			} catch (Exception e) {   
			e.printStackTrace();   
			return "最新版"; 
			}   
			} 
}
