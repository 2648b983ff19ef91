/*
 * Callback that receives the tag of a GIF face to send.
 */
package delegate;

public interface FragmentGifDelegate {

	void SendGifFaceToYou(String gifTag);
}
