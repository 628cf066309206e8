// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.log;

/**
 * A logged HTTP message.
 */
public interface MessageEntry {

    /**
     * @return the message text; empty when there is none
     */
    String getMessage();
}
