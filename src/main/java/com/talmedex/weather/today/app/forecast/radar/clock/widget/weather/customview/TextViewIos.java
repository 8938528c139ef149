/*
 * Sets a thin sans-serif typeface in the constructor, after super has applied the XML attributes.
 * It therefore replaces any typeface given in the layout.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for the large temperature of the weather news, in a thin typeface.
 */
public class TextViewIos extends TextView {

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
    }
}
