package com.mivorio.dev711926.app765024;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads resource ids and colors from theme attributes.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * @return the resource id that attr refers to in the context's theme, or 0 if none
     */
    public static int getResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /**
     * @return a theme built from the style styleId
     */
    public static Resources.Theme resolveTheme(Context context, int styleId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * @return the theme's primary text color, in which titles are drawn
     */
    public static int getTitleColor(Resources.Theme theme)
    {
        return getThemeColor(theme, android.R.attr.textColorPrimary);
    }

    /**
     * @return color with the theme's disabled alpha applied: the muted form of color
     */
    public static int getMutedColor(Resources.Theme theme, int color)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 1f);
        a.recycle();
        return (color & 0x00FFFFFF) | (Math.round(alpha * ((color >>> 24) & 0xFF)) << 24);
    }

    /**
     * @return the color that attr gives in the context's theme
     */
    public static int getColor(Context context, int attr)
    {
        return getThemeColor(context.getTheme(), attr);
    }

    private static int getThemeColor(Resources.Theme theme, int attr)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
