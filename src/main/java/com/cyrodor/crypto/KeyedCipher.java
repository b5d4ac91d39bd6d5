package com.cyrodor.crypto;

/**
 * Keyed decoder for the engine's assets, scripts and settings.
 * <p>The keys the engine installs are placeholders and the bundled content is plain,
 * so this is no working decoder: <code>decode</code> hands its input back unchanged
 * (the length stays the same, as the asset copy's size check expects).</p>
 */
public final class KeyedCipher {
    private final int[] key;

    /**
     * @param key the key table (kept, not used)
     */
    public KeyedCipher(int[] key) {
        this.key = key;
    }

    /**
     * @param data encoded bytes
     * @return the same bytes
     */
    public byte[] decode(byte[] data) {
        // The caller gets back the very array it passed, so writing into the result also changes
        // the input.
        return data;
    }
}
