/*
 * Handles an image chat message: it reads the stored XML message into fields, shows the picture in
 * a chat row view, and moves the file to and from the server. For an outgoing image, imageUpload
 * posts the local file with a JSON descriptor, and rpHandler hands the reply to
 * UploadImageSuccess. UploadImageSuccess writes the server attachment id into the stored XML,
 * saves it through ChatProvider and sends an XMPP chat packet. For an incoming image, imageShow
 * either displays the local file or sets a click that looks up the file path, downloads it with
 * imageDownload and writes the local path back into the stored body. setAllMessage should run
 * first, because the other paths read the fields and the raw XML it fills in.
 */
package entity;

import android.annotation.SuppressLint;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;

public class EntityMsgImage extends EntityMsg{
	private ActivityChat cHiChat;
	//图片区
	private String image;//网络图片
	private String imageThumbSrc;
	/**
	 * Plain file path with no scheme. imageShow and imageUpload build a File from it, so it must
	 * be non-null before either of them runs.
	 */
	private String local_image_path;//本地图片地址
	private ImageView img_chat_image_left;
	private ProgressBar pb_image;

	private ImageLoader imageLoader=ImageLoader.getInstance();; 
	private DisplayImageOptions options;
	private View chatImageView;
	private TextView textView_progress;
	/**
	 * Outgoing packet built by createPacket and returned by getPacket. It stays null until
	 * createPacket has run.
	 */
	Message msg;
	MyTools mt = MyTools.getInstance();
	
	public TextView getTextView_progress() {
		return textView_progress;
	}

	public void setTextView_progress(TextView textView_progress) {
		this.textView_progress = textView_progress;
	}

	

