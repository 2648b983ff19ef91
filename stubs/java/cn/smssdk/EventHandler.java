// Stand-in for the Mob SMSSDK's EventHandler, written from this app's calls.
package cn.smssdk;

/** Receives SMSSDK results; override afterEvent. Called on the main thread. */
public class EventHandler {

    /**
     * @param event  one of SMSSDK.EVENT_*
     * @param result SMSSDK.RESULT_COMPLETE, or SMSSDK.RESULT_ERROR with a Throwable as data
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
