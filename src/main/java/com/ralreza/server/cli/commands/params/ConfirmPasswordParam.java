/*
 * Asks for a masked confirmation and accepts it only when it equals the password stored under
 * verifyKey. A null input or a missing stored password counts as empty.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Asks for a password again, without echoing it, and refuses it unless it equals the one kept
 * under the key of the new-password parameter.
 */
public class ConfirmPasswordParam extends BaseParam
{
    private final String verifyKey;
    private final boolean required;

    /**
     * @param verifyKey the key the new password is kept under
     * @param required true when an empty password is refused
     */
    public ConfirmPasswordParam(String key, CliCommandNode next, String verifyKey, boolean required)
    {
        super(key, next);
        this.verifyKey = verifyKey;
        this.required = required;
    }

    @Override
    public void prepareResponse(CliResponse response, CliSession session)
    {
        super.prepareResponse(response, session);
        response.setMasked(true);
        // required only marks the prompt. handleInput does not refuse an empty input by itself;
        // the match with the stored password decides.
        response.setRequired(required);
    }

    @Override
    public CliCommandNode handleInput(String input, CliSession session) throws CliException
    {
        String expected = (String) session.getAttribute(verifyKey);
        String value = input == null ? "" : input;
        // Null on either side is read as empty. For example, a stored null with an input of ""
        // matches, while a stored "abc" with "" is refused.
        if (!value.equals(expected == null ? "" : expected))
        {
            throw new CliException(ResourceBundleWrapper.LOGGING.getString("CLI_PASSWORDS_DO_NOT_MATCH"), this);
        }
        // Only a matching input reaches the base handling, which stores it under this parameter's
        // own key.
        return super.handleInput(input, session);
    }
}
