/*
 * Walks a CLI user through changing the level of one log. The first prompt picks the log by index
 * (0 audit, 1 system, 2 access, 3 AI), and the matching level prompt stores the chosen Level in
 * the session. runCommand then writes that Level into a session copy of the logging configuration
 * and applies it. prepareContext must run first so the copy exists under the command name. The
 * reply handler, the four level parameters and runCommand must all agree on the index numbers.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliArgument;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.commands.params.ChoiceParam;
import com.ralreza.server.cli.commands.params.BaseParam;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingConfiguration;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.logging.Level;

public class LogLevelConfigCommand extends CliCommand {

    /**
     * Each level parameter carries the index that LogLevelReply maps to it and that runCommand
     * tests for. The order of these fields does not matter, but the numbers do.
     */
    protected static final LogLevelParam SYSTEM_LOG_PARAM = new LogLevelParam("log.config.wizard.system.log.level.param", CliSession.COMMAND_MODE_END,
        1);

    protected static final LogLevelParam AUDIT_LOG_PARAM = new LogLevelParam("log.config.wizard.audit.log.level.param", CliSession.COMMAND_MODE_END,
        0);

    protected static final LogLevelParam ACCESS_LOG_PARAM = new LogLevelParam("log.config.wizard.access.log.level.param", CliSession.COMMAND_MODE_END,
        2);

    protected static final LogLevelParam AI_LOG_PARAM = new LogLevelParam("log.config.wizard.ai.log.level.param", CliSession.COMMAND_MODE_END,
        3);

    /** Reply handler for selecting the type of log to configure. */
    protected static final LogLevelReply LOG_LEVEL_CHOICE = new LogLevelReply();


    public LogLevelConfigCommand() {
        super((byte) 1, "log.config.log-level", LOG_LEVEL_CHOICE);
    }

    /**
     * Override to put a copy of logging configuration in session.
     */
    @Override
    public void prepareContext(final CommandLineHandler handler) {
        LoggingConfiguration config = LoggingManager.getInstance().getLoggingConfiguration();
        // The clone lets the wizard edit a private copy, so the live configuration changes only
        // when runCommand applies it. A null configuration is stored as null.
        if (config != null) {
            config = config.clone();
        }
        handler.getSessions().getCurrentSession().setAttribute(getName(), config);
    }

    /** {@inheritDoc} */
    @Override
    public void runCommand(final CommandOutput out, final CommandLineHandler handler) {
        final CliSession session = handler.getSession();
        final LoggingConfiguration logConfig = (LoggingConfiguration) session.getAttribute(getName());
        // Capture log level choice
        final int logLevel = Integer.parseInt((String) session.getAttribute(LOG_LEVEL_CHOICE.getKey()));
        // OFF remains only if the index is outside 0 to 3, which onReply prevents by throwing.
        Level level = Level.OFF;
        if (logLevel == 0) {
            // The parameter's handleInput has already replaced the typed code with a Level object,
            // so this cast depends on that step having run.
            level = (Level) session.getAttribute(AUDIT_LOG_PARAM.getKey());
            logConfig.setAuditLogLevel(level.getName());
        } else if (logLevel == 1) {
            level = (Level) session.getAttribute(SYSTEM_LOG_PARAM.getKey());
            logConfig.setSystemLogLevel(level.getName());
        } else if (logLevel == 2) {
            level = (Level) session.getAttribute(ACCESS_LOG_PARAM.getKey());
            logConfig.setAccessLogLevel(level.getName());
        } else if (logLevel == 3) {
            level = (Level) session.getAttribute(AI_LOG_PARAM.getKey());
            logConfig.setAiLogLevel(level.getName());
        }
        // The whole copy is applied, so every other setting keeps the value it had when
        // prepareContext cloned it.
        LoggingManager.getInstance().applyConfiguration(logConfig);
        out.getWriter().print(getText(".finalize", new Object[] {LogUtils.levelLabel(level)}));
    }

    /**
     * Reply handler supports selection of log type to configure.
     */
    private static class LogLevelReply extends ChoiceParam {

        /** Selects the audit log level parameter by default. */
        @Override
        public final CliCommandNode describe(
                final CliArgument arg, final CliSession session) {
            // Whatever the parent does, this always returns the audit level prompt as the next
            // node. The real choice is made in onReply.
            super.describe(arg, session);
            return AUDIT_LOG_PARAM;
        }

        /** {@inheritDoc} */
        @Override
        public CliCommandNode onReply(final String reply) {
            // Parses the reply as the log index. Non-numeric text makes parseInt throw, and any
            // number other than 0 to 3 throws IllegalArgumentException. For example, "3" sets the
            // AI log prompt as the next state and returns it.
            switch (Integer.parseInt(reply)) {
                case 0:
                    setNextState(AUDIT_LOG_PARAM);
                    break;
                case 1:
                    setNextState(SYSTEM_LOG_PARAM);
                    break;
                case 2:
                    setNextState(ACCESS_LOG_PARAM);
                    break;
                case 3:
                    setNextState(AI_LOG_PARAM);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal reply value: " + reply);
            }
            return getNextState();
        }
    }

    /**
     * A level prompt for one log, chosen by levelIndex. Its default is the level currently
     * configured for that log, shown as a level code.
     */
    static class LogLevelParam extends BaseParam {

        private final int levelIndex;

        /**
         * Returns a new parameter.
         *
         * @param key message bundle key
         * @param next default next node
         * @param index Index of the log whose level is configured
         */
        public LogLevelParam(final String key, final CliCommandNode next, final int index) {
            super(key, next);
            levelIndex = index;
        }

        /** {@inheritDoc} */
        @Override
        public String getDefaultValue(final CliSession session) {
            final LoggingConfiguration logConfig = LoggingManager.getInstance()
                    .getLoggingConfiguration();
            // WARNING is used only when the index is outside 0 to 3.
            String levelName = Level.WARNING.getName();
            if (0 == levelIndex) {
                levelName = logConfig.getAuditLogLevel();
            } else if (1 == levelIndex) {
                levelName = logConfig.getSystemLogLevel();
            } else if (2 == levelIndex) {
                levelName = logConfig.getAccessLogLevel();
            } else if (3 == levelIndex) {
                levelName = logConfig.getAiLogLevel();
            }
            // Reads the live configuration, not the session copy, so the default shows the level
            // now in force. Level.parse needs the stored name to be a valid level name or integer.
            return LogUtils.levelCode(Level.parse(levelName));
        }

        /** Keeps the level the entered code names, which runCommand applies. */
        @Override
        public CliCommandNode handleInput(final String input, final CliSession session) throws CliException {
            // The parent first stores the entered text under this key. The next step reads it back
            // as a string and overwrites it with the Level for that code. Any
            // IllegalArgumentException, including NumberFormatException from non-numeric text, is
            // reported as an invalid choice.
            final CliCommandNode next = super.handleInput(input, session);
            try {
                session.setAttribute(getKey(), LogUtils.levelFromCode(Integer.parseInt((String) session.getAttribute(getKey()))));
            } catch (IllegalArgumentException e) {
                throw new CliException(ResourceBundleWrapper.LOGGING.getString("CLI_INVALID_CHOICE", input), this, e);
            }
            return next;
        }
    }
}
