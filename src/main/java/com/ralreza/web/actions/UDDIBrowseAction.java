/*
 * Holds the UDDI browser action; its shown code turns an exception's cause chain into one line of
 * text for display.
 */
package com.ralreza.web.actions;

import org.apache.struts.action.Action;

/**
 * Action of the UDDI registry browser.
 */
public class UDDIBrowseAction extends Action {

	/**
	 * @return the message of the innermost cause of the error that has one, or the class name of
	 *         the innermost cause when no cause has a message
	 */
	public static String getErrorMessage(Throwable e) {
		String message = null;
		Throwable innermost = e;
		// Walks the cause chain to its end, and each non-null message replaces the one before, so
		// the deepest message wins. Example: a wrapper "lookup failed" whose cause has no message
		// gives "lookup failed"; if the cause said "timeout", "timeout" is returned.
		for (Throwable t = e; t != null; t = t.getCause()) {
			innermost = t;
			if (t.getMessage() != null) {
				message = t.getMessage();
			}
		}
		// When no throwable in the chain has a message, the class name of the last cause is used,
		// for example "java.io.IOException".
		return message != null ? message : innermost.getClass().getName();
	}
}
