/*
 * Implements the validator's Reporter callbacks: createArtifact hands out new artifacts and
 * setCurrentArtifact remembers the one being worked on. The getters let the caller reach the
 * analyzer report and the WSIReport given at construction.
 */
package com.ralreza.server.wsi;

import org.belronor.test.report.Report;
import org.belronor.test.report.ReportArtifact;
import org.belronor.test.report.Reporter;

/**
 * The reporter a WS-I validator writes to: it creates the artifacts of the analyzer report and
 * keeps the WSIReport that holds the results for the caller.
 */
public class ArtifactReporter implements Reporter {
    private final Report report;
    private final WSIReport wsiReport;
    private ReportArtifact currentArtifact;

    /**
     * Constructor.
     *
     * @param report    The analyzer report
     * @param wsiReport The report that receives the results
     */
    public ArtifactReporter(Report report, WSIReport wsiReport) {
        this.report = report;
        this.wsiReport = wsiReport;
    }

    @Override
    public ReportArtifact createArtifact() {
        // A new artifact is made on every call; nothing here adds it to the report.
        return new ReportArtifact();
    }

    @Override
    public void setCurrentArtifact(ReportArtifact artifact) {
        // Only the last artifact set is kept, and getCurrentArtifact returns null until this is
        // first called.
        this.currentArtifact = artifact;
    }

    public ReportArtifact getCurrentArtifact() {
        return currentArtifact;
    }

    public Report getReport() {
        return report;
    }

    public WSIReport getWSIReport() {
        return wsiReport;
    }
}
