/*
 * Keeps listener registrations, each a service code paired with action -1, and delivers events to
 * them on a single scheduled background thread. dispatch and scheduleEvent wrap an event in an
 * EventFilter with no listener and queue an EventTask. When the task runs, it walks a snapshot of
 * the list and calls every registration whose service matches, or all of them when either service
 * is -1. An Exception from one listener is logged and reported to SensationService, and delivery
 * goes on to the rest.
 */
package com.sytatec.au.foundation;

import android.util.Log;

import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.analytics.sensation.SensationService;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EventManager implements IncomingServiceInterface {

	final Vector<EventFilter> filters = new Vector<EventFilter>();

	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	static final String TAG = "EventManager";

	@Override
	public final void initialize() {
		// ignored
	}

	@Override
	public final void pause() {
		// ignored
	}

	@Override
	public final void release() {
		// ignored
	}

	@Override
	public final void onTick() {
		// ignored
	}

	@Override
	public final boolean isBusy() {
		// Always reports busy; the other lifecycle hooks do nothing.
		return true;
	}

	final class EventTask implements Runnable {
		private EventFilter filter;

		public EventTask(EventFilter filter) {
			this.filter = filter;
		}

		@Override
		public final void run() {
			EventFilter filter = this.filter;
			// The dispatched filter's equals is checked against each stored filter in a copy taken
			// before delivery. Stored
			// actions are always -1, so every action of a matching service is delivered, and a -1
			// service reaches all listeners.
			for (EventFilter event : filters.toArray(new EventFilter[0])) {
				if (!filter.equals(event)) {
					continue;
				}
				try {
					// The listener comes from the stored registration, while service, action and
					// payload come from the dispatched event.
					event.listener.onEvent(filter.service, filter.action, filter.payload);
				} catch (Exception e) {
					// don't allow other people's exceptions to break us

					LogIncoming.logError(TAG, "Captured exception thrown from event listener", e);
					ServiceBroker.getInstance().getService(SensationService.class)
							.reportUnrecoverableError(
									2000,
									new StringBuilder(String.valueOf(e.getMessage())).append(" thrown from event listener for service ").append(filter.service)
											.append(", action = ").append(filter.action).append(
													", payload").append(filter.payload).toString(),
											Log.getStackTraceString(e)
							);
				}
			}
		}

	}

	public final void dispatch(int service, int action, Object payload) {
		scheduleEvent(0, service, action, payload);
	}

	public final ScheduledFuture<?> scheduleEvent(long delayMillis, int service, int action,
	                                              Object payload) {
		EventFilter filter = new EventFilter(service, action, payload, null);
		EventTask eventTask = new EventTask(filter);
		// The returned future lets a caller cancel the event before its delay elapses.
		ScheduledFuture<?> future = executor.schedule(eventTask, delayMillis, TimeUnit.MILLISECONDS);
		return future;
	}

	public final void scheduleTask(Runnable r, int delayMillis) {
		executor.schedule(r, delayMillis, TimeUnit.MILLISECONDS);
	}

	public final void removeListener(EventListener listener) {
		for (int at = 0; at < filters.size(); at++) {
			EventFilter active = filters.get(at);
			if (active.listener == listener) {
				// Stepping back one index after a removal keeps the loop from skipping the element
				// that shifted into this slot. Matching is by identity, so every registration of
				// this listener is removed.
				filters.remove(at);
				at--;
			}
		}
	}

	public final void addListener(EventListener listener, int service) {
		EventFilter filter = new EventFilter(service, -1, null, listener);
		for (int at = 0; at < filters.size(); at++) {
			EventFilter active = filters.get(at);
			// The add is skipped when the same listener object already has this service. One
			// listener registered for several services gets one entry per service.
			if ((filter.service == active.service) &&
					(filter.action == active.action) &&
					(filter.listener == active.listener)) {
				return;
			}
		}
		filters.add(filter);
	}
}
