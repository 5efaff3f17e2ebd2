package tasks;

import com.weltania.app.StreamService;

/**
 * Kind 1: the service's periodic check. While the engine streams, the 10-minute wake lock is
 * renewed and the check runs again in 5 minutes; otherwise the service shuts down.
 */
public final class CleanupRunnable implements Runnable {
    public final int kind;
    public final StreamService service;

    public CleanupRunnable(int kind, StreamService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        if (service.hasEngine() && service.getEngine().streaming) {
            if (service.wakeLock != null) service.wakeLock.acquire(600000L);
            service.mainHandler.postDelayed(this, 300000L);
        } else {
            service.shutdownService();
        }
    }
}
