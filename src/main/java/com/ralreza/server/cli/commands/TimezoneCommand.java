/*
 * Sets the system time zone from a zone ID the operator enters. TimezoneZoneParam accepts an ID
 * only if a matching file exists under /usr/share/zoneinfo, and stores it under the country key.
 * runCommand sets the JVM default zone and, when SystemUtil.isAppliance() is true, also changes
 * the host zone. It then notifies TimerEventManager and writes an audit entry.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.TimerEventManager;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.CommandParameters;
import com.ralreza.server.cli.CommandPolicies;
import com.ralreza.server.cli.commands.params.BaseParam;
import com.ralreza.util.ContainerDetector;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.ProcessExecutor;
import com.ralreza.util.SystemUtil;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

public class TimezoneCommand extends CliCommand {
    /**
     * The choices offered to the prompt come from the JVM's own zone IDs, while acceptance is
     * decided by the zoneinfo files.
     */
    private static final CommandParameters ZONE_OPTIONS = CommandPolicies.fromStrings(TimeZone.getAvailableIDs(), true);
    private static final String COUNTRY_KEY = "country";

    private static final String ZONEINFO_DIR = "/usr/share/zoneinfo/";
    private static final String LOCALTIME_PATH = "/etc/localtime";

    public TimezoneCommand() {
        super((byte) 1, "system.config.timezone", new TimezoneZoneParam());
    }

    @Override
    public void runCommand(CommandOutput output, CommandLineHandler cmdHandler) {
        CliSession session = cmdHandler.getSession();
        // Captured before any change and handed to notifyTimeChanged afterwards.
        Date currentTime = new Date();
        String tzID = (String) session.getAttribute(COUNTRY_KEY);
        // This runs outside the try, so the JVM default stays changed even if the host update
        // below throws.
        TimeZone.setDefault(java.util.TimeZone.getTimeZone(tzID));

        try {
            if (SystemUtil.isAppliance()) {
                // In a container, /etc/localtime is replaced by a symlink to the zone file, for
                // example /usr/share/zoneinfo/Europe/Paris; elsewhere LinuxUtils.setTimezone makes
                // the change.
                if (ContainerDetector.isContainer()) {
                    File tzs = new File(ZONEINFO_DIR + tzID);
                    File localtime = new File(LOCALTIME_PATH);
                    // The old file is deleted first because ln -s without -f fails when the target
                    // path already exists.
                    localtime.delete();
                    ProcessExecutor.runForOutputChecked(
                        new String[] { "/bin/ln", "-s", tzs.getAbsolutePath(), localtime.getAbsolutePath() }, true);
                } else {
                    LinuxUtils.setTimezone(tzID);
                }
            }
            output.getResponse().write(getText(".finalize", new String[]{tzID}));
            TimerEventManager.getInstance().notifyTimeChanged(currentTime);
            auditLogger.info("CLI_TIMEZONE_CHANGED", tzID);
        } catch (Exception e) {
            output.setError(e.getMessage());
        }
    }

    static class TimezoneZoneParam extends BaseParam {
        public TimezoneZoneParam() {
            super("system.config.timezone.zone.param", CliSession.COMMAND_MODE_END);
        }

        @Override
        public void prepareResponse(CliResponse response, CliSession session) {
            super.prepareResponse(response, session);
        }

        @Override
        public final com.ralreza.server.cli.CliCommandNode handleInput(String input, CliSession session) throws CliException {
            super.handleInput(input, session);

            // Input such as Europe/Paris is checked as a relative path under ZONEINFO_DIR; input
            // with no file there is rejected with the .error text naming the input.
            if (new File(ZONEINFO_DIR, input).exists()) {
                session.setAttribute(COUNTRY_KEY, input);
                return getNextState();
            }
            throw new CliException(getText(".error", new String[]{input}), this);
        }

        /**
         * Offers the JVM's current default zone ID, which runCommand sets on every run.
         */
        @Override
        public final String getDefaultValue(CliSession session) {
            return java.util.TimeZone.getDefault().getID();
        }

        @Override
        protected CommandParameters getParameterMap() {
            return ZONE_OPTIONS;
        }
    }
}
