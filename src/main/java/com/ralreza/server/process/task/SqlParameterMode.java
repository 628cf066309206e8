/*
 * Records, for each mode, whether a value is bound into the parameter and whether a value is read
 * back out of it. INOUT does both.
 */
package com.ralreza.server.process.task;

/**
 * The direction of a parameter of an SQL statement or stored procedure call.
 */
public enum SqlParameterMode {
    /**
     * Bound in only; nothing is read back.
     */
    IN(true, false),
    OUT(false, true),
    INOUT(true, true);

    private final boolean _in;
    private final boolean _out;

    SqlParameterMode(boolean in, boolean out) {
        _in = in;
        _out = out;
    }

    /**
     * @return true if a value is bound to the parameter
     */
    public boolean isInParameter() {
        return _in;
    }

    /**
     * @return true if the parameter returns a value
     */
    public boolean isOutParameter() {
        return _out;
    }
}
