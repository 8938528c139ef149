/*
 * A single static slot that holds one AdView for as long as the process lives.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather;

import com.google.android.gms.ads.AdView;

/**
 * Holds the radar screen's footer banner.
 */
public class BannerAdHolder {
    public static AdView footerAd;
}
