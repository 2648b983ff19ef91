/*
 * Handles a voice message that also carries a question. Parsing and packet building match
 * EntityMsgVoice, with question_id, question_content and question_uid added in both directions. As
 * in EntityMsgTextQuestion, a username already set on the entity is sent instead of the stored
 * one. The recipient address includes the "/Android" resource, and createPacket must run before
 * getPacket.
 */
package entity;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.xmlpull.v1.XmlPullParser;

import utils.SharedPreferencesUtil;

/**
 * 语音问题消息
 */
public class EntityMsgVoiceQuestion extends EntityMsg {

	/**
	 * Null until createPacket runs.
	 */
	Message msg;
	/**
	 * Text of the <voice> element, stored and sent back unchanged.
	 */
	protected String voice;
	// 本地路径
	protected String local_voice_path;

	public String getLocal_voice_path() {
		return local_voice_path;
	}

	public void setLocal_voice_path(String local_voice_path) {
		this.local_voice_path = local_voice_path;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	@Override
	public void createPacket() {

		String strServerIP = SharedPreferencesUtil.getPrefString(context, "ip_39", "", "ipconfig");
		// E.g. yUID "42" with stored host "chat" gives "42@chat/Android".
		String XMPPID = yUID + "@" + strServerIP + "/Android";

		msg = new Message(XMPPID, Message.Type.chat);

		DefaultPacketExtension DeExtension = new DefaultPacketExtension("MyExtension", null);

		DeExtension.setValue("name", SharedPreferencesUtil.getPrefString(context, "uname", "", "userinfo"));
		// The stored username is used only when none is set on the entity; name and uhead always
		// come from preferences.
		if(getUsername()==null){
		DeExtension.setValue("username", SharedPreferencesUtil.getPrefString(context, "username", "", "personal"));}
		else {
			DeExtension.setValue("username", getUsername());
		}
		DeExtension.setValue("uhead", SharedPreferencesUtil.getPrefString(context, "headSmall", "", "personal"));
		// An int field never set sends "0".
		DeExtension.setValue("voice_length", String.valueOf(voice_length));
		DeExtension.setValue("voice", voice);
		DeExtension.setValue("local_voice_path", local_voice_path);
		// Question values come from the inherited getters, filled by setAllMessage or by callers.
		DeExtension.setValue("question_id", getQuestion_id());
		DeExtension.setValue("question_content", getQuestion_Content());
		DeExtension.setValue("question_uid", getQuestion_uid());

		msg.setBody(body);
		msg.addExtension(DeExtension);

	}

	@Override
	public Message getPacket() {
		return msg;
	}

	public int getVoice_length() {
		return voice_length;
	}

	public void setVoice_length(int voice_length) {
		this.voice_length = voice_length;
	}

	/** 语音长度 */
	protected int voice_length;

	@Override
	public int getMessageCategory() {
		// Fixed category code 11.
		return 11;
	}

	@Override
	public void setAllMessage(String allMessage) {
		this.allMessage = allMessage;
		InputStream xmlInStream = new ByteArrayInputStream(allMessage.getBytes());
		XmlPullParser pull = Xml.newPullParser();

		try {
			pull.setInput(xmlInStream, "utf-8");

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
					} else if ("voice".equals(pull.getName())) {
						String voice = pull.nextText();
						this.setVoice(voice);
					} else if ("local_voice_path".equals(pull.getName())) {
						this.setLocal_voice_path(pull.nextText());
					} else if ("username".equals(pull.getName())) {
						setUsername(pull.nextText());
					} else if ("voice_length".equals(pull.getName())) {
						// Empty or non-numeric text throws NumberFormatException, which ends
						// parsing through the catch below.
						setVoice_length(Integer.valueOf(pull.nextText()));
					} else if ("question_id".equals(pull.getName())) {
						setQuestion_id(pull.nextText());
					}
					// This check runs on every start tag after the chain above. When that chain
					// has already read an element with nextText, the parser sits on that element's
					// end tag, whose name is neither of these, so no value is read twice.
					if ("question_content".equals(pull.getName())) {
						setQuestion_Content(pull.nextText());
					} else if ("question_uid".equals(pull.getName())) {
						setQuestion_uid(pull.nextText());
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

}
