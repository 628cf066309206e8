/*
 * Builds the validation context for one logged message exchange. It parses the request and
 * response text into DOM documents with a schema-aware parser, but only where the parent
 * constructor left a document unset. It then points messageEntry and messageEntryDocument at
 * either the request or the response, depending on the report entry's type.
 */
package com.ralreza.server.wsi;

import com.ralreza.util.DeepObjects;

import java.io.ByteArrayInputStream;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.belronor.test.analyzer.AnalyzerContext;
import org.belronor.test.log.MessageEntry;
import org.belronor.test.profile.validator.EntryContext;
import org.belronor.test.profile.validator.impl.BaseMessageValidatorReplacement;
import org.belronor.test.report.Entry;
import org.belronor.test.util.EntryType;

public class MessageEntryContext extends EntryContext {

    public MessageEntryContext(Entry entry, MessageEntry requestEntry, MessageEntry responseEntry, AnalyzerContext context) {
        super(entry, requestEntry, responseEntry, context);
        try {
            // Skips parsing when the message is empty or the parent already supplied a document.
            if (requestEntry.getMessage().length() > 0 && requestDocument == null) {
                DOMParser requestParser =
                        new DOMParser(new com.ralreza.server.process.SchemaParserConfiguration(BaseMessageValidatorReplacement.SOAP_SCHEMAS, false, null, false));
                // getBytes uses the platform default charset to turn the message text into the
                // parser's input.
                requestParser.parse(
                        new XMLInputSource(null, null, null,
                                new ByteArrayInputStream(requestEntry.getMessage().getBytes()), null));
                requestDocument = requestParser.getDocument();
            }
            if (responseEntry.getMessage().length() > 0 && responseDocument == null) {
                DOMParser responseParser =
                        new DOMParser(new com.ralreza.server.process.SchemaParserConfiguration(BaseMessageValidatorReplacement.SOAP_SCHEMAS, false, null, false));
                responseParser.parse(
                        new XMLInputSource(null, null, null,
                                new ByteArrayInputStream(responseEntry.getMessage().getBytes()), null));
                responseDocument = responseParser.getDocument();
            }
        } catch (Exception e) {
            // The call has no effect; the exception is discarded.
            e.getCause(); //ignore
        }

        // Any entry type other than request, including null, selects the response side.
        if (DeepObjects.deepEquals(entry.getEntryType(), EntryType.ENTRY_TYPE_REQUEST)) {
            this.messageEntry = requestEntry;
            this.messageEntryDocument = requestDocument;
        } else {
            this.messageEntry = responseEntry;
            this.messageEntryDocument = responseDocument;
        }
    }
}
