package testsupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/**
 * The other side of a chat: a plain Smack client logged in to Prosody as a registered user (the
 * app's resource "Android"), which answers delivery receipts as the app does and keeps what it
 * receives.
 */
public final class Peer implements AutoCloseable {
	public final Stands.User user;
	/** The messages received, oldest first. */
	public final List<Message> inbox = new CopyOnWriteArrayList<>();
	/** The head photo's path as the backend gives it at login. */
	public final String head;
	private final XMPPTCPConnection conn;

	public Peer(Stands.User user) throws Exception {
		this.user = user;
		head = Stands.login(user.phone, user.pwd).getAsJsonObject("body").get("headSmall").getAsString();
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "127.0.0.1");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		conn = new XMPPTCPConnection(config);
		conn.addPacketListener(packet -> inbox.add((Message) packet), new PacketTypeFilter(Message.class));
		conn.connect();
		DeliveryReceiptManager.getInstanceFor(conn).enableAutoReceipts();
		conn.login(user.uid, user.pwd, "Android");
	}

	/** Whether Prosody takes the user's password (false when it refuses it). */
	public static boolean logsIn(String uid, String pwd) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "127.0.0.1");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		XMPPTCPConnection conn = new XMPPTCPConnection(config);
		try {
			conn.connect();
			conn.login(uid, pwd, "probe");
			return true;
		} catch (SASLErrorException refused) {
			return false;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Sends a chat message to a user as the app writes one: body, and MyExtension with this
	 * user's name, nickname and head, plus the given children (voice, image, gif, …).
	 */
	public Message send(Stands.User to, String body, Map<String, String> extra) throws Exception {
		Message msg = new Message(to.uid + "@127.0.0.1", Message.Type.chat);
		msg.setBody(body);
		DefaultPacketExtension ext = new DefaultPacketExtension("MyExtension", null);
		ext.setValue("name", user.phone);
		ext.setValue("username", user.name);
		ext.setValue("uhead", head);
		for (Map.Entry<String, String> e : extra.entrySet()) {
			ext.setValue(e.getKey(), e.getValue());
		}
		msg.addExtension(ext);
		DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
		conn.sendPacket(msg);
		return msg;
	}

	/**
	 * The MyExtension children of a message of a question's chat, as the app writes them: the
	 * question's id, its text and its asker.
	 */
	public static Map<String, String> question(String qtid, String content, String askerUid) {
		Map<String, String> fields = new HashMap<>();
		fields.put("question_id", qtid);
		fields.put("question_content", content);
		fields.put("question_uid", askerUid);
		return fields;
	}

	/** The first received message with a body that matches, or null. */
	public Message received(Predicate<Message> match) {
		for (Message m : inbox) {
			if (m.getBody() != null && match.test(m)) {
				return m;
			}
		}
		return null;
	}

	@Override
	public void close() {
		try {
			conn.disconnect();
		} catch (Exception e) {
			// already gone
		}
	}
}
