// Stand-in for the zcw ToggleButton library's ToggleButton, written from this app's calls.
package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a rounded track with a round knob: the knob sits right on a
 * coloured track when on, left on a grey bordered track when off. A tap flips it and tells the
 * listener; setToggleOn/setToggleOff only set the state (used to show a stored setting).
 * XML may set onColor, offColor, offBorderColor, spotColor (colours) and borderWidth.
 */
public class ToggleButton extends View {

    /** Told with the new state after a tap flipped the switch. */
    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int onColor = 0xff4ebb7f, offColor = 0xffffffff, offBorderColor = 0xffdadbda, spotColor = 0xffffffff;
    private float borderWidth;
    private boolean on;
    private OnToggleChanged listener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        borderWidth = 2 * density;
        setClickable(true);
        if (attrs == null) return;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("onColor".equals(name)) onColor = color(attrs, i, onColor);
            else if ("offColor".equals(name)) offColor = color(attrs, i, offColor);
            else if ("offBorderColor".equals(name)) offBorderColor = color(attrs, i, offBorderColor);
            else if ("spotColor".equals(name)) spotColor = color(attrs, i, spotColor);
            else if ("borderWidth".equals(name)) borderWidth = dimension(attrs.getAttributeValue(i), density, borderWidth);
        }
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    /** Shows the on state without telling the listener. */
    public void setToggleOn() {
        setState(true);
    }

    /** Shows the off state without telling the listener. */
    public void setToggleOff() {
        setState(false);
    }

    private void setState(boolean value) {
        on = value;
        invalidate();
    }

    @Override
    public boolean performClick() {
        setState(!on);
        if (listener != null) listener.onToggle(on);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(50 * density), widthMeasureSpec),
                resolveSize(Math.round(30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) return;
        float left = getPaddingLeft(), top = getPaddingTop(), radius = h / 2;
        rect.set(left, top, left + w, top + h);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(on ? onColor : offBorderColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        float inset = Math.min(borderWidth, radius);
        if (!on) {
            rect.inset(inset, inset);
            paint.setColor(offColor);
            canvas.drawRoundRect(rect, radius - inset, radius - inset, paint);
        }
        float knob = radius - inset;
        float cx = on ? left + w - radius : left + radius;
        paint.setColor(spotColor);
        canvas.drawCircle(cx, top + radius, knob, paint);
        if (!on) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, inset / 2));
            paint.setColor(offBorderColor);
            canvas.drawCircle(cx, top + radius, knob, paint);
        }
    }

    private int color(AttributeSet attrs, int i, int fallback) {
        int res = attrs.getAttributeResourceValue(i, 0);
        try {
            return res != 0 ? getResources().getColor(res, getContext().getTheme())
                    : Color.parseColor(attrs.getAttributeValue(i));
        } catch (RuntimeException unreadable) {
            return fallback;
        }
    }

    /** Parses "2dp", "2.0dip", "3px" or a bare number (taken as dp). */
    private static float dimension(String value, float density, float fallback) {
        if (value == null) return fallback;
        String v = value.trim();
        int end = 0;
        while (end < v.length() && (Character.isDigit(v.charAt(end)) || v.charAt(end) == '.')) end++;
        try {
            float n = Float.parseFloat(v.substring(0, end));
            return v.endsWith("px") ? n : n * density;
        } catch (NumberFormatException unreadable) {
            return fallback;
        }
    }
}
