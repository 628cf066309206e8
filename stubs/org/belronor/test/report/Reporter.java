// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.report;

/**
 * Receives the results of the validators.
 */
public interface Reporter {

    /**
     * @return a new artifact of the report
     */
    ReportArtifact createArtifact();

    /**
     * Makes the artifact the one later results belong to.
     */
    void setCurrentArtifact(ReportArtifact artifact);
}
