/*
 * Handles the destination step of a route command in the CLI: when enabled it offers route values
 * as choices, then validates the typed destination and stores it on the RoutePolicy kept in the
 * session under POLICY_KEY. GatewayParam and NetMaskParam read the same session attribute, so one
 * policy object is shared across these steps.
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

public class DestinationParam extends BaseCliState
{
    /**
     * Session attribute name under which the RoutePolicy being built is stored; NetMaskParam uses
     * the same literal.
     */
    public static final String POLICY_KEY = "rp";

    private final boolean destinationEnabled;

    private final boolean destinationFlag;

    public DestinationParam(String name, CliCommandNode next,
        boolean destinationEnabled, boolean destinationFlag)
    {
        super(name, next);

        this.destinationEnabled = destinationEnabled;

        this.destinationFlag = destinationFlag;
    }

    @Override
    public void prepareResponse(CliResponse res, CliSession session)
    {
        super.prepareResponse(res, session);

        if (destinationEnabled)
        {
            // No destination is passed here, while GatewayParam and NetMaskParam pass the one this
            // step stores.
            CommandParameters params = CommandPolicies.getRouteValues(
                    destinationFlag, 1, null);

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
        // Input must be either a valid host or a network address; anything else is rejected before
        // the session is touched.
        if (!AddressValidator.isValidHost(text)
                && !AddressValidator.isNetworkAddress(text))
        {
            throw new CliException(ResourceBundleWrapper.LOGGING.getString("CLI_INVALID_IP_ADDRESS"),
                                   this);
        }

        // The lookup sits inside the try, so a missing policy or a setter failure both surface as
        // a CliException carrying the thrown message.
        try
        {
            RoutePolicy policy = (RoutePolicy)session.getAttribute(POLICY_KEY);

            policy.setDestination(text);
        }
        catch (Exception re)
        {
            throw new CliException(re.getMessage(), this);
        }

        return getNextState();
    }
}
