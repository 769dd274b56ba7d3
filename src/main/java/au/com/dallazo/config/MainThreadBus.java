package au.com.dallazo.config;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

import java.util.HashSet;
import java.util.Set;

/**
 * Posts always reach the parent bus on the main thread; calls from other threads are handed to
 * mainHandler.
 */
public final class MainThreadBus extends Bus {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Set<Object> registeredObjects = new HashSet<>();

    /**
     * Forwards each object to super.register only once until unregister removes it, so repeated calls are ignored.
     */
    @Override
    public final void register(Object object) {

        if (!registeredObjects.contains(object)) {
            registeredObjects.add(object);
            super.register(object);
        }
    }

    /**
     * Objects not currently recorded are ignored, so unregister without a matching register does
     * nothing.
     */
    @Override
    public final void unregister(Object object) {

        if (registeredObjects.contains(object)) {
            registeredObjects.remove(object);
            super.unregister(object);
        }
    }

    @Override
    public final void post(Object event) {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mainHandler.post(() -> postOnMain(event));
        }
    }

    private void postOnMain(Object event) {
        super.post(event);
    }
}
