/*
 * Function-like object bound to a receiver, callable either with no argument or with one, where
 * kind picks the behaviour. With no argument, kind 2 brings a StreamService into the foreground
 * for capture when consent and a foreground request are present, and any other kind shuts the
 * service down. With a String, kind 0 sends a status line to a MainActivity on its UI thread, and
 * any other kind sends it to a StreamService. Equality compares name, signature, flags, receiver
 * and owner, while the hash uses only owner, name and signature, so equal objects still hash
 * alike.
 */
package app.syvaria.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.PowerManager;

import com.weltania.app.MainActivity;
import com.weltania.app.StreamService;

import java.io.Serializable;

import core.NoResult;
import io.ForegroundCompat;
import reflect.CallableRef;
import reflect.MemberRef;
import reflect.TopLevelRef;
import ui.SessionTask;

/**
 * Bound function reference: kind 2 starts foreground capture on a {@link StreamService}, other
 * kinds shut the service down or forward a status line to the receiver.
 */
public final class ReflectiveFunctionRef implements Cancelable, Serializable {
    /**
     * Cache used by toString and equals. It is filled lazily with this object itself and is not
     * serialized.
     */
    public transient ReflectiveFunctionRef reflected;
    public final int kind;
    /**
     * The object the call acts on. Its expected type depends on kind, and a mismatch makes the
     * cast in invoke or accept throw ClassCastException.
     */
    public final Object receiver;
    public final Class owner;
    /**
     * name and signature identify the target for equality, hashing and toString; both must be
     * non-null, or equals and hashCode throw.
     */
    public final String name;
    public final String signature;
    /**
     * Always false from the one constructor, so ownerContainer returns a MemberRef.
     */
    public final boolean isTopLevel;
    public final int flags;
    public final int extraFlags;

    /**
     * isTopLevel is fixed to false and extraFlags to 0; only flags, receiver, owner, name,
     * signature and kind come from the caller.
     */
    public ReflectiveFunctionRef(int flags, Object receiver, Class owner, String name, String signature, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        isTopLevel = false;
        this.flags = flags;
        extraFlags = 0;
    }

