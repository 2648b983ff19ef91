/*
 * Emoji picker panel made of five swipeable grid pages of face icons, with a dot indicator; picks
 * are reported to a FragmentFaceDelegate taken from MainApplication. When the view is created, the
 * face codes are copied from the application's face map. A tap turns the page and grid position
 * into an index in that map and decodes the matching drawable. The drawable is scaled to 50 by 50
 * pixels, and the code is sent wrapped in an image span. One grid cell per page is a delete key
 * instead. mCurrentPage, kept current by the page listener, tells the tap handler which page is
 * showing.
 */
package answer.chat;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import app.MainApplication;

import com.app.askschoolfellow.R;

import delegate.FragmentFaceDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import utils.L;

import widget.CirclePageIndicator;

/**
 * 表情按钮和面板 表情显示为要显示的转移字符，设置为便签，ReceiveFaceEvent(Spannable faceString)
 * 删除表情：DeleteFaceEvent
 *
 */
@SuppressLint("ValidFragment")
public class FragmentFaceAnswer extends Fragment {
	private FragmentFaceDelegate fragmentFaceDelegate;
	private ViewPager mFaceViewPager;
	private List<String> mFaceMapKeys;
	/**
	 * Index of the page on screen, 0 to 4. The page-change listener writes it, and the tap handler
	 * reads it to compute the face index.
	 */
	private int mCurrentPage = 0;
	View thisView = null;
	View chatView = null;
	public FragmentFaceDelegate getFragmentFaceDelegate() {
		return fragmentFaceDelegate;
	}
	public void setFragmentFaceDelegate(FragmentFaceDelegate fragmentFaceDelegate) {
		this.fragmentFaceDelegate = fragmentFaceDelegate;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		thisView = (View) inflater.inflate(R.layout.fragment_face, null);
		
		// The order matters: initData fills mFaceMapKeys and initView finds the pager, and
		// initFacePage then builds pages that use both.
		getParameters();
		initData();
		initView();
		initFacePage();
		
		// The delegate is set after the pages are built, but taps only arrive later, so the
		// handlers see it.
		setFragmentFaceDelegate(MainApplication.getInstance().getHiChat());
		
		return thisView;	
	}
	private void getParameters() {
		
	}
	private void initView() {
		mFaceViewPager = (ViewPager) thisView.findViewById(R.id.face_pager);
	}
	private void initData() {
		Set<String> keySet = MainApplication.getInstance().getFaceMap().keySet();
		mFaceMapKeys = new ArrayList<String>();
		mFaceMapKeys.addAll(keySet);
	}
	private void initFacePage() {
		List<View> views = new ArrayList<View>();
		// Five pages, numbered 0 to 4; each grid's adapter receives its page number.
		for (int i = 0; i < 5; i++) {
			views.add(getGridView(i));
		}
		FacePageAdeapterAnswer adapter = new FacePageAdeapterAnswer(views);
		mFaceViewPager.setAdapter(adapter);
		mFaceViewPager.setCurrentItem(mCurrentPage);
		CirclePageIndicator indicator = (CirclePageIndicator) thisView.findViewById(R.id.indicator);
		indicator.setViewPager(mFaceViewPager);
		adapter.notifyDataSetChanged();
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				mCurrentPage = position;
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	private GridView getGridView(int i) {
		GridView gridView = new GridView(getActivity());
		// Seven columns per page. MainApplication.NUM is the index stride between pages, and on
		// every page but the last it is also the position of the delete cell.
		gridView.setNumColumns(7);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setBackgroundColor(Color.TRANSPARENT);
		gridView.setCacheColorHint(Color.TRANSPARENT);
		gridView.setHorizontalSpacing(1);
		gridView.setVerticalSpacing(1);
		gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		gridView.setGravity(Gravity.CENTER);
		gridView.setAdapter(new FaceAdapterAnswer(thisView.getContext(), i));
		// Blocks drag scrolling inside the grid while still letting taps through.
		gridView.setOnTouchListener(forbidenScroll());
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// On the last page the delete key is at position 5; on the other pages it is at
				// position NUM.
				if (mCurrentPage == 4) {
					if (arg2 == 5) {
						fragmentFaceDelegate.DeleteFaceEvent();
					} else {
						// Face index = page × NUM + position; for example, page 4, position 2
						// gives 4·NUM + 2.
						int count = mCurrentPage * MainApplication.NUM + arg2;
						L.i("mCurrentPage",mCurrentPage+"");
						L.i("MainApplication.NUM",MainApplication.NUM+"");
						L.i("arg2",arg2+"");
						L.i("count",count+"");
						// Only indexes below 85 are looked up; taps on cells past that do nothing.
						if (count < 85) {
							// The resource id is the value at position count of the face map's
							// values. It is paired with the key at the same position of
							// mFaceMapKeys, which was copied from that same map.
							Bitmap bitmap = null;
							bitmap = BitmapFactory.decodeResource(getResources(), (Integer) MainApplication.getInstance().getFaceMap().values()
									.toArray()[count]);
							if (null != bitmap) {
								int rawHeigh = bitmap.getHeight();
								int rawWidth = bitmap.getWidth();
								// The scale factors map any source size to 50×50. For example, a
								// 100×80 icon gets widthScale 0.5 and heightScale 0.625.
								int newHeight = 50;
								int newWidth = 50;
								// 计算缩放因子
								float heightScale = ((float) newHeight) / rawHeigh;
								float widthScale = ((float) newWidth) / rawWidth;
								// 新建立矩阵
								Matrix matrix = new Matrix();
								matrix.postScale(widthScale, heightScale);
								// 产生缩放后的bitmap
								Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, rawWidth, rawHeigh, matrix, true);
								// 获得表情图标
								ImageSpan imageSpan = new ImageSpan(thisView.getContext(), newBitmap);
								String emojiStr = mFaceMapKeys.get(count);
								// 把表情转移字符转化为相应表情图片
								SpannableString spannableString = new SpannableString(emojiStr);
								// The span covers the bracketed part of the code, for example 0 to
								// 4 for "[ab]", so that text is drawn as the icon.
								spannableString.setSpan(imageSpan, emojiStr.indexOf('['),
										emojiStr.indexOf(']') + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								if (fragmentFaceDelegate != null) {
									// 添加到输入框
									fragmentFaceDelegate.ReceiveFaceEvent(spannableString);
								}
							}
							// The decoded original is released after the scaled copy is made; the
							// image span holds the copy.
							if (null != bitmap && !bitmap.isRecycled()) {
								bitmap.recycle();
							}
							System.gc();
						}
					}
				} else {
					// Pages 0 to 3 use the same lookup and scaling as the last page, but their
					// delete key is at position NUM.
					if (arg2 == MainApplication.NUM) {
						fragmentFaceDelegate.DeleteFaceEvent();
					} else {
						int count = mCurrentPage * MainApplication.NUM + arg2;
						L.i("mCurrentPage",mCurrentPage+"");
						L.i("MainApplication.NUM",MainApplication.NUM+"");
						L.i("arg2",arg2+"");
						L.i("count",count+"");
						if (count < 85) {
							Bitmap bitmap = null;
							bitmap = BitmapFactory.decodeResource(getResources(), (Integer) MainApplication.getInstance().getFaceMap().values()
									.toArray()[count]);
							if (null != bitmap) {
								int rawHeigh = bitmap.getHeight();
								int rawWidth = bitmap.getWidth();
								int newHeight = 50;
								int newWidth = 50;
								// 计算缩放因子
								float heightScale = ((float) newHeight) / rawHeigh;
								float widthScale = ((float) newWidth) / rawWidth;
								// 新建立矩阵
								Matrix matrix = new Matrix();
								matrix.postScale(widthScale, heightScale);
								// 产生缩放后的bitmap
								Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, rawWidth, rawHeigh, matrix, true);
								// 获得表情图标
								ImageSpan imageSpan = new ImageSpan(thisView.getContext(), newBitmap);
								String emojiStr = mFaceMapKeys.get(count);
								// 把表情转移字符转化为相应表情图片
								SpannableString spannableString = new SpannableString(emojiStr);
								spannableString.setSpan(imageSpan, emojiStr.indexOf('['),
										emojiStr.indexOf(']') + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								if (fragmentFaceDelegate != null) {
									// 添加到输入框
									fragmentFaceDelegate.ReceiveFaceEvent(spannableString);
								}
							}
							if (null != bitmap && !bitmap.isRecycled()) {
								bitmap.recycle();
							}
							System.gc();
						}
					}
				}
			}
		});
		return gridView;
	}
	private View.OnTouchListener forbidenScroll() {
		return new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true only for ACTION_MOVE consumes moves, while down and up events
				// still reach the grid, so item clicks keep working.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		};
	}
}
