package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliArgument;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.commands.params.AbstractReply;
import com.ralreza.server.cli.commands.params.DefaultValueParam;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingConfiguration;
import com.ralreza.server.logging.LoggingManager;

import java.util.logging.Level;

public class LogLevelConfigCommand extends CliCommand {

    protected static final LogLevelParam SYSTEM_LOG_PARAM = new LogLevelParam("log.config.wizard.system.log.level.param", CliSession.EMPTY_NODE,
        1);

    protected static final LogLevelParam AUDIT_LOG_PARAM = new LogLevelParam("log.config.wizard.audit.log.level.param", CliSession.EMPTY_NODE,
        0);

    protected static final LogLevelParam ACCESS_LOG_PARAM = new LogLevelParam("log.config.wizard.access.log.level.param", CliSession.EMPTY_NODE,
        2);

    protected static final LogLevelParam AI_LOG_PARAM = new LogLevelParam("log.config.wizard.ai.log.level.param", CliSession.EMPTY_NODE,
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
    public void executeLocal(final CommandLineHandler handler) {
        LoggingConfiguration config = LoggingManager.getInstance().getLoggingConfiguration();
        if (config != null) {
            config = config.clone();
        }
        handler.getContext().getSession().put(getName(), config);
    }

    /** {@inheritDoc} */
    @Override
    public void execute(final CommandOutput out, final CommandLineHandler handler) {
        final CliSession session = handler.getSession();
        final LoggingConfiguration logConfig = (LoggingConfiguration) session.get(getName());
        // Capture log level choice
        final int logLevel = Integer.parseInt((String) session.get(LOG_LEVEL_CHOICE.getKey()));
        Level level = Level.OFF;
        if (logLevel == 0) {
            level = (Level) session.get(AUDIT_LOG_PARAM.getKey());
            logConfig.setAuditLogLevel(level.getName());
        } else if (logLevel == 1) {
            level = (Level) session.get(SYSTEM_LOG_PARAM.getKey());
            logConfig.setSystemLogLevel(level.getName());
        } else if (logLevel == 2) {
            level = (Level) session.get(ACCESS_LOG_PARAM.getKey());
            logConfig.setAccessLogLevel(level.getName());
        } else if (logLevel == 3) {
            level = (Level) session.get(AI_LOG_PARAM.getKey());
            logConfig.setAiLogLevel(level.getName());
        }
        LoggingManager.getInstance().applyConfiguration(logConfig);
        out.getWriter().print(format(".finalize", new Object[] {LogUtils.levelLabel(level)}));
    }

    /**
     * Reply handler supports selection of log type to configure.
     */
    private static class LogLevelReply extends AbstractReply {

        /** Selects the audit log level parameter by default. */
        @Override
        public final CliCommandNode selectDefault(
                final CliArgument arg, final CliSession session) {
            super.selectDefault(arg, session);
            return AUDIT_LOG_PARAM;
        }

        /** {@inheritDoc} */
        @Override
        public CliCommandNode parseReply(final String reply) {
            switch (Integer.parseInt(reply)) {
                case 0:
                    setChoice(AUDIT_LOG_PARAM);
                    break;
                case 1:
                    setChoice(SYSTEM_LOG_PARAM);
                    break;
                case 2:
                    setChoice(ACCESS_LOG_PARAM);
                    break;
                case 3:
                    setChoice(AI_LOG_PARAM);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal reply value: " + reply);
            }
            return nextState();
        }
    }

    static class LogLevelParam extends DefaultValueParam {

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
        public String defaultValue(final CliSession session) {
            final LoggingConfiguration logConfig = LoggingManager.getInstance()
                    .getLoggingConfiguration();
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
            return LogUtils.levelCode(Level.parse(levelName));
        }
    }
}
