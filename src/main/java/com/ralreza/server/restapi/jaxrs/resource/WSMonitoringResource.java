/*
 * Serves web-service monitoring statistics over REST as JSON or XML. One endpoint lists every
 * monitored port grouped by policy name, one resets the monitors, and one reports a single project
 * by display name and project type. Both read endpoints build a PolicyStatsModel per policy or
 * project and attach PortStatsModel entries through getPortStatsModel, which finds or creates a
 * port entry by name, so repeated stats for the same port merge into one entry. Raw counts become
 * record models through populateRecord, and last-invocation dates are formatted with a medium
 * date-time DateFormat created per request.
 */
package com.ralreza.server.restapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.monitoring.AbstractNodeStats;
import com.ralreza.server.monitoring.AbstractRecordModel;
import com.ralreza.server.monitoring.FSOperationMonitor;
import com.ralreza.server.monitoring.IpRecordModel;
import com.ralreza.server.monitoring.MethodStatsModel;
import com.ralreza.server.monitoring.MonitoredPort;
import com.ralreza.server.monitoring.MonitoringException;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.monitoring.OperationRecordModel;
import com.ralreza.server.monitoring.OperationStatsModel;
import com.ralreza.server.monitoring.PolicyStatsModel;
import com.ralreza.server.monitoring.PortStatsModel;
import com.ralreza.server.monitoring.StatsEntry;
import com.ralreza.server.monitoring.VirtualDirStats;
import com.ralreza.server.monitoring.VirtualDirStats.Record;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.util.validation.constraints.Required;
import com.ralreza.web.WebUtils;
import com.ralreza.web.menus.MenuId;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@ManagedOperation
@Path("/diagnostics/wsMonitoring")
public class WSMonitoringResource implements AdminResource
{
    /**
     * Maps the type query parameter to the project nodes it covers. Each constant holds a supplier
     * that is queried again on every getProjects call, so results follow NamespaceManager's
     * current state. The ALL method reference evaluates NamespaceManager.getInstance() once, when
     * the enum is initialized, while the other lambdas call getInstance() each time.
     */
    public enum PolicyType
    {
        ALL(NamespaceManager.getInstance()::getAllProjectNodes),
        XML(() -> NamespaceManager.getInstance().getFsProjectNodes(false)),
        JSON(() -> NamespaceManager.getInstance().getJsonProjectNodes(false)),
        WSDL(() -> NamespaceManager.getInstance().getWsdlProjectNodes(false)),
        HTML(() -> NamespaceManager.getInstance().getHtmlProjectNodes(false)),
        REST(() -> NamespaceManager.getInstance().getRestProjectNodes(false));

        private final Supplier<List<? extends FSProjectNode>> _supplier;

        PolicyType(final Supplier<List<? extends FSProjectNode>> supplier)
        {
            _supplier = supplier;
        }

        /**
         * Matches constant names case-insensitively and falls back to ALL when nothing matches,
         * including for null, since equalsIgnoreCase(null) is false; for example "wsdl" gives WSDL
         * and "soap" gives ALL.
         */
        public static PolicyType fromName(final String name)
        {
            return Arrays
                .stream(PolicyType.values())
                .filter(p -> p.name()
                    .equalsIgnoreCase(name))
                .findFirst()
                .orElse(ALL);
        }

        public List<? extends FSProjectNode> getProjects()
        {
            return _supplier.get();
        }
    }

    @Override
    public MenuId getMenuId()
    {
        return MenuId.WSDL_MONITORING;
    }

    @Override
    public boolean isPrivilegedAccessOnly()
    {
        return false;
    }

    @Override
    public String getDescription()
    {
        return ResourceBundleWrapper.WEBADMIN.getString("REST_API_RESOURCE_WS_MONITORING");
    }

