package com.obdelio.util;

import java.util.Arrays;

public final class ArrayUtil
{
    private ArrayUtil() {
    }

    /**
     * Returns a copy of the first <code>size</code> elements of the array, of the same type.
     */
    public static <T> T[] trimToSize(T[] array, int size) {
        return Arrays.copyOf(array, size);
    }
}
