/*
 * Deprecated holder for one chat message. Most string getters return an empty string instead of
 * null; the message ID, full message and youUID getters can return null. The message kind is
 * derived from which content fields are filled.
 */
package entity;

/**
 * 聊天消息类型
 * */
@Deprecated
public class EntityMessage {
	/**
	 * Category codes returned by getMessageCategory; VIDEO (3) is defined but that method never
	 * yields it.
	 */
	public static final int MESSAGECATEGORY_VOICE = 1;// 语音消息
	public static final int MESSAGECATEGORY_TEXT = 2;// 文字消息
	public static final int MESSAGECATEGORY_GIF = 4;// 表情消息
	public static final int MESSAGECATEGORY_VIDEO = 3;// 视频消息
	private int messageCategory;// 消息类别
	private String body;
	private String name;
	private String uhead;
	private String gif;
	private String local_voice_path;// 本地语音路径
	private String local_image_path;// 本地图片路径
	private String image;// 图片
	private String voice;// 语音
	private String theMessageID;// 消息ID
	private String allMessage;// 完整消息

	public String getBody() {
		return body != null ? body : "";
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getName() {
		return name != null ? name : "";
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUhead() {
		return uhead != null ? uhead : "";
	}

	public void setUhead(String uhead) {
		this.uhead = uhead;
	}

	public String getGif() {
		return gif != null ? gif : "";
	}

	public void setGif(String gif) {
		this.gif = gif;
	}

	public String getLocal_voice_path() {
		return local_voice_path != null ? local_voice_path : "";
	}

	public void setLocal_voice_path(String local_voice_path) {
		this.local_voice_path = local_voice_path;
	}

	public String getLocal_image_path() {
		return local_image_path != null ? local_image_path : "";
	}

	public void setLocal_image_path(String local_image_path) {
		this.local_image_path = local_image_path;
	}

	public String getImage() {
		return image != null ? image : "";
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getVoice() {
		return voice != null ? voice : "";
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public String getTheMessageID() {
		return theMessageID;
	}

	public void setTheMessageID(String theMessageID) {
		this.theMessageID = theMessageID;
	}

	public String getAllMessage() {
		return allMessage;
	}

	public void setAllMessage(String allMessage) {
		this.allMessage = allMessage;
	}

	/**
	 * Checks gif first, then voice, treating whitespace-only values as empty; anything else counts
	 * as text. Example: gif "  " and voice "v1" gives VOICE (1), while any non-blank gif wins over
	 * voice and gives GIF (4). Image fields play no part.
	 */
	public int getMessageCategory() {
		if (gif != null && gif.trim().length() > 0) {
			return MESSAGECATEGORY_GIF;
		} else if (voice != null && voice.trim().length() > 0) {
			return MESSAGECATEGORY_VOICE;
		} else {
			return MESSAGECATEGORY_TEXT;

		}
	}

	public String getYouUID() {
		return youUID;
	}

	public void setYouUID(String youUID) {
		this.youUID = youUID;
	}

	/**
	 * Declared last but used like the other fields; getYouUID returns null when it was never set.
	 */
	private String youUID;
}
