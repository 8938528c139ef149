/*
 * Holds static state that lasts for the whole process: three Store instances that pass a change on
 * to their registered listeners, plus ad views and flags. A screen registers on the store it cares
 * about. A call to refresh() then runs that store's Notifier on each listener, and each Notifier
 * calls every callback of its listener interface in a fixed order.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.listener.error.WeatherErrorListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.listener.ready.WeatherReadyListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.listener.update.WeatherUpdateListener;

import java.util.ArrayList;

/**
 * State shared by the screens: the three setting stores, the loaded ads and a few constants.
 */
public class AppData {

    /** Temperature unit changed. */
    public static final Store<WeatherUpdateListener> prefsStore = new Store<>(l -> {
        l.onLoadCancel();
        l.onRequestComplete();
        l.onDataUpdated();
    });
    /** Distance unit changed. */
    public static final Store<WeatherErrorListener> resourceStore = new Store<>(l -> {
        l.onLoadStart();
        l.onRequestFailed();
        l.onDataError();
    });
    /** Time format changed, and every minute. */
    public static final Store<WeatherReadyListener> configStore = new Store<>(l -> {
        l.onLoadFinish();
        l.onDataChanged();
        l.onDataReady();
        l.updateTime();
    });

    public static AdView topAd;
    public static AdView bottomAd;
    public static AdView sideAd;
    public static AdView bannerAd;
    public static InterstitialAd interstitialAd;
    public static boolean premiumUnlocked = false;
    public static int counter = 0;
    public static String supportEmail = "support@weather-service.example";
    public static String bannerAdId = "banner-locations";

    public interface Notifier<T> {
        void notify(T listener);
    }

    /** Keeps its listeners and tells each of them on refresh(). */
    public static class Store<T> {
        private final ArrayList<T> listeners = new ArrayList<>();
        private final Notifier<T> notifier;

        /**
         * The constructor is package-private, so stores are only created in this package. Each is
         * given a Notifier that decides which callbacks its listeners receive.
         */
        Store(Notifier<T> notifier) {
            this.notifier = notifier;
        }

        public void addListener(T listener) {
            // Duplicates are detected with equals and ignored, so a listener registered twice is
            // still notified once per refresh.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(T listener) {
            listeners.remove(listener);
        }

        public void refresh() {
            // The loop runs over a copy. A listener that adds or removes listeners while being
            // notified therefore cannot cause a ConcurrentModificationException. A listener added
            // during a refresh is first called on the next refresh.
            for (T listener : new ArrayList<>(listeners)) {
                notifier.notify(listener);
            }
        }
    }
}
