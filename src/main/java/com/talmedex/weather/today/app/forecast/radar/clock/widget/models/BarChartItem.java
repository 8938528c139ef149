/*
 * Value holder for one bar of a chart: a progress value plus min and max bounds.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models;

public class BarChartItem {
    public int progress = 0;
    public int progressMax = 0;
    public int min = 0;
    public int max = 0;

    /**
     * Sets only progress, min and max; progressMax keeps its default of 0 unless a caller assigns
     * it afterwards.
     */
    public BarChartItem(int progress, int min, int max) {
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
