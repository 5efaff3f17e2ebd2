/*
 * Binder that carries the StreamService instance, so a client bound in the same process can reach
 * the service directly.
 */
package app.syvaria.stream;

import android.os.Binder;

import com.weltania.app.StreamService;

public final class ServiceBinder extends Binder {
    public final StreamService service;

    public ServiceBinder(StreamService service) {
        super();
        this.service = service;
    }
}
