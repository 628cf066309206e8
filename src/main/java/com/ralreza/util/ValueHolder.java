package com.ralreza.util;

/**
 * Defines an object owning a single value, that can be reset on demand.
 * @param <T> the value type
 */
public interface ValueHolder<T> {

    /**
     * @return the value
     */
    T get();

    /**
     * Resets the value, so that it can be recalculated on demand.
     */
    void reset();
}
