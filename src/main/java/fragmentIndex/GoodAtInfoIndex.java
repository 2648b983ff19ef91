package fragmentIndex;

import garbevik.GoodAtInfo;

/**
 * A chosen tag (id, name, ticked), passed between the tag screens in intents.
 */
public class GoodAtInfoIndex extends GoodAtInfo {
	private static final long serialVersionUID = 1L;
	private boolean checked;

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
