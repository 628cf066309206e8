// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.report;

import org.belronor.test.util.EntryType;

/**
 * An entry of a report: what kind of entry it is and the logged entry it is about.
 */
public interface Entry {

    EntryType getEntryType();
}
