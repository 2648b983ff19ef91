// Stand-in for the Android-PullToRefresh library's PullToRefreshListView, written from this app's calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/** A pull-to-refresh container around a ListView built from the same XML attributes. */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    // No initializers: createRefreshableView runs from the super constructor.
    private OnLastItemVisibleListener lastItemListener;
    private boolean lastItemShown;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context, attrs);
        // Like the library, the list's first row is its (here empty) loading header, which is not
        // selectable: the app's own rows and headers count from position 1.
        list.addHeaderView(new FrameLayout(context), null, false);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Scrolled away from the top and the last row has come into view.
                boolean shown = total > 0 && first > 0 && first + visible >= total;
                if (shown && !lastItemShown && lastItemListener != null) {
                    lastItemListener.onLastItemVisible();
                }
                lastItemShown = shown;
            }
        });
        return list;
    }

    @Override
    protected boolean isReadyForPullStart() {
        return !getRefreshableView().canScrollList(-1);
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return !getRefreshableView().canScrollList(1);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        getRefreshableView().setOnItemLongClickListener(listener);
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        lastItemListener = listener;
    }

    /** Adds a header row to the inner ListView (this app's addition to the library). */
    public void xxxAddHeadView(View v, Object data, boolean isSelectable) {
        getRefreshableView().addHeaderView(v, data, isSelectable);
    }

    /** Adds a selectable header row to the inner ListView (this app's addition to the library). */
    public void xxxAddHeadView(View v) {
        getRefreshableView().addHeaderView(v);
    }
}
