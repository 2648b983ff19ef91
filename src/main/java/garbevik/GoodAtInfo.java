package garbevik;

import java.io.Serializable;

/**
 * A tag or "good at" field: its id and name.
 */
public class GoodAtInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
