package entity;

import android.content.ContentValues;

import app.MainApplication;

import db.ChatProvider;

/**
 * Stores a chat message in the local database: question messages (those with a question id)
 * in tb_question, the others in tb_message. Direction 1 is a message I send, 0 one I receive.
 */
public class HiChatMessage {

	public HiChatMessage(EntityMsg msg, int direction) {
		ContentValues values = new ContentValues();
		values.put("hi_id", msg.getyUID());
		values.put("name", direction == 1 ? null : msg.getUsername());
		values.put("uhead", direction == 1 ? null : msg.getUhead());
		values.put("body", msg.getAllMessage());
		values.put("times", msg.getDatetime());
		values.put("state", String.valueOf(direction));
		values.put("read_state", direction == 1 ? "1" : "0");
		values.put("download", direction == 0 && msg.getMessageCategory() % 10 == 1 ? "11" : "0");
		values.put("siID", msg.getMessageID() != null ? msg.getMessageID() : msg.getPacket().getPacketID());
		values.put("sendtimes", "1");
		values.put("received", "0");
		if (msg.getQuestion_id() == null) {
			values.put("isgroup", msg.getIsGroup() != null ? msg.getIsGroup() : "0");
			MainApplication.getInstance().getContentResolver().insert(ChatProvider.CONTENT_URI, values);
		} else {
			values.put("qs_id", msg.getQuestion_id());
			values.put("qs_uid", msg.getQuestion_uid());
			values.put("qs_push", "1".equals(msg.getIsQuestionPush()) ? "1" : "0");
			MainApplication.getInstance().getContentResolver().insert(ChatProvider.CONTENT_URI_QUESTION, values);
		}
	}
}
