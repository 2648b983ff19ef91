package utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.app.askschoolfellow.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The schools database (table t_universities) shipped as res/raw/school: copied to
 * <external storage>/database/school.db on first use and opened from there. Callers close it.
 */
public class SchoolDbCreate {

	private static final String DATABASE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/database";
	private static final String DATABASE_FILENAME = "school.db";
	private final Context context;

	public SchoolDbCreate(Context context) {
		this.context = context;
	}

	public SQLiteDatabase openDatabase() {
		File file = new File(DATABASE_PATH, DATABASE_FILENAME);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			try (InputStream in = context.getResources().openRawResource(R.raw.school);
					FileOutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} catch (IOException e) {
				file.delete();
				throw new IllegalStateException("cannot copy the schools database", e);
			}
		}
		return SQLiteDatabase.openOrCreateDatabase(file, null);
	}
}
