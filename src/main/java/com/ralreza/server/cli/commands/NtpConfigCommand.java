/*
 * Sets the primary NTP server from a single prompt. The param state offers the current server from
 * the system policy as the default. handleInput writes the typed value into the policy and hands
 * it to SystemManager.modifySystemPolicy; a validation or manager failure is rethrown as a
 * CliException tied to this state.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.ManagerException;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.ValidationException;
import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;

/**
 * Allows the user to configure the NTP server.
 * 
 */
public class NtpConfigCommand extends CliCommand
{
    public NtpConfigCommand()
    {
        super((byte) 1, "system.config.ntp", new NtpParamState());
    }

    static class NtpParamState extends BaseCliState
    {
        public NtpParamState()
        {
            super("system.config.ntp.primary.ntp.param", CliSession.COMMAND_MODE_END);
        }

        @Override
        public void prepareResponse(CliResponse response, CliSession session)
        {
            super.prepareResponse(response, session);
            SystemManager sysmgr = SystemManager.getInstance();
            SystemPolicy sysPolicy = sysmgr.getSystemPolicy();
            // The current setting is the default, so accepting it stores the same server again.
            response.setDefaultValue(sysPolicy.getNtpServer());
        }

        @Override
        public CliCommandNode handleInput(String input, CliSession session)
            throws CliException
        {
            try {
                SystemManager sysmgr = SystemManager.getInstance();
                SystemPolicy sysPolicy = sysmgr.getSystemPolicy();
                sysPolicy.setNtpServer(input);
                // A rejected value comes back as the ValidationException or ManagerException
                // message, which becomes the CLI error.
                sysmgr.modifySystemPolicy(sysPolicy);
            }
            catch (ValidationException | ManagerException e) {
                throw new CliException(e.getMessage(), this);
            }

            return getNextState();
        }
    }
}
