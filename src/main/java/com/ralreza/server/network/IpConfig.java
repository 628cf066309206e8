/*
 * Mutable holder for an interface's IPv4-style address settings: address, netmask and gateway, all
 * plain strings with no validation. Value equality and hashing cover all three fields.
 */
package com.ralreza.server.network;

import com.ralreza.util.DeepObjects;

import java.util.Objects;

public class IpConfig {

    private String gateway;
    private String ipAddress;
    private String netmask;

    
    public IpConfig() {
    }

    
    /**
     * Arguments come in the order address, netmask, gateway, unlike the order in which the fields
     * are declared.
     */
    public IpConfig (String ipAddress, String netmask, String gateway) {
        this.ipAddress = ipAddress;
        this.netmask = netmask;
        this.gateway = gateway;
    }

    
    public String getGateway() {
        return gateway;
    }


    public void setGateway(String gateway) {
        this.gateway = gateway;
    }


    public String getIpAddress() {
        return ipAddress;
    }


    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }


    public String getNetmask() {
        return netmask;
    }


    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }


    @Override
    public boolean equals(Object obj) {
        // Each field is compared with Objects.equals, so null fields match only null, and two
        // instances with all fields null are equal.
        return obj != null && obj instanceof IpConfig &&
            Objects.equals(((IpConfig) obj).ipAddress, ipAddress) &&
            Objects.equals(((IpConfig) obj).netmask, netmask) &&
            Objects.equals(((IpConfig) obj).gateway, gateway);
    }


    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping equal objects at equal hash
        // codes.
        return DeepObjects.hashAll(ipAddress, netmask, gateway);
    }


    @Override
    public String toString() {
        // Produces three labelled lines, each ending in a newline; unset fields print as "null".
        StringBuilder output = new StringBuilder(50);
        output.append("IP address: ").append(ipAddress).append("\n");
        output.append("Netmask: ").append(netmask).append("\n");
        output.append("Gateway: ").append(gateway).append("\n");
        return output.toString();
    }

}
