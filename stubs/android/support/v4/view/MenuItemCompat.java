// Stand-in for android.support.v4.view.MenuItemCompat (support library v4): expandActionView shows the refresh item's
// collapsible action view (its indeterminate ProgressBar, declared in res/menu/audio_list_options_menu.xml),
// collapseActionView hides it again; both hand on to android.view.MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
