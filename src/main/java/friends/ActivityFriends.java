/*
 * Shows three lists of people on three swipeable pages, one FragmentFriendsBasic per page, each
 * built with its own server request name. Tapping a header tab turns the pager to the matching
 * page, and the back button closes the screen. Once the header row has been measured, a slider
 * block is sized to one third of its width. On each page change the slider slides from the old
 * tab's x position to the new one.
 */
package friends;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import basic.ActivityBasic;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import utils.L;

public class ActivityFriends extends ActivityBasic implements View.OnClickListener {

	private ViewPager viewPager; // 用来放置界面切换
	private ArrayList<Fragment> fragmentsList;
	private ImageView imgCursor; // 动画图片
	private RelativeLayout rl_solider;
	private LinearLayout linearlayout_slider;
	// 好友、粉丝、关注
	private TextView textView_friends, textView_fans, textView_follow;
	private Button btn_back;
	private FragmentFriendsBasic fragmentFriends;
	private FragmentFriendsBasic fragmentFans;
	private FragmentFriendsBasic fragmentFollow;

	/**
	 * Stays 0, so the first tab's slider position is x = 0 and it feeds the second-tab position
	 * one = offset * 2 + imageW.
	 */
	private int offset = 0;// 动画图片偏移量
	/**
	 * Page shown before the current selection; onPageSelected uses it to choose the animation's
	 * start x, then overwrites it.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int imageW;// 动画图片宽度
	/**
	 * Measured width of the slider row rather than of the display; it stays 0 until the first
	 * layout pass has run.
	 */
	private int screenW = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends);
		initComp();

	}

	/**
	 * 初始化控件
	 */
	private void initComp() {

		linearlayout_slider = (LinearLayout) this.findViewById(R.id.linearlayout_slider);
		imgCursor = (ImageView) findViewById(R.id.img_slider);
		rl_solider = (RelativeLayout) findViewById(R.id.rl_solider);
		viewPager = (ViewPager) findViewById(R.id.viewPager_friend); // 绑定控件，对应的是xml
		textView_fans = (TextView) findViewById(R.id.textView_fans);
		textView_follow = (TextView) findViewById(R.id.textView_follow);
		textView_friends = (TextView) findViewById(R.id.textView_friends);
		btn_back = (Button) findViewById(R.id.btn_back);

		// Tab indexes 0, 1 and 2 must match the order in which the fragments are added to
		// fragmentsList below.
		textView_friends.setOnClickListener(new MyOnClickListener(0));
		textView_fans.setOnClickListener(new MyOnClickListener(1));
		textView_follow.setOnClickListener(new MyOnClickListener(2));
		btn_back.setOnClickListener(this);

		// 监听控件的绘制事件
		ViewTreeObserver vto = linearlayout_slider.getViewTreeObserver();
		// The listener fires on every layout pass, but measured sizes exist only after the first
		// one; isFirst limits the slider sizing to that first pass.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			boolean isFirst = true;

			@Override
			public void onGlobalLayout() {
				if (isFirst == true) {
					isFirst = false;
					L.d("CDH", "Global W:" + linearlayout_slider.getMeasuredWidth() + "  H:" + linearlayout_slider.getMeasuredHeight());
					screenW = linearlayout_slider.getMeasuredWidth();
					InitSliderImage();
				}

			}
		});

		// 创建显示的三个界面
		fragmentsList = new ArrayList<Fragment>();
		// Each name is appended to the server base URL when the page sends its request, and it
		// also prefixes that page's cache key.
		fragmentFriends = new FragmentFriendsBasic("friend.php");
		fragmentFans = new FragmentFriendsBasic("fans.php");
		fragmentFollow = new FragmentFriendsBasic("gzFans.php");

		fragmentsList.add(fragmentFriends);
		fragmentsList.add(fragmentFans);
		fragmentsList.add(fragmentFollow);

		// 给ViewPager设置适配器
		viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
		viewPager.setCurrentItem(0);// 设置当前显示标签页为第一页

	}

	/*------------------------------------------------------------------------------
	 * 
	/* 标题：InitSliderImage
	/* 功能：初始化图片位置和大小，动画效果
	/* 参数：无
	/* 返回：无
	/* 
	------------------------------------------------------------------------------*/
	private void InitSliderImage() {
		L.d("screenW" + screenW);
		// Example: a 1080 px header row gives a 360 px slider, one tab wide.
		imageW = screenW / 3;
		offset = 0;
		ViewGroup.LayoutParams params = rl_solider.getLayoutParams();
		// 设置图片的布局参数、
		params.width = imageW;
		rl_solider.setLayoutParams(params);
		// 图片动画效果始末位置
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			/**
			 * one: 第二页滑块的位置 two: 第三页滑块的位置
			 */
			int one = offset * 2 + imageW;
			int two = one * 2;

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {

				// The start x is the slider's position for currIndex and the end x is the position
				// for arg0. For example, going from page 2 to page 0 gives TranslateAnimation(720,
				// 0, 0, 0).
				Animation animation = null;
				switch (arg0) {
				case 0:
					if (currIndex == 1) {
						animation = new TranslateAnimation(one, 0, 0, 0);
					} else
						if (currIndex == 2) {
							animation = new TranslateAnimation(two, 0, 0, 0);
					}
					break;
				case 1:
					if (currIndex == 0) {
						animation = new TranslateAnimation(offset, one, 0, 0);
					} else
						if (currIndex == 2) {
							animation = new TranslateAnimation(two, one, 0, 0);
					}
					break;
				case 2:
					if (currIndex == 0) {
						animation = new TranslateAnimation(offset, two, 0, 0);
					} else
						if (currIndex == 1) {
							animation = new TranslateAnimation(one, two, 0, 0);
					}
					break;
				}
				// Recorded before the animation starts, so the next page change begins from this
				// page's x.
				currIndex = arg0;
				// The view's layout position stays at 0. Keeping the end frame is what leaves the
				// slider under the selected tab, and it lets every animation start from an
				// absolute x.
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(400);
				rl_solider.startAnimation(animation);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * These request hooks from ActivityBasic are left empty because each page fragment loads its
	 * own data.
	 */
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {

	}

	@Override
	protected void requestNetworkData(String jsonStrArgs) {

	}

	@Override
	protected void requestError(int s) {

	}

	/*------------------------------------------------------------------------------
	 * 
	/* 标题：MyOnClickListener
	/* 功能：头标点击监听
	------------------------------------------------------------------------------*/
	private class MyOnClickListener implements View.OnClickListener {
		/** 页卡编号 从0开始*/
		private int index = 0;

		/**
		 * Page index this tab sends to the ViewPager.
		 */
		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(index);
		}
	};

	@Override
	public void onClick(View v) {
		// Only btn_back is registered with this listener; the tabs use MyOnClickListener.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
