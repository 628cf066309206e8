/*
 * Connects an SFTP daemon to the generic listener pipeline. startListener checks licensing and
 * FIPS mode, clears the listener's policies and starts an SftpDaemon that holds a reference to
 * this listener; stopListener shuts the daemon down and stops the listener policy in
 * CommunicationManager. For each request, the command, its arguments and the file name are read
 * from ProcessState attributes, and the data streams are stored in ProcessState under SFTP_DATA or
 * SFTP_GET_DATA. getMatchable wraps the stream for request filtering, unmarshall falls back to
 * empty bytes when there is nothing to match, and sendToClient moves the processed funnel back to
 * the SFTP side. The serverMode flag decides whether the handler context is enabled and which send
 * path runs.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractListener;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.ListenerConfigurable;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessListener;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.ftp.FtpClient;
import com.ralreza.server.listener.groupremote.GroupProxy;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.maverick.sftp.SftpFile;
import com.maverick.sshd.Connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class SftpListener extends AbstractListener implements ListenerConfigurable {

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    /**
     * Supplies the listener policy, the IP ACL policy, the remote SFTP policy name, and the
     * display name and ip:port used in log messages.
     */
    private final SftpListenerConfig policy;
    /**
     * When false, setHandler disables the context, and sendToClient only exchanges streams with
     * the process state for PUT and GET.
     */
    private final boolean serverMode;
    /**
     * Assigned only in startListener, so it is null until the listener is first started;
     * stopListener checks for that.
     */
    private SftpDaemon server;

    public SftpListener(final SftpListenerConfig listenerPolicy, final boolean serverMode) {
        super(false, listenerPolicy.getListenerPolicy());
        this.policy = listenerPolicy;
        this.serverMode = serverMode;
    }

    @Override
    public void setHandler(ContextDefinition context) {
        // The context is disabled before the superclass registers it, so it is handed over already
        // disabled.
        if (!serverMode) {
            context.setEnabled(false);
        }

        super.setHandler(context);
    }

    /**
     * PUT and GET never short-circuit. Any other command short-circuits unless the resolved
     * handler is an SftpHandler, or a GroupProxy whose group protocol is SFTP. A missing or
     * disabled remote policy resolves to null and therefore short-circuits. For example, a
     * non-transfer command routed to a handler of any other type returns true.
     */
    @Override
    public boolean shortCircuit(ProcessState processState) {
        boolean shortCircuit = false;
        FtpClient.Command sftpCommand = (FtpClient.Command) processState.getAttributeValue("sftpCommand");

        if (FtpClient.Command.PUT != sftpCommand && FtpClient.Command.GET != sftpCommand) {
            final ProcessListener remotePolicy = this.findRemotePolicy(processState);

            if (remotePolicy instanceof SftpHandler) {
                shortCircuit = false;
            } else if (remotePolicy instanceof GroupProxy) {
                GroupProxy proxy = (GroupProxy) remotePolicy;
                // Requires the proxy's network policy to be a GroupRemotePolicy; this cast throws
                // ClassCastException otherwise.
                GroupRemotePolicy sftpGroup = (GroupRemotePolicy) proxy.getNetworkPolicy();
                shortCircuit = sftpGroup.getProtocolType() != Protocol.SFTP;
            } else {
                shortCircuit = true;
            }
        }

        return shortCircuit;
    }

    /**
     * Builds a line such as "put /in/a.txt" from the lowercased command name followed by each
     * argument, using only the file name for SftpFile arguments. The command attribute must be set
     * when fine logging is on, because its name is read without a null check.
     */
    @Override
    public void log(ProcessState processState) {
        if (logger.isFineEnabled()) {
            FtpClient.Command sftpCommand = (FtpClient.Command) processState.getAttributeValue("sftpCommand");
            Object[] commandArguments = (Object[]) processState.getAttributeValue("sftpCommandArgs");

            StringBuilder message = new StringBuilder(sftpCommand.name().toLowerCase());

            if (commandArguments != null) {
                for (Object arg : commandArguments) {
                    message.append(" ");

                    if (arg instanceof String) {
                        message.append(arg);
                    } else if (arg instanceof SftpFile) {
                        message.append(((SftpFile) arg).getFilename());
                    } else {
                        message.append(arg);
                    }
                }
            }

            logger.fine("SFTP_PR_RECEIVED_REQUEST", message.toString());
        }
    }

    @Override
    public void sendToClient(final ProcessState processState, final DataFunnel funnel) throws AbortException {
        final FtpClient.Command sftpCommand = (FtpClient.Command) processState.getAttributeValue("sftpCommand");

        try {
            // Server-mode GET copies the processed content into the client's output stream stored
            // under SFTP_DATA; try-with-resources closes both streams after the copy.
            if (serverMode && FtpClient.Command.GET == sftpCommand) {
                // return the funnel to the client
                try (final InputStream is = funnel.getStream();
                     final OutputStream out = (OutputStream) processState.getStateValue(ProcessStateKey.SFTP_DATA)) {
                    StreamUtils.copy(is, out);
                }
            } else if (serverMode && policy.isSendResponseToClient()) {
                // perform standard process of sending to client
                super.sendToClient(processState, funnel);

                try {
                    // After the standard send, the content is also transferred through the
                    // configured SFTP remote policy. A missing policy is only logged as a warning
                    // and does not abort the request.
                    final AbstractRemotePolicy remotePolicy = CommunicationManager.getInstance()
                            .getPolicyOfType(policy.getSftpRemotePolicy(), AbstractRemotePolicy.class);
                    // The policy found must actually be an SftpRemotePolicy for this cast to
                    // succeed.
                    SftpHandler.transferData((SftpRemotePolicy) remotePolicy, processState, funnel);
                } catch (final PolicyNotFoundException e) {
                    logger.warning("SFTP_PR_SEND_TO_CLIENT_FAILED", e);
                }
            } else if (!serverMode) {
                if (FtpClient.Command.PUT == sftpCommand) {
                    // make input stream from funnel available as the SFTP data:
                    processState.removeState(ProcessStateKey.SFTP_DATA);
                    // The earlier SFTP_DATA entry is removed before the funnel's stream is stored,
                    // so the SFTP side later reads the processed upload from that key.
                    final InputStream data = funnel.getStream();
                    processState.putState(ProcessStateKey.SFTP_DATA, data);
                } else if (FtpClient.Command.GET == sftpCommand) {
                    // Client-mode GET has the funnel write straight into the output stream stored
                    // under SFTP_DATA; the finally block closes that stream even when writing
                    // fails.
                    final OutputStream outStream = (OutputStream) processState.getStateValue(ProcessStateKey.SFTP_DATA);
                    funnel.setOutput(outStream);
                    try {
                        funnel.writeOut();
                    } finally {
                        outStream.close();
                    }
                }
            }
        } catch (final IOException | DataFunnelExportException e) {
            // Both I/O failures and funnel export failures become a server-fault abort carrying
            // the original cause.
            throw new AbortException(ErrorInfo.serverFaultOf(e), e);
        }
    }

    @Override
    public void startListener() throws ListenerException {
        // Licensing is checked before FIPS mode, so an unlicensed server reports the licensing
        // error first. In FIPS mode SFTP is refused outright.
        if (!LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.SFTP)) {
            throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("SFTLN_FEATURE_NOT_LICENSED"));
        }
        if (FipsManager.getInstance().isFipsMode()) {
            throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("FTPP_FIPS_RESTRICTED"));
        }

        try {
            // Any runtime failure here is wrapped, so callers only ever see ListenerException from
            // this step.
            CommunicationManager.getInstance().clearNonePgpPolicies(policy.getListenerPolicy());
        } catch (RuntimeException e) {
            throw new ListenerException(e);
        }

        if (logger.isFineEnabled()) {
            logger.fine("SFTP_PR_ENABLING", new Object[] {policy.getDisplayName(),
                    policy.getListenerIp() + ":" + policy.getListenerPort()});
        }

        // A new daemon is built on each start; if startup fails, the error names the listener and
        // its ip:port.
        server = new SftpDaemon(policy, this);
        try {
            server.startup(true);
        } catch (final IOException e) {
            throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("SFTP_PR_ENABLING_FAILED",
                    new Object[] {policy.getDisplayName(),
                    policy.getListenerIp() + ":" + policy.getListenerPort()}), e);
        }
    }

    @Override
    public void stopListener() throws ListenerException {
        if (logger.isFineEnabled()) {
            logger.fine("SFTP_PR_DISABLING", new Object[] {policy.getDisplayName(),
                    policy.getListenerIp() + ":" + policy.getListenerPort()});
        }

        // Shutdown errors are only logged, with the daemon given up to 10 seconds (10000 ms). The
        // finally block still stops the listener policy, and a runtime failure there becomes a
        // ListenerException.
        try {
            if (server != null && server.isStarted()) {
                server.shutdownNow(true, TimeUnit.SECONDS.toMillis(10));
            }
        } catch (Exception e) {
            logger.warning("SFTP_PR_DISABLED_FAILED", new Object[] {policy.getDisplayName(),
                    policy.getListenerIp() + ":" + policy.getListenerPort()}, e);
        } finally {
            try {
                CommunicationManager.getInstance().stopListenerWithTimeout(policy.getListenerPolicy());
            } catch (RuntimeException e) {
                throw new ListenerException(e);
            }
        }
    }

    @Override
    public AbstractNetworkPolicy getNetworkPolicy() {
        return policy.getListenerPolicy();
    }

    /**
     * PUT matches against the upload stream in SFTP_DATA. GET matches against SFTP_GET_DATA and
     * falls back to an empty stream, so a GET always yields a matchable. Any other command returns
     * null, which unmarshall handles as having no request data.
     */
    @Override
    public RequestContext getMatchable(ProcessState state) {
        SftpRequestMatchable requestMatchable = null;
        InputStream in = null;
        FtpClient.Command command = (FtpClient.Command) state.getAttributeValue("sftpCommand");
        String filename = (String) state.getAttributeValue("sftpFileName");

        switch (command) {
            case PUT:
                in = (InputStream) state.getStateValue(ProcessStateKey.SFTP_DATA);
                break;
            case GET:
                in = (InputStream) state.getStateValue(ProcessStateKey.SFTP_GET_DATA);

                if (in == null) {
                    in = new ByteArrayInputStream(new byte[0]);
                }
                break;
            default:
                break;
        }

        if (in != null) {
            requestMatchable = new SftpRequestMatchable(in, filename);
        }

        return requestMatchable;
    }

    /**
     * Works as the counterpart of getMatchable: a null context leaves the funnel holding zero
     * bytes instead of running the request filter.
     */
    @Override
    public void unmarshall(ProcessState processState,
                           DataFunnel funnel,
                           RequestHandler requestFilter,
                           RequestContext requestContext) throws AbortException, ConstraintException {
        if (requestContext == null) {
            // no request data to match: continue with empty data
            funnel.setBytes(new byte[0]);
        } else {
            super.unmarshall(processState, funnel, requestFilter, requestContext);
        }
    }

    @Override
    public boolean isIpAllowed(ProcessState processState) {
        // IP checks use this listener's own ACL policy and virtual directory.
        return AclManager.isIpAllowed(processState.getClientHost(), policy.getIpAclPolicy(), this.getVirtualDirectory());
    }

    @Override
    public boolean isHostAllowed(ProcessState processState) {
        // Host checks pass null as the second argument and use the request's original URI and its
        // virtual directory node.
        return AclManager.isHostAllowed(
                processState.getOriginalUri(),
                null,
                processState.getVirtualDirectoryNode());
    }

    /**
     * Returns null when the request has no remote policy or that policy is disabled. Otherwise it
     * prefers the active handler registered under the policy's reference name and falls back to
     * the policy's peer.
     */
    private ProcessListener findRemotePolicy(final ProcessState processState) {
        ProcessListener listener = null;
        final AbstractRemotePolicy remotePolicy = processState.getRemotePolicy();

        if (remotePolicy != null) {
            if (remotePolicy.isEnabled()) {
                final String key = remotePolicy.getReferenceName();
                listener = (ProcessListener) CommunicationManager.getInstance().getActiveHandler(key);

                if (listener == null) {
                    listener = (ProcessListener) remotePolicy.getPeer();
                }
            }
        }

        return listener;
    }

    @Override
    public void closeWithStealth(final ProcessState processState) {
        // Disconnects the SSH connection stored for the request, giving an empty reason; it does
        // nothing if no connection was stored.
        Connection con = (Connection)processState.getStateValue(ProcessStateKey.SFTP_CONNECTION);
        if (con != null) {
            con.disconnect("");
        }
    }
}
