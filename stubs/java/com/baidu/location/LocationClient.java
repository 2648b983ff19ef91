// Stand-in for the Baidu location SDK's LocationClient, written from this app's calls.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gets a fix from the platform LocationManager. Each start() delivers one BDLocation to the
 * registered listeners on the main thread: the newest last-known location of the GPS, network
 * and passive providers, or, when none has one, the first update one of them reports.
 */
public class LocationClient {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private LocationListener waiting;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            Location last = lastKnownLocation();
            if (last != null) deliver(last);
            else waitForUpdate();
        }
    };

    public LocationClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
    }

    /** Starts looking for a fix; it is delivered on the main thread. */
    public void start() {
        if (started) return;
        started = true;
        mainHandler.post(locate);
    }

    /** Stops looking; nothing more is delivered until the next start(). */
    public void stop() {
        started = false;
        mainHandler.removeCallbacks(locate);
        stopWaiting();
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private Location lastKnownLocation() {
        LocationManager lm = manager();
        Location best = null;
        if (lm == null) return null;
        for (String provider : PROVIDERS) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException | IllegalArgumentException unavailable) {
                // No permission for, or no such, provider: try the others.
            }
        }
        return best;
    }

    private void waitForUpdate() {
        LocationManager lm = manager();
        if (lm == null || waiting != null) return;
        waiting = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                stopWaiting();
                if (started) deliver(location);
            }
        };
        List<String> known = lm.getAllProviders();
        for (String provider : PROVIDERS) {
            if (!known.contains(provider)) continue;
            try {
                lm.requestLocationUpdates(provider, 0L, 0f, waiting, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException unavailable) {
                // Try the other providers.
            }
        }
    }

    private void stopWaiting() {
        if (waiting == null) return;
        LocationManager lm = manager();
        if (lm != null) lm.removeUpdates(waiting);
        waiting = null;
    }

    private void deliver(Location fix) {
        started = false;
        String province = null, city = null, district = null;
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    province = a.getAdminArea();
                    city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
                    district = a.getSubLocality();
                }
            } catch (IOException | IllegalArgumentException noAnswer) {
                // The address stays unknown.
            }
        }
        BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude(), province, city, district);
        for (BDLocationListener l : listeners) l.onReceiveLocation(location);
    }
}
