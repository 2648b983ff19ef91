// Stand-in for the Android-PullToRefresh library's PullToRefreshBase, written from this app's calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A vertical container holding a header label, the wrapped view T and a footer label. The labels
 * sit just outside the container's bounds; pulling scrolls the container so one of them shows.
 * Pulling down while T is at its top (or up while T is at its end) by more than the label's
 * height and letting go starts a refresh: the label stays shown with its refreshing text and the
 * listener is told. onRefreshComplete() hides the label again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which ends of the view may be pulled. */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        /** The older name the app also uses for PULL_FROM_START. */
        public static final Mode PULL_DOWN_TO_REFRESH = PULL_FROM_START;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** Told when a refresh starts, with the end that was pulled. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Told when scrolling brings the last item of the list into view. */
    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private static final int RESET = 0, PULLING = 1, RELEASE = 2, REFRESHING = 3;
    /** Finger travel per pixel of header shown. */
    private static final float FRICTION = 2f;

    private final T refreshableView;
    private final Label header, footer;
    private final int labelHeight, touchSlop;
    private boolean built;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private boolean scrollingWhileRefreshing;
    private int state = RESET;
    private boolean dragging, dragFromEnd;
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        labelHeight = Math.round(60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new Label(context, "下拉刷新...");
        footer = new Label(context, "上拉加载更多...");
        refreshableView = createRefreshableView(context, attrs);
        if (attrs != null) {
            // T was built from the same attributes: it keeps padding and list settings, the
            // container keeps id, background and visibility.
            refreshableView.setId(View.NO_ID);
            refreshableView.setBackground(null);
            refreshableView.setVisibility(VISIBLE);
            setPadding(0, 0, 0, 0);
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("ptrMode".equals(attrs.getAttributeName(i))) {
                    mode = parseMode(attrs.getAttributeValue(i), mode);
                }
            }
        }
        LayoutParams top = new LayoutParams(LayoutParams.MATCH_PARENT, labelHeight);
        top.topMargin = -labelHeight;
        super.addView(header, -1, top);
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        LayoutParams bottom = new LayoutParams(LayoutParams.MATCH_PARENT, labelHeight);
        bottom.bottomMargin = -labelHeight;
        super.addView(footer, -1, bottom);
        built = true;
    }

    /** Creates the wrapped view. Called once from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether T shows its very start, so a pull down may begin. */
    protected abstract boolean isReadyForPullStart();

    /** Whether T shows its very end, so a pull up may begin. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode == null ? Mode.PULL_FROM_START : mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    /** When false, T cannot be scrolled while a refresh runs. */
    public void setScrollingWhileRefreshingEnabled(boolean enabled) {
        scrollingWhileRefreshing = enabled;
    }

    /**
     * Accepted for the callers. This stand-in starts pulls only from touch drags, never from a
     * fling's over-scroll, so there is nothing for the flag to switch.
     */
    public void setPullToRefreshOverScrollEnabled(boolean enabled) {
    }

    /** Returns an object that sets the texts of the header (start) and/or the footer (end). */
    public ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        final Label[] targets = includeStart && includeEnd ? new Label[] {header, footer}
                : includeStart ? new Label[] {header}
                : includeEnd ? new Label[] {footer} : new Label[0];
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence label) {
                for (Label l : targets) l.setPullLabel(label);
            }

            @Override
            public void setRefreshingLabel(CharSequence label) {
                for (Label l : targets) l.setRefreshingLabel(label);
            }

            @Override
            public void setReleaseLabel(CharSequence label) {
                for (Label l : targets) l.setReleaseLabel(label);
            }
        };
    }

    /**
     * Shows the refreshing state at the start (or at the end when the mode only allows the end)
     * and tells the listener, as if the user had pulled.
     */
    public void setRefreshing() {
        if (state != REFRESHING) {
            startRefreshing(!mode.allowsStart() && mode.allowsEnd());
        }
    }

    /** Ends a refresh: the label hides and the view returns to idle. */
    public void onRefreshComplete() {
        dragging = false;
        state = RESET;
        header.show(RESET);
        footer.show(RESET);
        scrollTo(0, 0);
    }

    private void startRefreshing(boolean fromEnd) {
        state = REFRESHING;
        (fromEnd ? footer : header).show(REFRESHING);
        scrollTo(0, fromEnd ? labelHeight : -labelHeight);
        if (listener != null) {
            if (fromEnd) listener.onPullUpToRefresh(this);
            else listener.onPullDownToRefresh(this);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!built) {
            super.addView(child, index, params);
        } else if (refreshableView instanceof ViewGroup) {
            // Children declared in XML belong to the wrapped view (e.g. a ScrollView's content).
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            throw new UnsupportedOperationException("Children go to the refreshable view, which takes none");
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (state == REFRESHING) return !scrollingWhileRefreshing;
                return dragging || beginDrag(ev.getY() - downY);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return mode != Mode.DISABLED && listener != null;
            case MotionEvent.ACTION_MOVE:
                if (state == REFRESHING) return !scrollingWhileRefreshing;
                if (!dragging && !beginDrag(ev.getY() - downY)) return false;
                float pulled = (ev.getY() - downY) / FRICTION;
                int distance = Math.max(0, Math.round(dragFromEnd ? -pulled : pulled));
                scrollTo(0, dragFromEnd ? distance : -distance);
                state = distance >= labelHeight ? RELEASE : PULLING;
                (dragFromEnd ? footer : header).show(state);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return state == REFRESHING && !scrollingWhileRefreshing;
                dragging = false;
                if (state == RELEASE && action == MotionEvent.ACTION_UP) startRefreshing(dragFromEnd);
                else onRefreshComplete();
                return true;
            default:
                return dragging;
        }
    }

    /** Starts a pull when the finger has moved past the slop towards an end that may be pulled. */
    private boolean beginDrag(float dy) {
        if (listener == null || !isEnabled()) return false;
        if (dy > touchSlop && mode.allowsStart() && isReadyForPullStart()) {
            dragFromEnd = false;
            downY += touchSlop;
        } else if (dy < -touchSlop && mode.allowsEnd() && isReadyForPullEnd()) {
            dragFromEnd = true;
            downY -= touchSlop;
        } else {
            return false;
        }
        dragging = true;
        return true;
    }

    /** Reads ptrMode given in XML either as a name ("both", "pullFromStart", …) or as flags. */
    private static Mode parseMode(String value, Mode fallback) {
        if (value == null) return fallback;
        String v = value.trim().toLowerCase(Locale.ROOT);
        try {
            switch (Integer.decode(v) & 3) {
                case 1: return Mode.PULL_FROM_START;
                case 2: return Mode.PULL_FROM_END;
                case 3: return Mode.BOTH;
                default: return Mode.DISABLED;
            }
        } catch (NumberFormatException notANumber) {
            if (v.contains("both")) return Mode.BOTH;
            if (v.contains("disabled")) return Mode.DISABLED;
            if (v.contains("start") || v.contains("down") || v.contains("top")) return Mode.PULL_FROM_START;
            if (v.contains("end") || v.contains("up") || v.contains("bottom")) return Mode.PULL_FROM_END;
            return fallback;
        }
    }

    /** The header or footer: one line of text that follows the pull state. */
    private static final class Label extends TextView implements ILoadingLayout {
        private CharSequence pull, release = "放开刷新...", refreshing = "正在载入...";
        private int shown = RESET;

        Label(Context context, CharSequence pull) {
            super(context);
            this.pull = pull;
            setGravity(Gravity.CENTER);
            show(RESET);
        }

        void show(int state) {
            shown = state;
            setText(state == REFRESHING ? refreshing : state == RELEASE ? release : pull);
        }

        @Override
        public void setPullLabel(CharSequence label) {
            pull = label;
            show(shown);
        }

        @Override
        public void setRefreshingLabel(CharSequence label) {
            refreshing = label;
            show(shown);
        }

        @Override
        public void setReleaseLabel(CharSequence label) {
            release = label;
            show(shown);
        }
    }
}
