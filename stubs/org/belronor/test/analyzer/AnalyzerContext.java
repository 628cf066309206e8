// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.analyzer;

import org.belronor.xml.XMLDocumentCache;

/**
 * State of one analysis: the service, its WSDL candidate and the documents read so far.
 */
public class AnalyzerContext {

    private final ServiceReference serviceReference;
    private final XMLDocumentCache documentList = new XMLDocumentCache();
    private CandidateInfo candidateInfo;

    public AnalyzerContext(final ServiceReference serviceReference) {
        this.serviceReference = serviceReference;
    }

    public ServiceReference getServiceReference() {
        return serviceReference;
    }

    public CandidateInfo getCandidateInfo() {
        return candidateInfo;
    }

    public void setCandidateInfo(final CandidateInfo candidateInfo) {
        this.candidateInfo = candidateInfo;
    }

    public XMLDocumentCache getDocumentList() {
        return documentList;
    }
}
