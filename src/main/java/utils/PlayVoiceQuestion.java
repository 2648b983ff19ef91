/*
 * A cursor-backed list adapter base that plays chat voice clips through one lazily created
 * MediaPlayer and animates a speaker drawable on the clip's TextView. Clips from others are
 * fetched in two steps. First, downLoadFileByAttuid posts a JSON request to the download endpoint
 * and reads the server file path from the reply. Then autoDownLoadChatVoiceOthers fetches the
 * bytes, writes an .amr file, moves the row's download column from 11 to 12 and notifies a
 * Handler; playing the clip later moves it from 12 to 13. The field mtag, shared by both play
 * methods and their completion listeners, holds the tag of the clip now playing.
 */
package utils;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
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

public abstract class PlayVoiceQuestion extends SimpleCursorAdapter {

	/**
	 * Base URL read once, when the class is first loaded, through SharedPreferencesUtil; every
	 * request URL is this prefix followed by a path.
	 */
	private static final String str_server = SharedPreferencesUtil
			.getPrefString(MainApplication.getInstance(), "URL", "",
					"ipconfig");
	private static final String str_requestNameDownload = "down.php";

	private JsonElement jsonDownloadReturn;
	private Context mContext;
	/**
	 * Columns fetched by both queries below; DataListener reads only the download column from
	 * them.
	 */
	private static final String[] PROJECTION_FROM = new String[] {
			"_id", "hi_id",
			"name", "body",
			"state", "read_state",
			"download", "times",
			"siID", "uhead",
			"isgroup" };
	/**
	 * The play methods attach, start and stop only the instances ending in 2; each pair is loaded
	 * from the same animation resource.
	 */
	public AnimationDrawable animationDrawable, animationDrawable2;
	public AnimationDrawable animationDrawableOthers, animationDrawableOthers2;
	/**
	 * Tag of the clip now playing, or null once playback stops, finishes or fails.
	 */
	public String mtag;
	private MediaPlayer mMediaPlayer;
	protected UserFriend userFriend;
	/**
	 * Tags of downloaded clips whose red dot is still shown; added on download and removed when
	 * the clip is played.
	 */
	public List<String> mtag_redCoin;
	public List<String> ls_unreadList;
	public List<ImageView> unreadList;
	/**
	 * Maps a list position to that row's download value, filled asynchronously by DataListener.
	 */
	protected Map<Integer, String> voice_state;

	public PlayVoiceQuestion(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		mContext = context;
		animationDrawable = (AnimationDrawable) mContext.getResources()
				.getDrawable(R.drawable.animation_voice_play_mine);
		animationDrawable2 = (AnimationDrawable) mContext.getResources()
				.getDrawable(R.drawable.animation_voice_play_mine);
		// setCompoundDrawables draws a drawable at its own bounds, so each one is given a 32 by 32
		// box here before it is attached to a TextView.
		animationDrawable.setBounds(0, 0, 32, 32);
		animationDrawable2.setBounds(0, 0, 32, 32);
		animationDrawableOthers = (AnimationDrawable) mContext.getResources()
				.getDrawable(R.drawable.animation_voice_play_person);
		animationDrawableOthers.setBounds(0, 0, 32, 32);
		animationDrawableOthers2 = (AnimationDrawable) mContext.getResources()
				.getDrawable(R.drawable.animation_voice_play_person);
		animationDrawableOthers2.setBounds(0, 0, 32, 32);

		mtag_redCoin = new ArrayList<String>();
		ls_unreadList = new ArrayList<String>();
		unreadList = new ArrayList<ImageView>();
		
		voice_state = new HashMap<Integer, String>();

	}

