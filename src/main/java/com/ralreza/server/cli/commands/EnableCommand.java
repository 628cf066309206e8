/*
 * Switches the connection into enable mode. The command asks for a single parameter, the enable
 * password, which EnablePasswordParam checks with AccessManager, throwing on a wrong entry;
 * runCommand then sets EnableMode as the current mode. The parameter's next node is
 * COMMAND_MODE_END, so no further input follows it.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.modes.EnableMode;
import com.ralreza.server.security.access.AccessManager;

/**
 * CLI command that enters the enable mode once the enable password is given; exit leaves it.
 */
public class EnableCommand extends CliCommand
{
    public EnableCommand()
    {
        super((byte) 2, "enable", new EnablePasswordParam());
    }

    @Override
    public void runCommand(CommandOutput output, CommandLineHandler handler)
    {
        handler.setCurrentMode(EnableMode.getInstance());
    }

    /**
     * The masked enable password; a wrong one is refused and the mode stays.
     */
    static class EnablePasswordParam extends BaseCliState
    {
        EnablePasswordParam()
        {
            super("enable.password.param", CliSession.COMMAND_MODE_END);
        }

        @Override
        public void prepareResponse(CliResponse response, CliSession session)
        {
            // The base settings are applied first, so masked and required override them.
            super.prepareResponse(response, session);
            response.setMasked(true);
            response.setRequired(true);
        }

        @Override
        public CliCommandNode handleInput(String password, CliSession session) throws CliException
        {
            // A null password is refused without calling AccessManager.
            if (password == null || !AccessManager.getInstance().verifyEnablePassword(password))
            {
                // The exception carries this node and its localised ".error" text.
                throw new CliException(getText(".error"), this);
            }
            // After a correct password this is COMMAND_MODE_END, which ends input.
            return getNextState();
        }
    }
}
