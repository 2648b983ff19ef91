/*
 * Shows questions posted by users other than UID, read asynchronously from the chat content
 * provider into a pull-to-refresh list. The list query reruns on every resume and on any change
 * under the question URI while the fragment is between onStart and onStop. Tapping a row posts
 * that question's id to the server. The parsed reply is kept in obj and obj_question and, if the
 * fragment is still attached, opens ActivityChatAnswer with a UserFriend describing the asker. A
 * long press offers to delete every stored row for that question, and the adapter owns the
 * displayed cursor, closing the old one on each reload and the last one in onDestroy.
 */
package information;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import answer.chat.ActivityChatAnswer;

import app.MainApplication;

import basic.FragmentBasic;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import db.ChatProvider;

import entity.EntityMsg;
import entity.EntityMsgImageQuestion;
import entity.EntityMsgTextQuestion;
import entity.EntityMsgVoiceQuestion;
import entity.UserFriend;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;

public class FragmentInformationQuestionOthers extends FragmentBasic implements AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener  {
	
	/**
	 * Root view inflated in onCreateView; initComp looks the list up inside it, so it must be
	 * assigned before initComp runs.
	 */
	private View thisView;
	/**
	 * Holds the reply's "body" object, set in requestFinish together with obj_question, which is
	 * body.question; both always describe the most recent reply only.
	 */
	private JsonObject obj = null;
	private JsonObject obj_question;
	/**
	 * Owns the cursor currently shown; each completed list query replaces it and the previous
	 * cursor is closed.
	 */
	private myDataAdapter adapter;
	private PullToRefreshListView list_pulltorefresh;
	private ContentResolver mContentResolver;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * The Handler created here binds to the Looper of the thread constructing the fragment, so
	 * onChange runs there and can create the AsyncQueryHandler that setChatWindowAdapter needs.
	 */
	private SmsObserver observer = new SmsObserver(new Handler());
	/**
	 * Columns read by the existing-row lookup in addToDbQuestion.
	 */
	private static final String[] PROJECTION_FROM = {
		"_id",
		"hi_id",
		"name",
		"body",
		"state",
		"read_state",
		"download",
		"times",
		"siID",
		"uhead",
		"qs_id",
		"qs_uid"
	};
	/**
	 * Projection for the list query and the adapter's from-array; getView reads body, cnt and
	 * times by name and the click handlers read qs_id, so those names must stay in this array.
	 */
	private String[] colums = new String[] {  
			"hi_id",  
			"name",  
			"uhead",
			"cnt",
			"times",
			"body",
			"_id",
			"qs_id"
	};
	
