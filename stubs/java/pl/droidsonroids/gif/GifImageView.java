// Stand-in for the android-gif-drawable library's GifImageView, written from this app's calls.
package pl.droidsonroids.gif;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/** An ImageView whose android:src, when it names a GIF resource, is shown as a GifDrawable. */
public class GifImageView extends ImageView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        useGifSource(attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        useGifSource(attrs);
    }

    private void useGifSource(AttributeSet attrs) {
        int id = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (id == 0) return;
        try {
            setImageDrawable(new GifDrawable(getResources(), id));
        } catch (IOException | Resources.NotFoundException notAGif) {
            // Not a GIF (or not a file resource): keep what ImageView itself made of android:src.
        }
    }
}
