package org.jalvirix.utils;

public class Exceptions {

    /**
     * The first throwable in the cause chain of e (e included) that is an instance of type, or
     * null.
     */
    public static <T extends Throwable> T getInstanceof(Throwable e, final Class<T> type) {
        for (int depth = 0; e != null && depth < 100; depth++, e = e.getCause()) {
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        return null;
    }

    public static boolean containsInstanceOf(final Throwable e, final Class<? extends Throwable> type) {
        return getInstanceof(e, type) != null;
    }
}
