// Stand-in for MPAndroidChart (not served here): only the members this project calls.
package com.github.mikephil.charting.components;

/**
 * Grid, axis-line and granularity setters do nothing here, unlike the library's; only custom
 * bounds are kept.
 */
public abstract class AxisBase extends ComponentBase {

    protected boolean customAxisMin = false;
    protected boolean customAxisMax = false;
    protected float axisMinimum;
    protected float axisMaximum;

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setGranularityEnabled(boolean enabled) {
    }

    public void setAxisMinimum(float min) {
        this.customAxisMin = true;
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.customAxisMax = true;
        this.axisMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return customAxisMin;
    }

    public boolean isAxisMaxCustom() {
        return customAxisMax;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
