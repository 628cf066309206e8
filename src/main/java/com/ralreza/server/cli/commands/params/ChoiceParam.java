/*
 * A parameter whose stored reply picks the next node. The base handling checks and stores the
 * input, then onReply maps the value read back from the session under the key to a node.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliSession;

/**
 * A parameter whose answer chooses the node that follows: the reply is kept under the key and
 * {@link #onReply(String)} picks the next node.
 */
public abstract class ChoiceParam extends BaseParam
{
    public ChoiceParam()
    {
    }

    /**
     * @return the node that follows the reply.
     */
    public abstract CliCommandNode onReply(String reply);

    @Override
    public CliCommandNode handleInput(String input, CliSession session) throws CliException
    {
        // The node returned by the base call is dropped; the next node comes only from onReply.
        super.handleInput(input, session);
        try
        {
            return onReply((String) session.getAttribute(getKey()));
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException from onReply becomes a CliException on this node,
            // keeping the original as its cause.
            throw new CliException(e.getMessage(), this, e);
        }
    }
}
