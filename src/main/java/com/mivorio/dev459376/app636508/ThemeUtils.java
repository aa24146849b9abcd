/*
 * Reads values from themes and styles. resolveAttr looks one attribute up through the context's
 * theme. obtainStyle and colorOf are meant as a pair: the array obtainStyle returns is recycled
 * only by colorOf, so each obtainStyle call should be followed by exactly one colorOf call.
 */
package com.mivorio.dev459376.app636508;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points at, 0 when the theme does not set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument resolves references, so an attribute that points at another attribute
        // ends at the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary text colour of a style, for colorOf.
     */
    public static TypedArray obtainStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.textColorPrimary});
    }

    /**
     * The colour obtainStyle read, -1 when the style sets none. The array is recycled.
     */
    public static int colorOf(TypedArray style) {
        // Index 0 because obtainStyle asked for textColorPrimary alone; recycling after the read
        // means the array must not be used again.
        int color = style.getColor(0, -1);
        style.recycle();
        return color;
    }
}
