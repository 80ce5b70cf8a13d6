// Stand-in for android.support.v4.view.MenuItemCompat (support library v4, obfuscated names as the app calls them):
// b(item) expands the item's collapsible action view (the refresh item's indeterminate ProgressBar, declared in
// res/menu/audio_list_options_menu.xml), a(item) collapses it again; both hand on to android.view.MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
