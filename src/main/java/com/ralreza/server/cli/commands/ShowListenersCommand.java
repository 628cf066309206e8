/*
 * Lists every network policy known to CommunicationManager: a header with the web admin and GDM
 * ports, then one block per policy. runCommand picks a block builder by policy type. Each builder
 * chains the shared appenders, which take and return the same StringBuilder, so the text grows in
 * order: name and enabled row, listener address, remote server, then type-specific rows.
 * ConsoleFormatter lays out the rows in two columns of a fixed width.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.AbstractTcpRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ftp.FtpPolicy;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.ConsoleFormatter;
import com.ralreza.util.ConsoleFormatterException;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the CLI show.listeners command.
 *
 */
public class ShowListenersCommand extends CliCommand {

    /** Width of the console formatter output. */
    private static final int COLUMN_WIDTH = 60;


    /**
     * Creates a new instance of this command.
     */
    public ShowListenersCommand() {
        super((byte) 3, "show.listeners", CliSession.COMMAND_MODE_END);
    }

    /** {@inheritDoc} */
    @Override
    public void runCommand(final CommandOutput out, final CommandLineHandler handler) {
        try {
            final AbstractNetworkPolicy[] policies =
                CommunicationManager.getInstance().getAllPolicies();
            final SystemPolicy systemPolicy = SystemManager.getInstance().getSystemPolicy();
            // Both ports come from the system policy, not from the listed policies.
            final int adminPort = systemPolicy.getWebAdminPort();
            final int gdmPort = systemPolicy.getGdmPort();
            final StringBuilder sb = new StringBuilder();
            sb.append(
                getText(
                        ".finalize",
                        new Object[] {Integer.toString(adminPort), Integer.toString(gdmPort)}));
            // Order matters here: the first matching type wins. A policy of any other type gets
            // only the common name and enabled rows.
            for (AbstractNetworkPolicy policy : policies) {
                if (policy instanceof FtpPolicy) {
                    final FtpPolicy ftpPolicy = (FtpPolicy) policy;
                    appendFtp(ftpPolicy, sb);
                } else if (policy instanceof HttpListenerPolicy) {
                    final HttpListenerPolicy listenerPolicy = (HttpListenerPolicy) policy;
                    appendHttpListener(listenerPolicy, sb);
                } else if (policy instanceof HttpRemotePolicy) {
                    final HttpRemotePolicy remotePolicy = (HttpRemotePolicy) policy;
                    appendHttpRemote(remotePolicy, sb);
                } else {
                    appendNetworkPolicy(policy, sb);
                }
            }

            // Output is printed only after every policy is built, so an exception in any of them
            // prints nothing and sets the error message instead.
            out.getWriter().print(sb.toString());
        } catch (Exception e) {
            out.setError(e.getMessage());
        }
    }

    private void appendHttpListener(
            final HttpListenerPolicy listenerPolicy, final StringBuilder sb) {
        // Common rows come first, then the listener IP and port. The builder returned by
        // appendNetworkPolicy is passed straight on.
        appendTcpListener(listenerPolicy, appendNetworkPolicy(listenerPolicy, sb));
        final ConsoleFormatter formatter = new ConsoleFormatter();
        // Width and column count are set before any format call, and each builder uses its own
        // formatter.
        formatter.setWidth(COLUMN_WIDTH);
        formatter.setColumns(2);
        try {
            final List labelValues = new ArrayList(2);
            labelValues.add(
                    getText(
                            ".sslEnable",
                            new Object[] {LogUtils.yesNo(listenerPolicy.isListenerSSLEnabled())}));
            labelValues.add(getText(".sslPolicy", new Object[] {listenerPolicy.getListenerSSLPolicyName()}));
            // Two labels fill the two columns of one row. If formatting fails, the failure is
            // logged and the row is skipped, but the block's trailing blank lines are still added.
            formatter.format(labelValues);
            sb.append(formatter.getOutput());
            sb.append(" \n");
        } catch (ConsoleFormatterException e) {
            logger.warning("Error formatting CLI output", e);
        }
        // These two newlines separate this policy's block from the next one.
        sb.append("\n\n");
    }

    private void appendHttpRemote(final HttpRemotePolicy remotePolicy, final StringBuilder sb) {
        // Passing a null FTP policy tells appendTcpRemote to read the remote address from the HTTP
        // remote policy.
        appendTcpRemote(remotePolicy, null, appendNetworkPolicy(remotePolicy, sb));
        final ConsoleFormatter formatter = new ConsoleFormatter();
        formatter.setWidth(COLUMN_WIDTH);
        formatter.setColumns(2);
        try {
            final List labelValues = new ArrayList(2);
            labelValues.add(
                    getText(
                            ".remoteSslEnable",
                            new Object[] {LogUtils.yesNo(remotePolicy.isRemoteServerSSLEnabled())}));
            labelValues.add(
                    getText(".sslInitPolicy", new Object[] {remotePolicy.getSSLInitiationPolicy()}));
            formatter.format(labelValues);
            sb.append(formatter.getOutput());
            sb.append(" \n");
        } catch (ConsoleFormatterException e) {
            logger.warning("Error formatting CLI output", e);
        }
        sb.append("\n\n");
    }

