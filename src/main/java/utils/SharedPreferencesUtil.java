/*
 * Reads, writes and clears string values in private SharedPreferences files, opening the file
 * named by the caller on every call. Each writer commits synchronously, so the change is on disk
 * when the method returns.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * String preferences kept in named files (config, ipconfig, userinfo, uid, guid, personal ...).
 */
public class SharedPreferencesUtil {

	public static String getPrefString(Context context, String key, String defValue, String prefFile) {
		return context.getSharedPreferences(prefFile, Context.MODE_PRIVATE).getString(key, defValue);
	}

	public static void setPrefString(Context context, Map<String, String> values, String prefFile) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE).edit();
		// All entries go into one editor and one commit, so the whole map is saved together. An
		// empty map commits no change.
		for (Map.Entry<String, String> entry : values.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	public static void ClearSharedPreferences(Context context, String prefFile) {
		// clear() drops every key in the named file, including keys this class did not write.
		context.getSharedPreferences(prefFile, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
