/*
 * Carries the result of running one CLI line: a CliResponse that receives all written text, an
 * error string, and flags such as paged, aborted, stopped and exit requested. Text reaches the
 * response through writeLine or through a PrintWriter from getWriter, and getText reads it back
 * from the response body. The response can be swapped with setResponse, and text written
 * afterwards goes to the new one.
 */
package com.ralreza.server.cli;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * The outcome of one CLI line: the response (whose body takes all text the command writes), the
 * error, and the flags that tell the client how to go on.
 */
public class CommandOutput
{
    /**
     * Set from the start, so writers and writeLine work without any setup.
     */
    private CliResponse response = new CliResponse();
    private String error;
    private boolean paged;
    private boolean aborted;
    private boolean stopped;
    private boolean finished;
    private boolean locked;
    private boolean exitRequested;

    public CliResponse getResponse()
    {
        return response;
    }

    public void setResponse(CliResponse response)
    {
        this.response = response;
    }

    /**
     * @return a writer whose text goes to the body of the current response.
     */
    public PrintWriter getWriter()
    {
        // A new PrintWriter is made on every call, flushing automatically on println.
        return new PrintWriter(new Writer()
        {
            @Override
            public void write(char[] buf, int off, int len)
            {
                // The response field is read on each write, so a writer obtained before
                // setResponse writes into the response set later.
                response.write(new String(buf, off, len));
            }

            // There is no buffer to flush and no resource to release.
            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        }, true);
    }

    /**
     * Writes one line to the body of the response.
     */
    public void writeLine(String line)
    {
        // A null line is skipped by write, so only the newline is added.
        response.write(line);
        response.write("\n");
    }

    /**
     * @return all text written to the response.
     */
    public String getText()
    {
        // Null when nothing has been written to the current response.
        return response.getBody();
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public boolean isPaged()
    {
        return paged;
    }

    public void setPaged(boolean paged)
    {
        this.paged = paged;
    }

    public boolean isAborted()
    {
        return aborted;
    }

    public void setAborted(boolean aborted)
    {
        this.aborted = aborted;
    }

    /**
     * @return true when the connection ends after this line.
     */
    public boolean isStopped()
    {
        return stopped;
    }

    public void setStopped(boolean stopped)
    {
        this.stopped = stopped;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isExitRequested()
    {
        return exitRequested;
    }

    public void setExitRequested(boolean exitRequested)
    {
        this.exitRequested = exitRequested;
    }
}
