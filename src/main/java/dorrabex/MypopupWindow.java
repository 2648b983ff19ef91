/*
 * Overrides setOutsideTouchable only to hand the flag unchanged to PopupWindow.
 */
package dorrabex;

import android.widget.PopupWindow;

public class MypopupWindow extends PopupWindow {
	@Override
	public void setOutsideTouchable(boolean touchable) {
		super.setOutsideTouchable(touchable);
	}
}
