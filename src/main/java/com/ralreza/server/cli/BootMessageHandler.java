/*
 * Bridges java.util.logging to the CLI. The constructor attaches the handler to the system log's
 * logger, publish forwards records at INFO and above as text, and stop or close detaches it. Only
 * records that arrive while sink.isDrained() is true reach the sink; the others are dropped, not
 * queued.
 */
package com.ralreza.server.cli;

import com.ralreza.server.logging.LogType;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Hands the messages of the system log to a CLI message sink while the sink takes them (during
 * boot and shutdown), so the console shows them. It listens from its creation until stop.
 */
public class BootMessageHandler extends Handler
{
    private final MessageSink sink;
    private final Logger logger = Logger.getLogger(LogType.SYSTEM.getLogName());

    public BootMessageHandler(MessageSink sink)
    {
        this.sink = sink;
        setLevel(Level.INFO);
        setFormatter(new SimpleFormatter());
        logger.addHandler(this);
    }

    @Override
    public void publish(LogRecord record)
    {
        if (isLoggable(record) && sink.isDrained())
        {
            // formatMessage gives only the message with its parameters filled in, without the time
            // and level that SimpleFormatter.format would add; a newline ends each message.
            sink.addMessage(getFormatter().formatMessage(record) + "\n");
        }
    }

    @Override
    public void flush()
    {
    }

    /**
     * Stops handing on messages.
     */
    public void stop()
    {
        logger.removeHandler(this);
    }

    @Override
    public void close()
    {
        stop();
    }
}
