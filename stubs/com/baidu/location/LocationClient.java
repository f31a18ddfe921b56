// Stand-in for the Baidu Location SDK (com.baidu.location), not the real one. The device's location
// service: after start() it reports the location taken from the system properties
// baidu.location.country, .countryCode, .city and .addr (defaults: Beijing, China; a property set
// to "" reports that value as missing) to the registered listeners on the context's main thread, and again
// every auto-notify interval of its option until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Handler handler;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            BDLocation location = readLocation();
            for (BDAbstractLocationListener l : new ArrayList<>(listeners)) {
                l.onReceiveLocation(location);
                if (!started) return;
            }
            if (option.autoNotifyMinTimeInterval > 0) {
                handler.postDelayed(this, option.autoNotifyMinTimeInterval);
            }
        }
    };

    public LocationClient(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) return;
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    private BDLocation readLocation() {
        if (!option.isNeedAddress) {
            // Without the address option the service gives coordinates only, no address parts.
            return new BDLocation(null, null, null, null);
        }
        return new BDLocation(setting("country", "中国"), setting("countryCode", "0"), setting("city", "北京市"),
                setting("addr", "中国北京市东城区东长安街"));
    }

    private static String setting(String name, String def) {
        String v = System.getProperty("baidu.location." + name, def);
        return v.isEmpty() ? null : v;
    }
}
