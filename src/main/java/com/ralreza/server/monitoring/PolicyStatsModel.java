/*
 * Carries one policy's web-service report to XML through JAXB: the policy and service names and a
 * list of per-port statistics. It stores exactly what is set on it, and portStats stays null until
 * setPortStats is called.
 */
package com.ralreza.server.monitoring;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The web-service monitoring report of one policy, by port.
 */
@XmlRootElement(name = "policyStats")
public class PolicyStatsModel {
    private String policyName;
    private String serviceName;
    private List<PortStatsModel> portStats;

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<PortStatsModel> getPortStats() {
        return portStats;
    }

    public void setPortStats(List<PortStatsModel> portStats) {
        this.portStats = portStats;
    }
}
