/*
 * Runnable that resumes the activity's QR scan flow when run. Both the kind 0 branch and the
 * default branch call resumeScanFlow, so the kind does not change the result.
 */
package app.syvaria.stream;

import com.weltania.app.MainActivity;

public final class MainRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.resumeScanFlow();
                return;
            default:
                activity.resumeScanFlow();
                return;
        }
    }
}
