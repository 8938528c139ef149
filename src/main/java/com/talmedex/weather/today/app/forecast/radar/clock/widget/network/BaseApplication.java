/*
 * Application subclass that holds the process-wide instance, a lazily created Volley request queue
 * shared by the network classes, and a static flag for whether the main screen is in front. On
 * creation it stores itself as the instance, installs multidex and re-registers the clock receiver
 * through WidgetStateStore. The receiver is removed before it is added, so it is not registered
 * twice. Each of those two steps catches its own exception, so a failure in one does not stop the
 * other.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.network;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.WidgetStateStore;

public class BaseApplication extends MultiDexApplication {


    public static final String TAG = BaseApplication.class.getSimpleName();
    private RequestQueue requestQueue;

    private static BaseApplication instance;

    // True while MainActivity is in front (set in its onResume, cleared in onPause).
    private static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static synchronized BaseApplication getInstance() {

        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    /**
     * Creates the queue on first use from the application context, so all callers share one queue
     * and a tag-based cancelAll reaches every request added here.
     */
    public RequestQueue getRequestQueue() {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to the class name, so every request carries a tag that
        // cancelAll can match.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MultiDex.install(this);
        try {
            WidgetStateStore.unregisterClockReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WidgetStateStore.registerClockReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
