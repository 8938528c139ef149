/*
 * Binds DataDay entries to item_day rows and wires two kinds of taps. A tap on the whole row goes
 * to OnViewToggleListener.onToggled. A tap on the weekday label goes to OnItemStateChangeListener
 * with the bound position. Each temperature is rounded to a whole number and padded to two digits
 * when it falls between 0 and 9. The same padding rule is applied to the raw values or to the
 * converted values, depending on the flag given to the constructor.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataDay;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnItemStateChangeListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnViewToggleListener;

import java.util.ArrayList;

/**
 * One row per day with its label, icon and max/min temperatures. showRawTemperature picks whether
 * values are shown as given or passed through WeatherUtils.fahrenheitToCelsius.
 */
public class DailyTemperatureAdapter extends RecyclerView.Adapter<DailyTemperatureAdapter.DailyTemperatureViewHolder> {
    protected Context context;
    private ArrayList<DataDay> days;
    private boolean showRawTemperature;
    private OnViewToggleListener dayCallback;
    private OnItemStateChangeListener callback;
    private String timeZone;

    public DailyTemperatureAdapter(Context context, ArrayList<DataDay> days, String timezone, boolean showRawTemperature, OnViewToggleListener dayCallback, OnItemStateChangeListener callback) {
        this.context = context;
        this.days = days;
        this.timeZone = timezone;
        this.showRawTemperature = showRawTemperature;
        this.dayCallback = dayCallback;
        this.callback = callback;
    }

    @Override
    public DailyTemperatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DailyTemperatureViewHolder holder, int position) {
        bindDay(holder, position);
    }

    public DailyTemperatureViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context rather than the stored context field.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        DailyTemperatureViewHolder vh = new DailyTemperatureViewHolder(view);
        return vh;
    }

    public void bindDay(DailyTemperatureViewHolder holder, final int position) {
        DataDay day = days.get(position);
        String weekArr = WeatherUtils.formatDateTime(day.getTime() * 1000L, timeZone, "EEE");
        // The weekday is underlined only when callback is set, the same condition under which a
        // tap on dayText has any effect.
        if (callback != null) {
            // The two-argument Html.fromHtml exists from API 24. Older versions only have the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayText.setText(Html.fromHtml("<u>" + weekArr + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>" + weekArr + "</u>"));
            }
        } else {
            holder.dayText.setText(weekArr);
        }

        holder.dayIcon.setImageResource(WeatherUtils.getWeatherIcon(day.getIcon()));

        // The first two values are the raw temperatures rounded, the last two the rounded results
        // of fahrenheitToCelsius. All four are used only to choose whether to pad.
        long temperatureMaxCel = Math.round(day.getTemperatureMax());
        long temperatureMinCel = Math.round(day.getTemperatureMin());
        long temperatureMaxFah = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long temperatureMinFah = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));

        if (showRawTemperature) {
            // A rounded value from 0 to 9 gets a leading zero: 7.4 rounds to 7 and shows "07".
            // Negative values such as -3 and values of 10 or more are shown as they are, for
            // example "-3" and "23".
            if (temperatureMinCel < 10 && temperatureMinCel >= 0) {
                holder.minTemperatureText.setText("0" + Math.round(day.getTemperatureMin()));
            } else {
                holder.minTemperatureText.setText("" + Math.round(day.getTemperatureMin()));
            }
            if (temperatureMaxCel < 10 && temperatureMaxCel >= 0) {
                holder.maxTemperatureText.setText("0" + Math.round(day.getTemperatureMax()));
            } else {
                holder.maxTemperatureText.setText("" + Math.round(day.getTemperatureMax()));
            }

        } else {
            // Applies the same padding rule to the converted values. A converted result of 4.6
            // rounds to 5 and shows "05".
            if (temperatureMaxFah < 10 && temperatureMaxFah >= 0) {
                holder.maxTemperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else {
                holder.maxTemperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }

            if (temperatureMinFah < 10 && temperatureMinFah >= 0) {
                holder.minTemperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else {
                holder.minTemperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }
        }

        // The row tap always passes false. With no dayCallback the tap is ignored.
        holder.dayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dayCallback != null) {
                    dayCallback.onToggled(v, false);
                }
            }
        });
        // dayText has its own click listener, so a tap on the label is taken by it and is not
        // treated as a row tap.
        holder.dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onItemStateChanged(v, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DailyTemperatureViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView maxTemperatureText;
        public TextView minTemperatureText;
        public ImageView dayIcon;
        public RelativeLayout dayLayout;

        public DailyTemperatureViewHolder(View v) {
            super(v);
            dayText = (TextView) v.findViewById(R.id.tvDayItem);
            minTemperatureText = (TextView) v.findViewById(R.id.tvMinTemperature);
            maxTemperatureText = (TextView) v.findViewById(R.id.tvMaxTemperature);
            dayIcon = (ImageView) v.findViewById(R.id.ivIconDay);
            dayLayout = (RelativeLayout) v.findViewById(R.id.rl_day);
        }
    }
}
