// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.analyzer;

import org.belronor.test.analyzer.config.AnalyzerConfig;

/**
 * The service an analysis is about, as its configuration names it.
 */
public class ServiceReference {

    private final AnalyzerConfig config;

    public ServiceReference(final AnalyzerConfig config) {
        this.config = config;
    }

    public AnalyzerConfig getConfig() {
        return config;
    }
}
