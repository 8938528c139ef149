/*
 * Shows BarChartItem entries in a RecyclerView, one item_chart_daily row each, with a min label, a
 * max label and an image bar whose height is scaled by the item's progress against progressMax.
 * onCreateViewHolder and onBindViewHolder only delegate to the public inflateChartViewHolder and
 * bindChartItem. These find their views through ChartViewHolder and read the list stored by the
 * constructor.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.ChartViewHolder> {
    private Context context;
    private List<BarChartItem> items;

    public BarChartAdapter(Context context, List<BarChartItem> data) {
        this.context = context;
        this.items = data;
    }

    @Override
    public ChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateChartViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ChartViewHolder holder, int position) {
        bindChartItem(holder, position);
    }

    public ChartViewHolder inflateChartViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false);
        ChartViewHolder vh = new ChartViewHolder(view);
        return vh;
    }

    /**
     * The item's min goes to minTemperatureText and its max to maxTemperatureText.
     */
    public void bindChartItem(ChartViewHolder holder, int position) {
        StringBuilder minTemperature = new StringBuilder();
        StringBuilder maxTemperature = new StringBuilder();
        // The leading space is removed again by trim() when the text is set, so the label starts
        // with the number.
        minTemperature.append(" ");
        minTemperature.append(items.get(position).min);
        maxTemperature.append(" ");
        maxTemperature.append(items.get(position).max);
        // The degree mark is added only on API 21 and later. A min of 12 shows as "12ᵒ" there and
        // as "12" on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            minTemperature.append("ᵒ");
            maxTemperature.append("ᵒ");
        }
        holder.minTemperatureText.setText(minTemperature.toString().trim());
        holder.maxTemperatureText.setText(maxTemperature.toString().trim());
        // Runs after the labels are set, so a failure in setBarHeight still leaves the text
        // updated.
        setBarHeight(holder.chartBar, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void setBarHeight(View view, BarChartItem barChart) {
        try {
            // The cast needs the bar's parent to be a LinearLayout. Any other LayoutParams type
            // throws ClassCastException, which the catch below handles.
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            // The 165 dp full-scale height is converted to pixels for the current screen density.
            int maxHeight = UtilsLib.convertDPtoPixel(context, 165);
            // The multiply runs before the integer division, so the height stays proportional. If
            // 165 dp comes to 330 px, progressMax 40 and progress 25 give 330 * 25 / 40 = 206 px.
            // A progressMax of 0 throws ArithmeticException and is caught.
            linearLayoutParams.height = maxHeight * barChart.progress / barChart.progressMax;
            view.setLayoutParams(linearLayoutParams);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public class ChartViewHolder extends RecyclerView.ViewHolder {
        public TextView maxTemperatureText;
        public TextView minTemperatureText;
        public ImageView chartBar;

        public ChartViewHolder(View v) {
            super(v);
            maxTemperatureText = (TextView) v.findViewById(R.id.tv_temp_max);
            minTemperatureText = (TextView) v.findViewById(R.id.tv_temp_min);
            chartBar = (ImageView) v.findViewById(R.id.iv_chart_item_daily);

        }
    }
}
