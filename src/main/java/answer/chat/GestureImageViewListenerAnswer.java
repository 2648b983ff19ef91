/*
 * Callbacks reporting a gesture image view's position, scale and touch coordinates.
 */
package answer.chat;

public interface GestureImageViewListenerAnswer {

    void onPosition(float x, float y);

    void onScale(float scale);

    void onTouch(float x, float y);
}
