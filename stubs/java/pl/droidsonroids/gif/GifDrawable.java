// Stand-in for the android-gif-drawable library's GifDrawable, written from this app's calls.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

/**
 * An animated GIF decoded by the platform: android.graphics.Movie plays the frames; where Movie
 * cannot decode it, BitmapFactory's first frame is shown still. It plays from creation on.
 */
public class GifDrawable extends Drawable implements Animatable, Runnable {

    private static final long FRAME_DELAY_MS = 33;

    private final Movie movie;        // null when only a still first frame could be decoded
    private final Bitmap firstFrame;  // used when movie is null
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean running;
    private int position;             // ms into the animation while stopped
    private long startUptime;         // uptime at which position 0 played, while running

    /**
     * Decodes the GIF held by a raw resource.
     *
     * @throws Resources.NotFoundException when the id names no resource (e.g. 0)
     * @throws IOException when the resource cannot be read or is not a decodable GIF
     */
    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        byte[] data;
        try (InputStream in = res.openRawResource(id)) {
            data = in.readAllBytes();
        }
        if (data.length < 6 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("Resource 0x" + Integer.toHexString(id) + " is not a GIF");
        }
        Movie m;
        try {
            m = Movie.decodeByteArray(data, 0, data.length);
        } catch (RuntimeException | LinkageError unavailable) {
            m = null;
        }
        movie = m != null && m.width() > 0 && m.height() > 0 ? m : null;
        firstFrame = movie == null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        if (movie == null && firstFrame == null) {
            throw new IOException("GIF resource 0x" + Integer.toHexString(id) + " could not be decoded");
        }
        start();
    }

    private int duration() {
        return movie == null ? 0 : movie.duration();
    }

    private int currentPosition() {
        int d = duration();
        if (!running || d <= 0) return position;
        return (int) ((SystemClock.uptimeMillis() - startUptime) % d);
    }

    /** Moves the animation to the given time in milliseconds (clamped to its length). */
    public void seekTo(int milliseconds) {
        position = Math.max(0, Math.min(milliseconds, duration()));
        startUptime = SystemClock.uptimeMillis() - position;
        invalidateSelf();
    }

    @Override
    public void start() {
        if (running) return;
        running = true;
        startUptime = SystemClock.uptimeMillis() - position;
        invalidateSelf();
    }

    /** Freezes the animation on the frame currently shown. */
    @Override
    public void stop() {
        if (!running) return;
        position = currentPosition();
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** Next frame: redraw. */
    @Override
    public void run() {
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (movie == null) {
            canvas.drawBitmap(firstFrame, null, b, paint);
            return;
        }
        int save = canvas.save();
        canvas.translate(b.left, b.top);
        canvas.scale(b.width() / (float) movie.width(), b.height() / (float) movie.height());
        movie.setTime(currentPosition());
        movie.draw(canvas, 0, 0, paint);
        canvas.restoreToCount(save);
        if (running && duration() > 0) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY_MS);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return movie != null ? movie.width() : firstFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie != null ? movie.height() : firstFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
