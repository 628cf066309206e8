/*
 * Handles the netmask step of a route command: when routeEnabled it offers route values for the
 * destination already on the session's RoutePolicy, and it stores a typed netmask on that policy
 * once isValidNetmask accepts it, then advances to the next state.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandParameters;
import com.ralreza.server.cli.CommandPolicies;
import com.ralreza.server.listener.RoutePolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.AddressValidator;

public class NetMaskParam extends BaseCliState
{
    private final boolean routeEnabled;

    public NetMaskParam(String name, CliCommandNode next, boolean routeEnabled)
    {
        super(name, next);

        this.routeEnabled = routeEnabled;
    }

    @Override
    public void prepareResponse(CliResponse res, CliSession session)
    {
        super.prepareResponse(res, session);

        if (routeEnabled)
        {
            // "rp" is the same key as DestinationParam.POLICY_KEY, so this reads the policy the
            // destination step filled; it must be present or the call below fails.
            RoutePolicy policy = (RoutePolicy)session.getAttribute("rp");

            String destination = policy.getDestination();

            CommandParameters params = CommandPolicies.getRouteValues(false,
                    2, destination);

            res.appendParams(params);

            // if there is a single option available then show 1st choice
            if (params.size() == 1)
            {
                res.write(params.firstKey());
            }
        }
    }

    @Override
    public CliCommandNode handleInput(String text, CliSession session)
        throws CliException
    {
        // An invalid netmask is reported with CLI_INVALID_NETMASK; a setter failure, or a missing
        // policy, becomes a CliException with the thrown message.
        if (AddressValidator.isValidNetmask(text))
        {
            try
            {
                RoutePolicy policy = (RoutePolicy)session.getAttribute("rp");

                policy.setNetMask(text);
            }
            catch (Exception re)
            {
                throw new CliException(re.getMessage(), this);
            }
        }
        else
        {
            throw new CliException(ResourceBundleWrapper.LOGGING.getString("CLI_INVALID_NETMASK"), this);
        }

        return getNextState();
    }
}
