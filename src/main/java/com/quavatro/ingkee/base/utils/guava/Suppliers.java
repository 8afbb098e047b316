package com.quavatro.ingkee.base.utils.guava;

/**
 * Guava-style helpers on the project's own Supplier.
 */
public final class Suppliers {

    private Suppliers() {
    }

    /**
     * Caches the first value the delegate returns; an exception is not cached, so the next get
     * tries again.
     */
    public static <T> Supplier<T> memoize(final Supplier<T> delegate) {
        return new Supplier<T>() {
            // volatile, and written after value, so a reader that sees true also sees the value
            // without taking the lock.
            private volatile boolean initialized;
            private T value;

            @Override
            public T get() {
                if (!initialized) {
                    synchronized (this) {
                        // Checked again under the lock, so only one thread ever calls the delegate
                        // successfully.
                        if (!initialized) {
                            value = delegate.get();
                            initialized = true;
                        }
                    }
                }
                return value;
            }
        };
    }

    /**
     * Serializes every get of the delegate on one lock.
     */
    public static <T> Supplier<T> synchronizedSupplier(final Supplier<T> delegate) {
        return new Supplier<T>() {
            @Override
            public T get() {
                // Locks on this wrapper, not on the delegate, so only gets through this wrapper
                // are serialized.
                synchronized (this) {
                    return delegate.get();
                }
            }
        };
    }
}
