// Stand-in for android.support.v7.content.res.AppCompatResources (support library v7): only the member this app uses,
// handing on to android.content.Context.
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public class AppCompatResources {
    public static ColorStateList getColorStateList(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}
