package utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import db.ChatProvider;

import entity.UserFriend;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 
 * 文件说明：问题聊天（服务器记录列表）的语音播放和下载，PlayVoiceQuestion 的 BaseAdapter 版本
 * 
 */
public abstract class PlayVoiceQuestionOhters extends BaseAdapter {
	public AnimationDrawable animationDrawable;
	public AnimationDrawable animationDrawable2;
	public AnimationDrawable animationDrawableOthers;
	public AnimationDrawable animationDrawableOthers2;
	private static final String str_requestNameDownload = "down.php";
	private Context mContext;
	private List<JsonObject> mList;
	private MediaPlayer mMediaPlayer;
	/** 正在播放的语音标识，停止或播放结束后为 null */
	public String mtag;
	public List<String> mtag_redCoin; // voice红点显示的标识
	public List<ImageView> unreadList;
	protected UserFriend userFriend;

	public PlayVoiceQuestionOhters(Context context, List<JsonObject> list) {
		mContext = context;
		mList = list;
		animationDrawable = (AnimationDrawable) mContext.getResources().getDrawable(R.drawable.animation_voice_play_mine);
		animationDrawable2 = (AnimationDrawable) mContext.getResources().getDrawable(R.drawable.animation_voice_play_mine);
		// setCompoundDrawables uses the drawables' own bounds
		animationDrawable.setBounds(0, 0, 32, 32);
		animationDrawable2.setBounds(0, 0, 32, 32);

		animationDrawableOthers = (AnimationDrawable) mContext.getResources().getDrawable(R.drawable.animation_voice_play_person);
		animationDrawableOthers.setBounds(0, 0, 32, 32);
		animationDrawableOthers2 = (AnimationDrawable) mContext.getResources().getDrawable(R.drawable.animation_voice_play_person);
		animationDrawableOthers2.setBounds(0, 0, 32, 32);

		mtag_redCoin = new ArrayList<String>();
		unreadList = new ArrayList<ImageView>();
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 获取播放对象（两个播放方法共用，播放一个就停止另一个）
	 */
	public MediaPlayer getMediaPlayer() {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		}
		return mMediaPlayer;
	}

	/** Stops both playing animations and shows their first frame. */
	private void stopAnimations() {
		animationDrawable2.stop();
		animationDrawable2.selectDrawable(0);
		animationDrawableOthers2.stop();
		animationDrawableOthers2.selectDrawable(0);
	}

	/**
	 * 自己发送的语音播放
	 * @param name 本地路径
	 * @param tag 语音标识（与 tv 的 tag_first 相同时才播放）
	 * @param tv 显示播放动画
	 */
	public void playChatVoiceMine(String name, String tag, TextView tv) {
		playChatVoice(name, tag, tv, false);
	}

	/**
	 * 好友发送过来的语音播放：隐藏小红点，download 12 → 13
	 * @param name 文件在本地的路径
	 * @param tag 语音标识
	 * @param tv 显示播放动画，tag_second 为小红点
	 * @param siId 本地数据库的数据标识
	 */
	public void playChatVoiceOthers(String name, String tag, TextView tv, String siId) {
		ImageView iv_redcoin = (ImageView) tv.getTag(R.id.tag_second);
		if (iv_redcoin != null) {
			iv_redcoin.setVisibility(View.GONE);
			mtag_redCoin.remove(iv_redcoin.getTag(R.id.tag_first));
		}
		updateDownload(siId, "12", "13");
		playChatVoice(name, tag, tv, true);
	}

