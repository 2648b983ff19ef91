// Stand-in for the Baidu location SDK's BDLocationListener, written from this app's calls.
package com.baidu.location;

/** Receives the fixes a LocationClient delivers, on the main thread. */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
