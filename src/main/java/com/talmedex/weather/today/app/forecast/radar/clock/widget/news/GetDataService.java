/*
 * Gets weather for the first saved address and then shows a weather news dialog, with an optional
 * banner ad. onHandleWork reuses stored data when it is recent enough and otherwise starts a
 * network request, with this service as its ResultCallback. Both routes end in onSuccess, which
 * parses the data, sets the address and time, saves it, calls notifyDataUpdated and shows the
 * dialog. The ad loads alongside, so the ad is handed to the dialog by whichever of the two is
 * ready second. The service stops itself on error, when no address exists, or when the dialog is
 * dismissed.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.news;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.MyJobIntentService;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.FeatureFlags;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.RequestType;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.ResultCallback;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.WeatherRequest;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.AdsHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.JsonUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class GetDataService extends MyJobIntentService implements DialogInterface.OnDismissListener, ResultCallback {

    static int jobId = 1048764;
    private Context context;
    private Address address;
    private WeatherEntity weatherEntity;

    private WeatherRequest weatherRequest;
    /**
     * Non-null only while a dialog is open; onDismiss clears it.
     */
    private WeatherNewsDialog newsDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    private AdView adView;

    private void showWeatherNews() {
        DebugLog.loge("showWeatherNews");
        // A dialog that is already showing is kept, so a second onSuccess does not stack another
        // one.
        if (newsDialog != null && newsDialog.isShowing()) {
            return;
        }
        newsDialog = new WeatherNewsDialog();
        newsDialog.show(context, this);
        // adView may still be null or not yet loaded here; onAdLoaded hands it over again once the
        // ad arrives.
        newsDialog.showAds(adView);
    }

    private void loadAds() {
        if (FeatureFlags.isFeatureThreeEnabled && UtilsLib.isNetworkConnect(context)) {
            adView = AdsHelper.createWeatherNewsBannerAd(context, new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        // The dialog may not exist yet if the ad loads before the weather data;
                        // showWeatherNews then passes this same adView when it opens.
                        if (newsDialog != null) {
                            newsDialog.showAds(adView);
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (newsDialog != null) {
                        // Passes 0 as the extra height when no ad is available.
                        newsDialog.adjustBackgroundHeight(0);
                    }
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (newsDialog != null) {
            // Views are unbound and the reference cleared before stopping, so a dismissed dialog
            // is never reused.
            newsDialog.unbindViews();
            newsDialog = null;
        }
        this.stopSelf();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Only the first saved address is used; with none, the service stops without showing
        // anything.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            this.stopSelf();
            return;
        }
        try {
            address = addressList.get(0);
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            // Stored data counts as fresh for 15 × 60 × 1000 = 900,000 ms. Fresh data is turned
            // back into JSON and fed through onSuccess, so both paths share the same parsing and
            // saving; on the main thread, as network answers arrive, since it shows a dialog.
            if (weatherEntity != null && (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) <= 15 * 60 * 1000) {
                // For example, data saved 10 minutes ago (600,000 ms) takes this branch, while
                // data saved 20 minutes ago (1,200,000 ms) goes to the network.
                String json = new Gson().toJson(weatherEntity);
                new Handler(Looper.getMainLooper()).post(() -> onSuccess(RequestType.WEATHER_REQUEST, json, ""));
            } else {
                weatherRequest = new WeatherRequest(RequestType.WEATHER_REQUEST, this);
                // The answer arrives through onSuccess or onError, since this service was given as
                // the callback.
                weatherRequest.getWeatherData(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0L);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.stopSelf();
            return;
        }
        // Reached on both routes but not after an exception, which stops the service before any ad
        // is requested.
        loadAds();
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        // Guards calls that arrive before onCreate has set context.
        if (context == null) {
            return;
        }
        // Other request types and null or empty bodies fall through without showing a dialog or
        // stopping the service.
        if (requestType.equals(RequestType.WEATHER_REQUEST) && response != null && !response.isEmpty()) {
            try {
                // This local weatherEntity hides the field, so the field keeps the value read in
                // onHandleWork.
                WeatherEntity weatherEntity = JsonUtils.fromJson(response, WeatherEntity.class);
                if (weatherEntity != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    // A network answer has no update time yet; stored data keeps its own.
                    if (weatherEntity.getUpdatedTime() == 0) {
                        weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    }
                    if (address != null) {
                        ApplicationModules.getInstants().saveWeatherData(context, ApplicationModules.getAddressId(address), weatherEntity);
                    }
                    // run() is called rather than start(), so notifyDataUpdated executes on the
                    // current thread and finishes before the dialog is shown.
                    new Thread(() -> WeatherUtils.notifyDataUpdated(context)).run();
                }
                // Reached even when parsing returned null, so the dialog still opens; only an
                // exception stops the service instead.
                showWeatherNews();
            } catch (Exception ex) {
                ex.printStackTrace();
                this.stopSelf();
            }
        }
    }

    /**
     * Any error, whatever its code, stops the service without a dialog.
     */
    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        this.stopSelf();
    }
}
