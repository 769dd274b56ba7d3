/*
 * Re-delivers each event it receives to a wrapped listener on the Android main thread. onEvent
 * packs the arguments into an EventFilter and posts it through a main-looper Handler.
 * handleMessage later unpacks it and calls the wrapped listener, in posting order.
 */
package com.sytatec.au.foundation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AndroidEventDispatcher implements EventListener {
    private final EventListener listener;

    private Handler handler;

    public AndroidEventDispatcher(final EventListener listener) {
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                EventFilter filter = (EventFilter) msg.obj;
                AndroidEventDispatcher.this.listener.onEvent(filter.service, filter.action,
                        filter.payload);
            }
        };
        this.listener = listener;
    }

    @Override
    public final void onEvent(int service, int action, Object payload) {
        EventFilter filter = new EventFilter(service, action, payload, listener);
        // Only obj is read back in handleMessage, so using the service as the message's what code
        // has no effect on delivery.
        handler.sendMessage(handler.obtainMessage(service, filter));
    }

    @Override
    public String toString() {
        if (listener == null) {
            return "null";
        }
        return listener.getClass().getSimpleName();
    }
}
