/*
 * One step of a frame animation on GestureImageView; update returns whether to continue.
 */
package chat;

public interface Animation {
    boolean update(GestureImageView view, long duration);
}
