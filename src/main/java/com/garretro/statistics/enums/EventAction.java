/*
 * Fixed set of user actions, each tied to the lowercase string reported as its name. Event
 * requires one of these to have a non-empty name.
 */
package com.garretro.statistics.enums;

public enum EventAction {
    REGISTER("register"),
    LOGIN("login"),
    LOGOUT("logout"),
    AUTHENTICATE("authenticate"),
    BIND_CARD("bind_card"),
    PLACE_ORDER("place_order"),
    PAY("pay"),
    COLLECT("collect"),
    CANCEL_COLLECT("cancel_collect"),
    DELETE("delete"),
    SHARE("share"),
    FORGET_PWD("forget_pwd"),
    RESET_PWD("reset_pwd"),
    ADS_SHOW("ads_show"),
    ADS_CLICK("ads_click"),
    ADS_CLOSE("ads_close"),
    PAGE_SHOW("page_show"),
    SHOW_DETAIL("show_detail");

    private String name;

    EventAction(String name) {
        this.name = name;
    }

    /**
     * Final override, so concatenation or logging yields "bind_card" rather than the constant name
     * BIND_CARD.
     */
    @Override
    final public String toString() {
        return name;
    }

    /**
     * Gives the same string as toString.
     */
    final public String getName() {
        return name;
    }
}
