/*
 * Registers each fragment with the three shared AppData stores in onCreate and removes it in
 * onDestroy, so store callbacks arrive only between those two calls. Network results, Volley
 * errors and store load events all default to empty handlers, so subclasses override only the ones
 * they need. Unit and time-format flags are read as preference strings and parsed as booleans on
 * every call. getContext is redirected to BaseActivity's stored context.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.BaseActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.RequestType;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.ResultCallback;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.AppData;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.FragmentHolder;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.listener.error.WeatherErrorListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.listener.ready.WeatherReadyListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.listener.update.WeatherUpdateListener;

public class BaseWeatherFragment extends Fragment implements Response.ErrorListener, ResultCallback, WeatherUpdateListener, WeatherErrorListener, WeatherReadyListener {
    /**
     * This is read once, when the fragment object is constructed, so it holds whatever
     * MainActivity.getInstance() returned at that moment (null before any main screen exists).
     */
    public MainActivity mainActivity = MainActivity.getInstance();
    private FragmentHolder fragmentHolder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentHolder = new FragmentHolder(this);
        // A subclass that overrides onCreate must call super, or it is never registered and gets
        // no store callbacks.
        AppData.prefsStore.addListener(this);
        AppData.resourceStore.addListener(this);
        AppData.configStore.addListener(this);
    }

    @Override
    public void onDestroy() {
        // Removal mirrors the three adds in onCreate; a subclass onDestroy that skips super leaves
        // this fragment in the stores.
        AppData.prefsStore.removeListener(this);
        AppData.resourceStore.removeListener(this);
        AppData.configStore.removeListener(this);
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        // Returns BaseActivity's stored context, not the fragment's host; HourlyWeatherFragment
        // casts this to AppCompatActivity, so callers rely on it being an activity.
        return BaseActivity.getActivityContext();
    }

    public boolean isTimeFormat12H() {
        String str = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext());
        // parseBoolean is true only for "true" in any case; a missing (null) or other value gives
        // false, so an unset flag means 24-hour time, Celsius and non-km units.
        return Boolean.parseBoolean(str);
    }

    public boolean isFahrenheitTemperature() {
        String str = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext());
        return Boolean.parseBoolean(str);
    }

    public boolean isKmDistance() {
        String str = PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext());
        return Boolean.parseBoolean(str);
    }

    public void showToast(String msg) {
        // The "" + msg concatenation turns a null message into the text "null" instead of
        // throwing.
        Toast.makeText(getContext(), "" + msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(RequestType type, String result, String key) {

    }

    @Override
    public void onError(RequestType type, int code, String message) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onLoadCancel() {

    }

    @Override
    public void onLoadFinish() {

    }
}
