/*
 * Returns a random index from 0 to 4, drawn from one shared Random.
 */
package com.cyrodor.android.graphics;

import java.util.Random;

public final class RandomUtil {
    private static final Random random = new Random();

    public static final int nextIndex() {
        return random.nextInt(5);
    }
}
