// Stand-in for the Baidu location SDK (not served by any registry here): the location client.
// It reads Android's own LocationManager (last known location of the GPS, then the network, then
// the passive provider; a Robolectric run sets it through ShadowLocationManager) and delivers the
// fix as a BDLocation to the registered listeners on the main looper. start() and
// requestLocation() each ask for one fix (requests made before it is delivered share it); with a
// scan span of 1000 ms or more a new fix follows every span until stop(). Without a fix (or
// without the location permission) the BDLocation has type TypeCriteriaException.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private boolean fixPending;

    private final Runnable deliverFix = new Runnable() {
        @Override
        public void run() {
            fixPending = false;
            if (!started) return;
            BDLocation location = readLocation();
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
            if (started && !fixPending && option.getScanSpan() >= 1000) {
                fixPending = true;
                mainHandler.postDelayed(this, option.getScanSpan());
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        requestFix();
    }

    public void requestLocation() {
        if (started) requestFix();
    }

    public void stop() {
        started = false;
        fixPending = false;
        mainHandler.removeCallbacks(deliverFix);
    }

    public boolean isStarted() {
        return started;
    }

    private void requestFix() {
        if (fixPending) return;
        fixPending = true;
        mainHandler.post(deliverFix);
    }

    private BDLocation readLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        if (manager != null) {
            for (String provider : PROVIDERS) {
                try {
                    last = manager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    // No location permission: the device gives no fix.
                    return new BDLocation();
                }
                if (last != null) break;
            }
        }
        if (last == null) return new BDLocation();
        int type = LocationManager.GPS_PROVIDER.equals(last.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        int satellites = last.getExtras() != null ? last.getExtras().getInt("satellites", 0) : 0;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(last.getTime()));
        return new BDLocation(type, last.getLatitude(), last.getLongitude(), last.getAccuracy(),
                last.getAltitude(), last.getSpeed(), last.getBearing(), satellites, time);
    }
}
