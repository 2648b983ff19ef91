/*
 * Sends log calls to android.util.Log only while isDebug is true. The message-only forms use the
 * fixed tag, and the Class forms use the class's simple name. All of them end in the four
 * tag-and-message methods that check the flag.
 */
package utils;

import android.util.Log;

/**
 * Logging wrapper: writes to android.util.Log only while isDebug is true.
 */
public class L {

	/**
	 * Public and not final, so it can be changed at run time; false silences every method here.
	 */
	public static boolean isDebug = true;
	private static final String TAG = "AskSchoolFellow";

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void v(String msg) {
		v(TAG, msg);
	}

	public static void i(Class<?> cls, String msg) {
		i(cls.getSimpleName(), msg);
	}

	public static void e(Class<?> cls, String msg) {
		e(cls.getSimpleName(), msg);
	}

	public static void i(String tag, String msg) {
		// String.valueOf writes a null message as the text "null".
		if (isDebug)
			Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (isDebug)
			Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (isDebug)
			Log.e(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		if (isDebug)
			Log.v(tag, String.valueOf(msg));
	}
}