    private void appendFtp(final FtpPolicy ftpPolicy, final StringBuilder sb) {
        // Builds the common, listener and remote rows in that order. The remote policy is null, so
        // appendTcpRemote reads the FTP policy's remote address.
        appendTcpRemote(null, ftpPolicy, appendTcpListener(ftpPolicy, appendNetworkPolicy(ftpPolicy, sb)));
        // One formatter is reused for all three rows, and getOutput is read after each format
        // call.
        final ConsoleFormatter formatter = new ConsoleFormatter();
        formatter.setWidth(COLUMN_WIDTH);
        formatter.setColumns(2);
        // The first row pairs the GET and PUT PGP policies, the second the prevent-user setting
        // with the user mode, and the third carries XML processing alone. If formatting fails,
        // rows already appended stay, the rest are skipped, and nothing is logged.
        try {
            final List labelValues = new ArrayList(2);
            labelValues.add(getText(".getPgpPolicy", new Object[] {ftpPolicy.getGetPgpPolicy()}));
            labelValues.add(getText(".putPgpPolicy", new Object[] {ftpPolicy.getPutPgpPolicy()}));
            formatter.format(labelValues);
            sb.append(formatter.getOutput());
            sb.append("\n");
            final List labelValues2 = new ArrayList(2);
            labelValues2.add(
                    getText(
                            ".preventUser",
                            new Object[] {LogUtils.yesNo(ftpPolicy.getPreventUserHostSyntax())}));
            labelValues2.add(getText(".ftpUserMode", new Object[] {formatUserMode(ftpPolicy.getFtpUserModeEnum())}));
            formatter.format(labelValues2);
            sb.append(formatter.getOutput());
            sb.append("\n");
            final List labelValues3 = new ArrayList(2);
            labelValues3.add(getText(".processAsXml", new Object[] {LogUtils.yesNo(ftpPolicy.isProcessAsXml())}));
            formatter.format(labelValues3);
            sb.append(formatter.getOutput());
            sb.append("\n");
        } catch (ConsoleFormatterException e) {
            // ignore
        }
        sb.append("\n\n");
    }

    /**
     * Writes the policy name header and an enabled row. The empty second label keeps the row at
     * two columns. It returns sb so callers can chain the next appender.
     */
    public StringBuilder appendNetworkPolicy(final AbstractNetworkPolicy policy, final StringBuilder sb) {
        sb.append(
                getText(
                        ".policy",
                        new Object[] {policy.getReferenceName()}));
        final ConsoleFormatter formatter = new ConsoleFormatter();
        formatter.setWidth(COLUMN_WIDTH);
        formatter.setColumns(2);
        try {
            final List labelValues = new ArrayList(2);
            labelValues.add(getText(".enabled", new Object[] {LogUtils.yesNo(policy.getEnabled())}));
            labelValues.add("");
            formatter.format(labelValues);
            sb.append(formatter.getOutput());
            sb.append("\n");
        } catch (ConsoleFormatterException e) {
            logger.warning("Error formatting CLI output", e);
        }
        return sb;
    }

    /**
     * Reads the listener IP and the port in string form. Both HTTP listener and FTP policies are
     * passed here.
     */
    public StringBuilder appendTcpListener(AbstractTcpListenerPolicy listenerPolicy, StringBuilder sb) {
        final ConsoleFormatter formatter = new ConsoleFormatter();
        formatter.setWidth(COLUMN_WIDTH);
        formatter.setColumns(2);
        try {
            final List labelValues = new ArrayList(2);
            labelValues.add(getText(".listenerIp", new Object[] {listenerPolicy.getListenerIp()}));
            labelValues.add(getText(".listenerPort", new Object[] {listenerPolicy.getListenerPortStr()}));
            formatter.format(labelValues);
            sb.append(formatter.getOutput());
            sb.append("\n");
        } catch (ConsoleFormatterException e) {
            logger.warning("Error formatting CLI output", e);
        }
        return sb;
    }

    public StringBuilder appendTcpRemote(final AbstractTcpRemotePolicy remotePolicy, final FtpPolicy ftpPolicy, StringBuilder sb) {
        final ConsoleFormatter formatter = new ConsoleFormatter();
        formatter.setWidth(COLUMN_WIDTH);
        formatter.setColumns(2);
        try {
            // Exactly one source is used: remotePolicy when it is non-null, otherwise ftpPolicy,
            // which must then be non-null. A NullPointerException here is not caught in this
            // method and reaches runCommand's handler.
            final String ip = remotePolicy != null ? remotePolicy.getRemoteServerIp() : ftpPolicy.getRemoteServerIp();
            final String port = remotePolicy != null ? remotePolicy.getRemoteServerPortStr() : ftpPolicy.getRemoteServerPortStr();
            final List labelValues = new ArrayList(2);
            labelValues.add(getText(".remoteHost", new Object[] {ip}));
            labelValues.add(getText(".remotePort", new Object[] {port}));
            formatter.format(labelValues);
            sb.append(formatter.getOutput());
            sb.append("\n");
        } catch (ConsoleFormatterException e) {
            logger.warning("Error formatting CLI output", e);
        }
        return sb;
    }

    /**
     * Maps each user mode to its message text, and any other constant gives an empty string. A
     * null mode makes the switch throw NullPointerException.
     */
    private String formatUserMode(FtpPolicy.FtpUserMode mode) {
        switch (mode) {
            case REQUIRED:
                return getText(".required");
            case OPTIONAL:
                return getText(".optional");
            case IGNORED:
                return getText(".ignored");
            default:
                return "";
        }
    }

}
