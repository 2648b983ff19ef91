/*
 * Models a chat message that carries a question and a picture, held as an XML string and mirrored
 * into fields. setAllMessage parses that XML into the fields, and one of the imageShow methods
 * then binds a row view to either the cached picture or a click-to-download placeholder. Clicking
 * the placeholder asks MyTools for file info; ImgHandler or ImgHandler2 then downloads the file
 * over HTTP. For outgoing messages, imageUpload posts the local file. On success,
 * UploadImageSuccess rewrites the XML with the returned attuid, updates ChatProvider, resends the
 * packet over XMPP and renames the local file.
 */
package entity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.MainApplication;

import chat.ActivityChat;
import chat.ActivityStandardImage;

import com.app.askschoolfellow.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import db.ChatProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.Header;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;

/**
 * The download column it writes uses 2 for uploading, 3 for uploaded with the body rewritten, and
 * 4 for upload failed. context, allMessage, messageID, body, yUID and service are inherited
 * fields.
 */
public class EntityMsgImageQuestion extends EntityMsg{
	
	/**
	 * Shared by upload progress, download errors and cleared text; imageShow2, imageShowRight and
	 * rpHandler.onProgress each look it up again from chatImageView.
	 */
	private TextView textView_progress;
	/**
	 * Despite the name, imageShow2 and imageShowRight bind this to the right-hand image view, and
	 * every download callback draws into whichever view was bound last.
	 */
	private ImageView img_chat_image_left;
	private View chatImageView;//整个chat_image
	private String imageThumbSrc;
	/**
	 * Comes from the XML, from the derived cache path in imageShow or imageShowRight, or from a
	 * finished download; the enlarge click and imageUpload both read it.
	 */
	private String local_image_path;
	/**
	 * Server attachment id (attuid); it names the cached file as <uid>_d_<image>.jpg and stays
	 * null for an outgoing picture until its upload succeeds.
	 */
	private String image;
	private ProgressBar pb_image;
	/**
	 * Singleton whose downLoadFileByAttuid result is read back through getJsonDownloadReturn in
	 * ImgHandler and ImgHandler2.
	 */
	MyTools mt = MyTools.getInstance();
	
	public TextView getTextView_progress() {
		return textView_progress;
	}

	public void setTextView_progress(TextView textView_progress) {
		this.textView_progress = textView_progress;
	}

	public void setcHiChat(ActivityChat cHiChat) {
	}

	public View getChatImageView() {
		return chatImageView;
	}

	public void setChatImageView(View chatImageView) {
		this.chatImageView = chatImageView;
	}

	public String getImageThumbSrc() {
		return imageThumbSrc;
	}

	public void setImageThumbSrc(String imageThumbSrc) {
		this.imageThumbSrc = imageThumbSrc;
	}

	public String getLocal_image_path() {
		return local_image_path;
	}

