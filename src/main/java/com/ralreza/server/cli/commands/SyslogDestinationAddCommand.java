/*
 * Walks the operator through adding a syslog destination. prepareContext puts a new policy from
 * DestinationManager into the session, and each prompt writes into that same object. The prompts
 * ask for the name, host and port, then for yes/no answers on severe, warning, info and debug,
 * then for the facility and whether the destination is enabled. The BaseParam prompts' answers are
 * read back through their getKey() values. runCommand sets the last two fields and registers the
 * policy with addSyslogPolicy.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.commands.params.BaseParam;
import com.ralreza.server.logging.DestinationManager;
import com.ralreza.server.logging.syslog.SyslogPolicy;
import com.ralreza.server.logging.syslog.SyslogUtil;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.resources.ResourceBundleWrapper;

public class SyslogDestinationAddCommand extends CliCommand {
    /**
     * Session key of the policy under construction; every state below casts the value stored here
     * to SyslogPolicy.
     */
    public static final String SYSLOG_POLICY_KEY = "SyslogPolicy";

    /**
     * Each parameter names its successor. LevelsParam's constructor reads FACILITY_PARAM, so
     * FACILITY_PARAM has to be initialized first, and static fields initialize in textual order.
     * The resulting prompt order is severe, warning, info, levels, facility, enable.
     */
    protected static final BaseParam ENABLE_PARAM = new BaseParam("syslog.destination.add.enable.param",
                                                                  CliSession.COMMAND_MODE_END);
    protected static final BaseParam FACILITY_PARAM = new BaseParam("syslog.destination.add.facility.code.param",
                                                                    ENABLE_PARAM);
    protected static final BaseParam LEVELS_PARAM = new LevelsParam();
    protected static final BaseParam INFO_PARAM = new BaseParam("syslog.destination.add.info.param",
                                                                LEVELS_PARAM);
    protected static final BaseParam WARNING_PARAM = new BaseParam("syslog.destination.add.warning.param",
                                                                   INFO_PARAM);
    protected static final BaseParam SEVERE_PARAM = new BaseParam("syslog.destination.add.severe.param",
                                                                  WARNING_PARAM);

    public SyslogDestinationAddCommand() {
        super((byte) 1, "syslog.destination.add", new SyslogPolicyNameParam());
    }

    private static String invalidHostNameMessage() {
        return ResourceBundleWrapper.CLI.getString("error.invalidHostName");
    }

    private static String invalidPortMessage() {
        return ResourceBundleWrapper.CLI.getString("error.invalidPort");
    }

    private static String blankLevelsMessage() {
        return ResourceBundleWrapper.CLI.getString("error.blankLevels");
    }

    /**
     * Creates a fresh policy each time the context is prepared, replacing any earlier one in the
     * session.
     */
    @Override
    public void prepareContext(CommandLineHandler cmdHandler) {
        cmdHandler.getSessions()
                  .getCurrentSession()
                  .setAttribute(SYSLOG_POLICY_KEY, DestinationManager.getInstance().createSyslogPolicy());
    }

    @Override
    public void runCommand(CommandOutput output, CommandLineHandler cmdHandler) {
        try {
            CliSession session = cmdHandler.getSessions().getCurrentSession();
            SyslogPolicy policy = (SyslogPolicy) session.getAttribute(SYSLOG_POLICY_KEY);
            // Only "Y", in any case, enables the destination; any other answer, or none, leaves it
            // disabled.
            policy.setEnabled("Y".equalsIgnoreCase((String) session.getAttribute(ENABLE_PARAM.getKey())));
            String facility = (String) session.getAttribute(FACILITY_PARAM.getKey());
            // The answer is an index into SyslogUtil.FACILITIES, so "0" selects the first entry. A
            // non-numeric or out-of-range answer throws, and its message becomes the command
            // error.
            policy.setFacility(SyslogUtil.FACILITIES[Integer.parseInt(facility)]);
            DestinationManager.getInstance().addSyslogPolicy(policy);
            output.getResponse().write(getText(".finalize"));
        } catch (Exception e) {
            output.setError(e.getMessage());
        }
    }

    static class SyslogPolicyNameParam extends BaseCliState {
        public SyslogPolicyNameParam() {
            super("syslog.destination.add.policy.param", new HostNameParam());
        }

        @Override
        public com.ralreza.server.cli.CliCommandNode handleInput(String input, CliSession session)
            throws com.ralreza.server.cli.CliException {
            try {
                // The trimmed input serves as both the reference name and the display name; any
                // exception from the setters is turned into a CliException on this state.
                SyslogPolicy policy = (SyslogPolicy) session.getAttribute(SYSLOG_POLICY_KEY);
                String name = input.trim();
                policy.setReferenceName(name);
                policy.setDisplayName(name);
            } catch (Exception e) {
                throw new CliException(e.getMessage(), this);
            }
            return getNextState();
        }
    }

    static class HostNameParam extends BaseCliState {
        public HostNameParam() {
            super("syslog.destination.add.dest.address.param", new PortParam());
        }

        @Override
        public com.ralreza.server.cli.CliCommandNode handleInput(String input, CliSession session)
            throws com.ralreza.server.cli.CliException {
            try {
                // The inner CliException is caught by the outer handler and rethrown with the same
                // message, so every failure ends up reported on this state.
                if (!AddressValidator.isHostOrAddress(input)) {
                    throw new CliException(invalidHostNameMessage(), this);
                }

                SyslogPolicy policy = (SyslogPolicy) session.getAttribute(SYSLOG_POLICY_KEY);
                policy.setHostName(input);
            } catch (Exception e) {
                throw new CliException(e.getMessage(), this);
            }
            return getNextState();
        }
    }

    static class PortParam extends BaseCliState {
        public PortParam() {
            super("syslog.destination.add.dest.port.param", SEVERE_PARAM);
        }

        @Override
        public com.ralreza.server.cli.CliCommandNode handleInput(String input, CliSession session)
            throws com.ralreza.server.cli.CliException {
            try {
                int port;
                try {
                    // The port must parse as an int and pass isValidPort; "abc" fails parsing and
                    // gets the same message as a number that isValidPort rejects.
                    port = Integer.parseInt(input);
                } catch (Exception e) {
                    throw new CliException(invalidPortMessage(), this);
                }

                if (!AddressValidator.isValidPort(port)) {
                    throw new CliException(invalidPortMessage(), this);
                }

                SyslogPolicy policy = (SyslogPolicy) session.getAttribute(SYSLOG_POLICY_KEY);
                // The parsed int is only used for validation; the policy keeps the original
                // string.
                policy.setPort(input);
            } catch (Exception e) {
                throw new CliException(e.getMessage(), this);
            }
            return getNextState();
        }
    }

    /**
     * Last of the four level prompts. Its own answer is the debug flag, and it checks the four
     * answers together before moving on to the facility prompt.
     */
    static class LevelsParam extends BaseParam {
        public LevelsParam() {
            super("syslog.destination.add.debug.param", FACILITY_PARAM);
        }

        @Override
        public com.ralreza.server.cli.CliCommandNode handleInput(String input, CliSession session)
            throws com.ralreza.server.cli.CliException {
            // Runs the base handling of the debug answer before all four answers are read back
            // below.
            super.handleInput(input, session);

            SyslogPolicy policy = (SyslogPolicy) session.getAttribute(SYSLOG_POLICY_KEY);
            boolean levelInfo;
            boolean levelWarning;
            boolean levelError;
            boolean levelDebug;

            levelError = "Y".equalsIgnoreCase((String) session.getAttribute(SEVERE_PARAM.getKey()));
            levelWarning = "Y".equalsIgnoreCase((String) session.getAttribute(WARNING_PARAM.getKey()));
            levelInfo = "Y".equalsIgnoreCase((String) session.getAttribute(INFO_PARAM.getKey()));
            levelDebug = "Y".equalsIgnoreCase((String) session.getAttribute(LEVELS_PARAM.getKey()));

            // Each answer drives the same level for both audit and system logging, so "Y" for
            // severe sets both severe flags.
            policy.setAuditSevere(levelError);
            policy.setAuditWarning(levelWarning);
            policy.setAuditInfo(levelInfo);
            policy.setAuditDebug(levelDebug);
            policy.setSystemSevere(levelError);
            policy.setSystemWarning(levelWarning);
            policy.setSystemInfo(levelInfo);
            policy.setSystemDebug(levelDebug);

            // When all four answers are anything but "Y", all eight flags are false. The
            // CliException then names SEVERE_PARAM, the first level prompt, as its state rather
            // than this one.
            if (!policy.isAuditDebug()
                && !policy.isAuditInfo()
                && !policy.isAuditWarning()
                && !policy.isAuditSevere()
                && !policy.isSystemDebug()
                && !policy.isSystemInfo()
                && !policy.isSystemWarning()
                && !policy.isSystemSevere()) {
                throw new CliException(blankLevelsMessage(), SEVERE_PARAM);
            }

            return getNextState();
        }
    }
}
