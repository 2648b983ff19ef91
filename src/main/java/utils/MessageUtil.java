/*
 * Classifies incoming XMPP packets by searching their XML text, and pulls the message id out of
 * delivery receipts. getMessageType runs its tests in a fixed order and returns the first match,
 * while getReceivedMsgID walks the same XML with a pull parser.
 */
package utils;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jivesoftware.smack.packet.Packet;
import org.xmlpull.v1.XmlPullParser;

public class MessageUtil {
	
	public final static int MESSAGETYPE_MESSAGE = 1;
	public final static int MESSAGETYPE_RECEIVED = 2;
	public final static int MESSAGETYPE_ADMINISTRATOR = 3;//运营消息
	public final static int MESSAGETYPE_GROUP = 4;
	public final static int MESSAGETYPE_QUESTION = 5;
	public static final int MESSAGETYPE_CIRCLE = 6;

	
	/**
	 * 为发送的消息打上标签 消息，已收消息确认，群消息。。。。
	 * 
	 * @param packet
	 * @return 消息类型 -1 不能识别 1 消息 2 已收消息确认 4 群消息 5 问题 6 圈子
	 */
	public static int getMessageType(Packet packet) {
		String xml = packet.toString();

		int messageType = -1;
		
		// Order decides overlaps: a receipt wins over everything, and the two sender checks run
		// before the content checks, so a packet from 10003 that contains <groupchat still counts
		// as a circle message.
		if (xml.contains("<received") && xml.contains("xmlns='urn:xmpp:receipts'")) {
			messageType = MESSAGETYPE_RECEIVED;
		} else if (MyTools.getMessageHiid(packet.getFrom()).equals("10000")) {
			//此消息体的发送者是否为10000 -- 运营后台，按普通消息处理
        	messageType = MESSAGETYPE_MESSAGE;
		}  else if (MyTools.getMessageHiid(packet.getFrom()).equals("10003")) {
			//此消息体的发送者是否为10003 -- 心灵圈
        	messageType = MESSAGETYPE_CIRCLE;
		} else if (xml.contains("<groupchat")) {
			messageType = MESSAGETYPE_GROUP;
		} else if (xml.contains("<question_id")) {
			messageType = MESSAGETYPE_QUESTION;
		} else if (xml.contains("<body>")) {
			messageType = MESSAGETYPE_MESSAGE;//获取聊天消息
		}
		// A packet that matches none of the tests keeps -1.
		return messageType;
	}

	/**
	 * Returns the id attribute of the received element, taking the last one if several appear, or
	 * null when there is none.
	 */
	public static String getReceivedMsgID(Packet packet) {
		String xml = packet.toString();
		InputStream xmlInStream = new ByteArrayInputStream(xml.getBytes());

		String receidveMsgID = null;
		XmlPullParser pull = Xml.newPullParser();
		try {
			pull.setInput(xmlInStream, "utf-8");

			int typeEvent = pull.getEventType();
			while ((typeEvent != XmlPullParser.END_DOCUMENT)) { // 如果还没到xml文件结尾
				switch (typeEvent) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG: // 若为起始标签,读取属性
					if (pull.getName().equals("received")) {
						receidveMsgID = pull.getAttributeValue("", "id");
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}

				typeEvent = pull.next();
			}
			return receidveMsgID;
		} catch (Exception e) {
			// A parse error ends the walk, but any id found before it is still returned.
			e.printStackTrace();
		}
		return receidveMsgID;
	}
}
