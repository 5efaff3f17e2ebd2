/*
 * Pads the view by fixed dp margins plus the system window insets at top and bottom, and returns
 * the insets unchanged.
 */
package app.syvaria.stream;

import android.view.View;
import android.view.WindowInsets;

import com.weltania.app.MainActivity;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public WindowInsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        MainActivity activity = this.activity;
        int left = MainActivity.dpToPx(activity, 20);
        int topExtra = MainActivity.dpToPx(activity, 16);
        // Only top and bottom add insets. At density 2 with a 24 px status bar, 16 dp is 32 px, so
        // the top padding is 56 px; the sides use 20 dp alone.
        int top = insets.getSystemWindowInsetTop() + topExtra;
        int right = MainActivity.dpToPx(activity, 20);
        int bottomExtra = MainActivity.dpToPx(activity, 20);
        view.setPadding(left, top, right, insets.getSystemWindowInsetBottom() + bottomExtra);
        return insets;
    }
}
