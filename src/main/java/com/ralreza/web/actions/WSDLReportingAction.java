/*
 * Builds a traffic report of the monitored ports for the reporting page. On the "clear" mapping it
 * first calls refreshMonitors. It then copies each port's identity and each of its node statistics
 * into form beans. Operations are sorted by name within each port and ports by policy name. The
 * largest single success or failure count seen anywhere becomes the report's maximum traffic. The
 * form also receives the current system log file name before forwarding to "success".
 */
package com.ralreza.web.actions;

import com.ralreza.server.logging.LogType;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.monitoring.AbstractNodeStats;
import com.ralreza.server.monitoring.FSOperationMonitor;
import com.ralreza.server.monitoring.MonitoredPort;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.monitoring.VirtualDirStats;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WSDLReportingForm;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * WSDL reporting action.
 * 
 */
public class WSDLReportingAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {

        WSDLReportingForm reportingForm = (WSDLReportingForm)form;

        MonitoringManager monitoringMgr = MonitoringManager.getInstance();
        // refreshMonitors runs before getStats, so whatever it changes is already visible in the
        // statistics read below.
        if ("clear".equals(mapping.getParameter())) {
            monitoringMgr.refreshMonitors();
        }
        MonitoredPort[] monitoredPorts = monitoringMgr.getStats();
        List<WSDLReportingForm.PortStats> portList = new ArrayList<WSDLReportingForm.PortStats>(monitoredPorts.length);

        // Holds the largest single success or failure count across every operation of every port,
        // not a sum; it stays 0 when there are no ports or no operations.
        int highwater = 0;
        // One formatter is reused for every operation, using medium date and time styles in the
        // JVM's default locale.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

        // traverse ports
        for (MonitoredPort port : monitoredPorts) {
            WSDLReportingForm.PortStats portStats = new WSDLReportingForm.PortStats();

            portStats.setPolicyName(port.getPolicyName());
            portStats.setServiceName(port.getServiceName());
            portStats.setPortName(port.getPortName());
            portStats.setWsdlPolicy(port.getWsdlPolicy());

            AbstractNodeStats[] metrics = port.getNodeStats();
            List<WSDLReportingForm.OperationStats> opsList = new ArrayList<WSDLReportingForm.OperationStats>(metrics.length);

            // traverse operations
            for (AbstractNodeStats monitor : metrics) {
                WSDLReportingForm.OperationStats opForm = new WSDLReportingForm.OperationStats();
                opForm.setId(monitor.getNodeId());
                // Filesystem operation monitors are labelled by their node name; every other node
                // is labelled by its virtual host name.
                if (monitor instanceof FSOperationMonitor) {
                    opForm.setOperationName(((FSOperationMonitor)monitor).getNodeName());
                } else {
                    opForm.setOperationName(monitor.getVhostName());
                }

                // Successes are derived as requests minus errors, so the total set below always
                // equals getRequests(); e.g. 10 requests with 3 errors gives 7 successes, 3
                // failures and a total of 10.
                int s = monitor.getRequests() - monitor.getErrors();
                int f = monitor.getErrors();
                opForm.setTotalInvocations(s + f);
                opForm.setSuccesses(s);
                opForm.setFailures(f);
                // A node with no recorded last time keeps lastInvocation unset instead of being
                // formatted.
                if(monitor.getLastTime() != null) {
                    opForm.setLastInvocation(df.format(monitor.getLastTime()));
                }

                opsList.add(opForm);
                
                // Successes and failures are compared separately; e.g. highwater 5, s 7, f 3
                // yields 7.
                highwater = Math.max(Math.max(highwater, s), f);
                
                // records the stats by method for virtual directories
                if (monitor instanceof VirtualDirStats) {
                    opForm.setStatsByMethod( ((VirtualDirStats)monitor).getRecordMap() );
                }
            }

            portStats.setOperations(opsList);
            WebUtils.sortByProperty(opsList, WSDLReportingForm.OperationStats.class, "operationName", true);

            portList.add(portStats);
        }
        reportingForm.setPorts(portList);
        WebUtils.sortByProperty(portList, WSDLReportingForm.PortStats.class, "policyName", true);
        reportingForm.setMaxTraffic(highwater);
        reportingForm.setTodayLog(LogUtils.currentLogFileName(LogType.SYSTEM));
        
        return mapping.findForward("success");
    }
}
