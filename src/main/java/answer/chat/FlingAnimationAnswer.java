package answer.chat;

/**
 * Decaying fling animation. Each update moves the view by velocity (per second) times the elapsed
 * time, then multiplies both velocities by factor. The listener gets onMove on every step and
 * onComplete on the step that returns false.
 */
public class FlingAnimationAnswer implements AnimationAnswer {

    private float velocityX;
    private float velocityY;
    private float factor = 0.95f;
    private float threshold = 10.0f;
    private FlingAnimationListenerAnswer listener;

    @Override
    public boolean update(GestureImageViewAnswer view, long deltaMs) {
        float deltaSecond = (deltaMs / 1000f);

        // For example, velocityX 1000 and deltaMs 16 give deltaX 16.
        float deltaX = velocityX * deltaSecond;
        float deltaY = velocityY * deltaSecond;

        // The decay is applied per call, not per second: with factor 0.95, a velocity of 1000
        // becomes 950 whatever deltaMs was.
        velocityX = velocityX * factor;
        velocityY = velocityY * factor;
        
        // Running stops as soon as either velocity's magnitude drops to 10 or less.
        boolean running = (Math.abs(velocityX) > threshold) && (Math.abs(velocityY) > threshold);

        if(listener != null) {
            listener.onMove(deltaX, deltaY);
            if(!running) {
                listener.onComplete();
            }
        }
        return running;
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

    public void setListener(FlingAnimationListenerAnswer listener) {
        this.listener = listener;
    }
}
