/*
 * Presenter for the radar screen, made with the address name and coordinates taken from the
 * intent. start first builds unit settings: F or C from WeatherUtils, plus the saved wind speed
 * unit with Kmh as the default. It sends those to the attached view, then pushes the address. The
 * view must be attached before start, or both pushes are skipped.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar;

import android.content.Context;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.base.BasePresenter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.AppSettings;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.WindSpeed;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {
    private Context context;

    private AppSettings settings;
    private String address = "";
    private double lat = 0,
            lng = 0;
    private int retryCount = 0;

    private String temperatureUnit = "";
    private String windSpeedUnit = "";

    RadarPresenter(Context context, String addressName, Double lat, Double lng) {
        this.context = context;
        this.address = addressName;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * Settings are loaded before the address is pushed, so the view gets onSettingsChanged first.
     */
    void start() {
        loadUnitSettings();
        pushAddressToView();
    }

    /**
     * A null address is skipped; an exception from a missing view is logged and not rethrown.
     */
    private void pushAddressToView() {
        try {
            if (address != null) {
                getView().showAddress(address);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Without an attached view the settings are built but not delivered.
     */
    private void loadUnitSettings() {
        boolean isUnitF = WeatherUtils.isFahrenheit(context);
        if (isUnitF) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        settings = new AppSettings(
                temperatureUnit,
                windSpeedUnit
        );

        if (getView() != null) {
            getView().onSettingsChanged(settings);
        }
    }
}
