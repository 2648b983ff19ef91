/*
 * Callback reporting a connection status change as an int code with a message.
 */
package delegate;

public interface IConnectionStatusCallback {
	void connectionStatusChanged(int arg1, String message);
}
