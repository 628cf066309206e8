/*
 * Holds the answer to one CLI line in the form the client consumes and turns it into bytes for
 * sending. Callers fill the prompt, texts, output and flags with the setters; getMarshalledData
 * then writes five flag characters followed by six zero-terminated UTF-8 strings. Fields outside
 * that layout, such as hidden and the completion parameters, are read only through their getters.
 */
package com.ralreza.server.cli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The answer to one CLI line as the client shows it: the text, the prompt and the flags.
 */
public class CommandParseResult implements Marshallable
{
    private String promptText;
    private String statusText;
    private boolean paged;
    private boolean aborted;
    private boolean inSession;
    private String header;
    private String message;
    private String output;
    private boolean stopped;
    private boolean terminal;
    private String prompt;
    private boolean hidden;
    private boolean suppressed;
    private String prefill;
    private boolean continuous;
    /**
     * Whether this is null alone decides isCompletionEnabled.
     */
    private CommandParameters completionParameters;

    public String getPromptText() { return promptText; }

    public void setPromptText(String promptText) { this.promptText = promptText; }

    public String getStatusText() { return statusText; }

    public void setStatusText(String statusText) { this.statusText = statusText; }

    public boolean isPaged() { return paged; }

    public void setPaged(boolean paged) { this.paged = paged; }

    public boolean isAborted() { return aborted; }

    public void setAborted(boolean aborted) { this.aborted = aborted; }

    public boolean isInSession() { return inSession; }

    public void setInSession(boolean inSession) { this.inSession = inSession; }

    public String getHeader() { return header; }

    public void setHeader(String header) { this.header = header; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public String getOutput() { return output; }

    public void setOutput(String output) { this.output = output; }

    /**
     * @return true when the connection ends after this line.
     */
    public boolean isStopped() { return stopped; }

    public void setStopped(boolean stopped) { this.stopped = stopped; }

    public boolean isTerminal() { return terminal; }

    public void setTerminal(boolean terminal) { this.terminal = terminal; }

    public String getPrompt() { return prompt; }

    public void setPrompt(String prompt) { this.prompt = prompt; }

    /**
     * @return true when the next input is not echoed (passwords).
     */
    public boolean isHidden() { return hidden; }

    public void setHidden(boolean hidden) { this.hidden = hidden; }

    /**
     * @return true when no reply is sent for the line.
     */
    public boolean isSuppressed() { return suppressed; }

    /**
     * @return the text put on the input line after the prompt.
     */
    public String getPrefill() { return prefill; }

    /**
     * @return true while the command goes on by itself and is polled.
     */
    public boolean isContinuous() { return continuous; }

    /**
     * @return true when the command in progress offers its own completions.
     */
    public boolean isCompletionEnabled() { return completionParameters != null; }

    public CommandParameters getCompletionParameters() { return completionParameters; }

    /**
     * Layout: the flags paged, aborted, in session, stopped, terminal as '1' or '0', then the
     * prompt, prompt text, status text, header, message and output, each followed by a 0 byte.
     */
    @Override
    public byte[] getMarshalledData()
    {
        // Writes go to a memory buffer; the IOException comes only from the OutputStream
        // write(byte[]) signature.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            // The order is fixed and must match the client's reader: the byte at position 0 is
            // paged and the one at position 4 is terminal.
            for (boolean flag : new boolean[] { paged, aborted, inSession, stopped, terminal })
            {
                bos.write(flag ? '1' : '0');
            }
            for (String s : new String[] { prompt, promptText, statusText, header, message, output })
            {
                // A null field is written as just its terminating 0 byte, so the client cannot
                // tell it apart from "".
                if (s != null)
                {
                    // Example: all flags false and only output set to "ok" gives "00000", five 0
                    // bytes for the empty strings, then 'o', 'k' and 0, for 13 bytes in all.
                    bos.write(CommandParser.encode(s));
                }
                bos.write(0);
            }
        }
        catch (IOException e)
        {
            // Turned into an unchecked exception so the method keeps the interface's signature,
            // which declares none.
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }
}
