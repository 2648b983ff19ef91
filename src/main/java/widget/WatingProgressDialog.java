package widget;

import android.app.Dialog;
import android.content.Context;

import com.app.askschoolfellow.R;

/**
 * The "please wait" dialog shown while a request runs: a spinner on the given theme.
 */
public class WatingProgressDialog extends Dialog {

	public WatingProgressDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.wating_progress_dialog);
		setCanceledOnTouchOutside(false);
	}
}