	public void setcHiChat(ActivityChat cHiChat) {
		this.cHiChat = cHiChat;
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
	 * Display settings for every load: RGB_565 bitmaps (2 bytes per pixel), power-of-two
	 * downsampling, one placeholder drawable for loading, empty and failed loads, disk and memory
	 * caching, and EXIF orientation.
	 */
	public EntityMsgImage(){
		options = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.showImageOnLoading(R.drawable.img_moutain_200)
		.showImageForEmptyUri(R.drawable.img_moutain_200)
		.cacheOnDisk(true)
		.showImageOnFail(R.drawable.img_moutain_200)
		.cacheInMemory(true)
		.considerExifParams(true)
		.build();
	}
	/*
	 * 点击查看大图
	 */
	private View.OnClickListener imgShowBigClick=new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Only the local path set through setPhobig reaches the viewer; the attuid and the
			// empty small path are set but not passed on by startImagePagerActivity.
			EntityUserPhoto userPhoto = new EntityUserPhoto();
			userPhoto.setAttuid(image);
			userPhoto.setPhobig(local_image_path);
			userPhoto.setPhosmall("");
			startImagePagerActivity(userPhoto);
		}
	};
	 /*
	  * 点击下载图片
	  */
	private View.OnClickListener imgDownloadClick=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
		// A new Handler is created on each click, so it binds to the clicking (UI) thread's
		// looper, and imageDownload is started from there once the lookup posts back.
		ImgHandler getImagehandler=new ImgHandler();
		// Without a context the lookup is skipped and only the error text is shown.
		if(context != null)
		{
			mt.downLoadFileByAttuid(image,getImagehandler, context);//下载图片信息
		}
		else
			textView_progress.setText(R.string.get_error);
		}};
	// 下载图片的执行  
		private ResponseHandlerInterface imageDownloadResponseHandler = new AsyncHttpResponseHandler()
		{
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				if(chatImageView!=null)
				{
					// Integer division already truncates; e.g. 512 of 2048 bytes gives 51200/2048
					// = 25, logged as "25%".
					Log.i("%%%", (int)Math.floor(bytesWritten*100/totalSize) + "%");
					if(bytesWritten==totalSize)
						textView_progress.setVisibility(View.GONE);
					else
					{
						textView_progress.setVisibility(View.VISIBLE);
						textView_progress.setText( (int)Math.floor(bytesWritten*100/totalSize) + "%");
					}
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				/*
				 * 将下载的图片二进制流转换为图片
				 */
				BitmapFactory bitmapFactory=new BitmapFactory();
				// decodeByteArray returns null for bytes it cannot decode, and
				// setImageBitmap(null) then leaves the view empty.
				Bitmap bitmap= BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
				img_chat_image_left.setImageBitmap(bitmap);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

			}
	};
	
	   //上传图片的进度及结果
		private ResponseHandlerInterface rpHandler = new AsyncHttpResponseHandler() {
			
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				if(chatImageView != null)
				{
					// The progress view is looked up again on each callback, so it follows
					// whatever row view is currently set in chatImageView.
					textView_progress = (TextView) chatImageView.findViewById(R.id.textView_progress);
					textView_progress.setVisibility(View.VISIBLE);
				}
					if(bytesWritten == totalSize)
					{
						textView_progress.setText("");
					}
					else
					{
						// Example: 300 of 1200 bytes gives 30000/1200 = 25, shown as "25%"; when
						// the counts are equal the text is cleared instead.
						int progress = (int)Math.floor(bytesWritten*100/totalSize);
						L.i(progress + "   %  ");
						L.i("bytesWritten: " + bytesWritten +  "totalSize:" + totalSize);
						textView_progress.setText(progress + "%");
					}
				
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					textView_progress.setText("");
					// The reply must be UTF-8 JSON whose root is an object; a non-object root
					// makes getAsJsonObject throw IllegalStateException, which is caught below.
					String str_jsonReturn = new String(responseBody, "UTF-8");
					Log.i("str_jsonReturn", str_jsonReturn);
					JsonParser parse =new JsonParser();  
					JsonObject jsonReturnImage = (JsonObject) parse.parse(str_jsonReturn).getAsJsonObject();
					UploadImageSuccess(jsonReturnImage);//处理上传图片成功的返回
				} catch (UnsupportedEncodingException e) {
					// Every failure on the upload path writes "4" to the download column for this
					// message.
					changeFieldDownLoad(getMessageID(),"4");
					e.printStackTrace();
				} catch (JsonParseException | IllegalStateException e) {
					changeFieldDownLoad(getMessageID(),"4");
					e.printStackTrace();
				}  
			}
	
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				/*
				 * 将数据库中的状态值改为上传失败
				 */
					changeFieldDownLoad(getMessageID(),"4");
			}
		};
 
	/**
	 * Needs chatImageView set, otherwise it does nothing. It binds the row's three views and picks
	 * the click action from whether the file at local_image_path exists with non-zero length.
	 */
	public void imageShow() {
		if(chatImageView!=null){
			img_chat_image_left = (ImageView) chatImageView.findViewById(R.id.img_chat_image_left);
			textView_progress = (TextView) chatImageView.findViewById(R.id.textView_progress);
			pb_image = (ProgressBar) chatImageView.findViewById(R.id.pb_image);
			File imageFile = new File(local_image_path);
			L.i("本地图片路径"+local_image_path);
			//判断本地图片是否存在且不为空
			if(imageFile.exists() && imageFile.length()>0)
			{
				//显示本地图片
				img_chat_image_left.setOnClickListener(imgShowBigClick);
				imageLoader.displayImage("file://" + local_image_path, img_chat_image_left, options);
			}
			else
			{
				//显示点击下载的占位图片
				img_chat_image_left.setImageResource(R.drawable.imgclickload);
				// With no usable local file, a click starts the attachment lookup for image, which
				// leads to imageDownload.
				img_chat_image_left.setOnClickListener(imgDownloadClick);
			}
		}
	}
	/**
	 * 打开大图查看页面
	 */
	private void startImagePagerActivity(EntityUserPhoto userPhoto) {
		// The viewer receives only the local big-image path, under the extra key "image".
		Intent intent = new Intent();
		intent.setClass(context, ActivityStandardImage.class);
		intent.putExtra("image", userPhoto.getPhobig());
		context.startActivity(intent);
	}
	
	/*
	 * 图片下载成功后将下载图片的信息更改在数据库中
	 */
	private void imageUpdateDBMessage(String localsrc) {
		// Replaces the text of the first local_image_path element; e.g.
		// "<x><local_image_path>a</local_image_path></x>" gives begin 3, so the prefix ends at
		// 3+18 = 21, right after the opening tag; end is 22, and the result is
		// "<x><local_image_path>NEW</local_image_path></x>".
		int int_begin = allMessage.indexOf("<local_image_path>");
		int int_end = allMessage.indexOf("</local_image_path>");
		String allMsg1 = allMessage.substring(0, int_begin+18);// 包括"<local_image_path>"
		String allMsg2 = allMessage.substring(int_end, allMessage.length());// 包括"</local_image_path>"
		String newMsg = allMsg1+ localsrc + allMsg2;// 插入本地图片路径，生成新的消息
		// The new body is written through CONTENT_URI_UPDATE_IMAGE to the row whose siID equals
		// messageID.
		ContentResolver resolver = context.getContentResolver(); //找到
		ContentValues aContentValues = new ContentValues();
		aContentValues.put("body",newMsg);
		String whereString =" siID=? ";
		String[] sectionArgs = new String[] {messageID};
		L.i(whereString);
		resolver.update(ChatProvider.CONTENT_URI_UPDATE_IMAGE, aContentValues, whereString, sectionArgs);//更改数据
	}
	
	/*
	 * 下载图片并在本地存储
	 */
	private void imageDownload(String imgsrc) {
		AsyncHttpClient client = MainApplication.getInstance().getAsyncHttpClient();
		String uid = SharedPreferencesUtil.getPrefString(context, "uid", "","uid");
		// File name is uid + "_d_" + current millis + ".jpg", e.g. uid "42" at 1000 ms gives
		// "42_d_1000.jpg" in the app image directory.
		String imageFileName = new StringBuilder(String.valueOf(uid)).append("_d_").append(System.currentTimeMillis()).append(".jpg").toString();//图片文件名
		String imageFileSrc = new StringBuilder(String.valueOf(MainApplication.getInstance().getAppImageDirectory())).append("/").append(imageFileName).toString();//存储图片的路径及文件名
		File file = new File(imageFileSrc);
		// 60*1000*10 = 600000 ms, a ten-minute timeout on this shared client.
		client.setTimeout(60*1000*10);
		// The POST response is streamed straight into the target file, and that file object is
		// handed back to onSuccess.
		client.post(imgsrc, new FileAsyncHttpResponseHandler(file) {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				/*
				 * 进度条显示
				 */
				if(chatImageView!=null)
				{
					L.i("%%%", (int)Math.floor(bytesWritten*100/totalSize) + "%");
					if(bytesWritten==totalSize)
						pb_image.setVisibility(View.GONE);
					else{
						pb_image.setVisibility(View.VISIBLE);
						// The bar uses raw byte counts as its max and progress rather than
						// percentages.
						pb_image.setMax(totalSize);
						pb_image.setProgress(bytesWritten);
					}
				}
			
			}
	 
			@Override
			public void onSuccess(int statusCode, Header[] headers,File file) {
				/*
				 * 根据图片的地址在本地显示图片
				 */
				imageLoader.displayImage("file://" + file.getPath(), img_chat_image_left, options);
				img_chat_image_left.setOnClickListener(imgShowBigClick);//点击显示大图
				/*
				 * 将图片地址更新到本地数据库
				 */
				setLocal_image_path(file.getPath());
				imageUpdateDBMessage(file.getPath());
			}
	 
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {
				// On failure the bar is hidden and the error text replaces it, but only while a
				// row view is set.
				if (chatImageView != null) {
					if (pb_image != null) {
						pb_image.setVisibility(View.GONE);
					}
					textView_progress.setVisibility(View.VISIBLE);
					textView_progress.setText(R.string.get_error);
				}
			}
	 
		});
	}
	
	/*
	 * 需要上传的图片文件
	 */
	public void imageUpload() {
		// Runs only for an existing, non-empty file. It marks the row "2", registers this entity
		// in the application's list under messageID, then posts the JSON args and the file, with
		// rpHandler receiving progress and the result.
		File uploadImageFile = new File(local_image_path);//文件对象，上传的文件
		/*
		 * 上传文件
		 */
		if(uploadImageFile.exists()&&uploadImageFile.length()>0){
		changeFieldDownLoad(getMessageID(),"2");
		MainApplication.getInstance().addDownList(messageID, this);
		String Url = SharedPreferencesUtil.getPrefString(MainApplication.getInstance(), "URL", "",  "ipconfig");
		// "upload.php" is appended with no separator, so the stored base URL must already end with
		// "/".
		String uploadurl = new StringBuilder(String.valueOf(Url)).append("upload.php").toString();
		AsyncHttpClient client = new AsyncHttpClient();  	
		// The content type is guessed from the file extension alone, e.g. "a.jpg" gives
		// "image/jpeg"; an unknown extension yields null.
		String contType = URLConnection.guessContentTypeFromName(local_image_path);
		RequestParams params = new RequestParams();
		/*
		 * 图片上传功能，需要传的参数有，validator,body,typeId,filedatasrc,videolong,md5id
		 */
		params.put("args", getJsonArgs(uploadImageFile));//上传文件的基本信息
		try {
			params.put("attfile",uploadImageFile, contType);
			// 60*1000 = 60000 ms, a one-minute timeout on this fresh client.
			client.setTimeout(60*1000);
			client.post(uploadurl, params,rpHandler);
		} catch (FileNotFoundException e) {
			// Thrown if the file cannot be opened when it is attached; the row is then marked "4"
			// and nothing is posted.
			changeFieldDownLoad(getMessageID(),"4");
			e.printStackTrace();
		}
		}
	}
	
	/*
	 * 更改图片的数据库状态值
	 */
	private void changeFieldDownLoad(String siID,String downloadState) {
		// Updates only the download column of the row matched on siID through CONTENT_URI.
		ContentResolver resolver = context.getContentResolver(); //找到android内容提供者
		ContentValues aContentValues = new ContentValues();
		aContentValues.put("download",downloadState);
		String whereString =" siID=? ";
		String[] sectionArgs = new String[] {siID};
		resolver.update(ChatProvider.CONTENT_URI, aContentValues, whereString, sectionArgs);//更改数据
	}
	
	/*
	 * 更改消息体，并将数据库状态值设为3
	 */
	private void changeFieldBody(String siID,String body) {
		// Body and the "3" state are written in one update, so a stored rewritten body always
		// comes with state "3".
		ContentResolver resolver = context.getContentResolver(); //找到android内容提供者
		ContentValues aContentValues = new ContentValues();
		aContentValues.put("body",body);
		aContentValues.put("download","3");
		String whereString =" siID=? ";
		String[] sectionArgs = new String[] {siID};
		resolver.update(ChatProvider.CONTENT_URI, aContentValues, whereString, sectionArgs);//更改数据
	}
	
	/**
	 * 上传图片成功后的结果返回
	*/
	public void UploadImageSuccess(JsonObject jsonReturnImage) {
		// Expects a reply of the form {"state":"200","body":{"attuid":...}}. State is compared as
		// a string, and any other value marks the row "4".
		String imgBodyReturn = jsonReturnImage.get("state").getAsString();
		if(imgBodyReturn.equals("200"))
		{
			String attuid = jsonReturnImage.get("body").getAsJsonObject().get("attuid").getAsString();	
			L.d("图片上传成功:" + attuid);
			/*
			* 已经获取到attuid 即可以发送消息
			*/
			setImage(attuid);
			String xmlString = getAllMessage();
			L.d("原消息："+xmlString);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  		  		
			// 禁止DOCTYPE声明，防止外部实体注入
			try {
				// If this parser does not support the feature, entity-reference expansion is
				// switched off instead.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				factory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
			
			  	// The stored message is parsed from getBytes() in the platform default charset.
			  	InputStream xmlInStream = new ByteArrayInputStream(xmlString.getBytes()); 	
			  	Document doc = builder.parse(xmlInStream);
			  	//图片信息	
				NodeList imgList = doc.getElementsByTagName("image");
				// Only the first image element receives the attuid; the rest of the stored XML is
				// kept as it is.
				imgList.item(0).setTextContent(attuid);
				//生成新的消息体
				Transformer t = TransformerFactory.newInstance().newTransformer();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();				
				t.transform(new DOMSource(doc), new StreamResult(bos));
				String msg_new = bos.toString();		
				L.v("新消息："+msg_new);
				// The rewritten body is saved with state "3" before the packet is built or sent.
				changeFieldBody(getMessageID(),msg_new);//保存上传图片成功后的消息体		
				// The packet fields are read back from the same document, taking the first element
				// of each tag name.
				NodeList messageList = doc.getElementsByTagName("message");
				Element messageNode = (Element) messageList.item(0);
				String str_msgID = messageNode.getAttribute("id"); 
				String str_msgTO = messageNode.getAttribute("to");
				// The type attribute is only logged; the packet type is set to chat below.
				String str_msgType = messageNode.getAttribute("type");
								
				NodeList bodyList = doc.getElementsByTagName("body");   
				Element body = (Element) bodyList.item(0);  				
				String str_body = body.getTextContent(); 
				
				NodeList unameList = doc.getElementsByTagName("username");   
				Element uname = (Element) unameList.item(0);
				String  str_username = uname.getTextContent();
				
				NodeList uheadList = doc.getElementsByTagName("uhead");   
				Element uhead = (Element) uheadList.item(0); 
				String str_uhead = uhead.getTextContent();		
										
				NodeList nameList = doc.getElementsByTagName("name");
				Element name = (Element) nameList.item(0); 
				String str_name = name.getTextContent();
				
				
				L.d("str_msgID" + str_msgID);
				L.d("str_msgTO" + str_msgTO);
				L.d("str_msgType" + str_msgType);
				L.d("str_body" + str_body);
				L.d("str_username" + str_username);
				L.d("str_uhead" + str_uhead);
				/*
				 * 消息发送
				 */
				Message msg = new Message();
				msg.setPacketID(str_msgID);
				msg.setTo(str_msgTO);
				
				msg.setBody(str_body);
				msg.setType(Message.Type.chat);
				DefaultPacketExtension DeExtension = new DefaultPacketExtension(
						"MyExtension", null);
				DeExtension.setValue("name", str_name);
				DeExtension.setValue("username", str_username);
				DeExtension.setValue("uhead",str_uhead);
				DeExtension.setValue("image", attuid);
				// The outgoing extension carries an empty local_image_path, while the stored body
				// keeps the sender's path.
				DeExtension.setValue("local_image_path", "");
				msg.addExtension(DeExtension);
				L.v(msg.toXML().toString());
				// The service is fetched fresh from the application; when it is null nothing is
				// sent, although the row already holds state "3".
				service = MainApplication.getInstance().getService();
				if (service!=null) {
						service.sendMessage2(msg);
				}
			} 
			catch (ParserConfigurationException e) 
			{
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
			
		}
		else
		{
			// 上传失败
			changeFieldDownLoad(getMessageID(),"4");
		}
	}
	
	/**
	 *  上传的图片信息,json字符串,上传新文件的描述信息
	 * @param file  图片文件对象
	 * @return  图片文件描述信息
	 */
	private String getJsonArgs(File file) {
		// Builds
		// {"validator":{uid,uname,pwd,uguid},"body":{typeid:3,filedatasrc,videolong:0,md5id}},
		// with the validator values read from several preference files and an empty string for any
		// that are missing.
		Map<String, Object> validator = new HashMap<String, Object>();
		validator.put("uid",SharedPreferencesUtil.getPrefString(context, "uid", "","uid"));//从SharedPreferences中读取
		validator.put("uname",SharedPreferencesUtil.getPrefString(context, "uname", "","userinfo"));
		validator.put("pwd",SharedPreferencesUtil.getPrefString(context, "pwd", "","userinfo"));
		validator.put("uguid",SharedPreferencesUtil.getPrefString(context, "uguid", "","guid"));
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("typeid", 3);
		body.put("filedatasrc", file.getPath()); //上传文件的本地路径及文件名
		body.put("videolong", 0);
		// An MD5 of the file's contents is sent along with its local path.
		body.put("md5id",MyTools.getMd5ByFile(file));//上传文件的md5id
		
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("validator", validator);
		args.put("body", body);
		Gson gson = new Gson();
		String s = gson.toJson(args);
		return s;
	}
	
	 // 设置消息信息的实体
	 @Override
	 public void setAllMessage(String message){
		 // The raw XML is kept so that imageUpdateDBMessage and UploadImageSuccess can later
		 // rewrite it.
		 allMessage = message;
		 InputStream xmlInStream = new ByteArrayInputStream(message.getBytes());
		 XmlPullParser pull = Xml.newPullParser();
		 try { 
			 pull.setInput(xmlInStream,"utf-8");
			 int type = pull.getEventType();
			 
			 // Only START_TAG events are handled, and nextText reads the element's text. Tags not
			 // listed are skipped, and a repeated tag overwrites the earlier value.
			 while(type != XmlPullParser.END_DOCUMENT){
				 switch(type)
				 {
				 case XmlPullParser.START_TAG:
					 if("message".equals(pull.getName())){
						// The id attribute of message becomes messageID, which every database
						// update later uses as the siID key.
						setMessageID(pull.getAttributeValue(null, "id"));
					 } else if("body".equals(pull.getName())){
						setBody(pull.nextText());
					 }else if("uhead".equals(pull.getName())){
						setUhead(pull.nextText());
					 }else if("name".equals(pull.getName())){
						setName(pull.nextText());
					 }else if("image".equals(pull.getName())){
						setImage(pull.nextText());
					 }else if("local_image_path".equals(pull.getName())){
						setLocal_image_path(pull.nextText());
					 }else if("username".equals(pull.getName())){
						setUsername(pull.nextText());
					 }
					 
					 break;
				 }
				 type = pull.next();			 	 
			 }
		}catch (Exception e) {
			e.printStackTrace();
		}	
	 }
	// 构造消息的包
	 @Override
	 public void createPacket(){
		// The JID is yUID + "@" + the "ip_39" preference + "/Android", e.g. "7", "host" gives
		// "7@host/Android".
		String strServerIP = SharedPreferencesUtil.getPrefString(context, "ip_39", "",  "ipconfig");
		String XMPPID = new StringBuilder(String.valueOf(yUID)).append("@").append(strServerIP).append("/Android").toString(); 
			
		msg = new Message(XMPPID, Message.Type.chat);
		DefaultPacketExtension DeExtension = new DefaultPacketExtension("MyExtension", null);
		
		DeExtension.setValue("name", SharedPreferencesUtil.getPrefString(context,"uname", "",  "userinfo"));
		DeExtension.setValue("username", SharedPreferencesUtil.getPrefString(context, "username", "", "personal"));
		DeExtension.setValue("uhead", SharedPreferencesUtil.getPrefString(context, "headSmall", "", "personal"));
		// image and local_image_path come from this entity, while name, username and uhead are
		// read from preferences.
		DeExtension.setValue("image", image);
		DeExtension.setValue("local_image_path", local_image_path);
		msg.setBody(body);
		try {
			msg.addExtension(DeExtension);
			L.d("图片消息：" + msg.toString());
		} catch (Exception e) {
			L.d("err="+e.getMessage());
		}
	 } 
	 
	 @Override
	 public Message getPacket(){
		 return msg;
	 }

	@Override
	public int getMessageCategory() {
		// Every image message reports the constant category 5.
		return 5;
	}
	
	@SuppressLint("HandlerLeak")
	private class ImgHandler extends Handler{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			L.i("msg", msg.toString());
			// The posted message payload is ignored; the result is read from getJsonDownloadReturn
			// instead.
			JsonObject jsReturn=mt.getJsonDownloadReturn().getAsJsonObject();
			if(jsReturn.get("state").getAsString().equals("200"))
		    {
			   // On state "200", the first entry's filesrc is appended to the "URL" preference and
			   // downloaded; any other state does nothing.
			   JsonObject imginfo=jsReturn.get("body").getAsJsonArray().get(0).getAsJsonObject();
			   String big = imginfo.get("filesrc").getAsString();
			   String server = SharedPreferencesUtil.getPrefString(MainApplication.getInstance(), "URL", "", "ipconfig");
			   imageDownload(server+big);
		    }
		}
	}
}