    /**
     * Reads a snapshot of all monitored ports, sorts it by projectName ascending and folds it into
     * one PolicyStatsModel per distinct policy name, in order of first appearance; the service
     * name comes from the first port seen for each policy. For example, ports A (policy P1), B
     * (P2) and C (P1) give P1 holding A and C, then P2 holding B.
     */
    @ApiOperation(value = "REST_API_RESOURCE_WS_MONITORING_DESCRIPTION", response = PolicyStatsModel.class)
    @GET
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public final List<PolicyStatsModel> getWSMonitoring() throws MonitoringException, UnboundNodeException
    {
        final MonitoredPort[] monitoredPorts = MonitoringManager.getInstance()
            .getStats();
        WebUtils.sortByProperty(monitoredPorts, MonitoredPort.class, "projectName", true);
        final List<PolicyStatsModel> policies = new ArrayList<>(monitoredPorts.length);
        // Created per request rather than shared, since DateFormat instances are not thread-safe
        // and this one is passed down to every formatting helper.
        final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

        for (final MonitoredPort m : monitoredPorts)
        {
            final String policyName = m.getPolicyName();
            PolicyStatsModel policy = policies
                .stream()
                .filter(s -> policyName.equals(s.getPolicyName()))
                .findFirst()
                .orElse(null);
            if (policy == null)
            {
                policy = createPolicyModel(policyName, m.getServiceName());
                policies.add(policy);
            }
            // Merges this port's node stats into the policy's port entries, which may already hold
            // entries from earlier ports of the same policy.
            populateOperationStats(dateFormat, m, policy);
        }
        return policies;
    }

    /**
     * Starts a policy with an empty mutable port list, which getPortStatsModel appends to;
     * serviceName may be null, as getOperationStats passes null and getWsdlPolicyStats fills it in
     * later.
     */
    private PolicyStatsModel createPolicyModel(final String policyName, final String serviceName)
    {
        final PolicyStatsModel policy = new PolicyStatsModel();
        policy.setPolicyName(policyName);
        policy.setServiceName(serviceName);
        policy.setPortStats(new ArrayList<>());
        return policy;
    }

    @ApiOperation(value = "REST_API_RESOURCE_WS_MONITORING_RESET", response = Response.class)
    @POST
    @Path("/reset")
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public final Response resetWSMonitoring()
    {
        // Delegates the reset to MonitoringManager and answers 200 with no entity.
        MonitoringManager.getInstance()
            .refreshMonitors();
        return Response
            .ok()
            .build();
    }

    @ApiOperation(value = "REST_API_RESOURCE_WS_MONITORING_POLICY", response = Response.class)
    @GET
    @Path("/{name}")
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public final Response getOperationStats(
        @ApiParam(value = "REST_API_RESOURCE_WS_MONITORING_POLICY_NAME") @PathParam("name") final String name,
        @QueryParam("type") @ApiParam(value = "REST_API_RESOURCE_WS_MONITORING_POLICY_TYPE",
                                      defaultValue = "all",
                                      required = true) @EnumValue(PolicyType.class) @Required final String policyType)
    {
        final NamespaceManager manager = NamespaceManager.getInstance();
        // Keeps only projects of the chosen type whose display name equals name exactly and
        // case-sensitively; several projects can share a display name, and each then gets its own
        // PolicyStatsModel in the response.
        final List<? extends FSProjectNode> projects = PolicyType
            .fromName(policyType)
            .getProjects()
            .stream()
            .filter(n -> n.getDisplayName()
                .equals(name))
            .collect(Collectors.toList());

        final List<PolicyStatsModel> policies = new ArrayList<>();
        try
        {
            for (final FSProjectNode project : projects)
            {
                // The service name stays null here; only the WSDL branch fills it in, from the
                // first port.
                final PolicyStatsModel policy = createPolicyModel(project.getDisplayName(), null);
                final PortInfo[] ws = manager.getWsdlArray(project.getId());
                final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

                // Special handling of WSDL projects, since we need to iterate operations, not
                // port stats
                if (project instanceof FSWsdlProjectNode)
                    getWsdlPolicyStats(manager, policy, ws, dateFormat);
                else
                    getPolicyStatsByVirtualDirectory(policy, ws, dateFormat);

                policies.add(policy);
            }
        }
        catch (MonitoringException | UnboundNodeException e)
        {
            // A MonitoringException or UnboundNodeException from any project discards the models
            // already built for earlier projects and turns the whole request into 404.
            return Response
                .status(Status.NOT_FOUND)
                .build();
        }

        // The list is empty here only when no project matched both the name and the type, which is
        // also answered as 404.
        if (policies.isEmpty())
        {
            return Response
                .status(Status.NOT_FOUND)
                .build();
        }

        // The anonymous GenericEntity subclass keeps the List<PolicyStatsModel> type at runtime,
        // so the JAX-RS provider can serialize the elements despite erasure.
        return Response
            .ok(new GenericEntity<List<PolicyStatsModel>>(policies)
            {})
            .build();
    }

