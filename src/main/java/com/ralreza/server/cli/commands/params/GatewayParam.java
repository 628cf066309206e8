/*
 * Handles the gateway step of the CLI in two modes chosen by constructor. The two-argument form
 * serves the install wizard: it offers no choices, accepts a valid host and stores it as the
 * default gateway on NetworkStep's policy, then moves to the next state. The five-argument form
 * works on the RoutePolicy in the session under DestinationParam.POLICY_KEY, optionally offering
 * route values for its destination, and on valid input stores the gateway and jumps to finalNode
 * instead of the next state.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliArgument;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandParameters;
import com.ralreza.server.cli.CommandPolicies;
import com.ralreza.server.listener.RoutePolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.AddressValidator;

public class GatewayParam extends BaseCliState
{
    /**
     * When true, prepareResponse looks up route values to offer, passing queryFlag along with the
     * destination.
     */
    private final boolean queryEnabled;

    private final boolean queryFlag;

    private final CliCommandNode finalNode;

    /** True for the install wizard's default gateway, set on the network policy being filled. */
    private final boolean defaultGateway;

    /**
     * The default gateway of the network settings the install wizard fills.
     */
    public GatewayParam(String name, CliCommandNode next)
    {
        super(name, next);
        this.queryEnabled = false;
        this.queryFlag = false;
        this.finalNode = next;
        this.defaultGateway = true;
    }

    public GatewayParam(String name, CliCommandNode next,
        CliCommandNode finalNode, boolean queryFlag, boolean queryEnabled)
    {
        super(name, next);

        this.queryEnabled = queryEnabled;

        this.queryFlag = queryFlag;
        
        this.finalNode = finalNode;

        this.defaultGateway = false;
    }

    @Override
    public void prepareResponse(CliResponse res, CliSession session)
    {
        super.prepareResponse(res, session);

        if (queryEnabled)
        {
            // Requires the session's RoutePolicy to be present already; its destination, as stored
            // by DestinationParam, is handed to the lookup.
            RoutePolicy rp = (RoutePolicy)session.getAttribute(DestinationParam.POLICY_KEY);

            String destination = rp.getDestination();

            CommandParameters params = CommandPolicies.getRouteValues(
                    queryFlag, 0, destination);

            res.appendParams(params);

            // if there is a single option available then show 1st choice
            if (params.size() == 1)
            {
                res.write(params.firstKey());
            }
        }
    }
    
    @Override
    public final CliCommandNode describe(CliArgument arg, CliSession session)
    {
        super.describe(arg, session);
        // always continue with the final node given at construction
        return finalNode;
    }

    @Override
    public CliCommandNode handleInput(String text, CliSession session)
        throws CliException
    {
        // Wizard mode checks only isValidHost, so network addresses that DestinationParam would
        // accept are rejected here; a setter failure is rewrapped as a CliException with its
        // message.
        if (defaultGateway)
        {
            if (!AddressValidator.isValidHost(text))
            {
                throw new CliException(ResourceBundleWrapper.LOGGING.getString("CLI_INVALID_IP_ADDRESS"), this);
            }
            try
            {
                com.ralreza.server.cli.commands.NetworkStep.getPolicy(session).setDefaultGateway(text);
            }
            catch (Exception e)
            {
                throw new CliException(e.getMessage(), this);
            }
            return getNextState();
        }

        // Route mode: the policy is fetched outside the try but first dereferenced inside it, so a
        // missing policy becomes a CliException.
        RoutePolicy rp = (RoutePolicy)session.getAttribute(DestinationParam.POLICY_KEY);

        if (AddressValidator.isValidHost(text))
        {
            try
            {
                rp.setGateway(text);
            }
            catch (Exception re)
            {
                throw new CliException(re.getMessage(), this);
            }
        }
        else
        {
            throw new CliException(ResourceBundleWrapper.LOGGING.getString("CLI_INVALID_IP_ADDRESS"),
                                   this);
        }

        // Returns finalNode, matching describe, rather than the next state handed to the
        // superclass.
        return finalNode;
    }
}
