/*
 * Shows the guide in a Gallery instead of a ViewPager. onCreate sets the layout, initcomp looks up
 * the gallery view, and only then is an ImageAdapterGallery attached. That adapter supplies three
 * image items and a final item with a begin button.
 */
package guidepager;

import android.os.Bundle;
import android.widget.Gallery;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

/**
 * 引导页
 */
public class ActivityGuidePagerGallery extends ActivityBasic {

	private Gallery mGallery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidepager_gallery);
		initcomp();

		// Passes the activity itself, because the adapter casts its context to Activity to get an
		// inflater.
		ImageAdapterGallery imageAdapter = new ImageAdapterGallery(ActivityGuidePagerGallery.this);
		mGallery.setAdapter(imageAdapter);

	}

	private void initcomp() {

		mGallery = (Gallery) findViewById(R.id.gallery);

	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {

	}

	@Override
	protected void requestNetworkData(String JSONString) {

	}

	@Override
	protected void requestError(int error) {

	}

}
