/*
 * Immutable holder for one typed option value, written out through toString after the option name.
 */
package com.ralreza.server.partner.clam;

/**
 * The value of one option of clamd.conf, as read from the file or built from the policy.
 *
 * @param <T> the type of the value
 */
public final class OptionValue<T> {

    private final T value;

    public OptionValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /**
     * The value as it is written after the option name.
     *
     * @return the value's text
     */
    @Override
    public String toString() {
        // String.valueOf turns a null value into the text "null" rather than throwing.
        return String.valueOf(value);
    }
}
