/*
 * Reports processed requests to a CoreSv SOAP measurement endpoint, one atomic measurement per
 * report call. start loads or creates the singleton policy and, if it is enabled, builds the SOAP
 * client. The processing hooks then call report, which gathers service, user, authentication,
 * size, latency and status variables from the ProcessState and sends them. If the client cannot be
 * built, the policy is disabled and that change is persisted. testConnection is static and builds
 * its own client from the policy it is given, so it does not depend on start.
 */
package com.ralreza.server.partner;

import com.confluentsw.schemas.monitor.SoapAtomicMeasurement;
import com.confluentsw.schemas.monitor.SoapAtomicVariable;
import com.confluentsw.schemas.monitor.SoapHandler;
import com.confluentsw.schemas.monitor.SoapHandlerServiceLocator;
import com.confluentsw.schemas.monitor.SoapToken;
import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.ExternalHandler;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.Node;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.xml.namespace.QName;

public class CoreSvService extends AbstractPartnerTask<CoreSvPolicy> {

    private static final String CORESV_KEY = "CORESV";
    private static final String CORESV_DISPLAY_NAME = "COREsv";
    private static final String UNKNOWN_ID = "unknown";
    /**
     * Null until initClient succeeds; report uses it without a check, which relies on start having
     * run while the policy was enabled.
     */
    private SoapHandler soapHandler;
    /**
     * Set by loadPolicy(). The reporting hooks and isEnabled() read it, so start() or
     * loadPolicy() must run before them.
     */
    private CoreSvPolicy policy;

    /**
     * Resolved once at class load and used as the operation label when the request has no
     * operation node.
     */
    private static final String NO_OP_MESSAGE = ResourceBundleWrapper.LOGGING.getString("CORESV_NO_OP");

    @Override
    public void start() throws ManagerException {
        loadPolicy();
        if (policy.isEnabled()) {
            initClient();
        }
    }

    @Override
    public String getName() { return CORESV_DISPLAY_NAME; }

    @ManagedOperation
    public static String getKeyName() {
        return CORESV_KEY;
    }

    @Override
    public boolean requiresReporting() {
        return true;
    }

    @Override
    public void markFault(DataFunnel df, ProcessState ps)  {
        if (!this.policy.isEnabled()) return;
        // Stores a marker under the fault key; reportExport checks for this key to decide whether
        // to send a fault report.
        ps.putState(ProcessStateKey.CORESV_FAULT_OUT, ProcessStateKey.CORESV_FAULT_OUT);
    }

    @Override
    public void onNodeStart(DataFunnel df, ProcessState ps, QName qName) { }

    @Override
    public void onNodeEnd(DataFunnel df, ProcessState ps) { }

    @Override
    public void reportSuccess(DataFunnel df, ProcessState ps)
            throws DataFunnelExportException {

        if (!this.policy.isEnabled()) return;

        report(df, ps, false);
    }

    @Override
    public void reportExport(DataFunnel df, ProcessState ps)
            throws DataFunnelExportException {
        if (!this.policy.isEnabled()) return;

        // With the marker present, a fault report goes first and the ordinary report still
        // follows, so that export produces two measurements.
        if (ps.getStateValue(ProcessStateKey.CORESV_FAULT_OUT) != null) {
            report(df, ps, true);
        }
        report(df, ps, false);

    }
    /**
     * CoreSV report
     *
     * Service - Operation
     * Operation performance (time) - latency
     * Operation status - service-status
     * User name/id - user-id
     * Size - size
     * Authentication success/failure (boolean) - authentication-status
     */
    private void report(final DataFunnel df, final ProcessState ps, final boolean fault)
            throws DataFunnelExportException {

        // what is the principal
        String principal = getNodeName(ps.getRequestId());
        // getNodeName falls back to "unknown" for an unmatched id, so this return is reached only
        // if a matched node's display name is null.
        if (principal == null) return;

        // "1" marks a fault report and "0" a normal one; the same value goes into the token and
        // into the trailing status variable.
        String status = (fault) ? "1" : "0";
        SoapToken tk = new SoapToken();
        tk.setValue(status);


        SoapAtomicMeasurement mm = new SoapAtomicMeasurement();
        mm.setDefId("invocation");
        mm.setTimeStamp(System.currentTimeMillis());

        ArrayList<SoapAtomicVariable> vars = new ArrayList<>();
        vars.add(createVariable("service-id", principal));
        if (fault) {
            vars.add(createVariable("error-message", ps.getErrorState().getEffectiveReason()));
        }

        // authentication status error
        String user = ps.getUsername();
        String authStatus = null;
        // Authentication is "1" when the authentication-error handler fired, otherwise "0" if a
        // user is known. With neither, it stays null, and then neither it nor authorization-status
        // is sent.
        ExternalHandler errorprompt = ps.getHandler((IdpCriterion.EVT_AUTHENTICATION_ERROR).getId());
        if (errorprompt != null && errorprompt.isTriggered()) {
            authStatus = "1";
        } else {
            if (user != null) authStatus = "0";
        }

        if (authStatus != null) {
            vars.add(createVariable("authentication-status", authStatus));
        }

        // service status error
        String statusV = "0";

        // service latency
        long start = ps.getElapsed();
        long queue = ps.getQueueTime();
        // Sent only when both timings are positive: queue 500 and elapsed 120 give "380".
        if (start > 0 && queue > 0) {
            vars.add(createVariable("service-latency", (queue - start)+""));
        }

        // service-status follows a recorded failure, independent of the fault flag.
        if (ps.getFailure() != null) {
            statusV = "1";
        }
        vars.add(createVariable("service-status", statusV));

        long size = df.getSize();
        vars.add(createVariable("size", size + ""));

        if (user != null) {
            vars.add(createVariable("user-id", user));
        }

        vars.add(createVariable("component-id", this.policy.getComponentID()));
        vars.add(createVariable("operation", describeNode(ps.getOperationNode())));

        // For example, a start time 1000 ms before now yields "1000"; skipped when no positive
        // start time was recorded.
        if (ps.getStartTime() > 0) {
            long duration = System.currentTimeMillis() - ps.getStartTime();
            vars.add(createVariable("latency", duration + ""));
        }

        if (authStatus != null) {
            ExternalHandler ep = ps.getHandler((IdpCriterion.EVT_AUTHORIZATION_ERROR).getId());
            // Authorization counts as failed only when its handler exists and carries detail;
            // authentication uses isTriggered instead.
            if (ep != null && ep.getDetail() != null) {
                vars.add(createVariable("authorization-status", "1"));
            } else {
                vars.add(createVariable("authorization-status", "0"));
            }
        }

        vars.add(createVariable("status", status));

        mm.setVariables(vars.toArray(new SoapAtomicVariable[0]));

        if (logger.isDebugEnabled()) {
            logger.debug("CORESV_DEBUG", joinVariables(vars));
        }
        try {
            // A non-zero endpoint status is logged as a warning. A RemoteException is logged as
            // severe with its cause when one exists. Neither reaches the caller.
            if (soapHandler.sendAtomicMeasurement(tk, mm).getStatus() != 0) {
                logger.warning("CORESV_REPORT_ERR", this.policy.getCoresvUrl());
            }
        } catch (RemoteException e) {
            Throwable toWrap = e;
            if (e.getCause() != null) toWrap = e.getCause();

            logger.severe("CORESV_REPORT_ERR",
                    this.policy.getCoresvUrl(), toWrap);
        }
    }

