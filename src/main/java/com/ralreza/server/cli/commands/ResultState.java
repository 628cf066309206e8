/*
 * Makes a chain of wizard steps act as one CLI node. Every call goes to the first node, and a
 * result of CliSession.COMMAND_MODE_END from handleInput, execute or describe is replaced with the
 * chained node, so the session goes on instead of ending the command. The key, the parameters flag
 * and the prompt all come from the first node unchanged.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliArgument;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandOutput;

/**
 * A node standing for a chain of steps of a wizard: it behaves as its first node, and names the
 * node the chain goes on with once that one is done.
 */
public interface ResultState extends CliCommandNode
{
    /** @return the node the chain goes on with after the first one. */
    CliCommandNode getResultState();

    /**
     * Delegates to the first node. When the first node would end the command, the chain goes on
     * with the result node instead.
     */
    final class ResultStateImpl implements ResultState
    {
        private final CliCommandNode first;
        private final CliCommandNode then;

        public ResultStateImpl(CliCommandNode first, CliCommandNode then)
        {
            this.first = first;
            this.then = then;
        }

        @Override
        public CliCommandNode getResultState()
        {
            return then;
        }

        private CliCommandNode next(CliCommandNode node)
        {
            // The test is by identity, so only the COMMAND_MODE_END object itself is swapped for
            // the chained node. Any other node the first one returns passes through, so the first
            // node can still send the session somewhere else.
            return node == CliSession.COMMAND_MODE_END ? then : node;
        }

        @Override
        public String getKey()
        {
            return first.getKey();
        }

        @Override
        public boolean acceptsParameters()
        {
            return first.acceptsParameters();
        }

        @Override
        public void prepareResponse(CliResponse response, CliSession session)
        {
            first.prepareResponse(response, session);
        }

        @Override
        public CliCommandNode handleInput(String input, CliSession session) throws CliException
        {
            return next(first.handleInput(input, session));
        }

        @Override
        public CliCommandNode execute(CliSession session, CommandOutput output) throws CliException
        {
            return next(first.execute(session, output));
        }

        @Override
        public CliCommandNode describe(CliArgument argument, CliSession session)
        {
            // Describing an argument uses the same mapping, so a describe that would end the
            // command goes on with the chained node instead.
            return next(first.describe(argument, session));
        }

        @Override
        public CliCommandNode cancel(CliSession session, CommandOutput output)
        {
            // The result of cancel is not passed through next, so cancelling ends wherever the
            // first node decides rather than moving on to the chained node.
            return first.cancel(session, output);
        }
    }
}
