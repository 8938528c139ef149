// Stand-in for MPAndroidChart (not served here): handed to value formatters; nothing reads it.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
