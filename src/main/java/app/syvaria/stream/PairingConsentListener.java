/*
 * Dialog button handler that records consent by setting a boolean preference, keyed by a string
 * resource, to true, and then asks the activity for stream permissions.
 */
package app.syvaria.stream;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.weltania.app.MainActivity;

public final class PairingConsentListener implements DialogInterface.OnClickListener {
    public final SharedPreferences prefs;
    public final MainActivity activity;

    public PairingConsentListener(SharedPreferences prefs, MainActivity activity) {
        this.prefs = prefs;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = prefs.edit();
        MainActivity activity = this.activity;
        // apply writes asynchronously, so the permission request does not wait for the disk write.
        editor.putBoolean(activity.getString(2131427345), true).apply();
        activity.requestStreamPermissions();
    }
}
