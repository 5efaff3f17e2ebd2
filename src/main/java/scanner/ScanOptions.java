/*
 * Holds a scan request's settings: scanClass and formats start null, hints starts empty, and
 * requestCode starts at REQUEST_CODE.
 */
package scanner;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;

/** What MainActivity.startQrScan asks the scanner screen for. */
public final class ScanOptions {
    public static final int REQUEST_CODE = 49374;

    public final Activity activity;
    public Class scanClass;
    public List formats;
    public final HashMap hints = new HashMap();
    public int requestCode = REQUEST_CODE;

    public ScanOptions(Activity activity) {
        this.activity = activity;
    }
}
