/*
 * Decelerating fling for GestureImageView. Each update turns the current velocity into an offset
 * for the elapsed time, then multiplies the velocity by factor.
 */
package chat;

public class FlingAnimation implements Animation {

    private float factor = 0.95f;
    private float threshold = 10;
    private float velocityX;
    private float velocityY;
    private FlingAnimationListener listener;

    @Override
    public boolean update(GestureImageView view, long duration) {
        // Converts milliseconds to seconds: velocityX 1000 over 16 ms gives an offset of 16 and
        // leaves 950.
        float d = (float) duration / 1000;

        float vX = velocityX * d;
        float vY = velocityY * d;

        velocityX *= factor;
        velocityY *= factor;

        // Continues only while both axes stay above 10, and onComplete fires on the first update
        // that fails this.
        boolean keep = Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold;

        if (listener != null) {
            listener.onMove(vX, vY);
            if (!keep) listener.onComplete();
        }

        return keep;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }
}
