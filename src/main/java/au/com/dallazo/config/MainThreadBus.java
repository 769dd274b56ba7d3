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
     * Forwards each object to super.a only once until b removes it, so repeated calls are ignored.
     */
    @Override
    public final void a(Object object) {

        if (!registeredObjects.contains(object)) {
            registeredObjects.add(object);
            super.a(object);
        }
    }

    /**
     * Objects not currently recorded are ignored, so b without a matching a does nothing.
     */
    @Override
    public final void b(Object object) {

        if (registeredObjects.contains(object)) {
            registeredObjects.remove(object);
            super.b(object);
        }
    }

    @Override
    public final void c(Object event) {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.c(event);
        } else {
            mainHandler.post(() -> postOnMain(event));
        }
    }

    private void postOnMain(Object event) {
        super.c(event);
    }
}
