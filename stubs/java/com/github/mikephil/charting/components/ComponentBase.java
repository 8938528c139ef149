// Stand-in for MPAndroidChart (not served here): only the members this project calls.
package com.github.mikephil.charting.components;

/**
 * These setters are ignored, unlike the library's.
 */
public abstract class ComponentBase {

    public void setEnabled(boolean enabled) {
    }

    public void setTextSize(float size) {
    }

    public void setTextColor(int color) {
    }
}
