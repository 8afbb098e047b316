package com.quavatro.ingkee.base.utils.guava;

public final class ObjectUtils {

    /**
     * Determines whether two possibly-null objects are equal. Returns:
     *
     * <ul>
     * <li>{@code true} if {@code a} and {@code b} are both null.
     * <li>{@code true} if {@code a} and {@code b} are both non-null and they are equal according
     * to {@link Object#equals(Object)}.
     * <li>{@code false} in all other situations.
     * </ul>
     *
     * <p>This assumes that any non-null objects passed to this function conform to the {@code
     * equals()} contract.
     */
    public static boolean equal(Object a, Object b) {
        // A null first argument never calls equals; a non-null one defers to its own equals, so
        // symmetry rests on a.equals.
        return a == null ? b == null : a.equals(b);
    }

    /** Returns 0 if the argument is null, otherwise returns obj.hashCode(). */
    public static int hash(Object obj) {
        return obj == null ? 0 : obj.hashCode();
    }
}
