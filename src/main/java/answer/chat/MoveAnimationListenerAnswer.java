/*
 * Callback that receives the x and y values of a move animation.
 */
package answer.chat;

public interface MoveAnimationListenerAnswer {

    void onMove(float x, float y);
}
