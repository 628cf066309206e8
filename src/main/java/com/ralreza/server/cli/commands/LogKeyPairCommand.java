/*
 * Lets an operator change the key pair alias of the logging configuration in one step.
 * prepareContext puts a clone of the current configuration into the session under the command
 * name. The key pair parameter collects the new alias. runCommand then sets that alias on the
 * clone and hands the clone to LoggingManager.applyConfiguration, so the live configuration is
 * only replaced once the command runs.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.commands.params.BaseParam;
import com.ralreza.server.logging.LoggingConfiguration;
import com.ralreza.server.logging.LoggingManager;

/**
 * Sets the key pair alias of the logging configuration.
 */
public class LogKeyPairCommand extends CliCommand {
    /**
     * This is the only prompt of the command; because it ends at COMMAND_MODE_END, runCommand
     * follows as soon as the alias is answered.
     */
    protected static final KeyPairParam KEY_PAIR_PARAM = new KeyPairParam(CliSession.COMMAND_MODE_END);

    public LogKeyPairCommand() {
        super((byte) 1, "log.config.key-pair", KEY_PAIR_PARAM);
    }

    /**
     * Working on a clone keeps the live configuration untouched until applyConfiguration is
     * called; a null configuration is stored as null.
     */
    @Override
    public void prepareContext(CommandLineHandler handler) {
        LoggingConfiguration loggingConfig = LoggingManager.getInstance().getLoggingConfiguration();
        if (loggingConfig != null) {
            loggingConfig = loggingConfig.clone();
        }
        handler.getSessions().getCurrentSession().setAttribute(getName(), loggingConfig);
    }

    /**
     * Both session values are set earlier: the clone by prepareContext, and the alias under the
     * parameter's key.
     */
    @Override
    public void runCommand(CommandOutput output, CommandLineHandler handler) {
        CliSession session = handler.getSession();
        LoggingConfiguration loggingConfig = (LoggingConfiguration) session.getAttribute(getName());
        String newAlias = (String) session.getAttribute(KEY_PAIR_PARAM.getKey());
        loggingConfig.setKeyPairAlias(newAlias);
        LoggingManager.getInstance().applyConfiguration(loggingConfig);
        CliResponse response = output.getResponse();
        response.write(getText(".finalize"));
    }

    static class KeyPairParam extends BaseParam {
        public KeyPairParam(CliCommandNode nextState) {
            super("log.config.wizard.key.pair.param", nextState);
        }

        @Override
        public String getDefaultValue(CliSession session) {
            LoggingConfiguration config = LoggingManager.getInstance().getLoggingConfiguration();
            String alias = config.getKeyPairAlias();
            // Offers the configured alias, since the accepted value is stored as the key pair alias.
            return alias;
        }
    }
}