	/**
	 * Tapping the clip that is playing stops it; any other clip stops the current one and
	 * starts. Nothing happens if tv now shows another item.
	 */
	private void playChatVoice(String name, String tag, TextView tv, boolean others) {
		if (tag == null || !tag.equals(tv.getTag(R.id.tag_first))) {
			return;
		}
		final AnimationDrawable anim = others ? animationDrawableOthers2 : animationDrawable2;
		MediaPlayer player = getMediaPlayer();
		try {
			if (tag.equals(mtag)) {// 停止播放
				if (player.isPlaying()) {
					player.stop();
				}
				stopAnimations();
				mtag = null;
				return;
			}
			// 记录要播放的tag,若正在播放其他语音则先停止
			mtag = tag;
			if (player.isPlaying()) {
				player.stop();
			}
			stopAnimations();
			if (others) {
				tv.setCompoundDrawables(anim, null, null, null);
			} else {
				tv.setCompoundDrawables(null, null, anim, null);
			}
			player.reset();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {// 播放结束
				@Override
				public void onCompletion(MediaPlayer mp) {
					anim.stop();
					anim.selectDrawable(0);
					mtag = null;
				}
			});
			player.setDataSource(name);
			player.prepare();
			player.start();
			anim.start();
		} catch (Exception e) {
			L.e("PlayVoice", "play " + name + ": " + e);
			stopAnimations();
			mtag = null;
		}
	}

	/** download from → to for the question row siId. */
	private void updateDownload(String siId, String from, String to) {
		try {
			ContentResolver resolver = mContext.getContentResolver();
			ContentValues aContentValues = new ContentValues();
			aContentValues.put("download", to);
			String whereString = " siID= ? AND download = '" + from + "'";
			resolver.update(ChatProvider.CONTENT_URI_QUESTION, aContentValues,
					whereString, new String[] { siId });
		} catch (Exception e) {
			L.e("PlayVoice", "update download: " + e);
		}
	}

	private String getServer() {
		return SharedPreferencesUtil.getPrefString(mContext, "URL", "", "ipconfig");
	}

	/**
	 * 下载自己发送的语音：fileType 1 写入 fileNewLocalPath 并播放，然后 handler 收到 what = 1
	 */
	public void autoDownLoadChatVoiceMine(String fileServerPath, final int fileType,
			final String fileNewLocalPath, final Handler handler, final String tag,
			final TextView tv) {
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		client.get(getServer() + fileServerPath, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (fileType != 1 || responseBody == null) {
					return;
				}
				if (MyTools.writeFile(fileNewLocalPath, responseBody)) {
					playChatVoiceMine(fileNewLocalPath, tag, tv);
					if (handler != null) {
						handler.sendEmptyMessage(1);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
			}
		});
	}

	/**
	 * 下载好友发送过来的语音：写入后 download 11 → 12，handler 收到 obj = tv 的小红点（tag_second）
	 */
	private void autoDownLoadChatVoiceOthers(String fileServerPath, final String fileNewLocalPath,
			final Handler handler, final String tag, final TextView tv, final String siId) {
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		client.get(getServer() + fileServerPath, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (responseBody == null || !MyTools.writeFile(fileNewLocalPath, responseBody)) {
					return;
				}
				mtag_redCoin.add(tag);// 下载完成、未播放的语音
				updateDownload(siId, "11", "12");
				Object redCoin = tv.getTag(R.id.tag_second);
				if (handler != null && redCoin != null) {
					Message msg = new Message();
					msg.obj = redCoin;
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
			}
		});
	}

	/**
	 * down.php 取得语音的 filesrc，下载到 <语音目录>/<attuid>.amr。attuid 必须是单个文件名。
	 */
	public synchronized void downLoadFileByAttuid(final String attuid, Context context,
			final Handler handler, final String tag, final TextView tv, final String siId) {
		if (attuid == null || attuid.length() == 0
				|| !new File(attuid).getName().equals(attuid)) {
			return;
		}
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("args", MyTools.getDownloadJsonArgs(attuid, context != null ? context : mContext));
		client.post(getServer() + str_requestNameDownload, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							String str_jsonReturn = new String(responseBody, "UTF-8");
							L.i("rbody", str_jsonReturn);
							JsonObject jO = new JsonParser().parse(str_jsonReturn).getAsJsonObject();
							if (jO.get("state").getAsString().equals("200")) {
								String str_serverFile = jO.get("body").getAsJsonArray().get(0)
										.getAsJsonObject().get("filesrc").getAsString();
								String str_localFile = MainApplication.getInstance()
										.getAppVoiceDirectory() + "/" + attuid + ".amr";
								autoDownLoadChatVoiceOthers(str_serverFile, str_localFile,
										handler, tag, tv, siId);
							}
						} catch (Exception e) {
							L.e("PlayVoice", "down.php: " + e);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
					}
				});
	}
}
