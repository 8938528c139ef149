// Stand-in for MPAndroidChart (not served here): a plain renderer with only the members this
// project calls. It draws each data set as a line, scaled to its y axis, with the formatted
// values above the points; touch, zoom, grid, legend and axes are kept but not drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Unlike MPAndroidChart's LineChart, this class extends View directly, so none of the library's
 * chart-base members exist, and it draws no circles, fills, highlights or description.
 */
public class LineChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    // Gestures, zoom, grid and borders are not handled by this renderer.
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSetCount() == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - top - getPaddingBottom();
        float xRange = data.getXMax() - data.getXMin();
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            List<Entry> values = set.getValues();
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
            // Unless a bound is set custom, both axes take the y range over all sets, where the
            // library gives each axis the range of its own sets plus space above and below.
            float yMin = axis.isAxisMinCustom() ? axis.getAxisMinimum() : data.getYMin();
            float yMax = axis.isAxisMaxCustom() ? axis.getAxisMaximum() : data.getYMax();
            float yRange = yMax - yMin;

            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            textPaint.setColor(set.getValueTextColor());
            textPaint.setTextSize(set.getValueTextSize() * density);
            IValueFormatter formatter = set.getValueFormatter();
            Path path = new Path();
            for (int j = 0; j < values.size(); j++) {
                Entry e = values.get(j);
                float x = left + (xRange == 0 ? width / 2 : (e.getX() - data.getXMin()) / xRange * width);
                float y = top + (yRange == 0 ? height / 2 : (yMax - e.getY()) / yRange * height);
                if (j == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                if (set.isDrawValuesEnabled() && formatter != null) {
                    canvas.drawText(formatter.getFormattedValue(e.getY(), e, i, viewPortHandler),
                            x, y - 4 * density, textPaint);
                }
            }
            canvas.drawPath(path, linePaint);
        }
    }
}
