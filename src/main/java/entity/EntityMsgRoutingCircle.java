/*
 * Parses and builds the same kind of message as EntityMsgRouting and adds a circle id taken from
 * <blogid> elements. After a <Routing> start tag, setAllMessage steps into that element itself. It
 * keeps the routing flag only if <Routing> has content. When the first event inside is a
 * <MyExtension> tag, it reads that tag's first child into a routing field or circle_id.
 * createPacket must run before getPacket, which returns the built Message.
 */
package entity;

import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.xmlpull.v1.XmlPullParser;

import utils.L;
import utils.MyTools;
import utils.SharedPreferencesUtil;

public class EntityMsgRoutingCircle extends EntityMsg {

	/**
	 * Null until createPacket runs.
	 */
	Message msg;
	// 分享类型
	private String routing_type;
	// 分享源hi_id
	private String routing_from;
	// 源人名字
	private String routing_name;
	// 源人username
	private String routin_username;
	// 源人头像
	private String routing_uhead;
	// 源人guid
	private String routing_guid;

	public String getCircle_id() {
		return circle_id;
	}

	public void setCircle_id(String circle_id) {
		this.circle_id = circle_id;
	}

	/**
	 * Set from any <blogid>, whether read right after <MyExtension> inside <Routing> or found by
	 * the outer loop; the last one read wins.
	 */
	private String circle_id;

	public String getRouting_guid() {
		return routing_guid;
	}

	public void setRouting_guid(String routing_guid) {
		this.routing_guid = routing_guid;
	}

	public String getRouting_gname() {
		return routing_gname;
	}

	public void setRouting_gname(String routing_gname) {
		this.routing_gname = routing_gname;
	}

	// 源人guid name
	private String routing_gname;

	public void setRouting_name(String routing_name) {
		this.routing_name = routing_name;
	}

	public void setRoutin_username(String routin_username) {
		this.routin_username = routin_username;
	}

	public void setRouting_uhead(String routing_uhead

	) {
		this.routing_uhead = routing_uhead;
	}

	public void setRouting_type(String routing_type) {
		this.routing_type = routing_type;
	}

	public void setRouting_from(String routing_from) {
		this.routing_from = routing_from;
	}

	public String getRouting_type() {
		return routing_type;
	}

	public String getRouting_from() {
		return routing_from;
	}

	public String getRouting_name() {
		return routing_name;
	}

	public String getRouting_username() {
		return routin_username;
	}

	public String getRouting_uhead() {
		return routing_uhead;
	}

	@Override
	public void setAllMessage(String allMessage) {
		String str_from;
		// Stored before parsing, so the raw XML survives a parse error.
		this.allMessage = allMessage;
		InputStream xmlInStream = new ByteArrayInputStream(allMessage.getBytes());
		XmlPullParser pull = Xml.newPullParser();

		try {
			pull.setInput(xmlInStream, "utf-8");
			// 得到触发事件
			int type = pull.getEventType();
			// Selects the routing fields for name, username and uhead while inside <Routing>.
			boolean b_routing = false;
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if ("message".equals(pull.getName())) {
						this.setMessageID(pull.getAttributeValue(null, "id"));
					} else if ("body".equals(pull.getName())) {
						setBody(pull.nextText());
					} else if ("uhead".equals(pull.getName())) {
						if (b_routing) {
							this.setRouting_uhead(pull.nextText());
						} else {
							this.setUhead(pull.nextText());
						}
					} else if ("name".equals(pull.getName())) {
						if (b_routing) {
							this.setRouting_name(pull.nextText());
						} else {
							this.setName(pull.nextText());
						}
					} else if ("username".equals(pull.getName())) {
						if (b_routing) {
							this.setRoutin_username(pull.nextText());
						} else {
							this.setUsername(pull.nextText());
						}
					} else if ("Routing".equals(pull.getName())) {
						b_routing = true;
						this.setRouting_type(pull.getAttributeValue(null, "type"));
						str_from = pull.getAttributeValue(null, "from");
						String str_from_id;
						str_from_id = MyTools.getMessageHiid(str_from);
						this.setRouting_from(str_from_id);
						// Moves to the first event inside <Routing>. For an empty <Routing/> that
						// is its END_TAG, so the flag is cleared here, because the outer
						// pull.next() steps past that end tag and the END_TAG case below never
						// sees it.
						pull.next();
						b_routing = pull.getEventType() != XmlPullParser.END_TAG;
						// Matches only when <MyExtension> directly follows the <Routing> tag.
						// Whitespace in between gives a text event, whose getName is null, so the
						// children are left to the outer loop.
						if (TextUtils.equals("MyExtension", pull.getName())) {

							// Only the first child of MyExtension is checked here; a blogid
							// elsewhere is picked up by the outer loop. Later name, username and uhead
							// children still reach the routing fields through the outer loop
							// because b_routing is set.
							pull.next();
							// Each nextText leaves the parser on the child's end tag, and the
							// outer loop continues from there.
							if (TextUtils.equals("name", pull.getName())) {// 发送源的名字
								setRouting_name(pull.nextText());

							} else if (TextUtils.equals("username", pull.getName())) {// 发送源的username
								setRoutin_username(pull.nextText());

							} else if (TextUtils.equals("uhead", pull.getName())) {// 发送源的头像
								setRouting_uhead(pull.nextText());
							} else if ("blogid".equals(pull.getName())) {// 圈子id
								setCircle_id(pull.nextText());
							}

						}

					} else if ("guid".equals(pull.getName())) {
						// Stored whatever the routing flag says.
						setRouting_guid(pull.nextText());

					} else if ("gname".equals(pull.getName())) {
						setRouting_gname(pull.nextText());
					} else if ("blogid".equals(pull.getName())) {
						// Catches <blogid> anywhere else in the document.
						setCircle_id(pull.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					// 如果遇到了结束标签
					if ("Routing".equals(pull.getName())) {
						// Later name, username and uhead return to the message's own fields.
						b_routing = false;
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
	public Message getPacket() {
		return msg;
	}

	@Override
	public int getMessageCategory() {
		// Same code 6 as EntityMsgRouting, so the category alone does not tell the two apart.
		return 6;
	}

	@Override
	public void createPacket() {

		// E.g. yUID "42" with stored host "chat" gives recipient "42@chat".
		String strServerIP = SharedPreferencesUtil.getPrefString(context, "ip_39", "", "ipconfig");
		String XMPPID = yUID + "@" + strServerIP;
		L.i("xmpp=" + XMPPID);
		msg = new Message(XMPPID, Message.Type.chat);
		String domain = mUID + "@" + strServerIP + "/Android";

		// circle_id and the routing fields are not written; only the local user's name, username
		// and uhead from preferences go out.
		DefaultPacketExtension DeExtension = new DefaultPacketExtension("MyExtension", null);
		DeExtension.setValue("name", SharedPreferencesUtil.getPrefString(context, "uname", "", "userinfo"));
		DeExtension.setValue("username", SharedPreferencesUtil.getPrefString(context, "username", "", "personal"));
		DeExtension.setValue("uhead", SharedPreferencesUtil.getPrefString(context, "headSmall", "", "personal"));

		msg.setBody(body);
		msg.addExtension(DeExtension);
	}
}
