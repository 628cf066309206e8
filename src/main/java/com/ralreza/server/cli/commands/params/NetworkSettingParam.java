/*
 * Base for wizard parameters that set one field of the network policy held by the session. Input
 * is handled in a fixed order: the base handling checks and stores the input, the stored value is
 * read back, trimmed and checked, then applied to the policy from NetworkStep.getPolicy. Any
 * refusal raises a CliException on this node. nextFor then chooses where the wizard goes next.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.ValidationException;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.commands.NetworkStep;
import com.ralreza.server.listener.NetworkInterfacePolicy;

/**
 * A wizard parameter that sets one value of the network interface policy being filled (see
 * {@link NetworkStep#getPolicy}). The value is checked first; a refused or invalid value is asked
 * again.
 */
public abstract class NetworkSettingParam extends BaseParam
{
    protected NetworkSettingParam(String key, CliCommandNode next)
    {
        super(key, next);
    }

    /**
     * @return null when the value may be set, otherwise the message to show
     */
    protected abstract String check(String value);

    /** Sets the value on the policy. */
    protected abstract void apply(NetworkInterfacePolicy policy, String value) throws ValidationException;

    /** @return the node to go on with after the given (accepted) value */
    protected CliCommandNode nextFor(String value)
    {
        // By default the wizard goes on with the configured next node; TopologyParam overrides
        // this to branch.
        return getNextState();
    }

    @Override
    public CliCommandNode handleInput(String input, CliSession session) throws CliException
    {
        // The node this returns is dropped. The value is read back from the session, so check and
        // apply see what was stored under the key, trimmed, with a missing value taken as "".
        super.handleInput(input, session);
        String value = (String) session.getAttribute(getKey());
        value = value == null ? "" : value.trim();
        // check runs before apply, so the policy is only changed with a value the check accepted.
        String error = check(value);
        if (error != null)
        {
            throw new CliException(error, this);
        }
        try
        {
            // A ValidationException from the setter becomes a CliException with the same message.
            // By then the input is already stored in the session.
            apply(NetworkStep.getPolicy(session), value);
        }
        catch (ValidationException e)
        {
            throw new CliException(e.getMessage(), this);
        }
        return nextFor(value);
    }
}
