package com.quavatro.ingkee.base.utils.guava;

public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Returns the reference unchanged, or throws NullPointerException when it is null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            // Thrown without a message; the stack trace identifies the caller.
            throw new NullPointerException();
        }
        return reference;
    }
}
