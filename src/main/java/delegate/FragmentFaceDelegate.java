/*
 * Callback for receiving a chosen face as styled text, or deleting one.
 */
package delegate;

import android.text.SpannableString;

public interface FragmentFaceDelegate {
	void ReceiveFaceEvent(SpannableString Faces);
	void DeleteFaceEvent();
}
