/*
 * The two outcomes an event can report. Records store getName's string as event_status, so FAIL is
 * stored as "fail".
 */
package com.garretro.statistics.enums;

/**
 * Each constant maps to a recorded name, e.g. SUCCESS to "success".
 */
public enum EventStatus {
    SUCCESS("success"),
    FAIL("fail");

    private String name;

    EventStatus(String name) {
        this.name = name;
    }

    /**
     * Returns that name rather than the constant name, so string concatenation yields it too.
     */
    @Override
    final public String toString() {
        return name;
    }

    final public String getName() {
        return name;
    }
}
