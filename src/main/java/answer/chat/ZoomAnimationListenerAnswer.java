/*
 * Callbacks for a zoom animation: a scale with a point, then completion.
 */
package answer.chat;

public interface ZoomAnimationListenerAnswer {
    
    void onZoom(float scale, float x, float y);

    void onComplete();
}
