package com.talmedex.weather.today.app.forecast.radar.clock.widget.util;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.FeatureFlags;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds AdMob banners and interstitials. Each one starts loading as soon as it is created.
 * Banners are returned GONE, and making them visible is left to the caller.
 */
public class AdsHelper {

    /**
     * Shared request with no test device. It is used by the builders that ignore test mode.
     */
    public final static AdRequest adRequest = new AdRequest.Builder().build();

    /**
     * Create the medium rectangle admob banner shown on app exit,
     * with the unit id from the medium_banner_exit_app string resource
     *
     * @param context - context, its application context is used
     * @return - admob banner
     */
    public static AdView createExitAppBanner(Context context, AdListener listener) {
        // The unit id is read from the given context, but the view is built with the application
        // context, so the view does not reference the activity.
        final Context appContext = context.getApplicationContext();
        final String adUnitId = context.getString(R.string.medium_banner_exit_app);
        return createMediumRectangleAd(appContext, adUnitId, listener);
    }

    /**
     * Create admob banner
     *
     * @param context     - application context
     * @param adUnitId    - id of admob banner
     * @param listener    - banner event listener
     * @return - admob banner
     */
    public static AdView createMediumRectangleAd(Context context, String adUnitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adUnitId);
        adView.loadAd(adRequest);
        if (listener != null)
            adView.setAdListener(listener);
        adView.setVisibility(View.GONE);
        return adView;
    }

    public static void attachAdView(ViewGroup layout, AdView adView) {
        try {
            // Does nothing when feature three is off or adView is null. A view can have only one
            // parent, so it is detached first, and removeAllViews clears every child of the old
            // parent. Exceptions are swallowed.
            if (FeatureFlags.isFeatureThreeEnabled && adView != null) {
                if (adView.getParent() != null)
                    ((ViewGroup) adView.getParent()).removeAllViews();
                layout.setVisibility(View.VISIBLE);
                layout.removeAllViews();
                layout.addView(adView);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Loads a banner with the given unit id into the layout; it shows once an ad is loaded.
     */
    public static void loadBanner(ViewGroup layout, String adUnitId) {
        final AdView adView = new AdView(layout.getContext());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);
        adView.setVisibility(View.GONE);
        attachAdView(layout, adView);
    }

    /**
     * Create admob banner with the unit id from the banner_ads string resource
     *
     * @param context     - application context
     * @param listener    - banner event listener
     * @return - admob banner
     */
    public static AdView createBannerAd(Context context, AdListener listener) {
        // Always uses the real banner_ads unit and the shared request, even in test mode.
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(context.getResources().getString(R.string.banner_ads));
        adView.setAdListener(listener);
        adView.loadAd(adRequest);
        adView.setVisibility(View.GONE);
        return adView;
    }

    /**
     * Create the gift interstitial ad
     * with the unit id from the interstitial_gift string resource
     *
     * @param context - application context
     * @return - interstitial ad
     */
    public static InterstitialAd createGiftInterstitialAd(Context context) {
        // Always uses the real gift unit and the shared request, even in test mode.
        InterstitialAd interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(context.getResources().getString(R.string.interstitial_gift));
        interstitial.loadAd(adRequest);
        return interstitial;
    }

    /**
     * Create interstitial ad in the start application
     * with the unit id from the interstitial_open_app string resource, or the test id in test mode
     *
     * @param context - application context
     * @return - interstitial ad
     */
    public static InterstitialAd createOpenAppInterstitialAd(Context context, AdListener listener) {
        final String id = context.getString(R.string.interstitial_open_app);
        // When feature four is on, the test unit id replaces the open-app unit id.
        return createInterstitialAd(context, FeatureFlags.isFeatureFourEnabled ? context.getString(R.string.interstitial_test_id) : id, listener);
    }

    public static InterstitialAd createInterstitialAd(Context context, String id, AdListener listener) {
        InterstitialAd interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(id);
        if (listener != null)
            interstitial.setAdListener(listener);
        // A fresh request is built so that test mode can add this device as a test device.
        interstitial.loadAd(buildAdRequest(context));
        return interstitial;
    }

    /**
     * Adds the hashed device id as a test device only when feature four is on.
     */
    public static AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (FeatureFlags.isFeatureFourEnabled) {
            builder.addTestDevice(getHashedDeviceId(context));
        }
        return builder.build();
    }

    /**
     * Uppercase hex MD5 of ANDROID_ID, 32 characters, two digits per byte. Returns an empty string
     * if MD5 is unavailable. Only NoSuchAlgorithmException is caught.
     */
    public static String getHashedDeviceId(Context ctx) {
        try {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(androidId.getBytes());
            byte[] md5Bytes = md5.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < md5Bytes.length; i++) {
                // The 0xff mask turns a negative byte into 0..255. For example, byte -1 gives "ff"
                // rather than "ffffffff". Padding turns 0x0a into "0a".
                String hex = Integer.toHexString(0xff & md5Bytes[i]);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Create admob banner with the unit id from the banner_medium_ad_weather_news string resource,
     * or the test id in test mode
     *
     * @param context     - application context
     * @param listener    - banner event listener
     * @return - admob banner
     */
    public static AdView createWeatherNewsBannerAd(Context context, AdListener listener) {
        String adUnitId = context.getString(R.string.banner_medium_ad_weather_news);
        return createLargeBannerAd(context, FeatureFlags.isFeatureFourEnabled ? context.getString(R.string.banner_test_id) : adUnitId, listener);
    }

    /**
     * Unlike createBannerAd, a null listener is skipped, and the request honors test mode.
     */
    public static AdView createLargeBannerAd(Context context, String adUnitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(adUnitId);
        if (listener != null)
            adView.setAdListener(listener);
        adView.setVisibility(View.GONE);
        adView.loadAd(buildAdRequest(context));
        return adView;
    }

    /**
     * Create admob banner with the unit id from the banner_medium_ad_page string resource,
     * or the test id in test mode
     *
     * @param context     - context, its application context is used
     * @param listener    - banner event listener
     * @return - admob banner
     */
    public static AdView createPageBannerAd(Context context, AdListener listener) {
        String adUnitId = context.getString(R.string.banner_medium_ad_page);
        // The unit id is read from the given context, while the view is built with the application
        // context. When feature four is on, the test banner id is used.
        return createMediumRectangleAd(context.getApplicationContext(), FeatureFlags.isFeatureFourEnabled ? context.getString(R.string.banner_test_id) : adUnitId, listener);
    }


}
