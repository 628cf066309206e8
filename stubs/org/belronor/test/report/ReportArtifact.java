// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.report;

import org.belronor.test.util.ArtifactType;

/**
 * The results about one artifact in a report.
 */
public class ReportArtifact {

    private ArtifactType type;

    public ArtifactType getType() {
        return type;
    }

    public void setType(final ArtifactType type) {
        this.type = type;
    }
}
