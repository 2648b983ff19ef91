package entity;

/**
 * One stored chat row: the other party's id, the time and the stored message XML.
 */
public class EntityChat {
	private String hi_id;
	private String times;
	private String body;

	public String getHi_id() {
		return hi_id;
	}

	public void setHi_id(String hi_id) {
		this.hi_id = hi_id;
	}

	public String getTimes() {
		return times;
	}

	public void setTimes(String times) {
		this.times = times;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
