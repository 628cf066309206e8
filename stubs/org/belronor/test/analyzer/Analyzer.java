// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.analyzer;

import java.util.List;

import org.belronor.WSIException;
import org.belronor.test.ToolInfo;
import org.belronor.test.analyzer.config.AnalyzerConfig;
import org.belronor.test.document.DocumentFactory;
import org.belronor.test.profile.ProfileAssertions;

/**
 * Base of the analyzers: their configurations, the profile assertions they check and the factory
 * of the documents they use.
 */
public abstract class Analyzer {

    protected final DocumentFactory documentFactory = DocumentFactory.newInstance();
    protected final List<AnalyzerConfig> analyzerConfigList;
    protected final ToolInfo toolInfo;
    protected ProfileAssertions profileAssertions;

    public Analyzer(final List<AnalyzerConfig> analyzerConfigList, final ToolInfo toolInfo) throws WSIException {
        this.analyzerConfigList = analyzerConfigList;
        this.toolInfo = toolInfo;
    }

    /**
     * Checks the conformance of the configured artifacts.
     *
     * @return the result code of the check
     */
    public abstract int validateConformance();
}
