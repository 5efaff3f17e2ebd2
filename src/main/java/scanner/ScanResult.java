/*
 * Bundles one scan's outcome in final fields, each set once from the constructor argument of the
 * same name, so a result never changes after it is built.
 */
package scanner;

import android.content.Intent;

/** What the scanner screen handed back; contents is null when nothing was scanned. */
public final class ScanResult {
    public final String contents;
    public final String format;
    public final byte[] rawBytes;
    public final Integer orientation;
    public final String errorCorrectionLevel;
    public final String imagePath;
    public final Intent intent;

    /**
     * Nothing is checked here, so any argument, rawBytes included, may be null.
     */
    public ScanResult(String contents, String format, byte[] rawBytes, Integer orientation, String errorCorrectionLevel,
            String imagePath, Intent intent) {
        this.contents = contents;
        this.format = format;
        this.rawBytes = rawBytes;
        this.orientation = orientation;
        this.errorCorrectionLevel = errorCorrectionLevel;
        this.imagePath = imagePath;
        this.intent = intent;
    }
}
