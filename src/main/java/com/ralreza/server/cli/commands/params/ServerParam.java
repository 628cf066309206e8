/*
 * Handles the server-address step: the prompt shows the server currently held by the session's
 * CliServerAccessor, and valid input replaces it before moving to the next state.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.ValidationException;
import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.commands.CliServerAccessor;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.AddressValidator;

public class ServerParam extends BaseCliState
{
    public ServerParam(String name, CliCommandNode next)
    {
        super(name, next);
    }

    /**
     * Reads from the CLI bundle, whereas handleInput reports its own error from the LOGGING
     * bundle.
     */
    public static String getInvalidIpMessage()
    {
        return ResourceBundleWrapper.CLI.getString("error.invalidIp");
    }
    
    @Override
    public void prepareResponse(CliResponse res, CliSession session)
    {
        super.prepareResponse(res, session);

        CliServerAccessor accessor = CliServerAccessor.forSession(session);

        res.write(accessor.getServer());
    }

    @Override
    public CliCommandNode handleInput(String text, CliSession session)
        throws CliException
    {
        // The ValidationException thrown for bad input is caught by the catch below, so it and any
        // setter failure both reach the caller as a CliException with the same message.
        try
        {
            if (!AddressValidator.isHostOrAddress(text))
            {
                throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("BACKUP_INVALID_SERVER"));
            }

            CliServerAccessor accessor = CliServerAccessor.forSession(session);

            accessor.setServer(text);
        }
        catch (Exception re)
        {
            throw new CliException(re.getMessage(), this);
        }

        return getNextState();
    }
}