	public void setLocal_image_path(String local_image_path) {
		this.local_image_path = local_image_path;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Incoming picture: the cache path is always derived from the stored uid and the attuid, so
	 * uid "42" and image "abc" give <imageDir>/42_d_abc.jpg, and this replaces any path the XML
	 * held.
	 */
	public void imageShow() {
		if (chatImageView != null) {
			img_chat_image_left = (ImageView) chatImageView.findViewById(R.id.img_chat_image_left);
			textView_progress = (TextView) chatImageView.findViewById(R.id.textView_progress);
			 pb_image = (ProgressBar) chatImageView.findViewById(R.id.pb_image);
			 // With no stored uid the default "" makes the name start with "_d_".
			 String uid = SharedPreferencesUtil.getPrefString(context, "uid", "", "uid");
				String imageFileName = uid + "_d_" + getImage() + ".jpg";
				String imageFileSrc = MainApplication.getInstance().getAppImageDirectory() + "/" + imageFileName;
			File imageFile = new File(imageFileSrc);
			// The directory check keeps an attuid that holds path parts such as "../" from
			// pointing outside the image directory; such a path falls through to the placeholder.
			local_image_path = imageFileSrc;
			L.i("本地图片路径" + imageFileName);
			// 文件存在
			if (isInImageDirectory(imageFileSrc) && imageFile.exists() && imageFile.length() > 0) {
				// 显示图片
				img_chat_image_left.setOnClickListener(imgShowBigClick);
				imageLoader.displayImage("file://" + imageFileSrc, img_chat_image_left, options);

			} else {
				img_chat_image_left.setImageResource(R.drawable.imgclickload);
				img_chat_image_left.setOnClickListener(imgDownloadClick);
			}
		}
	}
	/**
	 * Uses local_image_path as is, with no directory check, so it must be set first; new
	 * File(null) throws NullPointerException. A missing file is fetched through imgDownloadClick2.
	 */
	public void imageShow2() {
		if (chatImageView != null) {
			img_chat_image_left = (ImageView) chatImageView.findViewById(R.id.img_chat_image_right);
			textView_progress = (TextView) chatImageView.findViewById(R.id.textView_progress);
			File imageFile = new File(local_image_path);
			L.i("本地图片路径" + local_image_path);
			// 文件存在
			if (imageFile.exists() && imageFile.length() > 0) {
				// 显示图片
				img_chat_image_left.setOnClickListener(imgShowBigClick);
				imageLoader.displayImage("file://" + local_image_path, img_chat_image_left, options);

			} else {
				img_chat_image_left.setImageResource(R.drawable.imgclickload);
				img_chat_image_left.setOnClickListener(imgDownloadClick2);
			}
		}
	}
	/**
	 * Outgoing picture: before upload (image null) the stored local path is shown; after upload
	 * the attuid-based cache name is derived and must pass the directory check.
	 */
	public void imageShowRight() {
		if (chatImageView != null) {
			img_chat_image_left = (ImageView) chatImageView.findViewById(R.id.img_chat_image_right);
			textView_progress = (TextView) chatImageView.findViewById(R.id.textView_progress);
			File imageFile =null;
			if(this.getImage()==null){
				 imageFile = new File(local_image_path);
			}else{
				String uid = SharedPreferencesUtil.getPrefString(context, "uid", "", "uid");
				String imageFileName = uid + "_d_" + getImage() + ".jpg";
				local_image_path = MainApplication.getInstance()
						.getAppImageDirectory()
						+ "/" + imageFileName;
				 imageFile = new File(local_image_path);
			}
			
			L.i("本地图片路径" + local_image_path);
			// 文件存在
			if ((this.getImage() == null || isInImageDirectory(local_image_path)) && imageFile.exists() && imageFile.length() > 0) {
				// 显示图片
				img_chat_image_left.setOnClickListener(imgShowBigClick);
				imageLoader.displayImage("file://" + local_image_path, img_chat_image_left, options);

			} else {
				img_chat_image_left.setImageResource(R.drawable.imgclickload);
				img_chat_image_left.setOnClickListener(imgDownloadClick);
			}
		}
	}
	
	/**
	 * Only the local path reaches the viewer; the attuid and empty small path set here are not
	 * passed on.
	 */
	private View.OnClickListener imgShowBigClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EntityUserPhoto userPhoto =new EntityUserPhoto();
			userPhoto.setAttuid(image);
			userPhoto.setPhobig(local_image_path);
			userPhoto.setPhosmall("");
			
			startImagePagerActivity(userPhoto);
		}
	};
	
	/** A failed picture download shows its error in the row, if the row is on screen. */
	private void showDownloadError() {
		if (chatImageView != null) {
			// pb_image is found only in imageShow, so it stays null for rows bound through
			// imageShow2 or imageShowRight.
			if (pb_image != null) {
				pb_image.setVisibility(View.GONE);
			}
			textView_progress.setVisibility(View.VISIBLE);
			textView_progress.setText(R.string.get_error);
		}
	}

	/**
	 * Asks for file info for the attuid; MyTools delivers the answer to ImgHandler, which calls
	 * imageDownload. Without a context, the error text is shown instead.
	 */
	private View.OnClickListener imgDownloadClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			ImgHandler getImagehandler = new  ImgHandler() ;
			if(context != null){
				mt.downLoadFileByAttuid(image,getImagehandler,context );
			}else{
				textView_progress.setText(R.string.get_error);
			}
			
		}
	};
	/**
	 * Same request, but ImgHandler2 leads to imageDownload2, which saves under a timestamp name.
	 */
	private View.OnClickListener imgDownloadClick2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImgHandler2 getImagehandler2 = new  ImgHandler2() ;
			if(context != null){
				mt.downLoadFileByAttuid(image,getImagehandler2,context );
			}else{
				textView_progress.setText(R.string.get_error);
			}
			
		}
	};
	
	/**
	 * Canonical paths resolve ".." and links, so this is true only when the file's direct parent
	 * is the image directory; subdirectories fail too, and an IOException also counts as outside.
	 */
	private boolean isInImageDirectory(String imageFileSrc) {
		try {
			File dir = new File(MainApplication.getInstance().getAppImageDirectory() + "/").getCanonicalFile();
			File parent = new File(imageFileSrc).getCanonicalFile().getParentFile();
			return dir.equals(parent);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The viewer gets just the big image path under the "image" extra.
	 */
	private void startImagePagerActivity(EntityUserPhoto userPhoto) {
		Intent intent = new Intent();
		intent.setClass(context, ActivityStandardImage.class);
		intent.putExtra("image", userPhoto.getPhobig());
		context.startActivity(intent);
	}

	/**
	 * Writes the whole current allMessage as the body of the row whose siID is messageID, through
	 * the image-question update URI.
	 */
	private void imageUpdateDBMessage(String imagePath) {
		ContentResolver aContentResolver = context.getContentResolver();
		ContentValues aContentValues = new ContentValues();
		aContentValues.put("body", allMessage);
		String whereString = " siID= ? ";
		String[] whereArgs = { messageID };
		L.i(whereString);
		aContentResolver.update(ChatProvider.CONTENT_URI_UPDATE_IMAGE_QUESTION, aContentValues, whereString, whereArgs);
	}

	/**
	 * 下载图片 **/

	private ResponseHandlerInterface imageDownloadResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onProgress(int bytesWritten, int totalSize) {

			if (chatImageView != null) {
				// Integer math runs before the floor, so 512 of 2048 bytes gives 512*100/2048 =
				// 25.
				Log.i("%%%", (int) Math.floor(bytesWritten * 100 / totalSize) + "%");// 下载进度显示
				if (bytesWritten == totalSize) {
					textView_progress.setVisibility(View.GONE);
				} else {
					textView_progress.setVisibility(View.VISIBLE);
					textView_progress.setText((int) Math.floor(bytesWritten * 100 / totalSize) + "%");// 下载进度显示
				}
			}

		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			Bitmap bitmap;
			BitmapFactory Bit = new BitmapFactory();
			bitmap = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
			img_chat_image_left.setImageBitmap(bitmap);

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

		}
	};

	/**
	 * Saves under <uid>_d_<attuid>.jpg, the same name imageShow looks for, so the next bind finds
	 * it cached; a name outside the directory ends the call with no request. The timeout is 600000
	 * ms, ten minutes.
	 */
	private void imageDownload(String imgsrc) {
		
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		String uid = SharedPreferencesUtil.getPrefString(context, "uid", "", "uid");  
		String imageFileName =  uid  + "_d_" + getImage() + ".jpg";
		String imageFileSrc = MainApplication.getInstance().getAppImageDirectory()+"/"+imageFileName;
		if (!isInImageDirectory(imageFileSrc)) {
			return;
		}
		File file = new File(imageFileSrc);
		client.setTimeout(600000);
		client.post(imgsrc, new FileAsyncHttpResponseHandler(file) {

			@Override
			public void onProgress(int bytesWritten, int totalSize) {

				if (chatImageView != null) {
					L.i("%%%", (int) Math.floor(bytesWritten * 100 / totalSize) + "%");// 下载进度显示
					if (bytesWritten == totalSize) {
						// The bar's max is the total size, so progress is shown in bytes; 300 of
						// 1200 fills a quarter.
						pb_image.setVisibility(View.GONE);
					} else {
						pb_image.setVisibility(View.VISIBLE);
						pb_image.setMax(totalSize);
						pb_image.setProgress(bytesWritten);
					}
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {

				// Shows the file, switches the click to enlarge, records the path, then stores the
				// message body.
				imageLoader.displayImage("file://" + file.getPath(), img_chat_image_left, options);
				img_chat_image_left.setOnClickListener(imgShowBigClick);
				setLocal_image_path(file.getPath());
				// Only allMessage is stored; the XML text itself is not changed with the new path
				// here.
				imageUpdateDBMessage(file.getPath());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				System.out.println("下载图片失败。。。。");
				showDownloadError();
			}
		});

	}
	/**
	 * Each call writes a new file named by the current time in milliseconds, which differs from
	 * the attuid name imageShow derives. There is no directory check and no database write, so the
	 * path lives only in this object.
	 */
	public void imageDownload2(String imgsrc) {
		
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		String uid = SharedPreferencesUtil.getPrefString(context, "uid", "", "uid");  
		String imageFileName =  uid  + "_d_" + System.currentTimeMillis() + ".jpg";
		String imageFileSrc = MainApplication.getInstance().getAppImageDirectory()+"/"+imageFileName;
		File file = new File(imageFileSrc);
		client.setTimeout(600000);
		client.post(imgsrc, new FileAsyncHttpResponseHandler(file) {
			
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				
				if (chatImageView != null) {
					L.i("%%%", (int) Math.floor(bytesWritten * 100 / totalSize) + "%");// 下载进度显示
					if (bytesWritten == totalSize) {
						pb_image.setVisibility(View.GONE);
					} else {
						pb_image.setVisibility(View.VISIBLE);
						pb_image.setMax(totalSize);
						pb_image.setProgress(bytesWritten);
					}
				}
				
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				
				imageLoader.displayImage("file://" + file.getPath(), img_chat_image_left, options);
				img_chat_image_left.setOnClickListener(imgShowBigClick);
				setLocal_image_path(file.getPath());
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				showDownloadError();
			}
		});
		
	}

	/**
	 * 上传图片 *
	 */
	public void imageUpload() {
		// An empty or missing local file means no upload and no status change.
		File imageFile = new File(local_image_path);
		// 文件存在上传
		if (imageFile.exists() && imageFile.length() > 0) {
			// Status 2 is written before the request, and the entity is registered with
			// MainApplication under its messageID.
			changeFieldDownLoad(getMessageID(), "2");// 更新数据库 download 字段，2 上传中。。。。
			MainApplication.getInstance().addDownList(messageID, this);
			// The stored URL prefix gets "upload.php" appended; with no prefix stored, only
			// "upload.php" remains.
			String uploadUrl = SharedPreferencesUtil.getPrefString(MainApplication.getInstance(), "URL", "", "ipconfig")
					+ "upload.php";
			AsyncHttpClient client = new AsyncHttpClient();
			// The MIME type is guessed from the file extension and may be null for an unknown one.
			String contType = URLConnection.guessContentTypeFromName(local_image_path);
			RequestParams params = new RequestParams();
			params.put("args", getJsonArgs(imageFile));// json 字符串参数
			try {
				// Throws FileNotFoundException if the file vanished after the exists check, which
				// marks status 4.
				params.put("attfile", imageFile, contType);
				// One minute, against ten for downloads.
				client.setTimeout(1 * 60 * 1000);
				client.post(uploadUrl, params, rpHandler);
			} catch (FileNotFoundException e) {
				changeFieldDownLoad(getMessageID(), "4");// 更新数据库 download 字段，4上传失败
				e.printStackTrace();
			}

		}

	}

	/**
	 * Updates only the download column of rows with siID = msgId through CONTENT_URI_QUESTION.
	 */
	private void changeFieldDownLoad(String msgId, String download) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("download", download);

		String strSiID = " siID=? ";
		String[] strValues = { msgId };
		cr.update(ChatProvider.CONTENT_URI_QUESTION, values, strSiID, strValues);

	}

	/**
	 * Body and status 3 are written in one update, so a row never shows the new body with an old
	 * status.
	 */
	private void changeFieldBody(String msgId, String body) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("body", body);
		values.put("download", "3");

		String strSiID = " siID=? ";
		String[] strValues = { msgId };
		cr.update(ChatProvider.CONTENT_URI_QUESTION, values, strSiID, strValues);

	}

	/**
	 * One handler instance serves every upload this entity starts.
	 */
	private ResponseHandlerInterface rpHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onProgress(int bytesWritten, int totalSize) {
			if (chatImageView != null) {
				textView_progress = (TextView) chatImageView.findViewById(R.id.textView_progress);
					textView_progress.setVisibility(View.VISIBLE);
			}
			// At 100% the percentage text is cleared instead of showing "100%".
			if (bytesWritten == totalSize) {
				textView_progress.setText("");
			} else {
				// For example, 25600 of 102400 bytes gives 25 and shows "25%".
				int i = (int) Math.floor(bytesWritten * 100 / totalSize);
				L.i( i + "   %  ");
				L.i("bytesWritten: "+bytesWritten+"totalSize:"+totalSize);
				textView_progress.setText("" + i + "%");
			}

		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				textView_progress.setText("");// 进度清除
				// Bytes are decoded as UTF-8; getAsJsonObject throws IllegalStateException if the
				// top level is not an object, and that is caught as a failed upload.
				String str_jsonReturn = new String(responseBody, "UTF-8");
				Log.i("str_jsonReturn", str_jsonReturn);
				JsonParser parse = new JsonParser();
				JsonObject jsonReturnImage = parse.parse(str_jsonReturn).getAsJsonObject();

				UploadImageSuccess(jsonReturnImage);
			} catch (UnsupportedEncodingException e) {
				changeFieldDownLoad(getMessageID(), "4");// 更新数据库 download，4，上传失败
				e.printStackTrace();
			} catch (JsonParseException | IllegalStateException e) {
				changeFieldDownLoad(getMessageID(), "4");// 更新数据库 download，4，上传失败
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Network or HTTP error: status 4 only; the progress text is left as it was.
			changeFieldDownLoad(getMessageID(), "4");// 更新数据库 download，4，上传失败
		}

	};
	
	
	/**上传图片成功以后**/
	public void UploadImageSuccess(JsonObject jsonReturnImage){
		
			
			
		// Only state "200" counts as success. The steps are: rewrite the XML with the attuid,
		// store it, rebuild and send the packet, rename the local file, then store the body again
		// with the new path.
		if (jsonReturnImage.get("state").getAsString().equals("200")) {
			// Expects {"state":"200","body":{"attuid":...}}.
			String attuid = jsonReturnImage.get("body").getAsJsonObject().get("attuid").getAsString();
			L.d("图片上传成功:"+attuid);				
			setImage(attuid);		
			String xmlString = this.getAllMessage();
			L.d("原消息："+xmlString);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				
				// getBytes uses the platform default charset.
				InputStream xmlInStream = new ByteArrayInputStream(xmlString.getBytes());
				Document doc = builder.parse(xmlInStream);
				NodeList imgList = doc.getElementsByTagName("image");
				// Only the first <image> element gets the attuid.
				imgList.item(0).setTextContent(attuid);
				
				Transformer t = TransformerFactory.newInstance()
		                .newTransformer();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        t.transform(new DOMSource(doc), new StreamResult(bos));
		        String msg_new = bos.toString();
		        L.v("新消息："+msg_new);
		        // Stores the rewritten XML with status 3.
		        changeFieldBody(this.getMessageID(),msg_new);
		        // The local path below is spliced into this new body, which holds the attuid.
		        allMessage = msg_new;
		        
		        
		        // The fields below come from the same rewritten document, so the packet matches
		        // what was stored.
		        NodeList messageList = doc.getElementsByTagName("message");
				
				
				// 消息id
				Element messageNode = (Element) messageList.item(0);
				// The resent packet keeps the id from the stored XML.
				String str_msgID = messageNode.getAttribute("id");
				
				// 消息to
				String str_msgTO = messageNode.getAttribute("to");
				
				// 消息type
				String str_msgType = messageNode.getAttribute("type");
				
				/**message 子节点**/
				
				// 消息body
				Element elementBody = (Element) doc.getElementsByTagName("body").item(0);
				String str_body = elementBody.getTextContent();
				
				// 消息username
				Element elementUsername = (Element) doc.getElementsByTagName("username").item(0);
				String str_username = elementUsername.getTextContent();
				
				// 消息uhead
				Element elementUhead = (Element) doc.getElementsByTagName("uhead").item(0);
				String str_uhead = elementUhead.getTextContent();
				
				// 消息name
				Element elementName = (Element) doc.getElementsByTagName("name").item(0);
				String str_name = elementName.getTextContent();
				
				L.d("str_msgID"+str_msgID);
				L.d("str_msgTO"+str_msgTO);
				L.d("str_msgType"+str_msgType);
				L.d("str_body"+str_body);
				L.d("str_username"+str_username);
				L.d("str_uhead"+str_uhead);
				
				// 创建新消息
				Message msg = new Message();
				msg.setPacketID(str_msgID);
				msg.setTo(str_msgTO);
				msg.setBody(str_body);
				// Always sent as chat; the stored type attribute is only logged.
				msg.setType(Message.Type.chat);
				
				// 创建自定义扩展
				DefaultPacketExtension DeExtension = new DefaultPacketExtension("MyExtension", null);
				
				
				// set name
				DeExtension.setValue("name", str_name);
				
				// set username
				DeExtension.setValue("username", str_username);
				
				// set uhead
				DeExtension.setValue("uhead", str_uhead);
				
				DeExtension.setValue("image", attuid);
				
				// The sent extension carries an empty local path; only the stored body gets the
				// renamed path below.
				DeExtension.setValue("local_image_path", "");
				
				DeExtension.setValue("question_id", this.getQuestion_id());
				DeExtension.setValue("question_content", this.getQuestion_Content());
				DeExtension.setValue("question_uid", this.getQuestion_uid());
				msg.addExtension(DeExtension);
				
				L.v(msg.toXML().toString());
		        
		        MainApplication.getInstance();
				// With no service available nothing is sent, though the row is already marked 3.
				service =  MainApplication.getService();
				if (service != null) {
					service.sendMessage2(msg);
				}
		
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
			
			/**更 新  local_image_path**/
					
			String uid = SharedPreferencesUtil.getPrefString(context, "uid", "", "uid");  
			// The file is renamed to <uid>_d_<attuid>.jpg, the name imageShowRight derives once
			// image is set, and only when that name stays inside the directory.
			File file_old  = new File(getLocal_image_path());
			String imageFileName  = uid + "_d_" + attuid + ".jpg";
			String imageFileSrc = MainApplication.getInstance().getAppImageDirectory()+"/"+imageFileName;
			File file_new = new File(imageFileSrc);
			if (isInImageDirectory(imageFileSrc)) {
				file_old.renameTo(file_new);//本地图片重命名
			}
			
			//本地图片路径重命名
			int int_begin = allMessage.indexOf("<local_image_path>");
			int int_end = allMessage.indexOf("</local_image_path>");
			String allMsg1 = allMessage.substring(0, int_begin+18);
			String allMsg2 = allMessage.substring(int_end, allMessage.length());
			String newMsg = allMsg1 + imageFileSrc +allMsg2;
			
			// This second write replaces the body written by changeFieldBody, this time through
			// the image-question URI.
			ContentResolver aContentResolver = context.getContentResolver();
			ContentValues aContentValues = new ContentValues();
			aContentValues.put("body", newMsg);
			String whereString = " siID= ? ";
			String[] whereArgs = { messageID };
			L.i(whereString);
			aContentResolver.update(ChatProvider.CONTENT_URI_UPDATE_IMAGE_QUESTION, aContentValues, whereString, whereArgs);
		} else {
			// Any state other than "200" marks the upload failed.
			changeFieldDownLoad(getMessageID(), "4");// 更新数据库 download，4，上传失败
		}
	}

	/**
	 * 上传图片参数，args
	 */
	private String getJsonArgs(File imageFile) {
		// 验证参数
		Map<String, Object> validator = new HashMap<String, Object>();

		// Credentials are read from several preference files, and each defaults to "".
		validator.put("uid", SharedPreferencesUtil.getPrefString(context, "uid", "", "uid"));
		validator.put("uname", SharedPreferencesUtil.getPrefString(context, "uname", "", "userinfo"));
		validator.put("pwd", SharedPreferencesUtil.getPrefString(context, "pwd", "", "userinfo"));
		validator.put("uguid", SharedPreferencesUtil.getPrefString(context, "uguid", "", "guid"));

		// 数据body
		Map<String, Object> body = new HashMap<String, Object>();
		// typeid 3 and videolong 0 describe a picture upload.
		body.put("typeid", 3);// Integer
		body.put("filedatasrc", imageFile.getPath());
		body.put("videolong", 0);
		// MD5 of the file's bytes, sent with its local path.
		body.put("md5id", MyTools.getMd5ByFile(imageFile));

		// 参数数据
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("validator", validator);
		args.put("body", body);
		// 将 参数 转换成json字符串，
		Gson gson = new Gson();
		// Produces {"validator":{...},"body":{...}}; key order inside each object follows the
		// HashMap and is not fixed.
		String s = gson.toJson(args);

		return s;
	}

	/**
	 * Keeps the raw XML and copies each known tag into its field; unknown tags are ignored, a
	 * repeated tag overwrites the earlier value, and a parse error is only printed, keeping the
	 * fields already set.
	 */
	@Override
	public void setAllMessage(String allMessage) {
		this.allMessage = allMessage;
		// Bytes use the platform default charset while the parser is told utf-8.
		InputStream xmlInStream = new ByteArrayInputStream(allMessage.getBytes());
		XmlPullParser pull = Xml.newPullParser();
		try {
			pull.setInput(xmlInStream, "utf-8");
			int type = pull.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if ("message".equals(pull.getName())) {
						// The message id attribute becomes messageID, which keys every later
						// database update.
						setMessageID(pull.getAttributeValue(null, "id"));// 消息编号
					} else if ("body".equals(pull.getName())) {
						setBody(pull.nextText());// 消息体
					} else if ("uhead".equals(pull.getName())) {
						setUhead(pull.nextText());// 头像
					} else if ("name".equals(pull.getName())) {
						setName(pull.nextText());// 姓名
					} else if ("image".equals(pull.getName())) {
						setImage(pull.nextText());//图片  attuid
					}else if ("local_image_path".equals(pull.getName())) {
						setLocal_image_path(pull.nextText());//本地路径 
					}else if ("username".equals(pull.getName())) {
						setUsername(pull.nextText());//username
                    }
					else if("question_id".equals(pull.getName())){//question_id
    					setQuestion_id(pull.nextText());
    					
    				}else if("question_content".equals(pull.getName())){//question_content
    					setQuestion_Content(pull.nextText());
    					
    				}else if("question_uid".equals(pull.getName())){//question_uid
    					setQuestion_uid(pull.nextText());  					
    				}
					// Only start tags are examined; the text of each is consumed by nextText.
					break;
				}
				type = pull.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Built by createPacket and returned by getPacket.
	 */
	Message msg;
	@Override
	public void createPacket() {
		// 获取服务器ip
		String strServerIP = SharedPreferencesUtil.getPrefString(context, "ip_39", "", "ipconfig");
		// 获取要发送目标的XMPPid
		String XMPPID = yUID + "@" + strServerIP + "/Android";
		// 消息类型为chat
		msg = new Message(XMPPID, Message.Type.chat);

		DefaultPacketExtension DeExtension = new DefaultPacketExtension("MyExtension", null);
		// set name
		DeExtension.setValue("name", SharedPreferencesUtil.getPrefString(context, "uname", "", "userinfo"));
		// set username
		if (getUsername() == null) {
			DeExtension.setValue("username", SharedPreferencesUtil.getPrefString(context, "username", "", "personal"));
		} else {
			DeExtension.setValue("username", getUsername());
		}
		// set uhead
		DeExtension.setValue("uhead", SharedPreferencesUtil.getPrefString(context, "headSmall", "", "personal"));
		DeExtension.setValue("image", image);// image
		DeExtension.setValue("local_image_path", local_image_path);//本地路径
		
		DeExtension.setValue("question_id", this.getQuestion_id());
		DeExtension.setValue("question_content", this.getQuestion_Content());
		DeExtension.setValue("question_uid", this.getQuestion_uid());
		// set 体
		msg.setBody(body);
		try {
			msg.addExtension(DeExtension);
			L.d("图片消息：" + msg.toString());
		} catch (Exception e) {
			L.d("err=" + e.getMessage());
		}

	}

	/**
	 * Null until createPacket has run; afterwards it returns the packet from the last call.
	 */
	@Override
	public Message getPacket() {
		return msg;
	}

	/**
	 * Fixed category code for this message kind.
	 */
	@Override
	public int getMessageCategory() {
		return 15;
	}
	/**
	 * RGB_565 uses 2 bytes per pixel instead of 4, power-of-two sampling shrinks large files, and
	 * one drawable covers loading, empty and failed states, with memory and disk caching and EXIF
	 * rotation.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).showImageOnLoading(R.drawable.img_moutain_200).showImageForEmptyUri(R.drawable.img_moutain_200)
			.cacheOnDisk(true).showImageOnFail(R.drawable.img_moutain_200).cacheInMemory(true).considerExifParams(true).build();
	private   ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Runs after MyTools reports and reads its last download-info result. State "200" turns the
	 * first entry's filesrc plus the stored URL into the download address; anything else leaves
	 * the placeholder as it was.
	 */
	private class ImgHandler extends  Handler {
	
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			L.i("msg",msg.toString());
			if(mt.getJsonDownloadReturn() != null){
				JsonObject jsReturn = mt.getJsonDownloadReturn().getAsJsonObject();
				 if(jsReturn.get("state").getAsString().equals("200")){
					 String big = jsReturn.get("body").getAsJsonArray().get(0).getAsJsonObject().get("filesrc").getAsString();
					String server = SharedPreferencesUtil.getPrefString(MainApplication.getInstance(), "URL","", "ipconfig") ;
					imageDownload(server+big);
				}
				
			}
			
		}
		
	}
/**
 * Same lookup as ImgHandler, but the address goes to imageDownload2 and its timestamp-named file.
 */
private class ImgHandler2 extends  Handler {
		
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			L.i("msg",msg.toString());
				JsonObject jsReturn = mt.getJsonDownloadReturn().getAsJsonObject();
				if(jsReturn.get("state").getAsString().equals("200")){
					String big = jsReturn.get("body").getAsJsonArray().get(0).getAsJsonObject().get("filesrc").getAsString();
					String server = SharedPreferencesUtil.getPrefString(MainApplication.getInstance(), "URL","", "ipconfig") ;
					imageDownload2(server+big);
				}
			
			
		}
		
	}
}
