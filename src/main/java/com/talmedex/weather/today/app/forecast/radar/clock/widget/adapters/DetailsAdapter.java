/*
 * Binds a list of DataDay records to ListView rows, one row per day, turning raw values into
 * labeled, unit-converted strings. getView inflates the row layout once per recycled view and
 * keeps its children in a DetailsViewHolder stored as the view's tag, then fills every field on
 * each call. Temperature unit and time zone are fixed at construction. Wind speed, precipitation
 * and pressure units are read from PreferenceHelper on every bind, so a changed preference shows
 * up the next time a row is drawn. The adapter holds the caller's list itself, so later changes to
 * that list show once the list view refreshes.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments.HomeFragment;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataDay;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.TimeFormatter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DetailsAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Caller-owned list that getCount and getItem read directly, so each position maps to the same
     * index in it.
     */
    private ArrayList<DataDay> items;
    private boolean fahrenheit;
    /**
     * Zone identifier passed to WeatherUtils.formatDateTime for the date line; the time line uses
     * the separate numeric timezoneOffset instead.
     */
    private String timeZone = "";
    private int timezoneOffset = 0;
    private boolean isCompact;
    private boolean showDetails;

    public DetailsAdapter(Activity activity, ArrayList<DataDay> items, String timeZone, int timezoneOffset, boolean fahrenheit, boolean isCompact, boolean showDetails) {
        this.activity = activity;
        this.items = items;
        this.timeZone = timeZone;
        this.timezoneOffset = timezoneOffset;
        this.fahrenheit = fahrenheit;
        this.isCompact = isCompact;
        this.showDetails = showDetails;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id, so an id stays tied to a record only while the list
        // order is unchanged.
        return (long) i;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;

        DetailsViewHolder holder;
        // With no view to recycle, a fresh row is inflated and each child is looked up once, so
        // later binds of this view skip the findViewById calls.
        if (convertView == null) {
            holder = new DetailsViewHolder();
            view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_list_details_wethear, null);

            holder.timeHour = (TextView) view.findViewById(R.id.tvTimeHour);
            holder.dateHourly = (TextView) view.findViewById(R.id.tvDateHourly);
            holder.humidity = (TextView) view.findViewById(R.id.tvHumidity);
            holder.precipitation = (TextView) view.findViewById(R.id.tvPrecipitation);
            holder.windSpeed = (TextView) view.findViewById(R.id.tvWidSpeed);
            holder.precipProbability = (TextView) view.findViewById(R.id.tvPrecipProbability);
            holder.uvIndex = (TextView) view.findViewById(R.id.tvUvIndex);

            holder.windChill = (TextView) view.findViewById(R.id.tvWillChill);
            holder.dewPoint = (TextView) view.findViewById(R.id.tvDewPoint);
            holder.cloudCover = (TextView) view.findViewById(R.id.tvCloudCover);
            holder.pressure = (TextView) view.findViewById(R.id.tvPressure);

            holder.weatherIcon = (ImageView) view.findViewById(R.id.ivWeather);
            holder.temperature = (TextView) view.findViewById(R.id.tvTemperature);
            holder.minTemperature = (TextView) view.findViewById(R.id.tvMinTemperature);
            holder.maxTemperature = (TextView) view.findViewById(R.id.tvMaxTemperature);
            holder.windDirection = (TextView) view.findViewById(R.id.tvWindDrect);

            holder.day = (TextView) view.findViewById(R.id.tvDay);

            holder.typeTemperature = (TextView) view.findViewById(R.id.tvTypeTemperature);

            holder.temperatureLayout = (LinearLayout) view.findViewById(R.id.llTemperature);
            holder.minMaxTemperatureLayout = (LinearLayout) view.findViewById(R.id.llMinMaxTemperature);


            holder.blurImage = view.findViewById(R.id.img_blur);

            // Storing the holder as the tag is what lets the else branch recover it from a
            // recycled view.
            view.setTag(holder);

        } else {
            // A recycled row keeps its holder in the tag, and also whatever text and visibility
            // the previous position left, which is why every field is set again below.
            holder = (DetailsViewHolder) convertView.getTag();
            view = convertView;
            Log.d("holder",""+view.getTag());
        }

        // These visibility calls run on each bind so that every row, new or recycled, ends with
        // the same layout: the min/max block shown and the single temperature view hidden further
        // down.
        holder.blurImage.setVisibility(View.GONE);
        holder.dateHourly.setVisibility(View.VISIBLE);

        DataDay weatherDay = (DataDay) getItem(position);



        holder.day.setVisibility(View.VISIBLE);
        holder.temperatureLayout.setVisibility(View.GONE);
        holder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);

        // The Fahrenheit branch shows stored temperatures as they are, the other branch passes
        // them through fahrenheitToCelsius, and both round to whole degrees, so 71.6 shows as 72.
        // The wind chill line uses the apparent maximum temperature.
        if (fahrenheit) {
            holder.windChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(weatherDay.getApparentTemperatureMax())));
            holder.dewPoint.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(weatherDay.getDewPoint())));
            holder.maxTemperature.setText(String.valueOf(Math.round(weatherDay.getTemperatureMax())));
            holder.minTemperature.setText(String.valueOf(Math.round(weatherDay.getTemperatureMin())));
        } else {
            holder.windChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weatherDay.getApparentTemperatureMax()))));
            holder.dewPoint.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weatherDay.getDewPoint()))));
            holder.maxTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weatherDay.getTemperatureMax()))));
            holder.minTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(weatherDay.getTemperatureMin()))));
        }

        // Preference 0, also the default, converts with mphToKmh; 1 shows the stored value rounded
        // with a mi/h suffix; any other value converts with mphToMps. The stored speed is
        // therefore treated as miles per hour.
        int speedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", this.activity, 0);
        if (speedUnit == 0) {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + (Math.round(WeatherUtils.mphToKmh(weatherDay.getWindSpeed()))) + " " + activity.getString(R.string.distance_km));
        } else if (speedUnit == 1) {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + (Math.round(weatherDay.getWindSpeed())) + " mi/h");
        } else {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToMps(weatherDay.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers));
        }

        // The default, 0, converts inches to millimetres and formats with up to six fraction
        // digits, dropping trailing zeros, so 2.54 prints as 2.54 and 1.0 as 1. Any other value
        // prints the stored intensity with exactly four decimals, so 0.1 becomes 0.1000 in a
        // locale that uses a dot.
        int something = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
        if (something == 0) {
            DecimalFormat numberwe = new DecimalFormat("#.######");
            holder.precipitation.setText(activity.getString(R.string.details_weather_precipitation) + " " + (numberwe.format(WeatherUtils.inchToMm(weatherDay.getPrecipIntensity()))) + " " + activity.getString(R.string.mm_str));
        } else {
            holder.precipitation.setText(activity.getString(R.string.details_weather_precipitation) + " " + (String.format("%.4f", (double) weatherDay.getPrecipIntensity())) + " " + activity.getString(R.string.inch_str));
        }

        // Cloud cover is stored as a fraction and scaled to a percent. For 0.375, times 100 gives
        // 37.5, which Math.round turns into 38%.
        holder.cloudCover.setText(activity.getText(R.string.lbl_cloud_cover) + " " + (Math.round(weatherDay.getCloudCover() * 100.0)) + "%");

        // getTime is in seconds. Multiplying by the long literal 1000L gives milliseconds in long
        // arithmetic, so 1500000000 becomes 1500000000000.
        String date = WeatherUtils.formatDateTime(weatherDay.getTime() * 1000L, this.timeZone, "EEE, MMM dd");
        // The day label is cleared and the formatted date goes to dateHourly instead. timeHour
        // gets the clock time, built from the numeric offset.
        holder.day.setText("");
        holder.dateHourly.setText(date);
        holder.timeHour.setText(TimeFormatter.formatTime(weatherDay.getTime() * 1000L, this.timezoneOffset, activity));

        holder.humidity.setText(activity.getString(R.string.details_weather_humidity) + " " + (Math.round(weatherDay.getHumidity() * 100.0)) + "%");

        // A precipitation type of snow, in any letter case, selects the snow-chance label; null or
        // any other type uses the rain-chance label. Both labels are static fields read from
        // HomeFragment. A probability of 0.25 shows as 25%.
        try {
            if (weatherDay.getPrecipType() != null && weatherDay.getPrecipType().toLowerCase().equals("snow")) {
                holder.precipProbability.setText(HomeFragment.chanceSnowLabel + ": " + (Math.round(weatherDay.getPrecipProbability() * 100.0)) + "%");
            } else {
                holder.precipProbability.setText(HomeFragment.chanceRainLabel + ": " + (Math.round(weatherDay.getPrecipProbability() * 100.0)) + "%");
            }
        }catch (Exception ex){
            // Fall back to the generic precipitation label
            holder.precipProbability.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(weatherDay.getPrecipProbability() * 100.0) + "%");
        }

        holder.uvIndex.setText(activity.getString(R.string.uv_index_str) + " " + weatherDay.getUvIndex());


        // Pressure defaults to unit 1, the only branch that rounds the value itself; the mmHg, atm
        // and mbar branches print whatever the WeatherUtils helper returns.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        if (pressureUnit == 0) {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMmHg(weatherDay.getPressure()) + " " + activity.getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + Math.round(weatherDay.getPressure()) + " " + activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToAtm(weatherDay.getPressure()) + " " + activity.getString(R.string.atm_str));
        } else {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMbar(weatherDay.getPressure()) + " " + activity.getString(R.string.mbar_str));
        }

        holder.temperature.setVisibility(View.GONE);

        // WeatherUtils.getWeatherIcon maps the icon string to a drawable resource id, and
        // getWindDirection turns the bearing into a direction string, using the activity as
        // context.
        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIcon(weatherDay.getIcon()));
        holder.windDirection.setText(activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(weatherDay.getWindBearing(), activity));

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports type 0, so any recycled row can be reused for any position.
        return 0;
    }

    /**
     * Holds the child views of one inflated row; its package-private fields are set only in
     * getView.
     */
    public class DetailsViewHolder {

        TextView timeHour;
        TextView dateHourly;
        TextView humidity;
        TextView precipitation;
        TextView windSpeed;
        TextView precipProbability;
        TextView uvIndex;

        TextView windChill;
        TextView dewPoint;
        TextView cloudCover;
        TextView pressure;

        TextView typeTemperature;

        ImageView weatherIcon;
        TextView temperature;
        TextView minTemperature;
        TextView maxTemperature;
        TextView windDirection;
        TextView day;

        LinearLayout temperatureLayout;
        LinearLayout minMaxTemperatureLayout;
        View blurImage;
    }
}
