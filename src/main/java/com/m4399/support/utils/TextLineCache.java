package com.m4399.support.utils;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * android.text.TextLine keeps a few recycled lines in a static cache, and each keeps the text it
 * last measured, so a destroyed page can stay reachable through it.
 */
public class TextLineCache {

    public static void clearTextLineCache() {
        try {
            Field field = Class.forName("android.text.TextLine").getDeclaredField("sCached");
            field.setAccessible(true);
            // The field is static, so no instance is passed.
            Object[] cached = (Object[]) field.get(null);
            if (cached != null) {
                // Locks the array so the clear cannot interleave with other code that synchronizes
                // on it.
                synchronized (cached) {
                    // Only the slots are emptied. The array stays, so lines are cached again
                    // afterwards.
                    Arrays.fill(cached, null);
                }
            }
        } catch (Throwable ignored) {
            // The field is hidden API; where it is missing there is nothing to clear.
        }
    }
}
