// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.document;

import org.belronor.test.analyzer.config.AnalyzerConfig;
import org.belronor.test.profile.ProfileAssertionsReader;
import org.belronor.test.report.Report;

/**
 * Makes the documents of the analyzer: configurations, profile assertion readers and reports.
 */
public class DocumentFactory {

    protected DocumentFactory() {
    }

    public static DocumentFactory newInstance() {
        return new DocumentFactory();
    }

    public AnalyzerConfig newAnalyzerConfig() {
        return new AnalyzerConfig();
    }

    public ProfileAssertionsReader newProfileAssertionsReader() {
        return new ProfileAssertionsReader();
    }

    public Report newReport() {
        return new Report();
    }
}
