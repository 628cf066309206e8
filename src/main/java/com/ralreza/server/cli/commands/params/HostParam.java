/*
 * Takes a host name or address, refuses anything AddressValidator rejects, and stores it under the
 * fixed session key "host" instead of the parameter's own key.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliSession;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * A parameter that takes a host name or address and keeps it in the session under "host".
 */
public class HostParam extends BaseParam
{
    public static final String HOST_KEY = "host";

    public HostParam(String key, CliCommandNode next)
    {
        super(key, next);
    }

    @Override
    public CliCommandNode handleInput(String input, CliSession session) throws CliException
    {
        // BaseParam.handleInput is skipped entirely. Allowed values, the default fallback and
        // storing under getKey do not apply here, and the next node is always getNextState.
        if (input == null || !AddressValidator.isHostOrAddress(input))
        {
            throw new CliException(ResourceBundleWrapper.CLI.getString("error.invalidIp"), this);
        }
        session.setAttribute(HOST_KEY, input);
        return getNextState();
    }
}
