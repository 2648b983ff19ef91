/*
 * A per-frame step for animations of GestureImageViewAnswer, given the elapsed milliseconds; the
 * result says whether to continue.
 */
package answer.chat;

public interface AnimationAnswer {

    boolean update(GestureImageViewAnswer view, long deltaMs);
}
