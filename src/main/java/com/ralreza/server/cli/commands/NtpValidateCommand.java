/*
 * Checks that the configured NTP server answers. It stops the NTP service, runs ntpdate against
 * the server from the system policy, and reports success or failure together with the tool's
 * output. It then starts the service again.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.ProcessExecutor;

import java.io.IOException;

public class NtpValidateCommand extends CliCommand
{
    public NtpValidateCommand()
    {
        super((byte) 1, "network.utils.ntpvalidate", CliSession.COMMAND_MODE_END);
    }

    @Override
    public void runCommand(CommandOutput output, CommandLineHandler handler)
    {
        SystemManager sysmgr = SystemManager.getInstance();
        SystemPolicy sysPolicy = sysmgr.getSystemPolicy();
        String serverIP = sysPolicy.getNtpServer();
        CliResponse response = output.getResponse();
        
        // An empty server setting returns before the service is stopped, so no restart is needed.
        if ("".equals(serverIP)) {
            response.setMessage(getText(".noip"));
            return;
        }

        try {
            LinuxUtils.stopNtpService();
            ProcessExecutor.ProcessResult result = LinuxUtils.runNtpdate(serverIP);
            // Exit code 0 picks .success and any other code picks .failed; both are followed by
            // the process output on a new line.
            String key = (result.getExitCode() == 0 ? ".success" : ".failed");
            response.setMessage(getText(key) + "\n" + result.getOutput());
        }
        catch (Exception e) {
            logger.warning("CLI_NTP_VALIDATE_ERROR", e);
            response.setMessage(getText(".failed") + "\n" + e.getMessage());
        }
        
        // Restart the ntpd service either way
        try {
            // The restart runs after success, failure or an exception; a restart error is only
            // printed and does not change the response.
            LinuxUtils.startNtpService();
        }
        catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
