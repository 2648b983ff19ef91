/*
 * Abstract chat activity that adds the upload endpoint name to the chat-fetching base activity.
 */
package answer.chat;

import android.os.Bundle;

public abstract class BasicActivityChatAnswer extends ActivityGetChatFromNet {
	
	protected final String str_requestNameUpload = "upload.php";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
