// Stand-in for android.support.v4.app.FragmentActivity (support library v4): only the members this app uses,
// handing on to android.app.Activity's retained non-configuration instance.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public Object getLastCustomNonConfigurationInstance() {
        return getLastNonConfigurationInstance();
    }
}