    @Override
    public Object invoke() {
        int kind = this.kind;
        Object receiver = this.receiver;
        switch (kind) {
            case 2: {
                StreamService service = (StreamService) receiver;
                boolean started = false;
                // Capture needs the consent flag in the "capture_disclosure" preferences; without
                // it nothing starts and the result is false.
                if (!service.getSharedPreferences("capture_disclosure", Context.MODE_PRIVATE)
                        .getBoolean(service.getString(2131427345), false)) {
                    service.updateStatus("Open Syvaria on your phone and tap Start to review camera and microphone access.");
                } else {
                    int sdk = Build.VERSION.SDK_INT;
                    // Foreground service types needed for the enabled camera (64) and microphone (128).
                    int requested;
                    if (sdk >= Build.VERSION_CODES.R) {
                        requested = (service.getEngine().cameraEnabled ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0)
                                | (service.getEngine().micEnabledFlag ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
                    } else {
                        // Older releases pass no types, so a requested value of 0 makes the mask
                        // check below pass whenever the notification is already shown.
                        requested = 0;
                    }
                    // Restart foreground if the notification is not up or a needed type is missing
                    // from the mask already used. For example, foregroundTypes 64 with the mic newly
                    // enabled gives requested 192, and 64 & 192 = 64, which is not 192, so it
                    // restarts.
                    if (!service.notificationShown || (service.foregroundTypes & requested) != requested) {
                        // A foreground start is tried only after the activity has set
                        // foregroundRequested; otherwise the user is told to open the app and
                        // false is returned.
                        if (!service.foregroundRequested) {
                            service.updateStatus("Open Syvaria and tap Start to enable camera/microphone background access.");
                        } else {
                            try {
                                service.startForegroundService(new Intent(service, StreamService.class));
                                // Types are only added, never dropped: the new mask ORs in the old
                                // one, so an old 128 plus a requested 64 gives 192.
                                int combinedMask = requested | service.foregroundTypes;
                                if (sdk >= Build.VERSION_CODES.R) {
                                    ForegroundCompat.startForeground(service, service.buildNotification(), combinedMask);
                                } else {
                                    // Before Android 11, the overload without types is used, with
                                    // notification id 1.
                                    service.startForeground(1, service.buildNotification());
                                }
                                // Assigned only after startForeground returns, so a throw before
                                // this point skips these updates.
                                service.foregroundTypes = combinedMask;
                                service.notificationShown = true;
                                // The wake lock is made only while the field is null. It is not
                                // reference-counted, so a single release frees it, and a
                                // ten-minute timeout bounds how long it is held.
                                if (service.wakeLock == null) {
                                    PowerManager.WakeLock lock = service.getSystemService(PowerManager.class)
                                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Syvaria:stream");
                                    lock.setReferenceCounted(false);
                                    lock.acquire(600000L);
                                    service.wakeLock = lock;
                                    // Schedules cleanupTask five minutes later, well inside the
                                    // ten-minute lock timeout.
                                    service.mainHandler.postDelayed(service.cleanupTask, 300000L);
                                }
                                service.updateStatus("Background streaming enabled \u00b7 use the notification to stop.");
                                started = true;
                            } catch (Exception error) {
                                service.shutdownService();
                                service.updateStatus("Cannot enable background capture: " + error.getMessage());
                            }
                        }
                    } else {
                        // Already in the foreground with every needed type, so nothing restarts
                        // and the call counts as started.
                        started = true;
                    }
                }
                // Returned boxed as a Boolean; true after a successful start or when no restart
                // was needed.
                return started;
            }
            // Every kind other than 2 casts the receiver to StreamService and shuts it down.
            default: {
                StreamService service = (StreamService) receiver;
                service.shutdownService();
                return NoResult.VALUE;
            }
        }
    }

    @Override
    public Object accept(Object value) {
        int kind = this.kind;
        Object receiver = this.receiver;
        switch (kind) {
            case 0: {
                String message = (String) value;
                Activity activity = (MainActivity) receiver;
                // runOnUiThread runs the SessionTask at once if already on the UI thread,
                // otherwise it queues the task there.
                activity.runOnUiThread(new SessionTask(activity, message, 1));
                return NoResult.VALUE;
            }
            default: {
                String message = (String) value;
                ((StreamService) receiver).updateStatus(message);
                return NoResult.VALUE;
            }
        }
    }

    /**
     * Wraps the owner class in a TopLevelRef or MemberRef. A new wrapper is built on each call, so
     * comparing owners relies on those types' equals.
     */
    public final CallableRef ownerContainer() {
        boolean isTopLevel = this.isTopLevel;
        Class owner = this.owner;
        if (isTopLevel) {
            return new TopLevelRef(owner);
        }
        return new MemberRef(owner);
    }

    @Override
    public final boolean equals(Object o) {
        if (o != this) {
            if (o instanceof ReflectiveFunctionRef) {
                ReflectiveFunctionRef other = (ReflectiveFunctionRef) o;
                // ownerContainer is compared last; && stops at the first mismatch, so the wrappers
                // are built only when every other field matches. receiver must be non-null here.
                if (name.equals(other.name) && signature.equals(other.signature) && extraFlags == other.extraFlags
                        && flags == other.flags && receiver.equals(other.receiver)
                        && ownerContainer().equals(other.ownerContainer())) {
                    return true;
                }
            } else if (o instanceof ReflectiveFunctionRef) {
                ReflectiveFunctionRef reflected = this.reflected;
                if (reflected == null) {
                    this.reflected = this;
                    reflected = this;
                }
                return o.equals(reflected);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        ownerContainer();
        // Computes ((owner hash * 31 + name hash) * 31) + signature hash. Receiver and flags are
        // left out, which still keeps equal objects hashing the same.
        int ownerHash = ownerContainer().hashCode() * 31;
        int nameHash = (name.hashCode() + ownerHash) * 31;
        return signature.hashCode() + nameHash;
    }

    @Override
    public final String toString() {
        ReflectiveFunctionRef reflected = this.reflected;
        if (reflected == null) {
            this.reflected = this;
            reflected = this;
        }
        if (reflected != this) {
            return reflected.toString();
        }
        String name = this.name;
        // "<init>" is the JVM's name for a constructor, so that target gets the constructor
        // wording; any other name is reported as a function.
        if ("<init>".equals(name)) {
            return "constructor (Kotlin reflection is not available)";
        }
        return "function " + name + " (Kotlin reflection is not available)";
    }
}
