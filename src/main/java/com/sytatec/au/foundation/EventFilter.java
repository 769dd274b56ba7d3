package com.sytatec.au.foundation;

/**
 * Pairs a service and action with a payload and listener. In equals, -1 is a wildcard: a -1
 * service on either side matches any event, and a -1 action matches any action of the same
 * service.
 */
final class EventFilter {
    public final int service;
    public final int action;

    public final Object payload;

    /**
     * Not compared by equals; EventManager compares listeners by identity itself.
     */
    final EventListener listener;

    public EventFilter(int service, int action, Object payload, EventListener listener) {
        this.service = service;
        this.action = action;
        this.payload = payload;
        this.listener = listener;
    }

    @Override
    public final int hashCode() {
        int hash = (31 + this.action);
        hash = 31 * hash + ((this.listener == null) ? 0 : this.listener.hashCode());
        hash = 31 * hash + this.service;
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        EventFilter filter = null;
        if (obj instanceof EventFilter) {
            filter = (EventFilter) obj;
        } else {
            return false; // comparison was not against an event filter
        }

        // defined either to -1 we always match
        if ((filter.service == -1) || (this.service == -1)) {
            return true;
        }

        // services and actions are the same
        if ((filter.service == this.service) && (filter.action == this.action)) {
            return true;
        }

        // services are the same and either action is -1 then matched
        return ((filter.service == this.service) &&
                ((filter.action == -1) || (this.action == -1)));
    }

    @Override
    public final String toString() {
        return "Event=[" + service + "," + action + "," + payload + "," + listener + "]";
    }
}
