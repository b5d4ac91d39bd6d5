/*
 * Abstract holder for a public byte buffer and a position into it; it declares no methods.
 */
package com.evvevia.android_ex.billing;

abstract class Base64Coder {
    public int position;
    public byte[] buffer;
}
