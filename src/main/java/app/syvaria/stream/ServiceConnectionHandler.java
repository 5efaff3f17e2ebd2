/*
 * Wires the activity to StreamService once binding completes. If the service has no engine, it
 * logs the failure and replaces the screen with an error report offering copy, retry, privacy and
 * terms buttons. Otherwise it takes the engine, makes the activity the service's status listener,
 * connects if the activity is resumed, shows the current status and resumes the scan flow. On
 * disconnect it clears the service reference and shows a status string.
 */
package app.syvaria.stream;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weltania.app.MainActivity;
import com.weltania.app.StreamService;

import org.webrtc.SurfaceViewRenderer;

import text.Strings;
import ui.SessionTask;

public final class ServiceConnectionHandler implements ServiceConnection {
    public final MainActivity activity;

    public ServiceConnectionHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast expects the local ServiceBinder from this process; any other IBinder throws
        // ClassCastException.
        StreamService service = ((ServiceBinder) binder).service;
        MainActivity activity = this.activity;
        activity.streamService = service;
        if (!service.hasEngine()) {
            // Startup failed: show a report screen instead of the normal UI.
            IllegalStateException exception = new IllegalStateException(service.statusMessage);
            Log.e("SyvariaStartup", "Initialization failed", exception);
            // The literal backslash-n pairs become real newlines through the replace, giving one
            // item per line in the report.
            String report = Strings.replace("Syvaria startup error\\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                    + "\\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\\n"
                    + Log.getStackTraceString(exception), "\\n", "\n");
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            // Padding here is in raw pixels, not dp.
            root.setPadding(32, 60, 32, 32);
            TextView title = new TextView(activity);
            title.setText(activity.getString(2131427399));
            title.setTextSize(18.0F);
            root.addView(title);
            Button copyButton = new Button(activity);
            copyButton.setText(activity.getString(2131427353));
            copyButton.setOnClickListener(new CopyErrorListener(activity, report));
            root.addView(copyButton);
            Button retryButton = new Button(activity);
            retryButton.setText(activity.getString(2131427392));
            retryButton.setOnClickListener(new MainClickListener(activity, 1));
            root.addView(retryButton);
            Button privacyButton = new Button(activity);
            privacyButton.setText(2131427390);
            privacyButton.setOnClickListener(new MainClickListener(activity, 2));
            root.addView(privacyButton);
            Button termsButton = new Button(activity);
            termsButton.setText(2131427403);
            termsButton.setOnClickListener(new MainClickListener(activity, 3));
            root.addView(termsButton);
            TextView details = new TextView(activity);
            details.setText(report);
            details.setTextSize(12.0F);
            details.setTextIsSelectable(true);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(details);
            // Height 0 with weight 1 makes the scrolling details fill the space left below the
            // buttons.
            root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
            activity.setContentView(root);
            return;
        }
        activity.engine = service.getEngine();
        // The activity's update method becomes the status listener as a kind-0 reference, whose
        // accept posts each message to the UI thread.
        service.engineListener = new ReflectiveFunctionRef(1, activity, MainActivity.class,
                "update", "update(Ljava/lang/String;)V", 0);
        // Connects only if the activity is already resumed. Setting foregroundRequested is what
        // later lets ReflectiveFunctionRef kind 2 start the foreground service.
        if (activity.resumed) {
            service.foregroundRequested = true;
            StreamController engine = activity.engine;
            engine.retryEnabled = true;
            SurfaceViewRenderer preview = activity.preview;
            // The preview renderer is attached before connect is called.
            engine.attachRenderer(preview);
            activity.engine.connect();
        }
        String status = service.statusMessage;
        // Shows the service's latest status through the same SessionTask path the listener uses.
        activity.runOnUiThread(new SessionTask(activity, status, 1));
        activity.resumeScanFlow();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        MainActivity activity = this.activity;
        // Only the service reference is cleared; activity.engine keeps pointing at the old engine.
        activity.streamService = null;
        TextView status = activity.statusText;
        status.setText(activity.getString(2131427396));
    }
}
