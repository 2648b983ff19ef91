package selectSchool;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.askschoolfellow.R;

/**
 * Rows of t_universities, one school name each; the name is also what a picked row puts into
 * an AutoCompleteTextView.
 */
public class CourseNameAdapter extends CursorAdapter {

	public CourseNameAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.item_actv, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view).setText(convertToString(cursor));
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("m_nUniversity_Name"));
	}
}
