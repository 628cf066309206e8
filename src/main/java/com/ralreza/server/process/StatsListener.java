package com.ralreza.server.process;

/**
 * Notified with the statistics gathered when a {@link DataFunnel} checks a JSON document.
 */
@FunctionalInterface
public interface StatsListener {
    /**
     * @param stats the statistics, or null when the document was not parsed
     */
    void accept(JsonLimits stats);
}
