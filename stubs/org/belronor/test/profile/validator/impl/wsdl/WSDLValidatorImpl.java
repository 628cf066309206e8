// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.profile.validator.impl.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingOperation;
import javax.wsdl.Message;
import javax.wsdl.extensions.soap.SOAPFault;

import org.belronor.WSIException;
import org.belronor.test.analyzer.AnalyzerContext;
import org.belronor.test.analyzer.ServiceReference;
import org.belronor.test.profile.ProfileArtifact;
import org.belronor.test.profile.TestAssertion;
import org.belronor.test.profile.validator.EntryContext;
import org.belronor.test.report.ReportArtifact;
import org.belronor.test.report.Reporter;
import org.belronor.test.util.EntryType;
import org.belronor.wsdl.WSDLDocument;
import org.belronor.xml.XMLDocumentCache;
import org.w3c.dom.Document;

/**
 * Checks a WSDL description against the description assertions of a profile. The assertions are
 * not part of the stand-in: {@link #validate()} and the message checks report that the
 * description cannot be checked.
 */
public abstract class WSDLValidatorImpl {

    protected AnalyzerContext analyzerContext;
    protected ProfileArtifact profileArtifact;
    protected ReportArtifact reportArtifact;
    protected Reporter reporter;
    protected XMLDocumentCache documentList;
    protected boolean verboseOption;
    protected WSDLDocument wsdlDocument;
    protected String wsdlURL;
    /** The entry type no input was found for, or null. */
    protected EntryType missingInput;

    /**
     * @throws WSIException always: the description assertions are not available
     */
    public void validate() throws WSIException {
        throw new WSIException("The WS-I description assertions are not available: " + wsdlURL + " cannot be checked");
    }

    /**
     * @return whether the assertion applies to the kind of entry of the context
     */
    protected boolean isPrimaryEntryTypeMatch(final TestAssertion testAssertion, final EntryContext entryContext) {
        return testAssertion.getEntryType() == entryContext.getEntry().getEntryType();
    }

    /**
     * Records that no input of the entry type was found.
     */
    protected void setMissingInput(final EntryType entryType) {
        missingInput = entryType;
    }

    /**
     * @throws WSIException always: the message assertions are not available
     */
    protected void processMessageAssertions(final Message message, final ServiceReference serviceReference,
            final String serviceUrl, final WSDLDocument wsdlDocument) throws WSIException {
        throw new WSIException("The WS-I message assertions are not available: message " + message.getQName()
                + " cannot be checked");
    }

    /**
     * @return the faults of all operations of the binding
     */
    protected BindingFault[] getAllBindingFaults(final Binding binding) {
        final List<BindingFault> faults = new ArrayList<BindingFault>();
        for (final Object operation : binding.getBindingOperations()) {
            for (final Object fault : ((BindingOperation) operation).getBindingFaults().values()) {
                faults.add((BindingFault) fault);
            }
        }
        return faults.toArray(new BindingFault[0]);
    }

    /**
     * @return the SOAP fault element of the binding fault, or null
     */
    protected SOAPFault getSoapFault(final BindingFault bindingFault) {
        for (final Object element : bindingFault.getExtensibilityElements()) {
            if (element instanceof SOAPFault) {
                return (SOAPFault) element;
            }
        }
        return null;
    }

    /**
     * Reads and parses a document, validating it against the schema when one is given.
     */
    public abstract Document parseXMLDocumentURL(String documentURL, String context, String schemaSpec) throws WSIException;
}
