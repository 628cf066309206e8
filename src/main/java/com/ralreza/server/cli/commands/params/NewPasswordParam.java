/*
 * Asks for a new password with masked input and can refuse an empty one. The accepted password is
 * kept under the parameter's key, where a confirmation step compares against it.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Asks for a new password, without echoing it. The password is kept in the session under the
 * key of the parameter, where the confirmation compares against it.
 */
public class NewPasswordParam extends BaseParam
{
    private final boolean required;

    /**
     * @param required true when an empty password is refused
     */
    public NewPasswordParam(String key, CliCommandNode next, boolean required)
    {
        super(key, next);
        this.required = required;
    }

    @Override
    public void prepareResponse(CliResponse response, CliSession session)
    {
        super.prepareResponse(response, session);
        response.setMasked(true);
        response.setRequired(required);
    }

    @Override
    public CliCommandNode handleInput(String input, CliSession session) throws CliException
    {
        // An empty input is refused only when required is set. Otherwise it goes to the base
        // handling, where an empty input is replaced by the session default before the choice
        // check.
        if (required && (input == null || input.isEmpty()))
        {
            throw new CliException(ResourceBundleWrapper.LOGGING.getString("CLI_PASSWORD_REQUIRED"), this);
        }
        // The password is passed on as typed, without trimming, so surrounding spaces are part of
        // the stored value.
        return super.handleInput(input, session);
    }
}
