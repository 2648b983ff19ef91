/*
 * GIF-face chat message: parses received XML into the shared fields plus the face name, and builds
 * an outgoing Smack chat Message whose custom extension carries the sender's name, username, head
 * image and face.
 */
package entity;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.xmlpull.v1.XmlPullParser;

import utils.SharedPreferencesUtil;

public class EntityMsgGif extends EntityMsg {

	protected String gif;// 表情名字
	Message msg;

	/**
	 * Returns the face name up to the first dot, unless there is no dot or the dot is the last
	 * character. Example: setGif("smile") stores "smile.gif", and this returns "smile"; "smile."
	 * comes back whole. gif must be set first.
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

	@Override
	public int getMessageCategory() {
		return MESSAGECATEGORY_GIF;
	}

	/**
	 * Only START_TAG events are handled, and unnamed tags are skipped. A parse error is printed
	 * and ends parsing, keeping the fields already read. The gif tag's text is stored without
	 * adding a suffix.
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
	 * Requires context and yUID: the recipient becomes yUID, "@", the host from the ipconfig
	 * preferences, then "/Android". Sender details come from preferences, not from parsed fields.
	 * getPacket returns null until this runs.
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
		msg.setBody(body);
		msg.addExtension(DeExtension);
	}

}
