/*
 * Forwards a toggle's new checked state, boxed, to a Callback such as MainActivityFunction, but
 * only when an engine exists.
 */
package app.syvaria.stream;

import android.widget.CompoundButton;

import com.weltania.app.MainActivity;

import functions.Callback;

public final class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final Callback onChange;

    public SwitchChangeListener(MainActivity activity, Callback onChange) {
        this.activity = activity;
        this.onChange = onChange;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        MainActivity activity = this.activity;
        // Ignore changes made while the activity itself is syncing the switches.
        if (activity.engine != null && !activity.updatingSwitches) {
            // Without the guard, syncing switches from engine state would call back into the
            // engine with the same values.
            Boolean value = checked;
            this.onChange.accept(value);
        }
    }
}
