/*
 * Collects everything one CLI step returns to the client: a body of text built up by repeated
 * writes, extra lines, prompt settings (default value, required, masked, type, choices, confirm
 * options) and headings. Commands write into it through CommandOutput, whose writers append here,
 * and prompt nodes fill the prompt fields before the response is sent. The body stays null until
 * the first non-null write or setText, so callers can tell an untouched body from empty text.
 * clone gives each copy its own body, lines and options list, while the other references stay
 * shared.
 */
package com.ralreza.server.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * What a CLI step sends back: the text written by the command, the prompt for the next input with
 * its default value and choices, and the lines and headings around it.
 */
public class CliResponse implements Cloneable
{
    /**
     * Null until text is first written or set; getBody and toString rely on that to tell an
     * untouched body from an empty one.
     */
    private StringBuilder body;
    private List<String> extraLines = new ArrayList<String>();
    private String promptText;
    private String enableText;
    private String statusText;
    private int status;
    private String header;
    private String title;
    private String message;
    private String defaultValue;
    private boolean required;
    private boolean masked;
    private int type;
    private CommandParameters choices;
    private List<ConfirmOptions> options = new ArrayList<ConfirmOptions>();
    private String hint;
    private String error;
    private boolean promptEnabled = true;
    private boolean promptOnly;
    private List<String> history;

    /**
     * Appends text to the body.
     */
    public void write(String text)
    {
        // Null text is dropped without creating the body, so write(null) leaves getBody null when
        // nothing else was written.
        if (text == null)
        {
            return;
        }
        if (body == null)
        {
            body = new StringBuilder();
        }
        body.append(text);
    }

    /**
     * Replaces the body.
     */
    public void setText(String text)
    {
        // Unlike write, this discards everything appended before; null puts the body back in its
        // unwritten state.
        body = text == null ? null : new StringBuilder(text);
    }

    /**
     * @return the text of the body, or null when nothing was written.
     */
    public String getBody()
    {
        return body == null ? null : body.toString();
    }

    /**
     * Adds a line that is shown after the response.
     */
    public void addLine(String line)
    {
        // The list is never null, but the line is added as given, null included.
        extraLines.add(line);
    }

    public List<String> getExtraLines()
    {
        // The live list is returned, so changes the caller makes to it show up in this response.
        return extraLines;
    }

    public String getPromptText()
    {
        return promptText;
    }

    public void setPromptText(String promptText)
    {
        this.promptText = promptText;
    }

    public String getEnableText()
    {
        return enableText;
    }

    public String getStatusText()
    {
        return statusText;
    }

    public int getStatus()
    {
        return status;
    }

    public String getHeader()
    {
        return header;
    }

    public void setHeader(String header)
    {
        this.header = header;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public boolean isRequired()
    {
        return required;
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    /**
     * @return true when the input is not echoed (passwords).
     */
    public boolean isMasked()
    {
        return masked;
    }

    public void setMasked(boolean masked)
    {
        this.masked = masked;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public CommandParameters getChoices()
    {
        return choices;
    }

    public void setChoices(CommandParameters choices)
    {
        this.choices = choices;
    }

    /**
     * Adds the entries to the choices offered with the prompt.
     */
    public void appendParams(CommandParameters params)
    {
        // Choices are created lazily, so a response that never had choices gets a new
        // CommandParameters built with false before the entries are added.
        if (choices == null)
        {
            choices = new CommandParameters(false);
        }
        // Each entry is added under its own name, in the iteration order of params; params must
        // not be null.
        for (ParameterEntry entry : params.values())
        {
            choices.addEntry(entry.getName(), entry);
        }
    }

    public List<ConfirmOptions> getOptions()
    {
        return options;
    }

    public void setOptions(List<ConfirmOptions> options)
    {
        this.options = options;
    }

    public void addOption(ConfirmOptions option)
    {
        options.add(option);
    }

    public String getHint()
    {
        return hint;
    }

    public void setHint(String hint)
    {
        this.hint = hint;
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    /**
     * A response whose prompt is switched off ends the exchange: it shows the body alone.
     */
    public boolean isTerminal()
    {
        // Derived from promptEnabled, which starts true, so a new response is never terminal until
        // setPromptEnabled(false) is called.
        return !promptEnabled;
    }

    public void setPromptEnabled(boolean promptEnabled)
    {
        this.promptEnabled = promptEnabled;
    }

    public boolean isPromptOnly()
    {
        return promptOnly;
    }

    public List<String> getHistory()
    {
        return history;
    }

    public void setHistory(List<String> history)
    {
        this.history = history;
    }

    /**
     * A copy whose body, lines and options are separate from this response.
     */
    @Override
    public CliResponse clone()
    {
        try
        {
            // super.clone copies every field by reference, including choices and history; the next
            // lines give the copy its own body, lines and options holders.
            CliResponse copy = (CliResponse) super.clone();
            copy.body = body == null ? null : new StringBuilder(body);
            copy.extraLines = new ArrayList<String>(extraLines);
            // The list is new, but the ConfirmOptions in it are the same objects as in the
            // original.
            copy.options = new ArrayList<ConfirmOptions>(options);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen while the class implements Cloneable; wrapping the checked exception
            // lets clone declare no throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        // Returns "" instead of null, so the response can be printed or concatenated without a
        // check.
        return getBody() == null ? "" : getBody();
    }
}
