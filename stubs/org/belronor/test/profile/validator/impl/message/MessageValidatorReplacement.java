// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.profile.validator.impl.message;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.belronor.WSIException;
import org.belronor.test.analyzer.AnalyzerContext;
import org.belronor.test.profile.ProfileArtifact;
import org.belronor.test.profile.validator.EntryContext;
import org.belronor.test.profile.validator.impl.BaseMessageValidatorReplacement;
import org.belronor.test.report.ReportArtifact;
import org.belronor.test.report.Reporter;
import org.belronor.wsdl.WSDLDocument;

/**
 * Checks logged messages against the message assertions of a profile. The assertions are not part
 * of the stand-in: {@link #validate(EntryContext)} reports that no message can be checked.
 */
public class MessageValidatorReplacement extends BaseMessageValidatorReplacement {

    private Map<String, byte[]> wsdlDocs = Collections.emptyMap();
    private Set<String> disabledAssertions = Collections.emptySet();
    private AnalyzerContext analyzerContext;
    private ProfileArtifact profileArtifact;
    private ReportArtifact reportArtifact;
    private WSDLDocument wsdlDocument;
    private Reporter reporter;

    /**
     * @param wsdlDocs the documents of the description, by location
     */
    public void setWSDLDocs(final Map<String, byte[]> wsdlDocs) {
        this.wsdlDocs = wsdlDocs;
    }

    public void setDisabledAssertions(final Set<String> disabledAssertions) {
        this.disabledAssertions = new HashSet<String>(disabledAssertions);
    }

    public void init(final AnalyzerContext analyzerContext, final ProfileArtifact profileArtifact,
            final ReportArtifact reportArtifact, final WSDLDocument wsdlDocument, final Reporter reporter) throws WSIException {
        this.analyzerContext = analyzerContext;
        this.profileArtifact = profileArtifact;
        this.reportArtifact = reportArtifact;
        this.wsdlDocument = wsdlDocument;
        this.reporter = reporter;
    }

    /**
     * @throws WSIException always: the message assertions are not available
     */
    public void validate(final EntryContext entryContext) throws WSIException {
        throw new WSIException("The WS-I message assertions are not available: the " + entryContext.getEntry().getEntryType()
                + " cannot be checked");
    }
}
