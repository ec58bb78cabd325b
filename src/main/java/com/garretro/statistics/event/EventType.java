/*
 * Its names tag cached rows and select them by type; for example, PAGE rows are queried as "page".
 */
package com.garretro.statistics.event;

/**
 * The types of cached records; each constant holds the name stored in the cache.
 */
public enum EventType {
    EVENT("event"),
    CRASH("crash"),
    PAGE("page");

    private String name;

    EventType(String name) {
        this.name = name;
    }

    final public String getName() {
        return name;
    }
}
