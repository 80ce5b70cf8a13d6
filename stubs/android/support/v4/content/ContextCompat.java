// Stand-in for android.support.v4.content.ContextCompat (support library v4): only the member this app uses,
// handing on to android.content.Context.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
