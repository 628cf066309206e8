// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.analyzer;

/**
 * A test assertion that cannot be evaluated.
 */
public class AssertionFailException extends Exception {

    private static final long serialVersionUID = 1L;

    public AssertionFailException(final String message) {
        super(message);
    }
}
