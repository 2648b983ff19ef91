/*
 * Grid of GIF stickers from one named group; picking one sends its identifier to the chat screen.
 * setGifKey must name the group before the view is created, because initData looks up that key in
 * the application's GIF map and logs the list it finds. Each list entry is a map: its "name" is
 * shown as a caption, and its "string" names a raw resource holding the GIF. The click listener
 * passes that "string" to the FragmentGifDelegate taken from MainApplication.
 */
package answer.chat;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.MainApplication;

import com.app.askschoolfellow.R;

import delegate.FragmentGifDelegate;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import utils.L;

/**
 *  gif box
 *
 */
public class FragmentGifGridAnswer extends Fragment {

	private View thisview;
	private GridView gridview_gif;
	private List<Map<String, String>> faseList;
	private FragmentGifDelegate fragmentGifDelegate;
	private String gifKey;
	private String packetName;

	public FragmentGifDelegate getFragmentGifDelegate() {
		return fragmentGifDelegate;
	}

	public void setGifKey(String gifKey) {
		this.gifKey = gifKey;
	}

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		thisview = inflater.inflate(R.layout.fragment_gif_grid, null);
		initData();
		initComp();

		return thisview;
	}

	private void initData() {
		packetName = getActivity().getPackageName();
		// This list is shared by the adapter and the click listener, and both index it by grid
		// position.
		faseList = MainApplication.getInstance().getmGifMap().get(gifKey);
		fragmentGifDelegate = MainApplication.getInstance().getgifActivity();
		L.i("facelist", faseList.toString());
	}

	private void initComp() {
		gridview_gif = (GridView) thisview.findViewById(R.id.gridview_gifList);
		gridview_gif.setOnItemClickListener(listener);
		MyAdapter adapter = new MyAdapter(thisview.getContext());
		gridview_gif.setAdapter(adapter);
	}

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// With no delegate registered, taps are ignored.
			if (fragmentGifDelegate != null) {
				L.i("faseList.get(position)", faseList.get(arg2).toString());

				fragmentGifDelegate.SendGifFaceToYou(faseList.get(arg2).get("string"));
			}

		}
	};

	private class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		/**
		 * Initialized when the adapter is constructed, so the fragment must already be attached at
		 * that point.
		 */
		Resources res = getResources();

		public MyAdapter(Context context) {

			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return faseList.size();
		}

		@Override
		public Object getItem(int position) {
			return faseList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = inflater.inflate(R.layout.item_gif, null);
			GifImageView gifimg = (GifImageView) view.findViewById(R.id.img_gifshow);
			TextView textView_gifName = (TextView) view.findViewById(R.id.textView_gifName);
			textView_gifName.setText(faseList.get(position).get("name"));
			try {
				String fstring = faseList.get(position).get("string");
				// getIdentifier looks up the raw resource named by the "string" entry in this
				// app's package and returns 0 when none exists. The GifDrawable constructor then
				// throws NotFoundException, which is caught below, so the cell shows only its
				// caption.
				Integer ident = res.getIdentifier(fstring, "raw", packetName);
				Resources rs = FragmentGifGridAnswer.this.getResources();
				GifDrawable gifDrawable = new GifDrawable(rs, ident);
				// Seeking to 1 ms and stopping shows a still frame, so the stickers in the grid do
				// not animate.
				gifDrawable.seekTo(1);
				gifDrawable.stop();
				gifimg.setImageDrawable(gifDrawable);
				// Every preview gets a fixed size of 150 by 150 pixels.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(150, 150);
				gifimg.setLayoutParams(params);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return view;
		}

	}

}
