/*
 * Copies the varargs into a new ArrayList, so the list can grow or shrink, which a bare
 * Arrays.asList list cannot.
 */
package com.moe.network.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtils {

    @SafeVarargs
    public static <T> List<T> toList(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
