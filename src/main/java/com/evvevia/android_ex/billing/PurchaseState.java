/*
 * Maps purchase state codes to constants by ordinal, so the constant order must stay PURCHASED,
 * CANCELED, REFUNDED.
 */
package com.evvevia.android_ex.billing;

public enum PurchaseState {
    PURCHASED, CANCELED, REFUNDED;
    public static PurchaseState fromOrdinal(int ordinal) {
        PurchaseState[] values = PurchaseState.values();
        // Out-of-range codes count as CANCELED: 2 gives REFUNDED, while 3 or -1 gives CANCELED.
        return ((ordinal < 0) || (ordinal >= values.length)) ? CANCELED : values[ordinal];
    }
}