    /**
     * For non-WSDL projects, looks up each port's monitor by node id and breaks it down by HTTP
     * method; ports without a monitor are skipped and get no PortStatsModel at all.
     */
    private void getPolicyStatsByVirtualDirectory(final PolicyStatsModel policy,
                                                  final PortInfo[] ws,
                                                  final DateFormat dateFormat) throws MonitoringException,
                                                                               UnboundNodeException
    {
        for (final PortInfo port : ws)
        {
            final int portId = port.getNodeId();
            final AbstractNodeStats stats = MonitoringManager.getInstance()
                .getMonitor(Integer.valueOf(portId));
            if (stats != null)
            {
                populateStatsByMethod(stats, getPortStatsModel(policy, port.getPortName()), dateFormat);
            }
        }
    }

    /**
     * For WSDL projects, creates a PortStatsModel for every port before looking at its operations,
     * so ports with no monitored operations still appear, with no operation stats. Each operation
     * whose monitor is an FSOperationMonitor becomes one OperationStatsModel, carrying the
     * monitor's namespace as input message name along with its per-entry records; operations with
     * another monitor type or none are skipped.
     */
    private void getWsdlPolicyStats(final NamespaceManager manager,
                                    final PolicyStatsModel policy,
                                    final PortInfo[] ws,
                                    final DateFormat dateFormatter) throws UnboundNodeException, MonitoringException
    {
        for (final PortInfo port : ws)
        {
            final PortStatsModel portStatsModel = getPortStatsModel(policy, port.getPortName());

            // Since the policy starts with a null service name, only the first port's service name
            // is kept.
            if (policy.getServiceName() == null)
                policy.setServiceName(port.getServiceName());
            
            for (final FSOperationNode op : manager.getOperations(port.getNodeId()))
            {
                final AbstractNodeStats stats = MonitoringManager.getInstance()
                    .getMonitor(op.getId());
                if (stats instanceof FSOperationMonitor)
                {
                    final FSOperationMonitor monitor = (FSOperationMonitor)stats;
                    final OperationStatsModel model = new OperationStatsModel();
                    model.setOperationName(monitor.getNodeName());
                    model.setInputMsgName(monitor.getNamespace());
                    // Operation entries are read under the single key "NA" rather than per HTTP
                    // method as in populateStatsByMethod.
                    model.setRecords(getIpRecords(dateFormatter, stats.getEntries("NA")));
                    portStatsModel.addOperationStats(model);
                }
            }
        }
    }

    /**
     * Queries the stats once for each of the eight HTTP method names in the fixed order listed and
     * keeps only methods that have entries; for instance, if only POST and GET have records, the
     * result is GET then POST. setMethodStats replaces any list the port model already had.
     */
    private void populateStatsByMethod(final AbstractNodeStats stats,
                                       final PortStatsModel portStatsModel,
                                       final DateFormat dateFormatter)
    {
        final ArrayList<MethodStatsModel> methodStats = new ArrayList<>();
        Arrays.asList("GET",
                      "POST",
                      "HEAD",
                      "PUT",
                      "DELETE",
                      "OPTIONS",
                      "TRACE",
                      "CONNECT")
            .forEach(method -> {
                final MethodStatsModel methodStatsModel = new MethodStatsModel();
                methodStatsModel.setMethod(method);
                final List<IpRecordModel> ipRecords = getStatsByIp(stats, dateFormatter, method);
                if (!ipRecords.isEmpty())
                {
                    methodStatsModel.setIpRecords(ipRecords);
                    methodStats.add(methodStatsModel);
                }
            });
        portStatsModel.setMethodStats(methodStats);
    }

    private List<IpRecordModel> getStatsByIp(final AbstractNodeStats stats,
                                             final DateFormat dateFormatter,
                                             final String key)
    {
        return getIpRecords(dateFormatter, stats.getEntries(key));
    }

    /**
     * Turns each StatsEntry into one IpRecordModel in the same order, using the entry name as the
     * ip; an empty array yields an empty list.
     */
    private List<IpRecordModel> getIpRecords(final DateFormat dateFormatter, final StatsEntry[] ips)
    {
        final List<IpRecordModel> records = new ArrayList<>(ips.length);
        for (final StatsEntry stat: ips)
        {
            records.add(createIpRecord(
                            stat.getName(),
                            stat.getSuccesses(),
                            stat.getErrors(),
                            getLastInvocation(stat.getLastTime(), dateFormatter)));
        }
        return records;
    }

