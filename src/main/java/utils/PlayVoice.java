/*
 * An abstract chat-list cursor adapter that plays voice messages through one shared MediaPlayer
 * and downloads friends' voice files. The play methods toggle by tag: mtag holds the tag of the
 * voice now playing, a click on the same tag stops it, and a click on another tag stops the old
 * one before starting the new one. A friend's voice is fetched in two steps: downLoadFileByAttuid
 * posts JSON args to down.php and reads the file path from the reply, then
 * autoDownLoadChatVoiceOthers fetches the file, writes it locally, and moves its download column
 * from '11' to '12'. Playing a friend's voice moves '12' to '13'. The query methods read
 * userFriend, which this class never assigns.
 */
package utils;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.MainApplication;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import db.ChatProvider;

import entity.UserFriend;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 
 * 文件说明：播放和下载聊天语音
 * 
 */
public abstract class PlayVoice extends SimpleCursorAdapter {
	/**
	 * Four frame animations, two for the user's own bubbles and two for the friend's; the play
	 * methods in this class animate only the ones with suffix 2, so one bubble per side animates
	 * at a time.
	 */
	public AnimationDrawable animationDrawable;
	public AnimationDrawable animationDrawable2;
	public AnimationDrawable animationDrawableOthers;
	public AnimationDrawable animationDrawableOthers2;
	/**
	 * Columns read from ChatProvider; the download column carries the voice state codes '11', '12'
	 * and '13' that this class writes.
	 */
	private static final String[] PROJECTION_FROM = { "_id",
		"hi_id", "name",
		"body", "state",
		"read_state", "download",
		"times", "siID",
		"uhead", "isgroup"};
	private Context mContext;
	/**
	 * Created lazily by getMediaPlayer and shared by both play methods, so starting one voice
	 * always stops any other.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Tag of the voice now playing, or null; it is set before the player is prepared and cleared
	 * on stop, on completion and on any exception.
	 */
	public String mtag;
	/**
	 * Maps a list position to that row's download value and is filled asynchronously by
	 * DataListener.
	 */
	protected Map<Integer, String> voice_state; // voice状态
	
