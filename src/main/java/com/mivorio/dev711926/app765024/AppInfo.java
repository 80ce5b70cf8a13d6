package com.mivorio.dev711926.app765024;

import android.content.Context;

/**
 * The app's own label: getDefaultId gives its string resource id and getLabel its text.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    public static int getDefaultId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId)
    {
        return context.getString(labelId);
    }
}
