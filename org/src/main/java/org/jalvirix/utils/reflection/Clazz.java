package org.jalvirix.utils.reflection;

public class Clazz {

    /**
     * True for enum types, including the classes of constants with a body.
     */
    public static boolean isEnum(final Class<?> type) {
        return type != null && Enum.class.isAssignableFrom(type) && type != Enum.class;
    }
}
