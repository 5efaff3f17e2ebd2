/*
 * A CaptureActivity with no changes, launched by MainActivity as its scanner screen.
 */
package com.weltania.app;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class ScanActivity extends CaptureActivity {
}
