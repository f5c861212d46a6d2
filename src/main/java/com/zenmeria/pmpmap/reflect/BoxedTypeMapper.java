/*
 * A fixed table from each of the eight wrapper classes to its primitive, filled once when the
 * class loads and read by two lookups.
 */
package com.zenmeria.pmpmap.reflect;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps boxed types to their primitives, so that boxed arguments find methods that take primitives
 * by reflection.
 */
public class BoxedTypeMapper {
    private static final Map<Class<?>, Class<?>> PRIMITIVES = new HashMap<>();

    static {
        PRIMITIVES.put(Boolean.class, boolean.class);
        PRIMITIVES.put(Byte.class, byte.class);
        PRIMITIVES.put(Character.class, char.class);
        PRIMITIVES.put(Short.class, short.class);
        PRIMITIVES.put(Integer.class, int.class);
        PRIMITIVES.put(Long.class, long.class);
        PRIMITIVES.put(Float.class, float.class);
        PRIMITIVES.put(Double.class, double.class);
    }

    public static boolean isBoxedType(Class<?> type) {
        return PRIMITIVES.containsKey(type);
    }

    /**
     * Gives null for any class not in the table, such as int.class itself or String.class, so a
     * null result means no primitive to use.
     */
    public static Class<?> toPrimitiveType(Class<?> type) {
        return PRIMITIVES.get(type);
    }
}
