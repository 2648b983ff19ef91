/*
 * Handles a plain text chat message. setAllMessage stores the raw XML and pulls the message id,
 * body, name, uhead and username out of it. createPacket builds a Smack chat Message addressed to
 * yUID at the stored host, which getPacket then returns.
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

public class EntityMsgText extends EntityMsg {

	/**
	 * Null until createPacket runs.
	 */
	Message msg;

	@Override
	public Message getPacket() {
		return msg;
	}

	@Override
	public int getMessageCategory() {
		// Fixed category code 2.
		return 2;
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

			// Element names match at any nesting depth; a repeated element overwrites the earlier
			// value, so the last one wins.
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
					}

					break;

				}
				type = pull.next();
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, so fields set earlier stay set.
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

		// Sender details always come from preferences, never from the name, username or uhead
		// parsed into this object.
		DeExtension.setValue("name", SharedPreferencesUtil.getPrefString(context, "uname", "", "userinfo"));
		DeExtension.setValue("username", SharedPreferencesUtil.getPrefString(context, "username", "", "personal"));
		DeExtension.setValue("uhead", SharedPreferencesUtil.getPrefString(context, "headSmall", "", "personal"));

		msg.setBody(body);
		msg.addExtension(DeExtension);
	}
}
