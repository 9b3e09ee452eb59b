package com.framework.utils;

import java.lang.reflect.Field;

public class ReflectionUtils {

    /**
     * Reads a field that the given class declares from the target, or null.
     */
    public static Object getField(Object target, Class<?> declaringClass, String fieldName) {
        // Any failure, such as a missing field, denied access or a target of the wrong type, gives
        // null, the same as a field holding null.
        try {
            Field field = declaringClass.getDeclaredField(fieldName);
            // Needed so private fields can be read.
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable e) {
            return null;
        }
    }
}
