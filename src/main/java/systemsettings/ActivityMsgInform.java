/*
 * Lets the user switch notification sound and vibration on or off, saving each switch as a boolean
 * under "soundSwitch" and "vibrateSwitch" in the "wiper" preferences. onCreate first runs
 * initcomp, which opens the preferences, gets the vibrator and registers the toggle listeners. It
 * then sets each toggle from its stored value, which defaults to on when nothing has been stored
 * yet. Each toggle writes its new state as soon as it changes.
 */
package systemsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.zcw.togglebutton.ToggleButton;

public class ActivityMsgInform extends ActivityBasic implements View.OnClickListener{
    /**
     * 返回按钮
     */
	private Button btn_back;	
    /**
     * 声音
     */
    ToggleButton btn_sound;
    /**
     * 震动
     */
    ToggleButton btn_vibrate;
    private Vibrator vibrator;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_inform);
		// initcomp must run before the preference reads below, since sp stays null until initcomp
		// opens the preferences.
		initcomp();
		//声音
		if(sp.getBoolean("soundSwitch", true))//判断声音的开关是否开启
        {
          btn_sound.setToggleOn();//声音开关开启状态
        }else if(!sp.getBoolean("soundSwitch", true))//判断声音开关是否关闭
        {
          btn_sound.setToggleOff();//声音开关关闭状态
        }
        //震动
        if(sp.getBoolean("vibrateSwitch", true))//判断震动开关是否开启
        {
          btn_vibrate.setToggleOn();//震动开关开启状态
        }else if(!sp.getBoolean("vibrateSwitch", true))//判断震动开关是否关闭
        {
          btn_vibrate.setToggleOff();//震动开关关闭状态
        }
	}
	private void initcomp() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_sound = (ToggleButton) findViewById(R.id.btn_sound);
		btn_vibrate = (ToggleButton) findViewById(R.id.btn_vibrate);
		btn_back.setOnClickListener(this);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);//获取系统的震动服务
		sp = getSharedPreferences("wiper",Context.MODE_PRIVATE);//获取有名称的配置文件对象
	    editor = sp.edit();//获取编辑器

		setnotify();//设置声音与震动开关设置
	}
	
	 private void setnotify(){
	    //声音
		btn_sound.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
			 
	        @Override
	        public void onToggle(boolean on) {
	         editor.putBoolean("soundSwitch", on);
	         // commit writes synchronously, so the value is saved before the callback returns.
	         editor.commit();//将布尔值存到配置文件中
	        }
	      });
			//震动  
			btn_vibrate.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
		 
		        @Override
		        public void onToggle(boolean on) {
		        	// Switching vibration on gives a 400 ms vibration as feedback; switching it
		        	// off is silent.
		        	if(on){
		        		vibrator.vibrate(400);//开启震动 传递一个指定震动时间的参数
		        	}
		         
		         editor.putBoolean("vibrateSwitch", on);
		         editor.commit();//将布尔值存到配置文件中
		        }
		      });
	}
	 
	 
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
	

}
