// Stand-in for MPAndroidChart (not served here): only the members this project calls.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
