/*
 * Prints the failover configuration and the state of the last replication sync in one message. The
 * command is offered only on physical appliances.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.failover.FailoverPolicy;
import com.ralreza.server.failover.sockets.ReplicationSync;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.SystemUtil;

/**
 * CLI Basic Failover Config
 *
 */
public class ShowFailoverConfigCommand extends CliCommand {

    public ShowFailoverConfigCommand() {
        super((byte) 3, "show.failover-config", CliSession.COMMAND_MODE_END);
        // Checked once when the command is built; on virtualized or non-appliance systems the
        // command is never enabled.
        setEnabled(SystemUtil.isAppliance() && !LinuxUtils.isVirtualized());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void runCommand(CommandOutput out, CommandLineHandler handler) {
        FailoverManager manager = FailoverManager.getInstance();
        FailoverPolicy config = manager.getFailoverPolicy();
        ReplicationSync synchronizer = manager.getSynchronizer();
        // The status stays empty when no sync has run. Otherwise it is the success text when the
        // synchronizer is not cancelled, or its failure reason when it is.
        String status = "";
        if (synchronizer.getLastSyncTime() != null) {
            if (synchronizer.isNotCancelled()) {
                status = getText(".success");
            } else {
                status = synchronizer.getFailureReason();
            }
        }
        // The first argument is 0 while a mode transition is in progress and 1 otherwise. The
        // progress value is cast to int, which drops any fraction.
        out.getWriter().print(
            getText(".finalize", new Object[] {manager.isTransitioning() ? 0 : 1, manager.createState(config.getMode()).getModeName(),
                Integer.toString(config.getSyncThreshold()), Integer.toString(config.getSyncInterval()),
                synchronizer.getLastSyncTime() == null ? "" : synchronizer.getLastSyncTime().toString(),
                status, Integer.toString((int) synchronizer.getProgress())}));
    }


}
