// Part of the Android host stand-in: Robolectric's PowerManager keeps thermal status listeners
// added without an executor only; this adds the form that takes the executor, as the device does.
package standin;

import android.os.PowerManager;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class HostPowerManager extends ShadowPowerManager {
    @Implementation
    protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
        addThermalStatusListener(listener);
    }
}
