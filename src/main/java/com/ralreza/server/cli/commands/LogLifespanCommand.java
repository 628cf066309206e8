/*
 * Changes the maximum storage time of one log type in the logging configuration. The wizard first
 * asks which type to change, and LifespanTypeParam.onReply routes to the matching LifespanParam.
 * runCommand then parses the chosen type and value from the session, writes the value into the
 * clone that prepareContext stored, and applies the clone through LoggingManager. The same numeric
 * codes are used in onReply, runCommand and LifespanParam.logType (0 audit, 1 system, 2 access, 3
 * ai), so adding a log type means changing all three together.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.ValidationException;
import com.ralreza.server.cli.CliArgument;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.commands.params.ChoiceParam;
import com.ralreza.server.cli.commands.params.BaseParam;
import com.ralreza.server.logging.LoggingConfiguration;
import com.ralreza.server.logging.LoggingManager;

/**
 * Determines the storage time of the successive log files
 */
public class LogLifespanCommand extends CliCommand {
    /**
     * Each lifespan prompt ends the command, and its last argument selects which current max time
     * is offered as its default.
     */
    protected static final LifespanParam ACCESS_LIFESPAN_PARAM = new LifespanParam(
            "log.config.wizard.access.lifespan.param", CliSession.COMMAND_MODE_END, 2);

    protected static final LifespanParam SYSTEM_LIFESPAN_PARAM = new LifespanParam(
            "log.config.wizard.system.lifespan.param", CliSession.COMMAND_MODE_END, 1);

    protected static final LifespanParam AUDIT_LIFESPAN_PARAM = new LifespanParam(
            "log.config.wizard.audit.lifespan.param", CliSession.COMMAND_MODE_END, 0);

    protected static final LifespanParam AI_LIFESPAN_PARAM = new LifespanParam(
            "log.config.wizard.ai.lifespan.param", CliSession.COMMAND_MODE_END, 3);

    /**
     * Declared after the four lifespan prompts, which its methods pick between once the operator
     * has answered.
     */
    protected static final LifespanTypeParam LIFESPAN_TYPE_PARAM = new LifespanTypeParam();

    public LogLifespanCommand() {
        super((byte) 1, "log.config.lifespan", LIFESPAN_TYPE_PARAM);
    }

    /**
     * Clones the live configuration so that edits stay in the session until runCommand applies
     * them; a null configuration is stored unchanged.
     */
    @Override
    public void prepareContext(CommandLineHandler handler) {
        LoggingConfiguration loggingConfig = LoggingManager.getInstance().getLoggingConfiguration();
        if (loggingConfig != null) {
            loggingConfig = loggingConfig.clone();
        }
        handler.getSessions().getCurrentSession().setAttribute(getName(), loggingConfig);
    }

    @Override
    public void runCommand(CommandOutput output, CommandLineHandler handler) {
        try {
            CliSession session = handler.getSession();
            LoggingConfiguration loggingConfig = (LoggingConfiguration) session.getAttribute(getName());
            // The chosen type is kept as the reply string, for example "2", and is parsed again
            // here.
            String lifespanType = (String) session.getAttribute(LIFESPAN_TYPE_PARAM.getKey());
            int lifespan = Integer.parseInt(lifespanType);
            String lifespanValue = null;
            // For type "2" with an answer of "30", only setAccessMaxTime(30) runs and the response
            // reports 30. A type outside 0 to 3 matches no branch, so the copy is applied
            // unchanged and the reported value is null.
            if (lifespan == 0) {
                lifespanValue = (String) session.getAttribute(AUDIT_LIFESPAN_PARAM.getKey());
                loggingConfig.setAuditMaxTime(Integer.parseInt(lifespanValue));
            } else if (lifespan == 1) {
                lifespanValue = (String) session.getAttribute(SYSTEM_LIFESPAN_PARAM.getKey());
                loggingConfig.setSystemMaxTime(Integer.parseInt(lifespanValue));
            } else if (lifespan == 2) {
                lifespanValue = (String) session.getAttribute(ACCESS_LIFESPAN_PARAM.getKey());
                loggingConfig.setAccessMaxTime(Integer.parseInt(lifespanValue));
            } else if (lifespan == 3) {
                lifespanValue = (String) session.getAttribute(AI_LIFESPAN_PARAM.getKey());
                loggingConfig.setAiMaxTime(Integer.parseInt(lifespanValue));
            }
            // The configuration is applied after at most one setter call, so every other lifespan
            // keeps the value it had when prepareContext took the clone.
            LoggingManager.getInstance().applyConfiguration(loggingConfig);
            CliResponse response = output.getResponse();
            response.write(getText(".finalize", new Object[] {lifespanValue}));
        } catch (ValidationException e) {
            // A ValidationException is only logged; nothing further is written to the output in
            // that case.
            logger.severe("CLI_FAILED_TO_SET_LOG_CONFIG", e);
        }
    }

    private static class LifespanTypeParam extends ChoiceParam {
        public LifespanTypeParam() { }

        @Override
        public final CliCommandNode describe(CliArgument arg, CliSession session) {
            super.describe(arg, session);
            // continues with the audit lifespan parameter
            return AUDIT_LIFESPAN_PARAM;
        }

        /**
         * Parses the reply and points the next state at the lifespan prompt for that log type. A
         * non-numeric reply fails in Integer.parseInt, and any number other than 0 to 3 is
         * rejected with an IllegalArgumentException.
         */
        @Override
        public CliCommandNode onReply(String valueHeader) {
            switch (Integer.parseInt(valueHeader)) {
                case 0:
                    setNextState(LogLifespanCommand.AUDIT_LIFESPAN_PARAM);
                    break;
                case 1:
                    setNextState(LogLifespanCommand.SYSTEM_LIFESPAN_PARAM);
                    break;
                case 2:
                    setNextState(LogLifespanCommand.ACCESS_LIFESPAN_PARAM);
                    break;
                case 3:
                    setNextState(LogLifespanCommand.AI_LIFESPAN_PARAM);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal reply value: " + valueHeader);
            }
            return getNextState();
        }
    }

    /**
     * Prompt for one log type's max time; logType picks which getter supplies the default shown to
     * the operator.
     */
    static class LifespanParam extends BaseParam {
        private final int logType;

        public LifespanParam(String propertyHeader, CliCommandNode nextState, int logType) {
            super(propertyHeader, nextState);
            this.logType = logType;
        }

        /**
         * Reads from the live configuration, not from the session clone, so the default is the
         * value currently in effect.
         */
        @Override
        public String getDefaultValue(CliSession session) {
            LoggingConfiguration loggingConfiguration = LoggingManager.getInstance().getLoggingConfiguration();
            if (logType == 0) {
                return Integer.toString(loggingConfiguration.getAuditMaxTime());
            }
            if (logType == 1) {
                return Integer.toString(loggingConfiguration.getSystemMaxTime());
            }
            if (logType == 2) {
                return Integer.toString(loggingConfiguration.getAccessMaxTime());
            }
            if (logType == 3) {
                return Integer.toString(loggingConfiguration.getAiMaxTime());
            }
            // Reached only for a logType other than 0 to 3; the four constants above use only
            // those codes.
            throw new RuntimeException("Unknown log type");
        }
    }
}
