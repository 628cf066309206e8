/*
 * Toggles FIPS mode after a yes/no confirmation and reboots the server when the mode changed. The
 * param state shows a prompt naming the mode the system would switch to, and handleInput flips the
 * mode on a yes answer. handleInput leaves two session attributes: "msg", which execute copies to
 * the response, and "modified", which runCommand checks before calling XmlServer.reboot. The
 * command is enabled only when the license supports the FIPS feature.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.XmlServer;
import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.ConfirmOptions;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;

import java.text.MessageFormat;

/**
 * Implements the CLI command to toggle FIPS mode
 * 
 */
public class FipsModeCommand extends CliCommand
{
    private static final String UPDATED_SUFFIX = ".updated";
    private static final String NO_CHANGE_SUFFIX = ".nochange";

    public FipsModeCommand()
    {
        super((byte) 1, "system.config.fips-mode", new FipsModeParamState());
        setEnabled(LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.FIPS));
    }

    @Override
    public void runCommand(CommandOutput output, CommandLineHandler handler)
    {
        try {
            // A reboot happens only when handleInput has recorded the string "true" after a
            // confirmed change; "false" leaves the server running.
            if (DeepObjects.deepEquals(handler.getSession().getAttribute("modified"),
                "true")) {
                XmlServer.reboot();
                output.setStopped(true);
                handler.setShutdownFlag(false);
            }
        }
        catch (Exception e) {
            // A failure in the check or in the reboot is shown as the .error text, with the
            // exception message filled in.
            output.setError(getText(".error", new Object[] { e.getMessage() }));
        }
    }

    static class FipsModeParamState extends BaseCliState
    {
        public FipsModeParamState()
        {
            super("system.config.fips-mode.param", CliSession.COMMAND_MODE_END);
        }

        @Override
        public void prepareResponse(CliResponse response, CliSession session)
        {
            super.prepareResponse(response, session);

            // Get the "yes" response options
            String[] options = new String[] { "Y", "y", "Yes", "yes", "True", "true", "T", "t" };

            // Get the "no" response options
            String[] negativeOptions = new String[] { "N", "n", "No", "no", "False", "false", "F",
                "f" };

            ConfirmOptions yesOption = new ConfirmOptions();
            ConfirmOptions noOption = new ConfirmOptions();

            yesOption.configure("Y to confirm", "Y", true, options);
            noOption.configure("N to cancel", "N", false, negativeOptions);

            putMap("confirmMapY", yesOption);
            putMap("confirmMapN", noOption);

            FipsManager fipsManager = FipsManager.getInstance();
            String fipsMode;
            // The prompt names the target mode: when FIPS is off, the title and prompt offer "on",
            // otherwise "off".
            if (!fipsManager.isFipsMode()) {
                fipsMode = "on";
                response.setTitle(StringUtils.formatBlock(getText(".header.on.title"),
                    getText(".header.on.message")));
                response.setPromptText(getText(".mode", new Object[] { fipsMode }));
            }
            else {
                fipsMode = "off";
                response.setTitle(StringUtils.formatBlock(getText(".header.off.title"),
                    getText(".header.off.message")));
                response.setPromptText(getText(".mode", new Object[] { fipsMode }));
            }

            response.addOption(yesOption);
            response.addOption(noOption);
            response.setDefaultValue("N");
        }

        @Override
        public CliCommandNode handleInput(String input, CliSession session)
            throws CliException
        {
            try {
                boolean status = isYes(input);
                boolean mode = FipsManager.getInstance().isFipsMode();
                // Resetting this to "false" on every answer stops a "true" from an earlier run in
                // the same session from causing a reboot after a cancel.
                session.setAttribute("modified", "false");
                if (status) {
                    // The new mode is the inverse of the one read above. For example, mode false
                    // gives setFipsMode(true) and the .updated text with "on".
                    FipsManager.getInstance().setFipsMode(!mode);

                    Object[] args = { !mode ? "on" : "off" };
                    session.setAttribute("msg", MessageFormat.format(getText(UPDATED_SUFFIX), args));
                    session.setAttribute("modified", "true");
                }
                else {
                    // .nochange reports the current mode, for example "off" when mode is false.
                    Object[] args = { mode ? "on" : "off" };
                    session.setAttribute("msg", MessageFormat.format(getText(NO_CHANGE_SUFFIX), args));
                }
            }
            catch (Exception e) {
                // Any failure becomes a CliException tied to this state; if setFipsMode throws,
                // "modified" is still "false".
                throw new CliException(e.getMessage(), this);
            }
            return getNextState();

        }

        @Override
        public CliCommandNode execute(CliSession session, CommandOutput output)
            throws CliException
        {
            // Shows the text prepared by handleInput; nothing is computed here.
            output.getResponse().setMessage((String) session.getAttribute("msg"));
            return getNextState();
        }
    }
}
