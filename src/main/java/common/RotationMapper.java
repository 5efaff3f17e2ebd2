package common;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.syvaria.stream.Pairing;
import app.syvaria.stream.RotationState;
import app.syvaria.stream.StreamController;

/**
 * Kind 1, on a StreamController: maps each camera frame's rotation. Kind 2, on the "pairing"
 * preferences: saves each new pairing.
 */
public final class RotationMapper {
    public final int kind;
    public final Object target;

    public RotationMapper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * In automatic mode the frame's rotation passes through and is recorded as the detected one.
     * A manual rotation adds its quarter turns to the locked physical rotation, or to the frame's
     * where none was locked.
     */
    public Object map(Integer frameRotation) {
        RotationState state = ((StreamController) target).rotationState;
        synchronized (state) {
            if (!state.hasRotation) {
                state.detectedRotation = frameRotation;
                return frameRotation;
            }
            int source = state.rotationSource != null ? state.rotationSource : frameRotation;
            return (source + state.rotation) % 360;
        }
    }

    /** Saves the pairing under "pc" in the form that util.Strings.parsePairing reads. */
    public void onPaired(Pairing pairing) {
        try {
            JSONObject json = new JSONObject().put("host", pairing.host).put("port", pairing.port)
                    .put("token", pairing.token).put("cert", pairing.cert)
                    .put("installationId", pairing.installationId);
            ((SharedPreferences) target).edit().putString("pc", json.toString()).apply();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }
}
