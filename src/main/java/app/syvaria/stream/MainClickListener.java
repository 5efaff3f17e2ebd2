/*
 * Single click handler for many main-screen views, with kind picking the action. The actions are
 * the overflow menu, recreating the activity, the privacy and terms dialogs, QR scanning, start or
 * stop streaming, switching camera, rotating the display, and clearing a manual rotation. Branches
 * that need the engine read activity.engine at click time and do nothing while it is null, so
 * those clicks are ignored before the service binds.
 */
package app.syvaria.stream;

import android.view.View;
import android.widget.PopupMenu;

import com.weltania.app.MainActivity;

public final class MainClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                PopupMenu menu = new PopupMenu(activity, view);
                StreamController engine = activity.engine;
                // Forget PC appears only when an engine exists and has a pairing. The privacy,
                // terms and notices items are always added, each backed by a MainActivityFunction
                // of the matching kind.
                if (engine != null && engine.pairing != null) {
                    MainActivity.addMenuItem(menu, 2131427359, new MainActivityFunction(activity, 3));
                }
                MainActivity.addMenuItem(menu, 2131427390, new MainActivityFunction(activity, 4));
                MainActivity.addMenuItem(menu, 2131427403, new MainActivityFunction(activity, 5));
                MainActivity.addMenuItem(menu, 2131427404, new MainActivityFunction(activity, 6));
                menu.show();
                return;
            }
            case 1:
                // Serves as the retry button on the startup error screen built in
                // ServiceConnectionHandler; recreate tears down the activity and builds it again.
                this.activity.recreate();
                return;
            case 2:
                this.activity.showTextAssetDialog(2131427390, "privacy");
                return;
            case 3:
                this.activity.showTextAssetDialog(2131427403, "terms");
                return;
            case 4: {
                MainActivity activity = this.activity;
                if (activity.engine != null) {
                    activity.startQrScan();
                }
                return;
            }
            case 5: {
                MainActivity activity = this.activity;
                StreamController engine = activity.engine;
                if (engine != null) {
                    // One button with three outcomes: stop when streaming, scan a QR code when
                    // there is no pairing yet, otherwise ask for stream permissions.
                    if (engine.streaming) {
                        engine.stop();
                    } else if (engine.pairing == null) {
                        activity.startQrScan();
                    } else {
                        activity.requestStreamPermissions();
                    }
                }
                return;
            }
            case 6: {
                StreamController engine = this.activity.engine;
                if (engine != null) {
                    engine.switchCamera();
                }
                return;
            }
            case 7: {
                StreamController engine = this.activity.engine;
                if (engine != null) {
                    engine.rotateDisplay();
                }
                return;
            }
            // Kind 8, and any kind above 7, clears the manual rotation back to none at 0 degrees.
            default: {
                StreamController engine = this.activity.engine;
                if (engine != null) {
                    RotationState rotationState = engine.rotationState;
                    // Locks the same monitor that RotationState.setRotation synchronizes on, so
                    // the three fields change together with respect to it.
                    synchronized (rotationState) {
                        rotationState.hasRotation = false;
                        rotationState.rotation = 0;
                        rotationState.rotationSource = null;
                    }
                    // Persists the cleared rotation; the save runs after the lock is released.
                    engine.saveSettings();
                }
                return;
            }
        }
    }
}
