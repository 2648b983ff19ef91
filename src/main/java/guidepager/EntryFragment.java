/*
 * Fragment that shows the guide's last-page layout and opens ActivityStart when btn_begin is
 * tapped. Unlike the activity versions, it does not finish its host activity.
 */
package guidepager;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.askschoolfellow.R;

import start.ActivityStart;

public class EntryFragment extends Fragment{
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Inflated with a null parent, so it is not attached here; the fragment manager adds the
		// returned view.
		View v = inflater.inflate(R.layout.guidepagerlast, null);
        v.findViewById(R.id.btn_begin).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActivityStart.class);
				startActivity(intent);
			}
		});
		return v;
	}
}
