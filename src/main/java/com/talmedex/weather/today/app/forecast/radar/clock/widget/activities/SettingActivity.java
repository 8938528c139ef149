/*
 * Edits five unit choices and writes each to its own preference key, plus a combined Settings
 * object under KEY_SETTINGS. onCreate either forwards straight to MainActivity or builds the form.
 * It starts from KEY_SETTINGS, overlaid by the individual keys, which are the ones other screens
 * read. saveSettings turns the spinner positions back into values, stores them all, and refreshes
 * the AppData stores and the widgets. Then it either finishes or opens MainActivity. openMain
 * copies the widget extra from this activity's own launch intent, so it works on both paths.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.gson.reflect.TypeToken;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.Settings;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.AppData;
import com.utility.UtilsLib;

/**
 * The unit settings. Opened from the drawer (extra "key_resetting_unit") it saves the units and
 * returns. Otherwise it stands in front of MainActivity (start and widget taps): until the units
 * have been chosen once (KEY_REMEMBER) it asks for them, then it goes on to MainActivity, with the
 * tapped widget's place (KEY_LOCATION_WIDGET, KEY_HAS_WIDGET).
 */
public class SettingActivity extends AppCompatActivity {

    private Spinner temperatureSpinner, timeFormatSpinner, windSpeedSpinner, pressureSpinner, precipitationSpinner;
    private Settings settings;
    private boolean resettingUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // False unless the starter sets the extra, which makes a plain launch take the first-run
        // or forwarding path.
        resettingUnit = getIntent().getBooleanExtra("key_resetting_unit", false);
        // Only saveSettings writes "true" here, so any other stored text counts as not yet
        // remembered.
        boolean remembered = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (remembered && !resettingUnit) {
            openMain();
            // Returning right after openMain, which finishes this activity, keeps the form from
            // being built for a screen that is closing.
            return;
        }
        setContentView(R.layout.activity_setting);

        // Null when KEY_SETTINGS was never saved; the Settings defaults are used then.
        settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), this);
        if (settings == null) {
            settings = new Settings();
        }
        // Once remembered, the drawer's toggles may have changed these keys since KEY_SETTINGS.
        if (remembered) {
            settings.isTemperatureF = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
            settings.isTimeFormat12 = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
            settings.isDistanceKm = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", this));
        }
        // The Settings value serves as the default, so an unset int key keeps what KEY_SETTINGS or
        // the constructor gave.
        settings.windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", this, settings.windSpeedUnit);
        settings.pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", this, settings.pressureUnit);
        settings.precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", this, settings.precipitationUnit);

        Toolbar toolbar = findViewById(R.id.toolbar_setting);
        toolbar.setTitle(R.string.settings);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Item positions are the stored codes the pages read (wind 0 km/h, 1 mph, 2 m/s;
        // pressure 0 mmHg, 1 hPa, 2 atm, 3 mbar; precipitation 0 mm, 1 inch).
        long now = System.currentTimeMillis();
        // For the two-choice spinners, position 1 means the alternative unit: Fahrenheit here,
        // 12-hour time below.
        temperatureSpinner = setupSpinner(R.id.sp_temperature, settings.isTemperatureF ? 1 : 0,
                "°" + getString(R.string.C), "°" + getString(R.string.F));
        // Both labels show the current time in each format, for example 14:05 and 02:05 PM.
        timeFormatSpinner = setupSpinner(R.id.sp_time_format, settings.isTimeFormat12 ? 1 : 0,
                UtilsLib.getDateTime(now, "HH:mm"), UtilsLib.getDateTime(now, "hh:mm a"));
        windSpeedSpinner = setupSpinner(R.id.sp_wind_speed, settings.windSpeedUnit,
                getString(R.string.distance_km), getString(R.string.MPH), getString(R.string.distance_mpers));
        pressureSpinner = setupSpinner(R.id.sp_pressure, settings.pressureUnit,
                getString(R.string.mmhg_str), getString(R.string.hpa_str), getString(R.string.atm_str), getString(R.string.mbar_str));
        precipitationSpinner = setupSpinner(R.id.sp_precipitation, settings.precipitationUnit,
                getString(R.string.mm_str), getString(R.string.inch_str));
        findViewById(R.id.btn_done_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
    }

    /**
     * The order of items fixes the codes: item i is stored as i, so the item order must match the
     * codes the pages read.
     */
    private Spinner setupSpinner(int id, int selected, String... items) {
        Spinner spinner = findViewById(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Selected before returning, so each spinner opens on the stored choice.
        spinner.setSelection(selected);
        return spinner;
    }

    private void saveSettings() {
        // Position 1 turns into true, position 0 into false, matching the selection made in
        // onCreate.
        settings.isTemperatureF = temperatureSpinner.getSelectedItemPosition() == 1;
        settings.isTimeFormat12 = timeFormatSpinner.getSelectedItemPosition() == 1;
        settings.windSpeedUnit = windSpeedSpinner.getSelectedItemPosition();
        // The drawer's km/mi toggle shows the wind unit: mph is miles, km/h and m/s are km.
        settings.isDistanceKm = settings.windSpeedUnit != 1;
        settings.pressureUnit = pressureSpinner.getSelectedItemPosition();
        settings.precipitationUnit = precipitationSpinner.getSelectedItemPosition();

        // Strings "true"/"false" for the keys the drawer and pages read with getStringKey.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", Boolean.toString(settings.isTemperatureF), this);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", Boolean.toString(settings.isTimeFormat12), this);
        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", Boolean.toString(settings.isDistanceKm), this);
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", settings.windSpeedUnit, this);
        PreferenceHelper.saveIntSPR("key_pressure_unit", settings.pressureUnit, this);
        PreferenceHelper.saveIntSPR("key_precipitation_unit", settings.precipitationUnit, this);
        // Also saved as one object, so the next opening starts from these values even if an
        // individual key is missing.
        PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", this);
        // From now on the drawer's unit toggles save their changes.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", Boolean.toString(true), this);

        // Open pages, detail screens and the drawer re-read the units; widgets redraw.
        AppData.prefsStore.refresh();
        // The stores are refreshed after all the writes above, so they read the new values.
        AppData.resourceStore.refresh();
        AppData.configStore.refresh();
        WeatherUtils.refreshWidgets(this);

        if (resettingUnit) {
            // Returns to the screen that asked for the change; KEY_REMEMBER and the
            // current-location keys stay as they were.
            finish();
        } else {
            // The first settings: the current location is the first page, and MainActivity then
            // offers the GPS settings once.
            new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
            new PreferenceHelper().saveBooleanSPR("KEY_FIRT_SETTINGS", true, this);
            openMain();
        }
    }

    private void openMain() {
        // Null on a normal launch, which also sets KEY_HAS_WIDGET to false.
        String widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("KEY_LOCATION_WIDGET", widgetLocation);
        intent.putExtra("KEY_HAS_WIDGET", widgetLocation != null);
        startActivity(intent);
        // Finished, so pressing back in MainActivity does not return to this screen.
        finish();
    }
}
