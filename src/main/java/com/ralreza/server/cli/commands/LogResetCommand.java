/*
 * Resets the system and access logs after the user confirms. The command starts at a shared
 * confirmation param state, whose handleInput accepts an answer only for a valid session or a
 * serial CLI connection. runCommand then reads the answer from the session under that param's key
 * and either resets both logs or reports a cancel.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.commands.params.BaseParam;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.SessionContext;

public class LogResetCommand extends CliCommand
{
    /**
     * One static instance serves both as the command's first node and as the source of the session
     * key read back in runCommand.
     */
    private static final LogResetConfirmParamState CONFIRM_PARAM = new LogResetConfirmParamState();

    /**
     * Default no-arg constructor. The action taken by this command begins with prompting the user
     * for confirmation.
     */
    public LogResetCommand()
    {
        super((byte) 1, "log.reset", CONFIRM_PARAM);
    }

    @Override
    public final void runCommand(CommandOutput output, CommandLineHandler handler)
    {
        Object confirmation = handler.getSession().getAttribute(CONFIRM_PARAM.getKey());
        // Only "Y" or "y" resets the logs. "N", any other text and a null attribute all take the
        // cancel branch, because equalsIgnoreCase is false for null.
        if ("Y".equalsIgnoreCase((String) confirmation)) {
            LoggingManager lm = LoggingManager.getInstance();
            lm.resetSystemLog();
            lm.resetAccessLog();
            CliResponse response = output.getResponse();
            response.setMessage(getText(".finalize"));
        }
        else {
            CliResponse response = output.getResponse();
            response.setMessage(getText(".cancel"));
        }
    }

    /**
     * Parameter state that asks for confirmation to reset the logs, by responding "Y".
     * 
     */
    static class LogResetConfirmParamState
        extends BaseParam
    {
        public LogResetConfirmParamState()
        {
            super("log.reset.confirm.param", CliSession.COMMAND_MODE_END);
        }

        /**
         * Returns the negative response as the default.
         */
        @Override
        public String getDefaultValue(CliSession session)
        {
            // Because runCommand acts only on "Y", taking this default cancels the reset.
            return "N";
        }

        @Override
        public CliCommandNode handleInput(String input, CliSession session)
            throws CliException
        {
            AccessManager accessManager = AccessManager.getInstance();
            SessionContext sessionContext = accessManager.getCurrentSession();
            // The answer is passed on only when a current session exists and is either still valid
            // by name or attached over the serial CLI interface; a null session always fails.
            if (sessionContext != null
                && (accessManager.isSessionValid(sessionContext.getSessionName()) || sessionContext
                    .getConnectionInterface() == ConnectionInterface.CLI_SERIAL)) {
                return super.handleInput(input, session);
            }
            // Rejected input raises the .error text and names the end of command mode rather than
            // this state.
            throw new CliException(getText(".error"), CliSession.COMMAND_MODE_END);
        }
    }
}
