/*
 * Handles a voice chat message. setAllMessage parses the common fields plus voice,
 * local_voice_path and voice_length. createPacket writes those three values, along with sender
 * details from preferences, into the MyExtension element of a chat Message. Unlike the text and
 * routing classes, it addresses the "/Android" resource of the recipient. getPacket returns the
 * Message built by the last createPacket call.
 */
package entity;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.xmlpull.v1.XmlPullParser;

import utils.SharedPreferencesUtil;

public class EntityMsgVoice extends EntityMsg {
	/**
	 * Null until createPacket runs.
	 */
	Message msg;
	/**
	 * Text of the <voice> element, stored as-is and sent back unchanged by createPacket.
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
		DeExtension.setValue("username", SharedPreferencesUtil.getPrefString(context, "username", "", "personal"));
		DeExtension.setValue("uhead", SharedPreferencesUtil.getPrefString(context, "headSmall", "", "personal"));
		// Sent as decimal text; an int field never set sends "0".
		DeExtension.setValue("voice_length", String.valueOf(voice_length));
		DeExtension.setValue("voice", voice);
		DeExtension.setValue("local_voice_path", local_voice_path);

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
		// Fixed category code 1.
		return 1;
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
						// Integer.valueOf throws NumberFormatException on empty or non-numeric
						// text; the catch below then ends parsing, so elements after it are not
						// read.
						setVoice_length(Integer.valueOf(pull.nextText()));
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
