package au.com.dallazo.base;

import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts a screen's messages on the bus. While inactive (its screen paused, and so not registered
 * on the bus) messages are held, and they are posted in order once it is active again.
 */
public abstract class BasePresenter<M extends BaseMessage> {

    protected final Bus bus;

    private boolean active = true;

    private final List<M> held = new ArrayList<>();

    public BasePresenter(Bus bus) {
        this.bus = bus;
    }

    public void postMessage(M message) {
        if (active) {
            bus.post(message);
        } else {
            held.add(message);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            List<M> messages = new ArrayList<>(held);
            held.clear();
            for (M message : messages) {
                bus.post(message);
            }
        }
    }

    /**
     * Called when the presenter is let go; singletons clear their instance here.
     */
    public abstract void onDetach();
}
