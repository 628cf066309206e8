// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.analyzer.config;

/**
 * Settings of one analysis.
 */
public class AnalyzerConfig {

    private String description;
    private boolean verboseOption;
    private String testAssertionsDocumentLocation;
    private WSDLReference wsdlReference;

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public boolean getVerboseOption() {
        return verboseOption;
    }

    public void setVerboseOption(final boolean verboseOption) {
        this.verboseOption = verboseOption;
    }

    public String getTestAssertionsDocumentLocation() {
        return testAssertionsDocumentLocation;
    }

    public void setTestAssertionsDocumentLocation(final String location) {
        testAssertionsDocumentLocation = location;
    }

    public WSDLReference getWSDLReference() {
        return wsdlReference;
    }

    public void setWSDLReference(final WSDLReference wsdlReference) {
        this.wsdlReference = wsdlReference;
    }
}
