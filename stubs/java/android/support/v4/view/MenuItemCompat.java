// Stand-in for the support library's MenuItemCompat: only the members this app calls, handed on to android.view.MenuItem.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    // b(item, layoutResId) is setActionView(int).
    public static MenuItem b(MenuItem item, int layoutResId) {
        return item.setActionView(layoutResId);
    }

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
