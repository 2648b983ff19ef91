/*
 * Base chat activity over ActivityBasic that holds the upload request path.
 */
package chat;

import android.os.Bundle;

import basic.ActivityBasic;

public abstract class BasicActivityChat extends ActivityBasic{
	protected final String str_requestNameUpload = "upload.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