    private String describeNode(Node n) {
        if (n != null) return n.getDisplayName();
        return NO_OP_MESSAGE;
    }

    /**
     * report passes the request id here to get the service-id value.
     */
    public String getNodeName(Integer ordinal) {

        Node n = NamespaceManager.getInstance().getNodeById(ordinal);
        if (n != null) return n.getDisplayName();
        return UNKNOWN_ID;
    }

    // helper method to get vars stringified
    private String joinVariables(ArrayList<SoapAtomicVariable> vars) {
        // For example, two variables give "size : 42, status : 0".
        StringBuilder sb = new StringBuilder();
        for (SoapAtomicVariable p : vars) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(p.getId()).append(" : ").append(p.getValue());
        }
        return sb.toString();
    }


    /**
     * The name is used for both id and definition id, and joinVariables prints the id.
     */
    private static SoapAtomicVariable createVariable(String name, String val) {
        SoapAtomicVariable cm = new SoapAtomicVariable();
        cm.setId(name);
        cm.setDefId(name);
        cm.setValue(val);
        return cm;
    }

    private void initClient() {
        // Any failure, including a malformed URL, disables the policy and tries to persist that; a
        // ManagerException while persisting is swallowed, leaving only the in-memory change.
        try {
            SoapHandlerServiceLocator sl = new SoapHandlerServiceLocator();
            soapHandler = sl.
                    getCoremanMeasurementClient(new URL(this.policy.getCoresvUrl()));
        } catch (Exception e) {
            logger.severe("CORESV_CLIENT_ERR");
            this.policy.setEnabled(false);
            try {
                PartnerManager.getInstance().modifyPartnerPolicy(this.policy);
            } catch (ManagerException em) { }
        }
    }

    /**
     * Tests the connection to CoreSv and returns a status message.
     */
    public static String testConnection(final CoreSvPolicy p) {
        // Starts as the good-connection message, or a disabled notice for a disabled policy. Any
        // throwable from building the client or calling getCoremanTime replaces it with a
        // bad-connection message that carries the cause's message.
        String success = ResourceBundleWrapper.LOGGING.getString("CORESV_GOOD_CONN");

        if (!p.isEnabled()) {
            success = ResourceBundleWrapper.LOGGING.getString("CORESV_DISABLED_OK");
        }
        try {
            SoapHandlerServiceLocator sl = new SoapHandlerServiceLocator();
            SoapHandler soapHandler = sl.
                    getCoremanMeasurementClient(new URL(p.getCoresvUrl()));

            soapHandler.getCoremanTime(new SoapToken());

        } catch (Throwable t) {
            logger.error("CORESV_BAD_TEST", t);
            if (t.getCause() != null) {
                t = t.getCause();
            }

            success = ResourceBundleWrapper.LOGGING.getString("CORESV_BAD_CONN", t.getMessage());
        }
        return success;
    }


    @Override
    public boolean isEnabled() {
        return policy.isEnabled();
    }

    @Override
    public CoreSvPolicy loadPolicy() throws ManagerException {
         PartnerManager mgr = PartnerManager.getInstance();
         // When absent, a new disabled policy with the default URL is created, named with the key
         // and registered, so later lookups find it.
         this.policy = (CoreSvPolicy) mgr.getPartnerPolicy(CoreSvService.CORESV_KEY);
         if (this.policy == null) {
             policy = new CoreSvPolicy();
             try {
                 policy.setReferenceName(CoreSvService.CORESV_KEY);
                 policy.setDisplayName(CoreSvService.CORESV_KEY);
             } catch (ValidationException e) {
                 // ignore
             }
             mgr.addPartnerPolicy(policy);
         }
         return policy;
    }
}
