/*
 * Adapter for a ListView that renders one detailed row per hourly forecast entry: time, date,
 * temperature, dew point, apparent temperature, wind, precipitation, cloud cover, humidity, UV
 * index, pressure and icon. DataHour values are treated as Fahrenheit, mph, inches and hPa, and
 * are converted when the chosen unit differs. The temperature unit and clock format are fixed at
 * construction. The wind, precipitation and pressure units are read from integer preferences on
 * every getView call, so a changed setting shows the next time rows are bound. Rows are recycled
 * through an HourViewHolder stored as the view tag.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataHour;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.TimeFormatter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HourlyWeatherAdapter extends BaseAdapter {

  /**
   * Held by reference. getCount and getItem read it directly, so changes to the list need
   * notifyDataSetChanged before they show.
   */
  private ArrayList<DataHour> hours;
  private Activity context;
  private String timeZoneId;
  /**
   * Passed to TimeFormatter for both the hour text and the date text of each row.
   */
  private int timeZoneOffset;
  /**
   * True shows temperatures as stored with the "F" label. False converts each through
   * fahrenheitToCelsius and labels "C".
   */
  private boolean useFahrenheit;
  private boolean showDetails;
  private boolean use12HourFormat;

  public HourlyWeatherAdapter(Activity activity, ArrayList<DataHour> list, String timeZoneId,
      int timeZoneOffset, boolean useFahrenheit, boolean showDetails, boolean use12HourFormat) {

    this.timeZoneId = "";
    this.timeZoneOffset = 0;
    this.context = activity;
    this.hours = list;
    this.timeZoneId = timeZoneId;
    this.timeZoneOffset = timeZoneOffset;
    this.useFahrenheit = useFahrenheit;
    this.showDetails = showDetails;
    this.use12HourFormat = use12HourFormat;
  }

  @Override
  public int getCount() {
    return hours.size();
  }

  @Override
  public Object getItem(int position) {
    return hours.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @SuppressLint({"SetTextI18n"})
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView;
    HourViewHolder holder;
    // A view is inflated and its children looked up only when there is no recycled view. Otherwise
    // the cached holder is taken from the recycled view's tag.
    if (convertView == null) {
      holder = new HourViewHolder();
      LayoutInflater inflater =
          (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView=inflater.inflate(R.layout.item_list_details_wethear, null);
      holder.timeHour = (TextView) rowView.findViewById(R.id.tvTimeHour);
      holder.date = (TextView) rowView.findViewById(R.id.tvDateHourly);
      holder.humidity = (TextView) rowView.findViewById(R.id.tvHumidity);
      holder.precipitation = (TextView) rowView.findViewById(R.id.tvPrecipitation);
      holder.windSpeed = (TextView) rowView.findViewById(R.id.tvWidSpeed);
      holder.precipProbability = (TextView) rowView.findViewById(R.id.tvPrecipProbability);
      holder.uvIndex = (TextView) rowView.findViewById(R.id.tvUvIndex);
      holder.windChill = (TextView) rowView.findViewById(R.id.tvWillChill);
      holder.dewPoint = (TextView) rowView.findViewById(R.id.tvDewPoint);
      holder.cloudCover = (TextView) rowView.findViewById(R.id.tvCloudCover);
      holder.pressure = (TextView) rowView.findViewById(R.id.tvPressure);
      holder.icon = (ImageView) rowView.findViewById(R.id.ivWeather);
      holder.temperature = (TextView) rowView.findViewById(R.id.tvTemperature);
      holder.minTemperature = (TextView) rowView.findViewById(R.id.tvMinTemperature);
      holder.maxTemperature = (TextView) rowView.findViewById(R.id.tvMaxTemperature);
      holder.windDirection = (TextView) rowView.findViewById(R.id.tvWindDrect);
      holder.day = (TextView) rowView.findViewById(R.id.tvDay);
      holder.typeTemperature = (TextView) rowView.findViewById(R.id.tvTypeTemperature);
      holder.temperatureLayout = (LinearLayout) rowView.findViewById(R.id.llTemperature);
      holder.minMaxLayout = (LinearLayout) rowView.findViewById(R.id.llMinMaxTemperature);
      holder.blurView = rowView.findViewById(R.id.img_blur);
      rowView.setTag(holder);
    } else {
      holder = (HourViewHolder) convertView.getTag();
      rowView = convertView;
    }

    // These visibilities are set on every bind, so a recycled row always shows the hourly layout:
    // date and temperature block visible, day, blur and min/max hidden.
    holder.blurView.setVisibility(View.GONE);
    holder.date.setVisibility(View.VISIBLE);
    DataHour item = (DataHour) getItem(position);
    holder.day.setVisibility(View.GONE);
    holder.temperatureLayout.setVisibility(View.VISIBLE);
    holder.minMaxLayout.setVisibility(View.GONE);

    if (this.useFahrenheit) {
      holder.dewPoint
          .setText(context.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(item.getDewPoint())));
      holder.windChill
          .setText(context.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(
              Math.round(item.getApparentTemperature())));
      // Math.round gives the nearest whole degree; for example, 71.5 becomes "72" next to the "F"
      // label.
      holder.temperature.setText(String.valueOf(Math.round(item.getTemperature())));
      holder.typeTemperature.setText("F");
    } else {
      holder.dewPoint
          .setText(context.getString(R.string.DewPoint) + ": " + String.valueOf(
              Math.round(WeatherUtils.fahrenheitToCelsius(item.getDewPoint()))));
      holder.windChill
          .setText(context.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(
              Math.round(WeatherUtils.fahrenheitToCelsius(item.getApparentTemperature()))));
      holder.temperature.setText(String.valueOf(
          Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperature()))));
      holder.typeTemperature.setText("C");
    }


    // Default 0 shows km/h converted from mph, 1 shows the raw mph value with a fixed "mi/h"
    // label, and any other value shows m/s. Each is rounded to a whole number.
    int speedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
    if (speedUnit == 0) {
      holder.windSpeed.setText(
          context.getString(R.string.details_weather_wind_speed) + " " + Math
              .round(WeatherUtils.mphToKmh(item.getWindSpeed())) + " " + context
              .getString(R.string.distance_km));
    } else if (speedUnit == 1) {
      holder.windSpeed.setText(
          context.getString(R.string.details_weather_wind_speed) + " " + Math
              .round(item.getWindSpeed()) + " mi/h");
    } else {
      holder.windSpeed.setText(
          context.getString(R.string.details_weather_wind_speed) + " " + Math
              .round(WeatherUtils.mphToMps(item.getWindSpeed()))
              + " " + context.getString(R.string.distance_mpers));
    }


    int precipitationUnit = PreferenceHelper
        .getIntSPR("key_precipitation_unit", context, 0);
    if (precipitationUnit == 0) {
      // The pattern keeps up to six decimals and drops trailing zeros; for example, 2.5 prints
      // "2.5" and 0 prints "0".
      DecimalFormat fmt = new DecimalFormat("#.######");
      holder.precipitation.setText(
          context.getString(R.string.details_weather_precipitation) + " "
              + fmt.format(WeatherUtils.inchToMm(item.getPrecipIntensity()))
              + " " + context.getString(R.string.mm_str));
    } else {
      // The inch value is always printed with four decimals using the default locale; for example,
      // 0.1 prints "0.1000".
      holder.precipitation.setText(
          context.getString(R.string.details_weather_precipitation) + " " + String
              .format("%.4f", item.getPrecipIntensity()) + " "
              + context.getString(R.string.inch_str));
    }

    // getTime() is in seconds and a long, so the product in milliseconds is computed in long range.
    if (!this.use12HourFormat) {
      holder.timeHour.setText(
          TimeFormatter.formatTime(item.getTime() * 1000, this.timeZoneOffset,
              "HH:mm"));


    } else {

      // The 12-hour pattern's output has every dot removed, so a marker printed as "p.m." shows as
      // "pm".
      holder.timeHour.setText(
          TimeFormatter.formatTime(item.getTime() * 1000, this.timeZoneOffset,
              "hh:mm a").replaceAll("\\.", ""));


    }

    // The date is built from the same millisecond time and offset as the hour text above.
    holder.date.setText(
        TimeFormatter.formatDate(item.getTime() * 1000, this.timeZoneOffset,
            context));

    // The cloud cover and humidity fractions are scaled to percent and rounded; for example, 0.456
    // shows "46%".
    holder.cloudCover
        .setText(context.getText(R.string.lbl_cloud_cover) + " " + Math.round(item.getCloudCover() * 100.0D) + "%");
    holder.humidity.setText(
        context.getString(R.string.details_weather_humidity) + " " + Math
            .round(item.getHumidity() * 100.0D) + "%");

    // A precipitation type that lower-cases to "snow" gets the snow label, and a null or any other
    // type gets the rain label. If building either labelled text throws, the generic probability
    // label is used instead.
    try {

      if (item.getPrecipType() != null &&
          item.getPrecipType().toLowerCase().equals("snow")) {

        holder.precipProbability.setText(
            HomeFragment.chanceSnowLabel + ": " + Math
                .round(item.getPrecipProbability() * 100.0D) + "%");

      } else {

        holder.precipProbability.setText(
            HomeFragment.chanceRainLabel + ": " + Math
                .round(item.getPrecipProbability() * 100.0D) + "%");

      }

    } catch (Exception e) {

      holder.precipProbability.setText(
          context.getText(R.string.precip_probability_str) + " " + Math
              .round(item.getPrecipProbability() * 100.0D) + "%");

    }

    holder.uvIndex
        .setText(context.getString(R.string.uv_index_str) + " " + item.getUvIndex());
    // Default 1 is rounded hPa. 0 gives mmHg, 2 gives atm, and any other value gives mbar; these
    // three print the converter's result directly without rounding here.
    int pressureUnit = PreferenceHelper
        .getIntSPR("key_pressure_unit", context,
            1);
    if (pressureUnit == 0) {
      holder.pressure.setText(
          context.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMmHg(
              item.getPressure())
              + " " + context.getString(R.string.mmhg_str));
    } else if (pressureUnit == 1) {
      holder.pressure.setText(
          context.getString(R.string.details_weather_pressure) + " " + Math
              .round(item.getPressure()) + " " + context
              .getString(R.string.hpa_str));
    } else if (pressureUnit == 2) {
      holder.pressure.setText(
          context.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToAtm(item.getPressure()) + " " + context.getString(R.string.atm_str));
    } else {
      holder.pressure.setText(
          context.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMbar(item.getPressure()) + " " + context.getString(R.string.mbar_str));
    }
    // The forecast's icon key is mapped to a drawable resource by WeatherUtils.
    holder.icon.setImageResource(WeatherUtils.getWeatherIcon(item.getIcon()));
    // The wind bearing is turned into a direction text by WeatherUtils.getWindDirection, using the
    // context for localized strings.
    holder.windDirection.setText(
        context.getString(R.string.details_weather_wind_direct) + " "
            + WeatherUtils.getWindDirection(item.getWindBearing(), context));
    return rowView;
  }

  public int getViewTypeCount() {
    return 2;
  }

  /**
   * Caches the child views found once at inflation and is stored as the row's tag for reuse.
   */
  public class HourViewHolder {

    ImageView icon;
    View blurView;
    LinearLayout minMaxLayout;
    LinearLayout temperatureLayout;
    TextView temperature;
    TextView dewPoint;
    TextView windChill;
    TextView windSpeed;
    TextView windDirection;
    TextView precipitation;
    TextView precipProbability;
    TextView date;
    TextView timeHour;
    TextView uvIndex;
    TextView humidity;
    TextView pressure;
    TextView typeTemperature;
    TextView maxTemperature;
    TextView minTemperature;
    TextView day;
    TextView cloudCover;
  }
}
