/*
 * Implements MPAndroidChart's IValueFormatter, which the chart calls for each point's label; the
 * text is built from the value alone.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.custom;

import android.content.Context;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Labels the points of the hourly temperature curve in whole degrees, e.g. 21°. The values come
 * in already converted to the unit shown, so the context is not needed for the label.
 */
public class ChartValueFormatter implements IValueFormatter {

    /**
     * The context is accepted but not kept.
     */
    public ChartValueFormatter(Context context) {
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // Math.round on a float rounds half up to an int: 21.5 gives 22°, -0.5 gives 0°, and -0.6
        // gives -1°.
        return Math.round(value) + "°";
    }
}
