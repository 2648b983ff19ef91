/*
 * Callbacks from FlingAnimationAnswer: an offset on each step, then one completion call.
 */
package answer.chat;

public interface FlingAnimationListenerAnswer {

    void onMove(float x, float y);

    void onComplete();
}
