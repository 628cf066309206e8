// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.report;

import org.belronor.test.analyzer.Analyzer;
import org.belronor.test.profile.ProfileAssertions;

/**
 * What a report is about: its title, the profile assertions and the analyzer.
 */
public class ReportContext {

    private final String title;
    private final ProfileAssertions profileAssertions;
    private final Analyzer analyzer;

    public ReportContext(final String title, final ProfileAssertions profileAssertions, final Analyzer analyzer) {
        this.title = title;
        this.profileAssertions = profileAssertions;
        this.analyzer = analyzer;
    }

    public String getTitle() {
        return title;
    }

    public ProfileAssertions getProfileAssertions() {
        return profileAssertions;
    }
}
