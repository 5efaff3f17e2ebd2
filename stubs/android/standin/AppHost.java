// Stand-in for the Android device that hosts the app: runs the real MainActivity and StreamService
// in Robolectric and does only Android's part. It creates the service and binds it to the activity
// as Android would, launches the activity, starts the scanner screen (ScanActivity) from the intent
// that the activity started and finishes it with the pairing text given on the command line as its
// result (reading the QR with the camera is the device's part), and keeps the
// main looper running for the given number of seconds, printing each status line the screen shows.
// It taps nothing: the user's taps are the user's.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.weltania.app.MainActivity;
import com.weltania.app.ScanActivity;
import com.weltania.app.StreamService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPowerManager.class)
public class AppHost {
    /** Arguments: the pairing text that the PC's QR code holds, and how many seconds to run (60). */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("apphost.pairing", args.length > 0 ? args[0] : "");
        System.setProperty("apphost.seconds", args.length > 1 ? args[1] : "60");
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        StreamService service = Robolectric.buildService(StreamService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class),
                service.onBind(new Intent(app, StreamService.class)));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        String pairing = System.getProperty("apphost.pairing");
        long end = System.currentTimeMillis() + 1000L * Long.getLong("apphost.seconds", 60);
        List<String> shown = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
            // Robolectric lists the scanner's own camera-permission request here too: only the scan gets the result.
            if (scan != null && scan.requestCode == 49374) {
                screen.pause();
                ActivityController<ScanActivity> scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup();
                System.out.println("scanner screen opened (" + scan.intent.getComponent().getShortClassName()
                        + "); the camera reads the PC's QR");
                scanner.get().setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", pairing));
                scanner.get().finish();
                scanner.pause();
                ShadowActivity result = shadowOf(scanner.get());
                shadowOf(activity).receiveResult(scan.intent, result.getResultCode(), result.getResultIntent());
                screen.resume();
                scanner.stop().destroy();
            }
            List<String> texts = new ArrayList<>();
            for (TextView view : new TextView[]{activity.statusText, activity.cameraStatusText, activity.audioStatusText,
                    activity.networkStatusText, activity.sessionStatusText}) {
                texts.add(String.valueOf(view.getText()));
            }
            if (!texts.equals(shown)) {
                System.out.println("screen: " + String.join(" | ", texts));
                shown = texts;
            }
            Thread.sleep(50);
        }
    }
}
