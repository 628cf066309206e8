package com.ralreza.server.monitoring;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A monitoring event that is sent to the central console as XML: a system snapshot or a
 * transaction record.
 */
public interface StatsRecord extends MonitoringEvent {

    /**
     * Writes the record as XML.
     *
     * @param out the stream to write to; it is neither flushed nor closed
     * @throws IOException if writing fails
     */
    void serialize(OutputStream out) throws IOException;
}
