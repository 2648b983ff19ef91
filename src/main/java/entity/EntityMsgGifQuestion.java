/*
 * GIF-face message tied to a question. It parses and sends the same fields as the plain GIF
 * message, plus question_id, question_content and question_uid, which travel as extra values in
 * the custom extension.
 */
package entity;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.xmlpull.v1.XmlPullParser;

import utils.SharedPreferencesUtil;

public class EntityMsgGifQuestion extends EntityMsg {
	protected String gif;// 表情名字
	Message msg;

	/**
	 * Strips everything from the first dot unless there is no dot or the dot is the last
	 * character; e.g. "laugh.gif" gives "laugh". gif is dereferenced, so it must be set first.
	 */
	public String getGif() {
		int dot = gif.indexOf('.');
		String Name = "";
		if ((dot > -1) && (dot < (gif.length() - 1))) {
			Name = gif.substring(0, dot);
		} else {
			Name = gif;
		}
		return Name;
	}

	public void setGif(String gif) {
		this.gif = gif + ".gif";
	}

	@Override
	public Message getPacket() {
		return msg;
	}

	/**
	 * Returns GIF (4), the same code as the non-question GIF message, not one of the plus-10
	 * question codes.
	 */
	@Override
	public int getMessageCategory() {
		return MESSAGECATEGORY_GIF;
	}

	/**
	 * Same pull loop as the plain GIF parser, extended with the three question tags. Tags not
	 * named are ignored, and an exception stops parsing after printing its trace.
	 */
	@Override
	public void setAllMessage(String allMessage) {
		this.allMessage = allMessage;
		/**
		 * 以下是解析XML 代码
		 * */
		InputStream xmlInStream = new ByteArrayInputStream(
				allMessage.getBytes());
		XmlPullParser pull = Xml.newPullParser();

		try {
			pull.setInput(xmlInStream, "utf-8");
			int eventType = pull.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("message".equals(pull.getName())) {
						setMessageID(pull.getAttributeValue(null, "id"));
					} else if ("body".equals(pull.getName())) {
						setBody(pull.nextText());
					} else if ("uhead".equals(pull.getName())) {
						setUhead(pull.nextText());
					} else if ("name".equals(pull.getName())) {
						setName(pull.nextText());
					} else if ("gif".equals(pull.getName())) {
						gif = pull.nextText();
					} else if ("username".equals(pull.getName())) {
						setUsername(pull.nextText());
					} else if ("question_id".equals(pull.getName())) {
						setQuestion_id(pull.nextText());
					} else if ("question_content".equals(pull.getName())) {
						setQuestion_Content(pull.nextText());
					} else if ("question_uid".equals(pull.getName())) {
						setQuestion_uid(pull.nextText());
					}
					break;
				}// EventType

				eventType = pull.next();
			}// end while
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the recipient as yUID@host/Android with the host read from preferences, so context
	 * and yUID must be set first. The question values are whatever the setters or parsing last
	 * stored.
	 */
	@Override
	public void createPacket() {

		String strServerIP = SharedPreferencesUtil.getPrefString(context,
				"ip_39", "", "ipconfig");
		/** 设置接收用户的XMPPID **/
		String XMPPID = yUID + "@" + strServerIP + "/" + "Android";
		msg = new Message(XMPPID, Message.Type.chat);// 初始化消息
		/** 自定义一条消息 **/
		DefaultPacketExtension DeExtension = new DefaultPacketExtension(
				"MyExtension", null);
		DeExtension.setValue("name", SharedPreferencesUtil.getPrefString(
				context, "uname", "", "userinfo"));
		DeExtension.setValue("username", SharedPreferencesUtil
				.getPrefString(context, "username", "",
						"personal"));
		DeExtension.setValue("uhead", SharedPreferencesUtil.getPrefString(
				context, "headSmall", "", "personal"));
		DeExtension.setValue("gif", gif);
		DeExtension.setValue("question_id", getQuestion_id());
		DeExtension.setValue("question_content", getQuestion_Content());
		DeExtension.setValue("question_uid", getQuestion_uid());
		msg.setBody(body);
		msg.addExtension(DeExtension);
	}

}
