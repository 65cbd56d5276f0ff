/*
 * Theme lookups. resolveAttr returns the resource an attribute points to in the context's theme,
 * or 0 if it does not resolve. obtainTheme wraps a context in another theme. The colour getters
 * read one attribute through obtainStyledAttributes and use a fallback colour.
 */
package com.brisarix;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource; an attribute that
        // holds a literal colour leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    public static Context obtainTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    public static int getAccentColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.colorAccent, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        // The colour is read before recycle, which hands the array back to the framework.
        a.recycle();
        return color;
    }
}