	/**
	 * Shared by every request: decodes the response as UTF-8, parses it, and hands the top-level
	 * object to requestFinish. Malformed text raises JsonParseException and a non-object top level
	 * raises IllegalStateException from getAsJsonObject; both end in requestError, like a
	 * transport failure.
	 */
	protected AsyncHttpResponseHandler responseHandler  = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[]headers, byte[] responseBody) {
			try {
				String str_jsonReturn = new String(responseBody, "UTF-8");
			    JsonParser parser = new JsonParser(); 
			    JsonObject jsObj = parser.parse(str_jsonReturn).getAsJsonObject();
			    L.i(jsObj.toString());
			    requestFinish(jsObj);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
			} catch (JsonParseException | IllegalStateException e) {
				e.printStackTrace();
				requestError(R.string.desc_server_error);
			}
		}  
		@Override
		public void
		onFailure(int statusCode, Header[]headers, byte[] responseBody,Throwable error) {
			requestError(R.string.desc_server_error);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		thisView = inflater.inflate(R.layout.fragment_information, null);
		// Cached for addChatMessageToDBQuestion, which inserts through it.
		mContentResolver = getActivity().getContentResolver(); 
		initComp();
		// onResume runs after this and queries again, so the first display issues two list
		// queries.
		setChatWindowAdapter();
		return thisView;
	}
	
	private void initComp() {
		imageLoader = ImageLoader.getInstance();  
		// RGB_565 uses two bytes per pixel instead of four; the default avatar covers loading,
		// empty URI and failure; a corner radius of 500 is larger than half of typical avatar
		// sizes, so those are drawn fully rounded.
		options = new DisplayImageOptions.Builder()    
			.bitmapConfig(Bitmap.Config.RGB_565)  
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)    
			.showImageOnLoading(R.drawable.defaultman)    
			.showImageForEmptyUri(R.drawable.defaultman)    
			.showImageOnFail(R.drawable.defaultman)  
			.cacheInMemory(true)    
			.cacheOnDisk(true)    
			.considerExifParams(true)    
			.displayer(new RoundedBitmapDisplayer(500))    
			.build();  
		list_pulltorefresh = (PullToRefreshListView)thisView.findViewById(R.id.list_pulltorefresh);
		// The fragment itself handles both tap and long press on list rows.
		list_pulltorefresh.setOnItemClickListener(this);
		list_pulltorefresh.setOnItemLongClickListener(this);
	}
		
	// Loads the questions asked by other users into the list
	private void setChatWindowAdapter() {	
		// Keeps rows whose qs_uid differs from the bound UID and whose qs_push is the literal '0';
		// only UID goes through a placeholder.
		String selection = "qs_uid"+"!=? and "+"qs_push" +" ='0'";
		String[] selectionArgs = new String[] { String.valueOf(UID) };
		// The query runs off the UI thread; onQueryComplete is delivered on the thread that
		// created this handler.
		AsyncQueryHandler queryHandler= new AsyncQueryHandler(getActivity().getContentResolver()) {  
			@Override  
	        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {  
				L.i("数据获取结束");
				// When closeIfLeft returns true the result is dropped and neither the adapter nor
				// the list is touched.
				if (closeIfLeft(cursor)) {
					return;
				}
				// The old cursor is closed only after the new adapter is installed, so the list
				// never points at a closed cursor; the identity check keeps the cursor just handed
				// over from being closed.
				Cursor oldCursor = adapter != null ? adapter.getCursor() : null;
				// The to-array is null because getView binds every view itself by column name.
				adapter = new myDataAdapter(getActivity(), cursor,
						colums, null, 0);
				list_pulltorefresh.setAdapter(adapter);
				if (oldCursor != null && oldCursor != cursor) {
					oldCursor.close();
				}
			}  
		};   
        // Token 0 and the null cookie are not read in onQueryComplete; with no sort order the
        // provider's default order is used.
        queryHandler.startQuery(0, null, ChatProvider.MESSAGE_URI_QUESTION_INFORMATION_OTHERS, colums,
        		selection, selectionArgs, null);  
	}
	
	@Override
	protected void requestFinish(JsonObject jsonObjectReturn) {
		// Expects a reply shaped like {"body":{"question":{...}}}; if either level is missing,
		// getAsJsonObject or get throws here instead of reaching requestError.
		obj = jsonObjectReturn.getAsJsonObject("body");
		obj_question = jsonObjectReturn.getAsJsonObject("body").get("question").getAsJsonObject();
		// A reply that comes after the screen was left opens nothing.
		if (getActivity() != null) {
			toChat();
		}
	}
	
	@Override
	protected void requestNetworkData(String args) {
		// The endpoint is appended to str_server; the single form field "args" carries the JSON
		// string built by getData.
		String requestUrl = "getAskByQTID_ex.php";
		String str_url = str_server + requestUrl;
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		RequestParams params = new RequestParams();	
		params.add("args",args);
		client.post(str_url,params,responseHandler);
	}
	
	@Override
	protected void requestError(int id) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Because the adapter is cursor-based, the item is the cursor itself, already moved to the
		// tapped row.
		Cursor mapInfo = (Cursor) parent.getItemAtPosition(position);  
        // qs_id must be in colums; otherwise getColumnIndex returns -1 and getString fails.
        String qtID = mapInfo.getString(mapInfo.getColumnIndex("qs_id"));
        getData(qtID);
	}

	/**
	 * Single-entry menu whose index 0 maps to deletion in onItemLongClick.
	 */
	private String[] str_menu = {"删除该聊天记录"};
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		Cursor mapInfo = (Cursor) parent.getItemAtPosition(position);  
        // Read now, while the cursor sits on the pressed row; by the time a menu entry is picked,
        // the cursor may have moved or been replaced.
        final String qs_id = mapInfo.getString(mapInfo.getColumnIndex("qs_id"));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(null);
		builder.setTitle(null);
		builder.setItems(str_menu, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int which) {
				switch(which)
				{
					case 0:
						//删除本条消息
						deleteThisMessageByUid(qs_id);
						break;
				}
			}
		});
		builder.show();
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}
	
	/**
	 * Deletes every row carrying this qs_id and returns the provider's count of deleted rows; a
	 * null or empty id returns 0 without touching the provider. The caller ignores the count.
	 */
	private int deleteThisMessageByUid(String qs_id) {
		L.d("删除" + qs_id);
		if(TextUtils.isEmpty(qs_id))
			return 0;
		ContentResolver resolver = getActivity().getContentResolver();
		String where = " qs_id" + "=? ";
		return resolver.delete(ChatProvider.CONTENT_URI_DELETE_MSG_QUESTION_INFORMATION, where, new String[] { qs_id });
	}  
		
	
	
	@Override
	public void onResume(){
		super.onResume();
		// The observer is unregistered while stopped, so changes made while away are picked up
		// only by this reload.
		setChatWindowAdapter();
	}
	
	/**
	 * Wraps the id in a map and serialises it, so id 17 becomes {"qtID":"17"}, which
	 * requestNetworkData sends as "args".
	 */
	protected void getData(String qtId){
		Map<String, Object> args = new HashMap<String,Object>();
		args.put("qtID",qtId);
		Gson gson=new Gson();  
		String s = gson.toJson(args);
		L.d(s);
		requestNetworkData(s);
	}
	
	private void toChat(){
		// qtImgList must be a JSON array; here it only decides the summary label when the text is
		// empty.
		JsonArray picArray =  obj_question.get("qtImgList").getAsJsonArray();
		Intent answerChatIntent = new Intent(getActivity(),ActivityChatAnswer.class);
		answerChatIntent.putExtra("question_id",obj_question.get("qtID").getAsString());
		answerChatIntent.putExtra("tag","1");
		UserFriend friend = new UserFriend();
		// A JSON null username, uhead or uid becomes an empty string; a missing key makes get
		// return null and the call throws.
		String str_n_name = obj_question.get("username").isJsonNull() ? "" :obj_question.get("username").getAsString();		
		String str_n_photo = obj_question.get("uhead").isJsonNull() ? "" :obj_question.get("uhead").getAsString();	
		String str_n_uid = obj_question.get("uid").isJsonNull() ? "" :obj_question.get("uid").getAsString();
		friend.setUfName(str_n_name);	
		friend.setUfPhoto(str_n_photo);	
		friend.setUfID(str_n_uid);	
	    // The summary is the question text when non-empty; otherwise "[图片]" (image) if at least
	    // one picture exists, else "[语音]" (voice). For example, empty text with two pictures gives
	    // the image label.
	    if(!obj_question.get("qtContent").getAsString().equals("")){
	    	friend.setQuestion_Content(obj_question.get("qtContent").getAsString());
	    }else{
	    	if(picArray.size()>0){
	    		friend.setQuestion_Content("[图片]");
	    	}else{
	    		friend.setQuestion_Content("[语音]");
	    	}
	    }
		friend.setQuestion_uid(str_n_uid);
		Bundle bundleUF = new Bundle();
		// ActivityChatAnswer must read the friend back under this same key.
		bundleUF.putSerializable("com.askSchoolFellow.UserFriend", friend);
		answerChatIntent.putExtras(bundleUF);
		startActivity(answerChatIntent);
	}
		
	/**
	 * Looks up stored rows for the reply's qtID and builds message entries only when none exist:
	 * one for non-empty text, one per picture, and one when qtVoice is not JSON null. It then
	 * opens the chat screen the same way toChat does.
	 */
	private void addToDbQuestion(){
		String selection = "qs_id"+"=?";
		String[] selectionArgs = new String[] { obj_question.get("qtID").getAsString() };
		AsyncQueryHandler queryHandler= new AsyncQueryHandler(getActivity().getContentResolver()) {  
			@Override  
	        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {  
				System.out.println("cursor.getCount()..." + cursor.getCount());
				JsonArray picArray =  obj_question.get("qtImgList").getAsJsonArray();
				if(cursor.getCount()==0){
					if(!obj_question.get("qtContent").getAsString().equals("")){
						addMessageText(obj_question);
					}
					if(picArray.size()>0){
						for(int i=0;i<picArray.size();i++){
							addMessageImage(obj_question, picArray.get(i).getAsJsonObject());
						}
					}
					if(!obj_question.get("qtVoice").isJsonNull()){
						JsonObject jobVoice = obj_question.get("qtVoice").getAsJsonObject();
						 addMessageVoice(obj_question, jobVoice);
					}
				}
				Intent answerChatIntent = new Intent(getActivity(),ActivityChatAnswer.class);
				answerChatIntent.putExtra("question_id",obj_question.get("qtID").getAsString());	
				UserFriend friend = new UserFriend();
				String str_n_name = obj_question.get("username").isJsonNull() ? "" :obj_question.get("username").getAsString();		
				String str_n_photo = obj_question.get("uhead").isJsonNull() ? "" :obj_question.get("uhead").getAsString();	
				String str_n_uid = obj_question.get("uid").isJsonNull() ? "" :obj_question.get("uid").getAsString();
				friend.setUfName(str_n_name);	
				friend.setUfPhoto(str_n_photo);	
				friend.setUfID(str_n_uid);	
			    if(!obj_question.get("qtContent").getAsString().equals("")){
			    	friend.setQuestion_Content(obj_question.get("qtContent").getAsString());
			    }else{
			    	if(picArray.size()>0){
			    		friend.setQuestion_Content("[图片]");
			    	}else{
			    		friend.setQuestion_Content("[语音]");
			    	}
			    }
				friend.setQuestion_uid(str_n_uid);
				Bundle bundleUF = new Bundle();
				bundleUF.putSerializable("com.askSchoolFellow.UserFriend", friend);
				answerChatIntent.putExtras(bundleUF);
				startActivity(answerChatIntent);
				// Closed here because the cursor is used only inside this callback and the adapter
				// never receives it.
				if(cursor!=null)
					cursor.close();
	        }  
		};   
        queryHandler.startQuery(0,null,ChatProvider.CONTENT_URI_QUESTION_INFORMATION, PROJECTION_FROM,
        		selection, selectionArgs, null);  
	}

	/**
	 * Builds a text message whose yUID is the asker's uid and whose mUID is the "uid" preference
	 * (default empty). A delivery-receipt request is added to the packet, and a row is assembled
	 * from its XML and the question fields.
	 */
	private void addMessageText(JsonObject obj){
		EntityMsgTextQuestion msg= new EntityMsgTextQuestion();
		msg.setContext(getActivity());
		msg.setBody(obj.get("qtContent").getAsString());
		msg.setyUID(obj.get("uid").getAsString());
		msg.setDatetime(MyTools.getInstance().
				getDateTimeNow());
		msg.setmUID(SharedPreferencesUtil.getPrefString(getActivity(), "uid", "", "uid"));
		msg.setQuestion_id(obj.get("qtID").getAsString());
		msg.setQuestion_Content(obj.get("qtContent").getAsString());
		msg.setQuestion_uid(obj.get("uid").getAsString());
		msg.createPacket();
		msg.setAllMessage(msg.getPacket().toString());
		Message sendmMessage = msg.getPacket();
		DeliveryReceiptManager.addDeliveryReceiptRequest(sendmMessage);
		ContentValues values = new ContentValues();
		values.put("body",sendmMessage.toString());
		values.put("download", "0");
		values.put("read_state", "1");
		values.put("hi_id", obj.get("uid").getAsString());
		values.put("name", obj.get("username").getAsString());
		values.put("siID", msg.getPacket().getPacketID());
		values.put("state", "0");
		values.put("uhead", obj.get("uhead").getAsString());
		values.put("times",msg.getDatetime());
		values.put("sendtimes", "1");
		values.put("received", "0");
		values.put("qs_id", obj.get("qtID").getAsString());
		values.put("qs_uid", obj.get("uid").getAsString());
	}
	
	private void addMessageImage(JsonObject obj,JsonObject picObj){
		         	
		DiskCache dc = imageLoader.getDiskCache();
		dc.get(str_server+picObj.get("phosmall").getAsString()).getAbsolutePath();
		EntityMsgImageQuestion msg= new EntityMsgImageQuestion();
		msg.setContext(getActivity());
		msg.setBody("[图片]");
		msg.setyUID(obj.get("uid").getAsString());
		// The picture is referenced by its attuid; the local path starts empty.
		msg.setImage(picObj.get("attuid").getAsString());
		msg.setLocal_image_path("");
		msg.setDatetime(MyTools.getInstance().
				getDateTimeNow());
		msg.setmUID(SharedPreferencesUtil.getPrefString(getActivity(), "uid", "", "uid"));
		msg.setQuestion_id(obj.get("qtID").getAsString());
		msg.setQuestion_Content(obj.get("qtContent").getAsString());
		msg.setQuestion_uid(obj.get("uid").getAsString());
		msg.createPacket();
		msg.setAllMessage(msg.getPacket().toString());
		Message sendmMessage = msg.getPacket();
		 DeliveryReceiptManager.addDeliveryReceiptRequest(sendmMessage);
		ContentValues values = new ContentValues();
		values.put("body",sendmMessage.toString());
		values.put("download", "0");
		values.put("read_state", "1");
		values.put("hi_id", obj.get("uid").getAsString());
		values.put("name", obj.get("username").getAsString());
		values.put("siID", msg.getPacket().getPacketID());
		values.put("state", "0");
		values.put("uhead", obj.get("uhead").getAsString());
		values.put("times",msg.getDatetime());
		values.put("sendtimes", "1");
		values.put("received", "0");
		values.put("qs_id", obj.get("qtID").getAsString());
		values.put("qs_uid", obj.get("uid").getAsString());
	}
	
	private void addMessageVoice(JsonObject obj,JsonObject voiceObj){
		EntityMsgVoiceQuestion msg= new EntityMsgVoiceQuestion();
		msg.setContext(getActivity());
		msg.setBody("[语音]");
		msg.setyUID(obj.get("uid").getAsString());
		msg.setVoice(voiceObj.get("attuid").getAsString());
		// A JSON null videolong gives length 0; any other value must be integer text, or
		// Integer.parseInt throws NumberFormatException.
		msg.setVoice_length(voiceObj.get("videolong").isJsonNull() ? 0 : Integer.parseInt(voiceObj.get("videolong").getAsString()));
		msg.setLocal_voice_path("");
		msg.setDatetime(MyTools.getInstance().
				getDateTimeNow());
		msg.setmUID(SharedPreferencesUtil.getPrefString(getActivity(), "uid", "", "uid"));
		msg.setQuestion_id(obj.get("qtID").getAsString());
		msg.setQuestion_Content(obj.get("qtContent").getAsString());
		msg.setQuestion_uid(obj.get("uid").getAsString());
		msg.createPacket();
		msg.setAllMessage(msg.getPacket().toString());
		Message sendmMessage = msg.getPacket();
		DeliveryReceiptManager.addDeliveryReceiptRequest(sendmMessage);
		ContentValues values = new ContentValues();
		values.put("body",sendmMessage.toString());
		values.put("download", "0");
		values.put("read_state", "1");
		values.put("hi_id", obj.get("uid").getAsString());
		values.put("name", obj.get("username").getAsString());
		values.put("siID", msg.getPacket().getPacketID());
		values.put("state", "0");
		values.put("uhead", obj.get("uhead").getAsString());
		values.put("times",msg.getDatetime());
		values.put("sendtimes", "1");
		values.put("received", "0");
		values.put("qs_id", obj.get("qtID").getAsString());
		values.put("qs_uid", obj.get("uid").getAsString());
	}
	
	/**
	 * Synchronised on the fragment, so concurrent callers insert one at a time through the cached
	 * resolver.
	 */
	private synchronized void addChatMessageToDBQuestion(int direction,
			ContentValues values) {
		mContentResolver.insert(ChatProvider.CONTENT_URI_QUESTION_INFORMATION,values);
	}	
	
	@Override
	public void onDestroy() {
		// The adapter does not close its cursor on its own, so the last one shown is closed here.
		if(adapter!=null){
			if(adapter.getCursor()!=null){
				adapter.getCursor().close();
			}
		}
		responseHandler=null;
		// ImageLoader is a process-wide singleton, so this empties the in-memory image cache for
		// every screen, not just this list.
		imageLoader.clearMemoryCache();
		super.onDestroy();
	}
	
	/**
	 * Reruns the list query on every change notification for the question URI.
	 */
	private final class SmsObserver extends ContentObserver {
		public SmsObserver(Handler handler) {
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			setChatWindowAdapter();
		}
	}
	
	@Override
	public void onStop() {	
		// Pairs with the registration in onStart, so notifications arrive only while the fragment
		// is started.
		getActivity().getContentResolver().unregisterContentObserver(observer);
		super.onStop();
	}

	@Override
	public void onStart() {
		// notifyForDescendants is true, so changes to any URI below the question URI also trigger
		// a reload.
		getActivity().getContentResolver().registerContentObserver(
				ChatProvider.CONTENT_URI_QUESTION_INFORMATION, true,observer);
		super.onStart();
	}
	/**
	 * Caches view lookups per recycled row view, so findViewById runs only when a row is first
	 * inflated.
	 */
	private static class ViewHolder {
		private TextView tv_title;
		private TextView tv_time;
		private TextView tv_answer_count;
		private RelativeLayout rl_red;
		private TextView item_n_count;
	}
	
	/**
	 * getView is overridden, so CursorAdapter's newView and bindView are bypassed; that is why the
	 * super call gets layout 0 and a null to-array.
	 */
	private  class myDataAdapter extends SimpleCursorAdapter {

		private LayoutInflater mInflater;
		private Context mContext;

		public myDataAdapter(Context context, Cursor c, String[] from,
				int[] to, int flags) {
			super(context, 0, c, from, null);
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The shared cursor is repositioned on every call, so all reads for this row must
			// follow this move.
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			L.i("data=" + cursor.toString());
			
			ViewHolder viewHolder;
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.item_information_question, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.item_n_count = (TextView) convertView.findViewById(R.id.item_n_count);
				viewHolder.rl_red = (RelativeLayout) convertView.findViewById(R.id.rl_red);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The body column holds message XML; MyTools chooses the entity type from it, and the
			// row title shows the question content it carries.
			String str_xmlBody = cursor.getString(cursor
					.getColumnIndex("body"));
			EntityMsg msg = MyTools.getInstance()
					.getWhichEntityMsgByXMLBody(str_xmlBody);
			msg.setAllMessage(str_xmlBody);
			viewHolder.tv_title.setText(msg.getQuestion_Content());
			// A cnt of "0" hides the badge; any other value, for example "3", is shown inside the
			// visible red badge.
			if (cursor.getString(cursor.getColumnIndex("cnt"))
					.equals("0")) {
				viewHolder.item_n_count.setText("");
				viewHolder.rl_red.setVisibility(View.GONE);
			} else {
				viewHolder.item_n_count.setText(cursor.getString(cursor
						.getColumnIndex("cnt")));
				viewHolder.rl_red.setVisibility(View.VISIBLE);
			}
			// The stored times text is reformatted for display by MyTools before being shown.
			viewHolder.tv_time.setText(MyTools.getInstance().beautifulDateTime(cursor
					.getString(cursor.getColumnIndex("times"))));
			System.out.println("cursor.moveToNext():"+cursor.moveToNext());
			return convertView;
		}

	}
}
