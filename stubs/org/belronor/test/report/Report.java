// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.report;

/**
 * A conformance report and its context.
 */
public class Report {

    private ReportContext reportContext;

    public ReportContext getReportContext() {
        return reportContext;
    }

    public void setReportContext(final ReportContext reportContext) {
        this.reportContext = reportContext;
    }
}
