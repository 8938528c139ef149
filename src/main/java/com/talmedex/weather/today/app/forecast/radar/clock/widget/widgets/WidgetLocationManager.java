/*
 * Keeps each widget's chosen place in step with the saved address list. loadAddress clamps the
 * stored index into the list and saves it back, while nextAddress and previousAddress step the
 * index forward or back with wraparound and then redraw every widget. The index is persisted per
 * widget id through WidgetStateStore, together with an id built from the place's latitude and
 * longitude. fetchWeather reads stored weather for such an id.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets;

import android.content.Context;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetLocationManager {
    /**
     * Looks up stored weather for an address id built by WeatherUtils.buildAddressId. The provider
     * calls it from a background task, and a null result makes the caller show placeholders and
     * request a load.
     */
    public WeatherEntity fetchWeather(Context context, String addressId) {
        return ApplicationModules.getInstants().getWeatherData(context, addressId);
    }

    /**
     * Clamps position into the list, so the -1 returned when no position is stored becomes 0, and
     * a position of 5 with three places becomes 2. The clamped index is saved back with the
     * place's id, so the stored and shown place agree even after the list has shrunk.
     */
    public Address loadAddress(Context context, int position, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (!addressList.isEmpty()) {
            if (position < 0)
                position = 0;

            if (position >= addressList.size()) {
                position = addressList.size() - 1;
            }

            Address address = addressList.get(position);
            WidgetStateStore.saveWidgetAddress(context, appWidgetId,
                    WeatherUtils.buildAddressId(
                            address.getGeometry().getLocation().getLat(),
                            address.getGeometry().getLocation().getLng()), position);
            return address;
        }
        // With no saved places, the widget's entry is reset to an empty id and index 0, and null
        // tells the caller to draw the empty layout.
        WidgetStateStore.saveWidgetAddress(context, appWidgetId, "", 0);
        return null;
    }

    public void nextAddress(Context context, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int position = WidgetStateStore.getWidgetAddressPosition(context, appWidgetId);
        DebugLog.logd("[" + appWidgetId + "]: " + position);
        if (!addressList.isEmpty()) {
            // Stepping past the last index wraps to the first: with three places, index 2 goes to
            // 0 and index 0 goes to 1.
            if (position >= addressList.size() - 1) {
                Address address = addressList.get(0);
                WidgetStateStore.saveWidgetAddress(context, appWidgetId,
                        WeatherUtils.buildAddressId(
                                address.getGeometry().getLocation().getLat(),
                                address.getGeometry().getLocation().getLng()), 0);
            } else {
                position = position + 1;
                Address address = addressList.get(position);
                WidgetStateStore.saveWidgetAddress(context, appWidgetId,
                        WeatherUtils.buildAddressId(
                                address.getGeometry().getLocation().getLat(),
                                address.getGeometry().getLocation().getLng()), position);
            }
        }
        // Redraws every widget, even when the list is empty, so the change shows at once.
        WeatherUtils.refreshWidgets(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetStateStore.getWidgetAddressPosition(context, appWidgetId));
    }

    public void previousAddress(Context context, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int position = WidgetStateStore.getWidgetAddressPosition(context, appWidgetId);
        DebugLog.logd("[" + appWidgetId + "]: " + position);
        if (!addressList.isEmpty()) {
            // Index 0, or an index left beyond the list after it shrank, wraps to the last place:
            // with three places, 0 or 7 go to 2, and 2 goes to 1.
            if (position <= 0 || position > addressList.size() - 1) {
                Address address = addressList.get(addressList.size() - 1);
                WidgetStateStore.saveWidgetAddress(context, appWidgetId,
                        WeatherUtils.buildAddressId(
                                address.getGeometry().getLocation().getLat(),
                                address.getGeometry().getLocation().getLng()), addressList.size() - 1);
            } else {
                position = position - 1;
                Address address = addressList.get(position);
                WidgetStateStore.saveWidgetAddress(context, appWidgetId,
                        WeatherUtils.buildAddressId(
                                address.getGeometry().getLocation().getLat(),
                                address.getGeometry().getLocation().getLng()), position);
            }
        }
        WeatherUtils.refreshWidgets(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetStateStore.getWidgetAddressPosition(context, appWidgetId));
    }

}
