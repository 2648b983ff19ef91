/*
 * Shows short or long toasts from text or from a string resource id. The id overloads do nothing
 * for id 0, so a caller can pass an error code that may be unset without checking it first.
 */
package utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast helpers. Callers pass requestError codes straight in, so id 0 shows nothing.
 */
public class T {

	public static void showShort(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showShort(Context context, int message) {
		if (message != 0)
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void showLong(Context context, int message) {
		if (message != 0)
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
