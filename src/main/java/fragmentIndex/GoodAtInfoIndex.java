package fragmentIndex;

import java.io.Serializable;

/**
 * A chosen tag (id, name, ticked), passed between the tag screens in intents.
 */
public class GoodAtInfoIndex implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private boolean checked;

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

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
