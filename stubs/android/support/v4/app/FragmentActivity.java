// Stand-in for android.support.v4.app.FragmentActivity (support library v4): only the member this app uses,
// on top of android.app.Activity.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
