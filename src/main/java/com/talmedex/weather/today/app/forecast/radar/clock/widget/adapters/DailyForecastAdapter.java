/*
 * Binds DataDay entries to item_daily rows. Each row shows a short weekday formatted in the given
 * time zone, a summary icon and a rain or snow chance. onCreateViewHolder and onBindViewHolder
 * delegate to inflateViewHolder and bindDay. Taps on the weekday area are passed to an optional
 * OnItemStateChangeListener with the row position.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataDay;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnItemStateChangeListener;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyForecastViewHolder> {
    private Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    private OnItemStateChangeListener callback;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone, OnItemStateChangeListener callback) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.callback = callback;
    }

    @Override
    public DailyForecastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DailyForecastViewHolder holder, int position) {
        bindDay(holder, position);
    }

    public DailyForecastViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false);
        DailyForecastViewHolder vh = new DailyForecastViewHolder(view);
        return vh;
    }

    public void bindDay(DailyForecastViewHolder holder, final int position) {
        DataDay day = days.get(position);
        // The 1000L literal makes the multiply use long arithmetic, turning the seconds value into
        // milliseconds without int overflow. "EEE" is the short weekday pattern.
        String weekArr = WeatherUtils.formatDateTime(day.getTime() * 1000L, timeZone, "EEE");
        holder.dayOfWeekText.setText(weekArr);
        holder.summaryIcon.setImageResource(WeatherUtils.getWeatherIcon(day.getIcon()));
        try {
            // The probability is a fraction turned into a whole percent: 0.37 becomes 37.0, which
            // rounds to "37%".
            holder.rainChanceText.setText((Math.round(day.getPrecipProbability() * 100.0)) + "%");
            // The null check comes before toLowerCase, so a missing type selects the rain icon.
            // The comparison ignores case, so "Snow" and "SNOW" both select the snow icon, and any
            // other value gets the rain icon.
            if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            // Set on every successful bind because rows are recycled: a row hidden by an earlier
            // failure would otherwise stay hidden.
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any exception in the block hides the whole rain chance group instead of showing
            // partly filled values.
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        // A new listener is attached on each bind and captures the position the row was bound at.
        // A null callback makes the tap do nothing.
        holder.dayOfWeekLayout.setOnClickListener(new View.OnClickListener() {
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

    public class DailyForecastViewHolder extends RecyclerView.ViewHolder {
        public TextView dayOfWeekText;
        public TextView rainChanceText;
        public ImageView summaryIcon;
        public ImageView rainChanceIcon;
        public RelativeLayout dayOfWeekLayout;
        public LinearLayout rainChanceLayout;

        public DailyForecastViewHolder(View v) {
            super(v);
            dayOfWeekText = (TextView) v.findViewById(R.id.tv_day_of_week);
            summaryIcon = (ImageView) v.findViewById(R.id.iv_summary);
            dayOfWeekLayout = (RelativeLayout) v.findViewById(R.id.rl_day_of_week);
            rainChanceText = (TextView) v.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = (ImageView) v.findViewById(R.id.ivIconRainChance);
            rainChanceLayout = (LinearLayout) v.findViewById(R.id.llRainChance);
        }
    }
}
