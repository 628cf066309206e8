// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.profile.validator;

import org.belronor.test.analyzer.AnalyzerContext;
import org.belronor.test.log.MessageEntry;
import org.belronor.test.report.Entry;
import org.w3c.dom.Document;

/**
 * What an assertion is checked against: the report entry, the request and response entries and
 * their parsed documents, and the one of them the entry is about.
 */
public class EntryContext {

    protected final Entry entry;
    protected final MessageEntry requestEntry;
    protected final MessageEntry responseEntry;
    protected final AnalyzerContext analyzerContext;
    protected Document requestDocument;
    protected Document responseDocument;
    protected MessageEntry messageEntry;
    protected Document messageEntryDocument;

    public EntryContext(final Entry entry, final MessageEntry requestEntry, final MessageEntry responseEntry,
            final AnalyzerContext analyzerContext) {
        this.entry = entry;
        this.requestEntry = requestEntry;
        this.responseEntry = responseEntry;
        this.analyzerContext = analyzerContext;
    }

    public Entry getEntry() {
        return entry;
    }
}
