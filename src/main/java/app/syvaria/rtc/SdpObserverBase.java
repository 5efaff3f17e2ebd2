package app.syvaria.rtc;

import java.io.Closeable;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** An SdpObserver that ignores each callback that a subclass does not override. */
public abstract class SdpObserverBase implements SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription description) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }

    /** Closes after a failure: a failure to close is added to it as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
