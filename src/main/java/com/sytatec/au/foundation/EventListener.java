package com.sytatec.au.foundation;

/**
 * Implemented by event receivers, and by AndroidEventDispatcher, which passes each event on to
 * another listener on the main thread.
 */
public interface EventListener {

    /**
     * This is the callback method that is invoked when an event occurs. Implementations of
     * this method must handle the event appropriately and return in a timely manner.
     * Any errors thrown during an event must be handled internally.
     *
     * @param service the service identifier for this event
     * @param action the action identifier for this event
     * @param payload (optional) data to include in the event
     */
     void onEvent(int service, int action, Object payload);
}
