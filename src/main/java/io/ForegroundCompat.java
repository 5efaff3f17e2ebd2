package io;

import android.app.Notification;
import android.app.Service;

/** Starts a service in the foreground with its notification, id 1, and the given service types. */
public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    public static void startForeground(Service service, Notification notification, int types) {
        service.startForeground(1, notification, types);
    }
}
