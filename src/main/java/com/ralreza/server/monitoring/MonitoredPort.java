/*
 * Groups the monitors of one port under names taken from the monitor passed to the constructor,
 * and records whether the port belongs to a WSDL policy. The constructor only reads those names;
 * that monitor and any others join the list through addMonitor. The list is guarded by the
 * object's lock, and getNodeStats hands out a copy.
 */
package com.ralreza.server.monitoring;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitors of one port (a WSDL port or a virtual directory of a policy), grouped under the
 * names of the policy, service and port.
 */
public class MonitoredPort {
    private final String policyName;
    private final String serviceName;
    private final String portName;
    private final boolean wsdlPolicy;
    /**
     * Written and read only under the object's lock.
     */
    private final List<AbstractNodeStats> nodeStats = new ArrayList<>();

    /**
     * A port of a WSDL policy, named after the given operation monitor.
     */
    public MonitoredPort(FSOperationMonitor monitor) {
        this(monitor, true);
    }

    /**
     * A virtual directory, named after its monitor.
     */
    public MonitoredPort(VirtualDirStats monitor) {
        this(monitor, false);
    }

    private MonitoredPort(AbstractNodeStats monitor, boolean wsdlPolicy) {
        // The monitor's project, server and vhost names become the policy, service and port names.
        this.policyName = monitor.getProjectName();
        this.serviceName = monitor.getServerName();
        this.portName = monitor.getVhostName();
        this.wsdlPolicy = wsdlPolicy;
    }

    public synchronized void addMonitor(AbstractNodeStats monitor) {
        nodeStats.add(monitor);
    }

    /**
     * @return the monitors of the port
     */
    public synchronized AbstractNodeStats[] getNodeStats() {
        // The array is a snapshot, so monitors added later are not in it.
        return nodeStats.toArray(new AbstractNodeStats[0]);
    }

    public String getPolicyName() {
        return policyName;
    }

    /**
     * The policy is the project; this is the property that lists are sorted by.
     */
    public String getProjectName() {
        return policyName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getPortName() {
        return portName;
    }

    /**
     * @return true for a port of a WSDL policy, false for a virtual directory
     */
    public boolean getWsdlPolicy() {
        return wsdlPolicy;
    }
}