	/**
	 * Both play methods share this single player, so starting one clip stops whichever clip was
	 * running.
	 */
	public MediaPlayer getMediaPlayer() {

		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		}
		return mMediaPlayer;
	}

	public void playChatVoiceMine(String name, final String tag, TextView tv) {

		System.out.println("tag:" + tag + "......tv.getTag():"
				+ tv.getTag(R.id.tag_first));

		// Plays only if the TextView still carries the requested tag under tag_first, so a row
		// rebound to another message does not play the wrong clip.
		if (tv.getTag(R.id.tag_first).equals(tag)) {
			final MediaPlayer mMediaPlayer = getMediaPlayer();

			System.out.println("tag.." + tag + "......mtag" + mtag);
			System.out.println("animationDrawable2" + animationDrawable2);
			try {

				// A second tap on the playing clip's tag toggles it off: the player stops, the
				// animation returns to frame 0 and mtag is cleared.
				if (tag.equals(mtag)) {

					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
						animationDrawable2.stop();
						animationDrawable2.selectDrawable(0);
						mtag = null;
					}
				} else {
					// mtag is set before prepare so that, if preparing fails, the catch block
					// below clears it again.
					mtag = tag;

					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
						animationDrawable2.stop();
						animationDrawable2.selectDrawable(0);
					}
					tv.setCompoundDrawables(null, null, animationDrawable2,
							null);
					// reset returns the player to its idle state, which setDataSource requires
					// after an earlier clip was loaded or played.
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(name);
					// prepare loads the file synchronously on the calling thread; any exception
					// from here lands in the catch, which logs it and clears mtag.
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					if (animationDrawable2 != null) {
						animationDrawable2.start();
					}
				}

				// Registered again on every call, replacing the previous listener; when a clip
				// ends on its own it stops the animation and clears mtag, so the next tap replays
				// the clip.
				mMediaPlayer
						.setOnCompletionListener(new OnCompletionListener() {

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
				mtag = null;
				L.e(e.getMessage());
			}
		}
	}

	public void playChatVoiceOthers(String name, final String tag,
			TextView tv, String siId) {
		System.out.println("tag:" + tag + "......tv.getTag():"
				+ tv.getTag(R.id.tag_first));

		// tag_second holds the unread red-dot ImageView; hiding it and removing its tag from
		// mtag_redCoin marks the clip as heard, even when the tag check below fails.
		ImageView iv_redcoin = (ImageView) tv.getTag(R.id.tag_second);
		if (iv_redcoin != null) {
			iv_redcoin.setVisibility(View.GONE);
			mtag_redCoin.remove(iv_redcoin.getTag(R.id.tag_first));
		}
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues aContentValues = new ContentValues();
		// Moves this siID from state 12 to state 13. The download = '12' condition leaves rows
		// still in state 11, not yet downloaded, untouched.
		aContentValues.put("download", "13");
		String whereString = " siID= ? AND download = '12'";
		L.i(whereString);
		resolver.update(ChatProvider.CONTENT_URI_QUESTION, aContentValues,
				whereString, new String[] { siId });

		if (tv.getTag(R.id.tag_first).equals(tag)) {
			final MediaPlayer mMediaPlayer = getMediaPlayer();

			System.out.println("tag.." + tag + "......mtag" + mtag);
			try {

				if (tag.equals(mtag)) {
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
						animationDrawableOthers2.stop();
						animationDrawableOthers2.selectDrawable(0);
						mtag = null;
					}
				} else {
					mtag = tag;

					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
						animationDrawableOthers2.stop();
						animationDrawableOthers2.selectDrawable(0);
					}
					// Unlike the variant for one's own clips, the animation goes on the left edge
					// of the text.
					tv.setCompoundDrawables(animationDrawableOthers2, null,
							null, null);
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(name);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					if (animationDrawableOthers2 != null) {
						animationDrawableOthers2.start();
					}
				}

				mMediaPlayer
						.setOnCompletionListener(new OnCompletionListener() {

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
	 * Queries the current friend's rows asynchronously and records the download value of the row
	 * at position in voice_state. userFriend must be set before this is called. A position past
	 * the last row stores nothing.
	 */
	protected void DataListener(final int position) {
		String selection = "hi_id=?";
		String[] selectionArgs = new String[] { String.valueOf(userFriend.getUfID()) };
		new AsyncQueryHandler(mContext.getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				L.i("数据获取结束");
				if (cursor != null) {
					if (cursor.moveToPosition(position)) {
						String voice_read_state = cursor.getString(cursor
								.getColumnIndex("download"));
						voice_state.put(position, voice_read_state);
					}
					cursor.close();
				}
			}
		}.startQuery(0, null, ChatProvider.CONTENT_URI_QUESTION,
				PROJECTION_FROM, selection, selectionArgs, null);
	}

	/**
	 * Uses its own new client and handles only fileType 1: it writes the bytes, plays them, then
	 * sends what=1 to handler. Other file types and failed requests do nothing.
	 */
	public void autoDownLoadChatVoiceMine(String fileServerPath,
			final int fileType, final String fileNewLocalPath,
			final Handler handler, final String tag, final TextView tv) {

		AsyncHttpClient client = new AsyncHttpClient();

		client.get(str_server + fileServerPath,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						switch (fileType) {

						case 1:

							try {
								FileOutputStream fout = new FileOutputStream(
										fileNewLocalPath);
								try {
									fout.write(responseBody);
									fout.flush();
								} finally {
									fout.close();
								}

								// Playback starts only after the stream is closed, so the player
								// reads the complete file.
								playChatVoiceMine(fileNewLocalPath, tag, tv);
								handler.sendEmptyMessage(1);

							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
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

	public void autoDownLoadChatVoiceOthers(String fileServerPath,
			final int fileType, final String fileNewLocalPath,
			final Handler handler, final String tag, final TextView tv,
			final String siId) {

		AsyncHttpClient client = MainApplication.getInstance()
				.getAsyncHttpClient();

		client.get(str_server + fileServerPath,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The tag is recorded as soon as the response arrives, before the fileType
						// check and before the file is written.
						mtag_redCoin.add(tag);
						switch (fileType) {

						case 1:

							try {
								FileOutputStream fout = new FileOutputStream(
										fileNewLocalPath);
								try {
									fout.write(responseBody);
									fout.flush();
								} finally {
									fout.close();
								}
								ContentResolver resolver = mContext
										.getContentResolver();
								ContentValues aContentValues = new ContentValues();
								// State 11 becomes 12, meaning the clip is downloaded but not yet
								// heard; playChatVoiceOthers later moves it to 13.
								aContentValues.put("download", "12");
								String whereString = " siID= ? AND download = '11'";
								L.i(whereString);
								resolver.update(ChatProvider.CONTENT_URI_QUESTION,
										aContentValues, whereString,
										new String[] { siId });

								// The red-dot ImageView is passed as msg.obj so the handler can
								// act on that row's indicator.
								Message msg = new Message();
								msg.obj = tv.getTag(R.id.tag_second);
								handler.sendMessage(msg);

							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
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
	 * synchronized covers only building and sending the request; the reply arrives later in the
	 * callback, outside the lock.
	 */
	public synchronized void downLoadFileByAttuid(final String attuid,
			final Context context, final Handler handler2, final String tag,
			final TextView tv, final String siId) {

		AsyncHttpClient client = MainApplication.getInstance()
				.getAsyncHttpClient();

		RequestParams params = new RequestParams();
		// The server receives the request as a single form field, args, holding the JSON built by
		// getDownloadJsonArgs.
		params.put("args", getDownloadJsonArgs(attuid, context));
		client.setTimeout(60);

		L.i("serverURL", str_server + str_requestNameDownload);
		client.post(str_server + str_requestNameDownload, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							String str_jsonReturn = new String(responseBody,
									"UTF-8");
							L.i("rbody", str_jsonReturn);
							JsonParser parse = new JsonParser();
							jsonDownloadReturn = parse.parse(str_jsonReturn);

							JsonObject jO = jsonDownloadReturn
									.getAsJsonObject();
							String str_localFile;

							// The local name comes from attuid; for attuid "a1" the file is the
							// app voice directory followed by /a1.amr.
							str_localFile = MainApplication.getInstance()
									.getAppVoiceDirectory()
									+ "/"
									+ attuid
									+ ".amr";

							// Only a state of "200" starts the download. The path is taken from
							// body[0].filesrc and appended to str_server. A missing key throws,
							// and the catch below prints the trace.
							if (jO.get("state").getAsString().equals("200")) {
								String str_serverFile = jO.get("body")
										.getAsJsonArray().get(0)
										.getAsJsonObject().get("filesrc")
										.getAsString();
								System.out.println("str_localFile:"
										+ str_localFile);
								autoDownLoadChatVoiceOthers(str_serverFile, 1,
										str_localFile, handler2, tag, tv, siId);

							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}

				});
	}

	/**
	 * Builds JSON of the form {"validator":{"uid","uname","pwd","uguid"},"body":{"attuid"}}, with
	 * the four validator values read from shared preferences.
	 */
	private String getDownloadJsonArgs(String attuid, Context context) {

		Map<String, Object> validator = new HashMap<String, Object>();
		String uid = SharedPreferencesUtil.getPrefString(context, "uid", "",
				"uid");
		String uname = SharedPreferencesUtil.getPrefString(context, "uname", "",
				"userinfo");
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

	@Override
	protected void onContentChanged() {
		super.onContentChanged();
	}

	/**
	 * Runs the same friend-scoped query as DataListener and passes the resulting cursor to
	 * swapCursor, which replaces the adapter's data.
	 */
	private void setChatWindowAdapter() {
		String selection = "hi_id=?";
		String[] selectionArgs = new String[] { String.valueOf(userFriend.getUfID()) };
		new AsyncQueryHandler(mContext.getContentResolver()) {

			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				L.i("聊天数据获取结束");
				swapCursor(cursor);
			}

		}.startQuery(0, null, ChatProvider.CONTENT_URI_QUESTION,
				PROJECTION_FROM, selection, selectionArgs, null);
	}

}
