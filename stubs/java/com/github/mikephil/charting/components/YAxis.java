// Stand-in for MPAndroidChart (not served here): only the members this project calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    /**
     * Ignored, where the library draws a zero line.
     */
    public void setDrawZeroLine(boolean enabled) {
    }
}
