// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.report.impl;

import org.belronor.test.log.MessageEntry;
import org.belronor.test.report.Entry;
import org.belronor.test.util.EntryType;

/**
 * An entry of a report.
 */
public class EntryImpl implements Entry {

    private EntryType entryType;
    private MessageEntry entryDetail;

    @Override
    public EntryType getEntryType() {
        return entryType;
    }

    public void setEntryType(final EntryType entryType) {
        this.entryType = entryType;
    }

    public MessageEntry getEntryDetail() {
        return entryDetail;
    }

    /**
     * @param entryDetail the logged entry this entry is about
     */
    public void setEntryDetail(final MessageEntry entryDetail) {
        this.entryDetail = entryDetail;
    }
}
