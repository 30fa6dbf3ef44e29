/*
 * Returns the system's light sans-serif family at normal weight.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class TextStyleUtil {

    public static Typeface getTextStyle() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