	/**
	 * Tags of friend voices that were downloaded but not yet played, still showing a red dot; a
	 * download success adds the tag and playback removes it.
	 */
	public List<String> mtag_redCoin; // voice红点显示的标识
	public List<String> ls_unreadList; // 未读聊天的未读标记数据集
	public List<ImageView> unreadList;
	protected UserFriend userFriend;
	public PlayVoice(Context context, int layout, Cursor c, String[] from,
			int[] to) {
		super(context, layout, c, from, to);
		mContext = context;
		animationDrawable = (AnimationDrawable)mContext.getResources().getDrawable(R.drawable.animation_voice_play_mine);	
		animationDrawable2 = (AnimationDrawable)mContext.getResources().getDrawable(R.drawable.animation_voice_play_mine);	
		// setCompoundDrawables draws a drawable at its own bounds, so each animation must be given
		// a 32x32 size here or it would not appear.
		animationDrawable.setBounds(0, 0, 32, 32);
		animationDrawable2.setBounds(0, 0, 32, 32);
		
		animationDrawableOthers = (AnimationDrawable)mContext.getResources().getDrawable(R.drawable.animation_voice_play_person);		
		animationDrawableOthers.setBounds(0, 0, 32, 32);
		animationDrawableOthers2 = (AnimationDrawable)mContext.getResources().getDrawable(R.drawable.animation_voice_play_person);		
		animationDrawableOthers2.setBounds(0, 0, 32, 32);
		
		mtag_redCoin = new ArrayList<String>();
		ls_unreadList = new ArrayList<String>();
		unreadList = new ArrayList<ImageView>();
		voice_state = new HashMap<Integer, String>();
		
	}
	
	
	/**
	 * 获取播放对象
	 * @return
	 */
	public MediaPlayer getMediaPlayer(){
		if(mMediaPlayer ==null){
			mMediaPlayer = new MediaPlayer();
		}
		return mMediaPlayer;
	}
	
	
	/**
	 * 自己发送的语音播放
	 * @param name 本地路径
	 * @param tag 除去play前缀的attuid
	 * @param tv 根据不同的标识设置不同的动画
	 */
	public void playChatVoiceMine(String name,String tag,TextView tv){
		System.out.println("tag:"+tag+"......tv.getTag():"+tv.getTag(R.id.tag_first));
		// Playback only happens when the view's tag_first equals tag; with any other tag the call
		// does nothing.
		if (tv.getTag(R.id.tag_first).equals(tag)) {// 点击了audio播放
			MediaPlayer mMediaPlayer = getMediaPlayer();
			System.out.println("tag.."+tag+"......mtag"+mtag);
			System.out.println("animationDrawable2"+animationDrawable2);
			try {
				// If the same bubble is clicked while it plays, the voice stops; if the player is
				// already idle, mtag keeps its value and nothing changes.
				if (tag.equals(mtag)) {// 停止播放
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
						animationDrawable2.stop();
						animationDrawable2.selectDrawable(0);
						mtag = null;
					}
				} else {
					// 记录要播放的tag,若正在播放其他语音则先停止
					mtag = tag;
					// The animation is shared, so it is stopped and reset to frame 0 before it
					// moves to the newly clicked bubble.
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();// 正在播放,停止前一个录音
						animationDrawable2.stop();
						animationDrawable2.selectDrawable(0);	
					}
					
					// Own messages show the animation on the right side of the text; friends'
					// messages show it on the left.
					tv.setCompoundDrawables(null, null,
							animationDrawable2, null);
					
					// 重置播放器
					mMediaPlayer.reset();
					// 重新设置
					mMediaPlayer.setDataSource(name);
					// reset() returns the player to idle so setDataSource is legal again after an
					// earlier stop or completion; prepare() blocks until the local file is ready.
					mMediaPlayer.prepare();
					// 播放
					mMediaPlayer.start();
					if (animationDrawable2 != null) {
						animationDrawable2.start();
					}
				}

				// The listener is set again on every call and replaces the earlier one; completion
				// resets the animation and clears mtag, so the next click on the same bubble
				// starts playback instead of stopping it.
				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {// 播放结束匿名回调
							@Override
							public void onCompletion(MediaPlayer mp) {
								if (animationDrawable2 != null) {
									animationDrawable2.stop();
									animationDrawable2.selectDrawable(0);
									mtag = null;
								}
							}
						});

			} catch (Exception e) {
				// After a failure, such as a missing file, mtag is cleared so the next click
				// retries playback rather than being treated as a stop.
				mtag = null;
				L.e(e.getMessage());
			}
		}
	}
	
	/**
	 * 好友发送过来的语音播放
	 * @param name 文件在本地的路径
	 * @param tag 标识 主键_1
	 * @param tv 根据不同的标识设置不同的动画
	 * @param siId 本地数据库的数据标识
	 */
	public void playChatVoiceOthers(String name,String tag,TextView tv,String siId){
		System.out.println("tag:"+tag+"......tv.getTag():"+tv.getTag(R.id.tag_first));
		// tag_second holds the red-dot view for this bubble; it is hidden and its tag is dropped
		// from mtag_redCoin.
		ImageView iv_redcoin=(ImageView)tv.getTag(R.id.tag_second);
		if (iv_redcoin != null) {
			iv_redcoin.setVisibility(View.GONE);
			mtag_redCoin.remove(iv_redcoin.getTag(R.id.tag_first));
		}
		
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues aContentValues = new ContentValues();
		// This marks the voice as played ('12' to '13') for the row with this siID. The extra
		// condition leaves rows that are not yet downloaded ('11') untouched, and it runs even
		// when the tag check below fails.
		aContentValues.put("download", "13");
		String whereString = " siID"
				+ "= ?"
				+ " AND " + "download"
				+ " = '12'";
		L.i(whereString);
		resolver.update(ChatProvider.CONTENT_URI,
				aContentValues, whereString, new String[] { siId });
		if (tv.getTag(R.id.tag_first).equals(tag)) {// 点击了audio播放
			MediaPlayer mMediaPlayer = getMediaPlayer();
			System.out.println("tag.."+tag+"......mtag"+mtag);
			try {
				if (tag.equals(mtag)) {// 停止播放
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
						animationDrawableOthers2.stop();
						animationDrawableOthers2.selectDrawable(0);
						mtag = null;
					}
				} else {
					// 记录要播放的tag,若正在播放其他语音则先停止
					mtag = tag;
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();// 正在播放,停止前一个录音
						animationDrawableOthers2.stop();
						animationDrawableOthers2.selectDrawable(0);	
					}
					
					tv.setCompoundDrawables(animationDrawableOthers2, null,
							null, null);
					
					// 重置播放器
					mMediaPlayer.reset();
					// 重新设置
					mMediaPlayer.setDataSource(name);
					mMediaPlayer.prepare();
					// 播放
					mMediaPlayer.start();
					if (animationDrawableOthers2 != null) {
						animationDrawableOthers2.start();
					}
				}

				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {// 播放结束匿名回调
							@Override
							public void onCompletion(MediaPlayer mp) {
								if (animationDrawableOthers2 != null) {
									animationDrawableOthers2.stop();
									animationDrawableOthers2.selectDrawable(0);
									mtag = null;
								}
							}
						});

			} catch (Exception e) {
				mtag = null;
				L.e(e.getMessage());
			}
		}
	}
	
	/**
	 * 数据状态监听（只适用于语音）
	 * 
	 * @param position
	 *            数据在当前对话中的位置
	 */
	protected void DataListener( final int position) {
		// 获取当前的对话框内容
		String selection = "hi_id" + "=?";
		// The query selects every message with the current friend, so position is an index into
		// that result in the provider's default order.
		final String[] selectionArgs = { String.valueOf(userFriend.getUfID()) };
		AsyncQueryHandler queryHandler = new AsyncQueryHandler(
				mContext.getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				L.i("数据获取结束");
				// The callback runs after the asynchronous query finishes, so voice_state for this
				// position is empty until then.
				cursor.moveToPosition(position);
				String voice_read_state = cursor.getString(cursor
						.getColumnIndex("download"));	
				
				voice_state.put(position, voice_read_state);// 跟据语音动画启动的同步
	
				if (cursor != null) {
					cursor.close();
				}
			}
		};
		queryHandler.startQuery(0, null, ChatProvider.CONTENT_URI,
				PROJECTION_FROM, selection, selectionArgs, null);
	}
	
	


	//下载自己发送的语音
	public  void autoDownLoadChatVoiceMine(String fileServerPath, final int fileType,final String fileNewLocalPath,final Handler handler,final String tag,final TextView tv){
		AsyncHttpClient client = new AsyncHttpClient();
		// fileServerPath is relative and is appended to the server base read from preferences.
		client.get(str_server+fileServerPath,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				// Only fileType 1 (audio) writes the response to disk; other types ignore the
				// body.
				switch (fileType) {
					case 1:
						try {
							FileOutputStream fout = new FileOutputStream(fileNewLocalPath);							
							try {
								fout.write(responseBody);
								fout.flush();
							} finally {
								fout.close();
							}
							
							// The own voice plays right after it is written, and then message
							// what=1 is sent to the handler.
							playChatVoiceMine(fileNewLocalPath,tag,tv);
							handler.sendEmptyMessage(1);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					case 2:
						break;
					default:
						break;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}
		});
	}
	//下载好友发送过来的语音
	public  void autoDownLoadChatVoiceOthers(String fileServerPath, final int fileType,final String fileNewLocalPath,final Handler handler,final String tag,final TextView tv,final String siId){
		// This uses the application's shared client, unlike the own-voice download, which creates
		// a new one.
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		client.get(str_server+fileServerPath, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The tag is recorded before the file is written, so it is added even if the write
				// then fails.
				mtag_redCoin.add(tag);//转化成正在下载OK了的语音
				switch (fileType) {
					case 1://audio
						try {
							FileOutputStream fout = new FileOutputStream(
									fileNewLocalPath);

							// 获得数据,即二进制
							try {
								fout.write(responseBody);
								fout.flush();
							} finally {
								fout.close();
							}
							
							//down下载成功后更改fileDownFlag
							ContentResolver resolver = mContext.getContentResolver();
							ContentValues aContentValues = new ContentValues();
							// This marks the voice as downloaded ('11' to '12') only for the row
							// with this siID that is still '11', so a row that was already played
							// is not moved back.
							aContentValues.put("download", "12");
							
							String whereString = " siID" + "= ?" + " AND " + "download" +" = '11'";
							L.i(whereString);
							resolver.update(ChatProvider.CONTENT_URI, aContentValues, whereString, new String[] { siId });
							
							// The message object is the bubble's red-dot view, so the handler can
							// show the dot for the new unplayed voice.
							Message msg=new Message();
							msg.obj=tv.getTag(R.id.tag_second);
							handler.sendMessage(msg);
							
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					case 2:// bmp
						break;
					default:
						break;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}
		});
	}
	
	
	/**
	 * synchronized covers only building and sending the request; the response arrives later on the
	 * client's callback and then starts the file download.
	 */
	public synchronized void downLoadFileByAttuid(final String attuid, Context context,final Handler handler,final String tag,final TextView tv,final String siId) {
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("args", getDownloadJsonArgs(attuid, context));
		// The timeout is set on the shared application client, so it also applies to every later
		// request made with that client.
		client.setTimeout(60);
		L.i("serverURL",str_server + str_requestNameDownload);
		client.post(str_server + str_requestNameDownload, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						String str_jsonReturn;
						try {
							str_jsonReturn = new String(responseBody, "UTF-8");
							L.i("rbody",str_jsonReturn);
							
							JsonParser parse = new JsonParser();
							jsonDownloadReturn = parse.parse(str_jsonReturn);
							JsonObject jO = jsonDownloadReturn.getAsJsonObject();
							// The downloaded voice is stored as <attuid>.amr in the app's voice
							// directory.
							String str_localFile = MainApplication.getInstance().getAppVoiceDirectory() + "/"+attuid +".amr";
							// Only a reply whose state is "200" continues, and it uses filesrc
							// from the first element of body; a malformed reply throws and is
							// printed by the catch.
							if(jO.get("state").getAsString().equals("200")){
								String str_serverFile = jO.get("body").getAsJsonArray().get(0).getAsJsonObject().get("filesrc").getAsString();
								//下载好友发送到服务器的语音
								System.out.println("str_localFile:"+str_localFile);
								autoDownLoadChatVoiceOthers(str_serverFile, 1, str_localFile, handler,tag,tv,siId);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
					}
				});
	}
	
	/**
	 * Builds JSON shaped as {"validator":{"uid","uname","pwd","uguid"},"body":{"attuid"}} from
	 * stored preferences, which is sent as the args parameter of down.php.
	 */
	private String getDownloadJsonArgs(String attuid, Context context) {
		Map<String, Object> validator = new HashMap<String, Object>();
		String uid = SharedPreferencesUtil.getPrefString(context, "uid", "",
				"uid");
		String uname = SharedPreferencesUtil.getPrefString(context, "uname",
				"", "userinfo");
		String pwd = SharedPreferencesUtil.getPrefString(context, "pwd", "",
				"userinfo");
		String uguid = SharedPreferencesUtil.getPrefString(context, "uguid", "",
				"guid");
		validator.put("uid", uid);
		validator.put("uname", uname);
		validator.put("pwd", pwd);
		validator.put("uguid", uguid);

		Map<String, Object> body = new HashMap<String, Object>();
		body.put("attuid", attuid);

		Map<String, Object> args = new HashMap<String, Object>();
		args.put("validator", validator);
		args.put("body", body);

		Gson gson = new Gson();
		String s = gson.toJson(args);

		return s;
	}
	 private static final String str_requestNameDownload = "down.php";
	 /**
	  * static final, so the server address is read once when the class loads, and later changes to
	  * the URL preference are not seen in this process.
	  */
	 private static final String str_server = SharedPreferencesUtil.getPrefString(MainApplication.getInstance(), "URL", "","ipconfig");
	 /**
	  * Holds the last parsed down.php reply; each response overwrites it.
	  */
	 private JsonElement jsonDownloadReturn;
	 
	@Override
	protected void onContentChanged() {
		super.onContentChanged();
	}
	
	
	/**
	 * This reruns the friend's message query and swaps the result in as the adapter's cursor;
	 * swapCursor returns the old cursor without closing it.
	 */
	private void setChatWindowAdapter() {
		String selection = "hi_id" + "=?";
		final String[] selectionArgs = { String.valueOf(userFriend.getUfID()) };
		AsyncQueryHandler queryHandler = new AsyncQueryHandler(
				mContext.getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				L.i("聊天数据获取结束");
				swapCursor(cursor);
			}
		};
		queryHandler.startQuery(0, null, ChatProvider.CONTENT_URI,
				PROJECTION_FROM, selection, selectionArgs, null);
	}
}
