package ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.weltania.app.MainActivity;

/** Kind 1 is the Forget PC dialog's confirm button: the engine forgets the PC, and storage the pairing. */
public final class ForgetPcListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public ForgetPcListener(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.engine.reset();
        ((SharedPreferences) activity.pairingPreferences.getValue()).edit().remove("pc").apply();
    }
}
