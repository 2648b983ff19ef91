// Stand-in for the Android-PullToRefresh library's ILoadingLayout, written from this app's calls.
package com.handmark.pulltorefresh.library;

/** The texts a pull header or footer shows in its three states. */
public interface ILoadingLayout {

    /** Shown while the user pulls but has not yet pulled far enough to refresh. */
    void setPullLabel(CharSequence label);

    /** Shown while a refresh runs. */
    void setRefreshingLabel(CharSequence label);

    /** Shown once the pull is far enough that letting go starts a refresh. */
    void setReleaseLabel(CharSequence label);
}
