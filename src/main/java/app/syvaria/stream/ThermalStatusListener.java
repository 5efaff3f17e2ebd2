/*
 * On severe or worse thermal status, drops an active stream to the lowest preset, "480p15", and
 * posts a message. Lower statuses, or no active stream, leave quality alone.
 */
package app.syvaria.stream;

import android.os.PowerManager;

import com.weltania.app.StreamService;

import java.util.Objects;

public final class ThermalStatusListener implements PowerManager.OnThermalStatusChangedListener {
    public final StreamService service;

    public ThermalStatusListener(StreamService service) {
        this.service = service;
    }

    @Override
    public final void onThermalStatusChanged(int status) {
        StreamService service = this.service;
        if (status >= PowerManager.THERMAL_STATUS_SEVERE) {
            StreamController engine = service.getEngine();
            // Skips when already at 480p15, so repeated callbacks neither reapply the preset nor
            // repeat the message.
            if (engine.streaming && !Objects.equals(engine.quality, "480p15")) {
                engine.setQuality("480p15");
                engine.publishState("Phone is hot. Reduced quality to 480p / 15 fps.");
            }
        }
    }
}
