/*
 * Handles a text message that carries a question. setAllMessage parses the common fields plus
 * question_id, question_content, question_uid and isquestion_push into inherited fields.
 * createPacket writes the question fields back into the MyExtension element of a chat Message.
 * Unlike EntityMsgText, it sends a username already set on the entity in place of the stored one.
 */
package entity;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.xmlpull.v1.XmlPullParser;

import utils.L;
import utils.SharedPreferencesUtil;

/**
 * 文本问题消息
 */
public class EntityMsgTextQuestion extends EntityMsg {
	/**
	 * Null until createPacket runs, so getPacket must follow it.
	 */
	Message msg;

	@Override
	public Message getPacket() {
		return msg;
	}

	@Override
	public int getMessageCategory() {
		// Fixed category code 12.
		return 12;
	}

	@Override
	public void setAllMessage(String allMessage) {
		this.allMessage = allMessage;
		InputStream xmlInStream = new ByteArrayInputStream(allMessage.getBytes());
		XmlPullParser pull = Xml.newPullParser();

		try {
			pull.setInput(xmlInStream, "utf-8");
			// 得到触发事件
			int type = pull.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if ("message".equals(pull.getName())) {
						this.setMessageID(pull.getAttributeValue(null, "id"));
					} else if ("body".equals(pull.getName())) {
						setBody(pull.nextText());
					} else if ("uhead".equals(pull.getName())) {
						setUhead(pull.nextText());
					} else if ("name".equals(pull.getName())) {
						setName(pull.nextText());
					} else if ("username".equals(pull.getName())) {
						setUsername(pull.nextText());
					} else if ("question_id".equals(pull.getName())) {
						setQuestion_id(pull.nextText());
					} else if ("question_content".equals(pull.getName())) {
						setQuestion_Content(pull.nextText());
					} else if ("question_uid".equals(pull.getName())) {
						setQuestion_uid(pull.nextText());
					} else if ("isquestion_push".equals(pull.getName())) {
						// Kept as raw text; nothing here interprets the value.
						setIsQuestionPush(pull.nextText());
					}

					break;
				}
				type = pull.next();
			}
		} catch (Exception e) {
			// Errors are printed and swallowed; fields set earlier keep their values.
			e.printStackTrace();
		}
	}

	@Override
	public void createPacket() {
		String strServerIP = SharedPreferencesUtil.getPrefString(context, "ip_39", "", "ipconfig");
		String XMPPID = yUID + "@" + strServerIP;
		L.i("xmpp=" + XMPPID);
		msg = new Message(XMPPID, Message.Type.chat);
		String domain = mUID + "@" + strServerIP + "/Android";

		DefaultPacketExtension DeExtension = new DefaultPacketExtension("MyExtension", null);

		DeExtension.setValue("name", SharedPreferencesUtil.getPrefString(context, "uname", "", "userinfo"));
		// A username set on the entity, for example by setAllMessage, takes precedence; the stored
		// username is used only when it is null. name and uhead always come from preferences.
		if (getUsername() == null) {
			DeExtension.setValue("username", SharedPreferencesUtil.getPrefString(context, "username", "", "personal"));
		} else {
			DeExtension.setValue("username", getUsername());
		}
		DeExtension.setValue("uhead", SharedPreferencesUtil.getPrefString(context, "headSmall", "", "personal"));
		DeExtension.setValue("question_id", getQuestion_id());
		DeExtension.setValue("question_content", getQuestion_Content());
		DeExtension.setValue("question_uid", getQuestion_uid());
		// Added only when set, so an unset flag is omitted rather than written.
		if(getIsQuestionPush()!=null){
			DeExtension.setValue("isquestion_push", getIsQuestionPush());
		}
		msg.setBody(body);
		msg.addExtension(DeExtension);
	}
}
