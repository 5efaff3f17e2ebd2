/*
 * Runs a no-argument Action when a menu item is clicked, discarding its result and returning true
 * so the click counts as handled.
 */
package app.syvaria.stream;

import android.view.MenuItem;

import functions.Action;

public final class MenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final Action callback;

    public MenuItemListener(Action callback) {
        this.callback = callback;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        callback.invoke();
        return true;
    }
}
