/*
 * Shows the conversation about one question between its asker (qt_uid) and another user
 * (others_uid), using ids taken from the intent. Pulling down asks the base class for the next,
 * older page, and each successful "200" reply is reversed and put in front of the list. A failed
 * request or a non-200 reply takes the page counter back. The detail button opens the user's own
 * question screen when the asker is the signed-in user, and the public answer screen otherwise.
 */
package dallazo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import answer.ActivityAnswerReplyShow;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import delegate.FragmentFaceDelegate;
import delegate.FragmentGifDelegate;
import delegate.IConnectionStatusCallback;

import java.util.ArrayList;
import java.util.List;

import myquestion.ActivityMyQuestionReply;

public class ActivityDallaZoChat extends
		ActivityDallaZoReplyGetData implements IConnectionStatusCallback,
		View.OnClickListener, FragmentFaceDelegate, FragmentGifDelegate,
		View.OnTouchListener, PullToRefreshBase.OnRefreshListener2<ListView> {

	/** 返回按钮 **/
	private Button btn_back;

	/** 详情按钮 **/
	private Button btn_detail;

	/** 传递值 **/
	private Intent infoIntent;

	private PullToRefreshListView list_chat;
	ChatAdapterOthers adt;
	private JsonArray qtarray;
	private String tag;
	private List<JsonObject> datalist = new ArrayList<JsonObject>();
	private RelativeLayout rl_detail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().setHiChat(this);
		MainApplication.getInstance().setgifActivity(this);
		setContentView(R.layout.activity_chat_others);

		// Must come before initComp and getData: the adapter gets qt_uid, the detail bar check
		// reads tag, and the request sends qtid, qt_uid and others_uid.
		getParameter();
		initComp();
		getData();
	}

	private void initComp() {
		list_chat = (PullToRefreshListView) findViewById(R.id.list_chat);
		list_chat.setOnRefreshListener(this);
		// Only pull-down is enabled; here it loads older messages rather than reloading.
		list_chat.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		list_chat.setScrollingWhileRefreshingEnabled(true);
		list_chat.setPullToRefreshOverScrollEnabled(false);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		qtarray = new JsonArray();

		btn_detail = (Button) findViewById(R.id.btn_detail);
		btn_detail.setOnClickListener(this);

		adt = new ChatAdapterOthers(this, datalist, qt_uid);
		list_chat.setAdapter(adt);

		img_progressBar = (ImageView) findViewById(R.id.img_progressBar);
		img_progressBar.setImageDrawable(aDrawable);
		
		rl_detail = (RelativeLayout) findViewById(R.id.rl_detail);
		// The bar is shown only for tag "1". Otherwise its visibility is whatever the layout
		// declares.
		if (tag != null && tag.equals("1")) {
			rl_detail.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取传递过来的参数
	 */
	private void getParameter() {
		infoIntent = this.getIntent();
		qtid = infoIntent.getStringExtra("qtid");
		qt_uid = infoIntent.getStringExtra("qt_uid");
		others_uid = infoIntent.getStringExtra("others_uid");
		
		// tag stays null when the extra is absent, which is why initComp checks for null.
		if (this.getIntent().getStringExtra("tag") != null) {
			tag = this.getIntent().getStringExtra("tag");
		}
	}

	@Override
	public void connectionStatusChanged(int connectedState, String reason) {

	}

	@Override
	protected void sendReplySuccess(JsonObject obj) {
	}

	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		hiddenImgProgressBar();
		if (jsonObjectReturn.get("state").getAsString().equals("200")) {

			qtarray = jsonObjectReturn.get("body").getAsJsonArray();

			List<JsonObject> args = new ArrayList<JsonObject>();
			// Page 1 replaces the whole list; later pages are placed in front of the rows already
			// there.
			if (page == 1) {
				datalist.clear();
			}
			for (JsonElement jsonElement : qtarray) {
				// Inserting each element at index 0 reverses the reply. With existing rows [D, E]
				// and body [A, B, C], args becomes [C, B, A] and datalist becomes [C, B, A, D, E].
				args.add(0, jsonElement.getAsJsonObject());
			}

			datalist.addAll(0, args);
			list_chat.getRefreshableView().setTranscriptMode(
					ListView.TRANSCRIPT_MODE_NORMAL);
			adt.notifyDataSetChanged();
			// Selection goes to datalist.size() after every load, older pages included, so the
			// view is placed by the list's end rather than at the rows just put in front.
			list_chat.getRefreshableView().setSelection(datalist.size());

			handler2.sendEmptyMessage(1);

			int count = list_chat.getRefreshableView().getChildCount();
		} else if (page > 1) {
			page--;
		}

	}

	private void scrollMyListViewToBottom() {
		// Posting delays the selection until the list has handled its pending work, so getCount
		// includes newly notified rows.
		list_chat.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				((ListView) list_chat.getRefreshableView())
						.setSelection(adt.getCount() - 1);
			}
		});
	}

	@Override
	protected void requestError(int message) {
		// Also reached when the base refuses a request because one is already in flight. The
		// page++ from that pull-down is then taken back, so the page counter ends up where it was.
		hiddenImgProgressBar();
		if (page > 1) {
			page--;
		}
		handler2.sendEmptyMessage(1);
	}

	@Override
	public void SendGifFaceToYou(String gifName) {

	}

	@Override
	public void ReceiveFaceEvent(SpannableString args) {

	}

	@Override
	public void DeleteFaceEvent() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		watingDialog.dismiss();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_detail:
			// 提问者是自己时打开我的问题界面
			if (qt_uid.equals(UID)) {
				Intent intent_myqs = new Intent();
				intent_myqs.setClass(this, ActivityMyQuestionReply.class);
				intent_myqs.putExtra("qtid", qtid);
				startActivity(intent_myqs);
			} else {
				Intent intent_detail = new Intent();
				intent_detail.setClass(this, ActivityAnswerReplyShow.class);
				intent_detail.putExtra("qtid", qtid);
				startActivity(intent_detail);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Unlike the answer list, pull-down here moves to the next page number, which this screen
		// puts above the current rows.
		page++;
		getData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

	}

	/**
	 * Any message, whatever its what value, only ends the pull animation.
	 */
	Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			list_chat.onRefreshComplete();
		}
	};
}
