/*
 * Feeds DataHour entries to a RecyclerView, one cell per hour with a weather icon, an optional
 * temperature and a time label. onCreateViewHolder inflates the cell and HourViewHolder looks up
 * its children once. onBindViewHolder fills them and attaches click and touch listeners to the
 * hour layout. Unit, clock style, offset and the hideTemperature flag are fixed at construction
 * and apply to every cell.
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

import java.util.ArrayList;

public class HourViewAdapter extends RecyclerView.Adapter<HourViewAdapter.HourViewHolder> {
    protected Context context;
    private ArrayList<DataHour> hours;
    private OnViewToggleListener clickListener;
    private OnItemSelectListener touchListener;
    private boolean use12Hour;
    private boolean fahrenheit;
    private int timezoneOffset = 0;

    /**
     * Only the eight-argument constructor sets this; the seven-argument one leaves it false, so
     * temperatures stay visible.
     */
    private boolean hideTemperature = false;

    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText;
        public TextView temperatureText;
        public ImageView iconImage;
        private LinearLayout hourLayout;
        private TextView degreeSymbol;

        public HourViewHolder(View view) {
            super(view);
            hourText = (TextView) view.findViewById(R.id.tvHourItem);
            temperatureText = (TextView) view.findViewById(R.id.tvTemperature);
            iconImage = (ImageView) view.findViewById(R.id.ivIconHourly);
            hourLayout = (LinearLayout) view.findViewById(R.id.ll_hour);
            degreeSymbol = (TextView) view.findViewById(R.id.degree_symbol);
        }
    }

    public HourViewAdapter(Context context, ArrayList<DataHour> hours, int timezoneOffset, boolean fahrenheit, boolean use12Hour, OnViewToggleListener clickListener, OnItemSelectListener touchListener) {
        this.context = context;
        this.timezoneOffset = timezoneOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.fahrenheit = fahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;

    }

    public HourViewAdapter(Context context, ArrayList<DataHour> hours, int timezoneOffset, boolean fahrenheit, boolean use12Hour, OnViewToggleListener clickListener, OnItemSelectListener touchListener, boolean hideTemperature) {
        this.context = context;
        this.timezoneOffset = timezoneOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.fahrenheit = fahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.hideTemperature = hideTemperature;

    }

    @Override
    public HourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView add the view itself while still
        // applying the parent's layout parameters.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false);
        return new HourViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HourViewHolder holder, final int position) {
        final DataHour data = hours.get(position);

        holder.iconImage.setImageResource(WeatherUtils.getWeatherIcon(data.getIcon()));
        // The Fahrenheit branch shows stored temperatures as they are, the other branch converts
        // them, and both round to whole degrees.
        if (fahrenheit) {
            holder.temperatureText.setText(String.valueOf(Math.round(data.getTemperature())));
        } else {
            holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperature()))));
        }

        // Both branches set visibility explicitly so a recycled holder never keeps the state of an
        // earlier bind; the degree symbol is hidden or shown together with the number.
        if(hideTemperature){
            holder.temperatureText.setVisibility(View.GONE);
            holder.degreeSymbol.setVisibility(View.GONE);
        }else{
            holder.temperatureText.setVisibility(View.VISIBLE);
            holder.degreeSymbol.setVisibility(View.VISIBLE);
        }

        // 24-hour cells use HH:mm. 12-hour cells use hh:mm a and then strip every period, so a
        // marker formatted as p.m. turns 09:30 p.m. into 09:30 pm.
        if (!use12Hour) {
            holder.hourText.setText(TimeFormatter.formatTime(data.getTime() * 1000L, timezoneOffset, "HH:mm"));
        } else {
            holder.hourText.setText(TimeFormatter.formatTime(data.getTime() * 1000L, timezoneOffset, "hh:mm a").replaceAll("\\.", ""));
        }

        // Each tap reports the layout view to the toggle listener with false; when no listener was
        // given, taps do nothing.
        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onToggled(v, false);
                }
            }
        });


        // Fires for every motion event of a touch, not once per tap, and passes the position
        // captured at bind time. Returning false leaves the event unconsumed, so the click
        // listener above still receives the tap.
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (touchListener != null) {
                    touchListener.onItemSelected(view, position);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }
}
