package answer.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.MainApplication;

import com.app.askschoolfellow.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Face icons of one page of the face panel, followed by the delete cell. The cells follow the
 * click mapping in FragmentFaceAnswer: NUM faces then delete at NUM, except the last page, which
 * has 5 faces and delete at 5.
 */
public class FaceAdapterAnswer extends BaseAdapter {

	/**
	 * Faces on the last page: 85 faces in all, so 85 - 4 × NUM.
	 */
	private static final int LAST_PAGE_FACES = 5;

	private LayoutInflater inflater;
	// Resource ids of this page's faces, in face map order.
	private List<Integer> faceIds = new ArrayList<Integer>();
	// Cells before the delete cell.
	private int faceCells;

	public FaceAdapterAnswer(Context context, int page) {
		inflater = LayoutInflater.from(context);
		faceCells = (page == MainApplication.NUM_PAGE - 1) ? LAST_PAGE_FACES : MainApplication.NUM;

		// getFaceMap returns null when no face was loaded; the cells then stay blank.
		Map<String, Integer> faceMap = MainApplication.getInstance().getFaceMap();
		if (faceMap != null) {
			List<Integer> all = new ArrayList<Integer>(faceMap.values());
			int start = page * MainApplication.NUM;
			for (int i = start; i < start + faceCells && i < all.size(); i++) {
				faceIds.add(all.get(i));
			}
		}
	}

	@Override
	public int getCount() {
		return faceCells + 1;
	}

	/**
	 * The face's resource id, or null for the delete cell and for blank cells.
	 */
	@Override
	public Object getItem(int position) {
		return position < faceIds.size() ? faceIds.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.face, null);
		}
		ImageView faceIv = (ImageView) view.findViewById(R.id.face_iv);
		if (position == faceCells) {
			// 删除按钮
			faceIv.setImageResource(R.drawable.emotion_del_selector);
		} else if (position < faceIds.size()) {
			faceIv.setImageResource(faceIds.get(position));
		} else {
			// No face for this cell
			faceIv.setImageDrawable(null);
		}
		return view;
	}
}
