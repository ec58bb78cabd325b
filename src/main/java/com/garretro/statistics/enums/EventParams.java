/*
 * Fixed set of parameter keys, each tied to a snake_case string. Nothing in Event ties the keys of
 * its raw Map to these constants, so a caller may use either the constant or its string.
 */
package com.garretro.statistics.enums;

public enum EventParams {
    AUTH_TYPE("auth_type"),
    MOBILE("mobile"),
    EMAIL("email"),
    ID_CARD("id_card"),
    TELEPHONE("telephone"),
    ORDER_ID("order_id"),
    PAY_ID("pay_id"),
    GOODS("goods"),
    QUANTITY("quantity"),
    ORIGINAL_PRICE("original_price"),
    DISCOUNT("discount"),
    UNIT_PRICE("unit_price"),
    CURRENCY("currency"),
    AMOUNT("amount"),
    DISCOUNT_AMOUNT("discount_amount"),
    ACTION_PLAT("action_plat"),
    ACTION_ID("action_id"),
    ACTION_TITLE("action_title"),
    ACTION_DESC("action_desc"),
    ACTION_CATEGORY("action_category"),
    ACTION_URL("action_url"),
    ACTION_CONTENT("action_content");

    private String name;

    EventParams(String name) {
        this.name = name;
    }

    /**
     * Final override, so UNIT_PRICE prints as "unit_price".
     */
    @Override
    final public String toString() {
        return name;
    }

    /**
     * Same value as toString, so either one can serve as a string map key.
     */
    final public String getName() {
        return name;
    }
}
