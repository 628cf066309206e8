// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor;

/**
 * Failure of the analyzer; may carry the exception that caused it.
 */
public class WSIException extends Exception {

    private static final long serialVersionUID = 1L;

    public WSIException(final String message) {
        super(message);
    }

    public WSIException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * @return the exception that caused this one, or null
     */
    public Throwable getTargetException() {
        return getCause();
    }
}
