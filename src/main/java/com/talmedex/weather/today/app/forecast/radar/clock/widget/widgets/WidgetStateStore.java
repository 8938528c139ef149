/*
 * Holds widget state shared by the widget code. A JSON object kept in one preference string maps
 * each widget id to its address id and list position. Static in-memory collections track which
 * widgets are refreshing and which address ids bindWeatherViews should not request again. Readers
 * fall back to an empty string or -1 when an entry is missing or the JSON can't be parsed, and the
 * JSON writers swallow errors. The class also registers, and later unregisters, a runtime receiver
 * for clock ticks and locale changes.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.receiver.ClockReceiver;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStateStore {
    /**
     * Private, and only ever cleared, in clearAll.
     */
    private static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    /**
     * Maps a widget id to the address id it is refreshing; an empty string or no entry means the
     * widget is not refreshing.
     */
    private static Map<Integer, String> widgetAddressIds = new HashMap<Integer, String>();
    /**
     * Public and changed from outside: WidgetProviderTrans reads and removes ids, and nothing in
     * this class adds them.
     */
    public static List<String> pendingAddressIds = new ArrayList<String>();
    private static ClockReceiver clockReceiver;

    public static boolean isRefreshing(int appWidgetId) {
        if (widgetAddressIds.containsKey(appWidgetId)
                && !widgetAddressIds.get(appWidgetId).isEmpty())
            return true;

        return false;
    }

    public static void clearRefreshingFor(String addressId) {
        for (Map.Entry<Integer, String> entry : widgetAddressIds.entrySet()) {
            int appWidgetId = entry.getKey();
            String id = entry.getValue();
            // Only the first widget refreshing this address is reset. Putting a new value for an
            // existing key is not a structural change, so the loop's iterator stays valid.
            if (id.equals(addressId)) {
                widgetAddressIds.put(appWidgetId, "");
                break;
            }
        }
    }

    public static void setRefreshingAddress(int appWidgetId, String addressId) {
        widgetAddressIds.put(appWidgetId, addressId);
    }

    /**
     * The last widget of a kind was removed: drops the persisted entries and refreshing flags of
     * all widgets but those of the other kinds; pendingAddressIds is left unchanged. Errors are
     * ignored.
     */
    public static void clearAll(Context context, Class<?> kind) {
        try {
            String rawData = PreferenceHelper.getWidgetIDUpdateDate(context);
            JSONObject data = new JSONObject(rawData.isEmpty() ? "{}" : rawData);
            JSONObject kept = new JSONObject();
            List<Integer> keptIds = new ArrayList<Integer>();
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            for (Class<?> provider : new Class<?>[]{WidgetProvider.class, KWidgetProvider.class, WidgetProviderTrans.class, NewWidgetProviderTrans.class}) {
                // The kind being disabled contributes no ids, so its entries vanish. For the other
                // kinds, opt gives null for a widget with no entry, and putOpt then skips it.
                for (int id : provider == kind ? new int[0] : manager.getAppWidgetIds(new ComponentName(context, provider))) {
                    kept.putOpt(String.valueOf(id), data.opt(String.valueOf(id)));
                    keptIds.add(id);
                }
            }
            PreferenceHelper.saveWidgetIDUpdateDate(context, kept.toString());
            bitmapCache.clear();
            // Removing keys through keySet drops the refreshing flags of widgets that are gone.
            widgetAddressIds.keySet().retainAll(keptIds);
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites the whole blob with this widget's entry replaced, for example
     * {"12":{"address_id":id,"address_position":1}}. Other widgets' entries are kept, and a parse
     * error means nothing is saved.
     */
    public static void saveWidgetAddress(Context context, int appWidgetId,
                                         String addressId, int position) {
        try {
            String rawData = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (rawData.isEmpty())
                rawData = "{}";
            JSONObject data = new JSONObject(rawData);
            JSONObject widgetIDAddress = new JSONObject();
            widgetIDAddress.put("address_id", addressId);
            widgetIDAddress.put("address_position", position);
            data.put(String.valueOf(appWidgetId), widgetIDAddress);
            PreferenceHelper.saveWidgetIDUpdateDate(context,
                    data.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty string when there is no entry, the blob can't be parsed or the stored id is
     * missing; the failure is logged.
     */
    public static String getWidgetAddressId(Context context, int appWidgetId) {
        String addressId = "";
        try {
            String rawData = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (rawData.isEmpty())
                rawData = "{}";
            JSONObject data = new JSONObject(rawData);
            JSONObject widgetIDAddress = data.getJSONObject(String
                    .valueOf(appWidgetId));
            addressId = widgetIDAddress.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return addressId;
    }

    public static int getWidgetAddressPosition(Context context, int appWidgetId) {
        // -1 marks no stored position. loadAddress clamps it to 0, nextAddress steps it to 0, and
        // previousAddress wraps it to the last place.
        int position = -1;
        try {
            String rawData = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (rawData.isEmpty())
                rawData = "{}";
            JSONObject data = new JSONObject(rawData);
            JSONObject widgetIDAddress = data.getJSONObject(String
                    .valueOf(appWidgetId));
            position = widgetIDAddress.getInt("address_position");
        } catch (Exception e) {
        }
        return position;
    }

    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            // ACTION_TIME_TICK is delivered only to receivers registered at runtime, so this
            // registration can't come from the manifest. Each call registers a new receiver, and
            // the field keeps only the latest one.
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            ClockReceiver receiver = new ClockReceiver();
            context.registerReceiver(receiver, filter);
            clockReceiver = receiver;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            // Only the registered instance can be unregistered
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                // Clearing the field makes a repeated call do nothing.
                clockReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
