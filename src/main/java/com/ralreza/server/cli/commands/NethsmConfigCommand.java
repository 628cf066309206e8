/*
 * Enrolls this host with the nethsm at an address the operator enters. NethsmAddressParam checks
 * the address and stores it under the nethsm key. runCommand then runs the hardware install step,
 * starts the "nfast" service and gets a user name and password from anonkneti for that address.
 * After that it enrolls with nethsmenroll, enables TCP through config-serverstartup and restarts
 * the init script. Each external step is a separate process run, in this fixed order.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.system.HardwareDetector;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.ProcessExecutor;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Enrolls this host with the nethsm at a given address.
 */
public final class NethsmConfigCommand extends CliCommand {
    private static final String NETHSM_CONFIG_COMMAND = "nethsm.config";
    private static final String NETHSM_CONFIG_PARAM = "nethsm.config.param";
    private static final String NETHSM_KEY = "nethsm";
    /**
     * All three tool paths are built from SecurityWorldManager.NFAST_BIN_DIR, so the tools are
     * expected in that one directory.
     */
    private static final String ANONKNETI_PATH =
        SecurityWorldManager.NFAST_BIN_DIR + File.separator + "anonkneti";
    private static final String NETHSM_ENROLL_PATH =
        SecurityWorldManager.NFAST_BIN_DIR + File.separator + "nethsmenroll";
    private static final String SERVERSTARTUP_PATH =
        SecurityWorldManager.NFAST_BIN_DIR + File.separator + "config-serverstartup";

    /**
     * The command is enabled only when LinuxUtils.isVMware() returns true at construction time.
     */
    public NethsmConfigCommand() {
        super((byte) 1, NETHSM_CONFIG_COMMAND, new NethsmAddressParam());
        setEnabled(LinuxUtils.isVMware());
    }

    @Override
    public void runCommand(CommandOutput output, CommandLineHandler commandHandler) {
        String netHsmSeed = (String) commandHandler.getSession().getAttribute(NETHSM_KEY);
        String username = null;
        String password = null;

        try {
            // ensure environment is in order
            ProcessExecutor.runForOutput(new String[]{HardwareDetector.INSTALL_PATH});
            LinuxUtils.runServiceCommand("nfast", "start");

            // Without a stored address no credentials are fetched, so the command ends with the
            // .error text below.
            if (!StringUtils.isEmpty(netHsmSeed)) {
                String credentials =
                    ProcessExecutor.runForOutputChecked(new String[]{ANONKNETI_PATH, netHsmSeed}, true);
                // expects exactly two tokens: user name and password
                if (!StringUtils.isEmpty(credentials)) {
                    StringTokenizer tokenizer = new StringTokenizer(credentials);
                    // Any other token count, for example one or three, leaves both values null and
                    // also leads to the .error text.
                    if (tokenizer.countTokens() == 2) {
                        username = tokenizer.nextToken();
                        password = tokenizer.nextToken();
                    }
                }
            }
            // An error is reported when either credential is null or empty, whether anonkneti
            // printed nothing or printed the wrong number of tokens.
            if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                output.setError(getText(".error"));
            } else {
                // Enrollment runs only when both credentials are present; the address and the
                // credentials are passed as separate command arguments.
                ProcessExecutor.runForOutputChecked(new String[]{
                        NETHSM_ENROLL_PATH, "--privileged", "--force", netHsmSeed, username, password},
                            true);
                ProcessExecutor.runForOutput(new String[]{
                        SERVERSTARTUP_PATH, "--enable-tcp", "--enable-privileged-tcp"});
                ProcessExecutor.runForOutputChecked(new String[]{
                        SecurityWorldManager.INIT_SCRIPT_DIR, "restart"}, true);
                output.getResponse().write(getText(".success"));
            }
        } catch (IOException | InterruptedException e) {
            // An IOException or InterruptedException from any step skips every step after it, and
            // its message becomes the command error.
            output.setError(e.getMessage());
        }
    }

    /**
     * Stores the nethsm address, later passed to anonkneti.
     */
    private static final class NethsmAddressParam extends BaseCliState {
        public NethsmAddressParam() {
            super(NETHSM_CONFIG_PARAM, CliSession.COMMAND_MODE_END);
        }

        @Override
        public com.ralreza.server.cli.CliCommandNode handleInput(String input, CliSession session)
            throws com.ralreza.server.cli.CliException {
            // Rejecting with a CliException bound to this state keeps the input out of the
            // session, so runCommand only sees addresses that passed isValidHost.
            if (!AddressValidator.isValidHost(input)) {
                throw new CliException(ResourceBundleWrapper.CLI.getString("error.invalidIp"), this);
            }

            session.setAttribute(NETHSM_KEY, input);
            return getNextState();
        }
    }
}