    /**
     * Sorts the node stats by portName and files each under a PortStatsModel keyed by its vhost
     * name, so node stats sharing a vhost collect into one port entry. An FSOperationMonitor adds
     * a single record from its own totals; any other stats go through
     * populateVirtualDirectoryStats.
     */
    private void populateOperationStats(final DateFormat dateFormatter,
                                        final MonitoredPort m,
                                        final PolicyStatsModel policy)
    {
        final AbstractNodeStats[] stats = m.getNodeStats();
        WebUtils.sortByProperty(stats, AbstractNodeStats.class, "portName", true);
        for (final AbstractNodeStats port : stats)
        {
            final PortStatsModel portStatsModel = getPortStatsModel(policy, port.getVhostName());

            // The else branch leads to a cast to VirtualDirStats, so every node stat that is not
            // an FSOperationMonitor must be a VirtualDirStats or a ClassCastException is thrown.
            if (port instanceof FSOperationMonitor)
            {
                portStatsModel.addRecord(createOperationRecord(((FSOperationMonitor)port).getNodeName(),
                                                               port.getRequests(),
                                                               port.getErrors(),
                                                               getLastInvocation(port.getLastTime(),
                                                                                 dateFormatter)));
            }
            else
            {
                // Get the virtual dir stats from the port
                populateVirtualDirectoryStats(dateFormatter, portStatsModel, port);
            }
        }
    }

    /**
     * Find-or-create by exact port name: a linear scan of the policy's port list, and on a miss a
     * new model is appended there, so later calls with the same name return that same instance.
     */
    private PortStatsModel getPortStatsModel(final PolicyStatsModel policy, final String portName)
    {
        PortStatsModel portStatsModel = policy
            .getPortStats()
            .stream()
            .filter(s -> portName.equals(s.getPortName()))
            .findFirst()
            .orElse(null);
        if (portStatsModel == null)
        {
            portStatsModel = new PortStatsModel();
            portStatsModel.setPortName(portName);
            policy.getPortStats()
                .add(portStatsModel);
        }
        return portStatsModel;
    }

    private void populateVirtualDirectoryStats(final DateFormat dateFormatter,
                                               final PortStatsModel portStatsModel,
                                               final AbstractNodeStats port)
    {
        final Map<String, Record> records = ((VirtualDirStats)port).getRecordMap();
        if (records.isEmpty())
        {
            // If there are no records, then we will populate from the port totals
            portStatsModel.addRecord(createOperationRecord(port.getVhostName(),
                                                           port.getRequests(),
                                                           port.getErrors(),
                                                           getLastInvocation(port.getLastTime(),
                                                                             dateFormatter)));
        }
        else
        {
            // One record per virtual directory key, in the map's iteration order; null records are
            // skipped, and the record's last-invocation string is used as is rather than formatted
            // with dateFormatter.
            for (final Entry<String, Record> e : records.entrySet())
            {
                final Record r = e.getValue();
                if (r != null)
                {
                    // Successes are derived as total minus failures, and populateRecord sums them
                    // back: a total of 10 with 3 failures gives 7 successes and a total of 7 + 3 =
                    // 10.
                    final OperationRecordModel record = createOperationRecord(e.getKey(),
                                                                              r.getTotalInvocations() -
                                                                              r.getFailures(), r.getFailures(),
                                                                              r.getLastInvocation());
                    portStatsModel.addRecord(record);
                }
            }
        }
    }

    private OperationRecordModel createOperationRecord(final String name,
                                                       final int successes,
                                                       final int failures,
                                                       final String lastInvocation)
    {
        final OperationRecordModel record = new OperationRecordModel();
        record.setName(name);
        populateRecord(successes, failures, lastInvocation, record);
        return record;
    }

    private IpRecordModel createIpRecord(final String ip,
                                         final int successes,
                                         final int failures,
                                         final String lastInvocation)
    {
        final IpRecordModel ipRecord = new IpRecordModel();
        ipRecord.setIp(ip);
        populateRecord(successes, failures, lastInvocation, ipRecord);
        return ipRecord;
    }

    /**
     * Total invocations are always the sum of successes and failures, computed in int arithmetic,
     * so callers supply the two parts rather than a total.
     */
    private void populateRecord(final int successes,
                                final int failures,
                                final String lastInvocation,
                                final AbstractRecordModel record)
    {
        record.setTotalInvocations(successes + failures);
        record.setSuccesses(successes);
        record.setFailures(failures);
        record.setSuccesses(successes);
        record.setLastInvocation(lastInvocation);
    }

    /**
     * Returns null for a missing date, so records for never-invoked nodes carry no last-invocation
     * text; otherwise the formatter renders it in medium date and time style for the default
     * locale.
     */
    private String getLastInvocation(final Date lastInvocation, final DateFormat dateFormatter)
    {
        if (lastInvocation != null)
        {
            return dateFormatter.format(lastInvocation);
        }
        return null;
    }

}
