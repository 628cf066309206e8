/*
 * Base for CLI command parameters. Each one prompts for a single value, which can be limited to a
 * set of allowed values that are also offered as the prompt's choices. Accepted input goes on to
 * BaseCliState, which keeps it under the parameter's key. Subclasses check or change the input and
 * then call handleInput here, so the allowed-values check runs for each of them.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CommandParameters;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * A parameter of a CLI command: it prompts for one value, offers its choices when it has any, and
 * keeps the value in the session under its key.
 */
public class BaseParam extends BaseCliState
{
    public BaseParam(String key, CliCommandNode next)
    {
        super(key, next);
    }

    protected BaseParam()
    {
    }

    /** The values the input must be one of; null allows any input. */
    private CommandParameters allowedValues;

    /**
     * @return the values offered for this parameter, or null when any value may be entered.
     */
    protected CommandParameters getParameterMap()
    {
        return allowedValues;
    }

    /**
     * Limits the input to the given values (offered as the choices of the prompt); null allows
     * any input again.
     */
    public void setAllowedValues(CommandParameters values)
    {
        this.allowedValues = values;
    }

    /**
     * Refuses an input that is not one of the allowed values, then keeps it like any node.
     */
    @Override
    public CliCommandNode handleInput(String input, CliSession session) throws CliException
    {
        // A null or empty input falls back to the session's default for this parameter. Pressing
        // enter is then checked against the allowed values as if the default had been typed, and a
        // null default is refused whenever choices are set.
        String value = (input == null || input.isEmpty()) ? getDefaultValue(session) : input;
        if (allowedValues != null && (value == null || !allowedValues.containsName(value)))
        {
            throw new CliException(ResourceBundleWrapper.LOGGING.getString("CLI_INVALID_CHOICE", value), this);
        }
        // The raw input is passed on, not the defaulted value. The default is used only for the
        // choice check above.
        return super.handleInput(input, session);
    }

    /**
     * @return the text added to the error of a failed step: its ".error.suffix" text, or empty.
     */
    public String getErrorSuffix()
    {
        return CliCommand.getText(getKey(), ".error.suffix", false);
    }

    /**
     * @return the message shown once the step of this parameter is applied: its ".complete"
     *         text, or empty.
     */
    public String getCompletionMessage()
    {
        return CliCommand.getText(getKey(), ".complete", false);
    }

    @Override
    public void prepareResponse(CliResponse response, CliSession session)
    {
        super.prepareResponse(response, session);
        // This reads getParameterMap rather than the field, so a subclass that overrides it puts
        // its own choices in the prompt.
        CommandParameters choices = getParameterMap();
        if (choices != null)
        {
            response.setChoices(choices);
        }
    }
}
