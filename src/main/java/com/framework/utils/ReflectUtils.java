/*
 * The field helpers and the instance invoke search a class and then its superclasses for a
 * declared member, make it accessible, and give null or do nothing when anything fails, so a
 * missing member, a null value and a failed call look alike. The static invoke instead scans the
 * named class's public methods by name and matches the arguments' runtime types.
 */
package com.framework.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection helpers that look through the class hierarchy and give null instead of throwing.
 */
public class ReflectUtils {

    public static Object getFieldValue(Object target, String fieldName) {
        Field field = target == null ? null : findField(target.getClass(), fieldName);
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setFieldValue(Object target, String fieldName, Object value) {
        Field field = target == null ? null : findField(target.getClass(), fieldName);
        if (field == null) {
            return;
        }
        try {
            // A value of the wrong type fails the set and is dropped without notice.
            field.set(target, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Calls the static method of the named class whose parameters accept the given arguments.
     */
    public static Object invoke(String className, String methodName, Object... args) {
        try {
            Class<?> clazz = Class.forName(className);
            for (Method method : clazz.getMethods()) {
                // The first match in getMethods order, which is unspecified, wins.
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                        && accepts(method.getParameterTypes(), args)) {
                    // Any failure, including an exception thrown by the called method, ends in the
                    // null below.
                    return method.invoke(null, args);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Calls a method, public or not, declared by the target's class or one of its superclasses.
     */
    public static Object invoke(Object target, String methodName, Class[] parameterTypes, Object[] args) {
        for (Class<?> clazz = target == null ? null : target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                // Parameter types must match the declaration exactly; a subclass of a parameter
                // type finds nothing.
                Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Throwable e) {
                // Any other failure, including the method throwing, stops the search instead of
                // trying superclasses.
                return null;
            }
        }
        return null;
    }

    static Field findField(Class<?> clazz, String fieldName) {
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (Throwable e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        // Varargs are not spread, so the argument count must equal the declared parameter count.
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any reference parameter but no primitive one.
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(types[i]).isInstance(args[i])) {
                // Boxing allows wrappers for primitives but no widening: an Integer 5 matches
                // m(int) but not m(long), since an Integer is not a Long.
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        // Only char remains, since void is never a parameter type.
        return Character.class;
    }
}
