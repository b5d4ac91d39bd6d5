/*
 * Lists billing result codes in the order of their numeric values, which fromOrdinal maps back by
 * position, so the order must not change.
 */
package com.evvevia.android_ex.billing;

public enum ResponseCode {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR;

    public static ResponseCode fromOrdinal(int ordinal) {
        ResponseCode[] values = ResponseCode.values();
        // Unknown codes become RESULT_ERROR, so 7 or -1 yields RESULT_ERROR while 4 yields
        // RESULT_ITEM_UNAVAILABLE.
        return ((ordinal < 0) || (ordinal >= values.length)) ? RESULT_ERROR : values[ordinal];
    }
}
