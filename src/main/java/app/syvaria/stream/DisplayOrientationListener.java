package app.syvaria.stream;

import android.content.Context;
import android.view.OrientationEventListener;

/** Keeps the controller's display rotation at the device orientation, rounded to a quarter turn. */
public final class DisplayOrientationListener extends OrientationEventListener {
    public final StreamController controller;

    public DisplayOrientationListener(StreamController controller, Context context) {
        super(context);
        this.controller = controller;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) return;
        // 44 degrees rounds to 0, 45 to 90, and 359 to 0.
        controller.displayRotation = (orientation + 45) / 90 * 90 % 360;
    }
}
