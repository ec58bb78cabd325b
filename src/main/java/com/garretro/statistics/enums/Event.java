/*
 * Holds one reported event: an action, a status and an optional parameter map. The constructor
 * rejects a missing action or status, so the two getters for them never return null.
 */
package com.garretro.statistics.enums;

import android.text.TextUtils;

import java.util.Map;

public class Event {
    private EventAction eventAction;
    private EventStatus status;
    /**
     * Untyped Map, kept as the caller's own reference; it may be null and its contents are never
     * checked.
     */
    private Map params;

    public Event(EventAction eventAction, EventStatus status, Map params) {
        // TextUtils.isEmpty is true for both null and "", so a constant with an empty name fails
        // like a null argument.
        if (eventAction == null || TextUtils.isEmpty(eventAction.getName()) || status == null || TextUtils.isEmpty(status.getName()))
            throw new IllegalArgumentException("Acme SDK, Envent params EventAction/EventStatus cannot be null");
        this.eventAction = eventAction;
        this.status = status;
        this.params = params;
    }

    public EventAction getEventAction() {
        return eventAction;
    }

    public EventStatus getStatus() {
        return status;
    }

    public Map getParams() {
        return params;
    }
}
