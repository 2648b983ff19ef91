/*
 * Abstract base for chat messages sent and received over XMPP through Smack. It holds the fields
 * common to all kinds plus question data. Each subclass supplies setAllMessage to parse the XML
 * form into those fields, createPacket to build an outgoing Message from them, getPacket to return
 * that Message, and getMessageCategory to report its kind. Received messages come in through
 * setMessageFromChat; outgoing ones need setContext and setyUID before createPacket.
 */
package entity;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;

import services.AsfService;

public abstract class EntityMsg {
	/**
	 * Codes for message kinds; each question code is the plain code plus 10, e.g. VOICE 1 becomes
	 * 11, TEXT 2 becomes 12, IMAGE 5 becomes 15.
	 */
	public static final int MESSAGECATEGORY_VOICE = 1;// 语音消息
	public static final int MESSAGECATEGORY_TEXT = 2;// 文字消息
	public static final int MESSAGECATEGORY_GIF = 4;// 表情消息
	public static final int MESSAGECATEGORY_VIDEO = 3;// 视频消息
	public static final int MESSAGECATEGORY_IMAGE = 5;// 图片消息
	public static final int MESSAGECATEGORY_ROUTING = 6;// 问题传递消息
	public static final int MESSAGECATEGORY_VOICE_QUESTION = 11;// 问题语音消息
	public static final int MESSAGECATEGORY_TEXT_QUESTION = 12;// 问题文字消息
	public static final int MESSAGECATEGORY_IMAGE_QUESTION = 15;// 问答图片消息
	protected UserFriend userFriend;
	/**用户名**/
	protected String name;
	/**对方的用户标识**/
	protected String yUID;
	/**我自己的标示**/
	protected String mUID;
	protected String question_id; //问题ID
	/**时间**/
	protected String datetime;
	/**消息的标识ID**/
	protected String messageID;
	/**消息的内容(带XML)**/
	protected String allMessage;
	/**消息主题**/
	protected String body;
	/**用户头像**/
	protected String uhead;
	/**发送和接收消息的用户名称**/
	protected String username;
	protected AsfService service;
	/**
	 * Subclasses read shared preferences through this context in createPacket, so setContext must
	 * come before that call.
	 */
	protected android.content.Context context;
	public abstract void createPacket();
	public abstract int getMessageCategory();
	public abstract Message getPacket();
	/**
	 * Implementations store the raw XML and parse it; the base getter only returns what was
	 * stored.
	 */
	public abstract void setAllMessage(String allMessage);
	protected String isGroup;
	private String question_Content;// 问题内容
	private String question_uid;// 提问用户ID

	private String isQuestionPush;// 是否已推送

	protected EntityMsg() {

	}

	public String getIsQuestionPush() {
		return isQuestionPush;
	}

	public void setIsQuestionPush(String isQuestionPush) {
		this.isQuestionPush = isQuestionPush;
	}

	public String getQuestion_uid() {
		return question_uid;
	}

	public void setQuestion_uid(String question_uid) {
		this.question_uid = question_uid;
	}

	public String getQuestion_Content() {
		return question_Content;
	}

	public void setQuestion_Content(String question_Content) {
		this.question_Content = question_Content;
	}

	public String getQuestion_id() {
		return question_id;
	}

	public void setQuestion_id(String question_id) {
		this.question_id = question_id;
	}

	public String getIsGroup() {
		return isGroup;
	}

	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}

	public AsfService getService() {
		return service;
	}

	public void setService(AsfService service) {
		this.service = service;
	}

	public String getmUID() {
		return mUID;
	}

	public void setmUID(String mUID) {
		this.mUID = mUID;
	}

	public void setContext(android.content.Context context) {
		this.context = context;
	}

	public void setBody(String body) {
		this.body = body;

	}

	public String getBody() {
		return body;
	}

	public String getAllMessage() {
		return allMessage;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUhead() {
		return uhead;
	}

	public void setUhead(String uhead) {
		this.uhead = uhead;
	}

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public UserFriend getUserFriend() {
		return userFriend;
	}

	public void setUserFriend(UserFriend userFriend) {
		this.userFriend = userFriend;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getyUID() {
		return yUID;
	}

	public void setyUID(String yUID) {
		this.yUID = yUID;
	}

	/**
	 * Fills a message from a stored chat row: hi_id becomes the other user's ID and times becomes
	 * the datetime, then the row's body is parsed as the full XML. The two fields are set before
	 * parsing, and the subclass parsers shown leave them untouched.
	 */
	public void setMessageFromChat(EntityChat chat) {
		String str_XML = chat.getBody();
		setyUID(chat.getHi_id());
		datetime = chat.getTimes();
		setAllMessage(str_XML);
	}

}
