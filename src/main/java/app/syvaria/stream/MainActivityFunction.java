/*
 * Bundles several main-screen actions into one object whose kind picks the branch. invoke opens
 * the pairing preferences, confirms forgetting the PC, or shows text dialogs. accept applies a
 * switch's boolean to the activity's StreamController. Callers must pair each kind with the
 * matching method, because a kind meant for one method falls into the other method's default
 * branch. Checked exceptions from reading assets leave invoke unwrapped through sneakyThrow.
 */
package app.syvaria.stream;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weltania.app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import core.NoResult;
import functions.Action;
import functions.Callback;
import util.Strings;
import common.TextEncodings;
import ui.ForgetPcListener;

/**
 * Activity actions selected by kind: 2-6 run through {@link #invoke()}, 0-2 take a switch state
 * through {@link #accept(Object)}.
 */
public final class MainActivityFunction implements Callback, Action {
    public final int kind;
    public final MainActivity activity;

    public MainActivityFunction(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        try {
            int kind = this.kind;
            MainActivity activity = this.activity;
            switch (kind) {
                case 2:
                    // Returns the private "pairing" preferences object itself rather than
                    // NoResult, so a caller of kind 2 receives a SharedPreferences.
                    return activity.getSharedPreferences("pairing", Context.MODE_PRIVATE);
                case 3:
                    // The negative button only dismisses the dialog; the positive one hands off to
                    // ForgetPcListener with kind 1.
                    new AlertDialog.Builder(activity).setTitle(2131427359).setMessage(2131427358)
                            .setNegativeButton(2131427376, null)
                            .setPositiveButton(2131427359, new ForgetPcListener(1, activity))
                            .show();
                    return NoResult.VALUE;
                case 4:
                    activity.showTextAssetDialog(2131427390, "privacy");
                    return NoResult.VALUE;
                case 5:
                    activity.showTextAssetDialog(2131427403, "terms");
                    return NoResult.VALUE;
                // Kind 6, and any other unlisted kind, lands here and shows the bundled
                // third-party notices in a scrollable dialog with 20 dp padding on each side.
                default: {
                    TextView notices = new TextView(activity);
                    notices.setPadding(MainActivity.dpToPx(activity, 20), MainActivity.dpToPx(activity, 20),
                            MainActivity.dpToPx(activity, 20), MainActivity.dpToPx(activity, 20));
                    notices.setTextSize(11.0F);
                    InputStream stream = activity.getAssets().open("THIRD-PARTY-NOTICES.txt");
                    Charset charset = TextEncodings.TEXT_CHARSET;
                    String text;
                    // try-with-resources closes the reader, and with it the asset stream, even
                    // when reading fails; an IOException from open or read goes to the catch
                    // below.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset), 8192)) {
                        text = Strings.readText(reader);
                    }
                    notices.setText(text);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(2131427404);
                    ScrollView scroll = new ScrollView(activity);
                    scroll.addView(notices);
                    builder.setView(scroll).setPositiveButton(2131427350, null).show();
                    return NoResult.VALUE;
                }
            }
        } catch (Throwable error) {
            // Rethrows the original throwable unchanged, so an IOException reaches the caller as
            // itself rather than wrapped.
            throw sneakyThrow(error);
        }
    }

    @Override
    public Object accept(Object value) {
        int kind = this.kind;
        // The cast throws ClassCastException for a non-Boolean, and unboxing throws
        // NullPointerException for null.
        boolean enabled = (Boolean) value;
        switch (kind) {
            case 0:
                activity.engine.setCameraEnabled(enabled);
                break;
            case 1: {
                StreamController engine = activity.engine;
                // Acts only on a real change, so repeating the same state does not refresh the
                // engine state again.
                if (engine.muted != enabled) {
                    engine.muted = enabled;
                    // The module stays muted while the mic is disabled, even when muted is false:
                    // muted false with micEnabledFlag false gives false || true = true.
                    engine.audioDeviceModule.setMicrophoneMute(enabled || !engine.micEnabledFlag);
                    StreamController.refreshState(engine);
                }
                return NoResult.VALUE;
            }
            // Kind 2, and any kind other than 0 and 1, toggles the microphone.
            default:
                activity.engine.setMicEnabled(enabled);
                break;
        }
        return NoResult.VALUE;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so this throws the given throwable as it is and never returns;
        // the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
