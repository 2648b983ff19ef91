/*
 * Callback for FlingAnimation: per-frame movement, then a single completion signal.
 */
package chat;

public interface FlingAnimationListener {
    void onMove(float velocityX, float velocityY);
    void onComplete();
}
