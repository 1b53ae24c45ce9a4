package com.zalvebex.util;

/**
 * Supplies an instance each time one is needed.
 */
public interface Provider<T> {
    /**
     * The only method, so a lambda can implement the interface.
     */
    T get();
}
