package com.mivorio.dev711926.app765024;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics callback that records the package name and logs an app launch event.
 */
final class AppLaunchListener implements com.flurry.android.b {

    /*
     * @see com.flurry.android.b#a()
     */
    @Override
    public final void a() {
        a.a("package_name",
            "com.mivorio.dev711926.app765024");
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("package_name",
                "com.mivorio.dev711926.app765024");
        a.a("app_launch", eventParams);
    }
}
