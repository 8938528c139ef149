/*
 * Shows DataHour entries as RecyclerView cells, each with a weather icon, a precipitation chance
 * with a rain or snow icon, and a time label. onCreateViewHolder inflates the cell and
 * HourlyViewHolder looks up its children once. Each bind fills those views, sets the time label's
 * width for the chosen clock style, and sends click and touch events to the listeners given at
 * construction. Offset and clock style are fixed at construction and apply to every cell.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataHour;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.TimeFormatter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnItemSelectListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnViewToggleListener;
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourlyViewHolder> {
    public int selectedIndex = 0;
    protected Context context;
    private ArrayList<DataHour> hours;
    private OnViewToggleListener clickListener;
    private OnItemSelectListener touchListener;
    private boolean use12Hour;
    private boolean fahrenheit;
    private int timezoneOffset = 0;

    public class HourlyViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText;
        public ImageView iconImage;
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        public LinearLayout rainChanceLayout;
        private LinearLayout hourLayout;

        public HourlyViewHolder(View view) {
            super(view);
            hourText = (TextView) view.findViewById(R.id.tvHourItem);
            iconImage = (ImageView) view.findViewById(R.id.ivIconHourly);
            rainChanceText = (TextView) view.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = (ImageView) view.findViewById(R.id.ivIconRainChance);
            hourLayout = (LinearLayout) view.findViewById(R.id.ll_hour);
            rainChanceLayout = (LinearLayout) view.findViewById(R.id.llRainChance);
        }
    }

    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int timezoneOffset, boolean fahrenheit, boolean use12Hour, OnViewToggleListener clickListener, OnItemSelectListener touchListener) {
        this.context = context;
        this.timezoneOffset = timezoneOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.fahrenheit = fahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    @Override
    public HourlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hourly, parent, false);
        return new HourlyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HourlyViewHolder holder, final int position) {
        final DataHour data = hours.get(position);
        holder.iconImage.setImageResource(WeatherUtils.getWeatherIcon(data.getIcon()));

        // A probability of 0.4 times 100 rounds to 40%. A precipitation type of snow, in any
        // letter case, picks the snow icon; anything else picks the rain icon. If any step throws,
        // the whole rain-chance block is hidden rather than shown half filled. On success it is
        // made visible again, which a recycled holder needs.
        try {
            holder.rainChanceText.setText(Math.round(data.getPrecipProbability() * 100) + "%");
            if (data.getPrecipType() != null && data.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception ex) {

            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        // The cast requires the label's parent to be a LinearLayout. The width set below only
        // takes effect once setLayoutParams is called.
        LinearLayout.LayoutParams hourTextParam = (LinearLayout.LayoutParams) holder.hourText.getLayoutParams();

        // 12-hour labels need a wider column
        if (!use12Hour) {
            // Widths are given in dp and converted to pixels by UtilsLib before being stored in
            // the layout params.
            hourTextParam.width = UtilsLib.convertDPtoPixel(context, 50);
            holder.hourText.setText(TimeFormatter.formatTime(data.getTime() * 1000L, timezoneOffset, "HH:mm"));
        } else {
            hourTextParam.width = UtilsLib.convertDPtoPixel(context, 70);
            // The 12-hour label is lowercased before periods are removed, so 09:30 PM and 09:30
            // P.M. both end up as 09:30 pm.
            holder.hourText.setText(TimeFormatter.formatTime(data.getTime() * 1000L, timezoneOffset, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }

        // Setting the params again requests a new layout, so the changed width is applied, also on
        // recycled holders.
        holder.hourText.setLayoutParams(hourTextParam);

        // Taps forward the layout view to the toggle listener with false, and do nothing when no
        // listener was given.
        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onToggled(v, false);
                }
            }
        });

        // Called for every motion event of a touch and reports the position captured at bind time
        // to touchListener. Returning false keeps the event unconsumed, so the click listener
        // still fires.
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchListener.onItemSelected(view, position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }
}
