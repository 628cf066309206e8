package com.ralreza.server.network;

import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.PhyPolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.system.ApplianceManager;
import com.ralreza.system.ApplianceModel;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.ContainerDetector;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.ProcessExecutor;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Drives ifconfig, ethtool and mii-tool to set addresses, aliases and link settings; static only.
 */
public final class InterfaceConfigurator {

    /** Time to wait after adding an IPv6 address. */
    private static final long DELAY_MILLIS =
        TimeUnit.SECONDS.toMillis(2L);

    /** Command to change networking information. */
    public static final String IFCONFIG_PATH = "/sbin/ifconfig";
    /** Legacy command to change connection speeds. */
    public static final String MII_TOOL_PATH = "/sbin/mii-tool";
    /** Command to change connection speeds. */
    public static final String ETHTOOL_PATH = "/sbin/ethtool";

    /** Maximum number of aliases searched per interface. */
    public static final int MAX_ALIAS_COUNT = 100;

    /** Label for displayed netmasks. */
    public static final String MASK_LABEL = "Mask:";
    /** Alternate label for displayed netmasks. */
    public static final String NETMASK_LABEL = "netmask ";
    /** Default netmask to use in case of failures reading ifconfig output. */
    public static final String DEFAULT_NETMASK = "255.255.255.0";

    private InterfaceConfigurator() {
    }

    protected static final TypedLogger LOG = //
    LoggingManager.getInstance().getSystemLogger();

    public static final String UP = "up";
    public static final String DOWN = "down";

    /**
     * Does nothing off Linux or inside a container. Throws IOException when ifconfig fails, in
     * which case the IPv6 wait below does not happen.
     */
    public static final void applyAddress(String iface, String ipAddress,
        String netmask) throws IOException {
        if (!SystemUtil.isLinux() || ContainerDetector.isContainer()) {
            return;
        }
        boolean ipv6 = AddressValidator.isIpv6(ipAddress);
        // Run ifconfig with either an ipv4 or ipv6 address.
        String[] cmd =
            buildIfconfigCommand(ipv6, iface, ipAddress, netmask);
        ProcessExecutor.runForOutputChecked(cmd, true);
        // IPv6 addresses get a fixed two-second pause after being added before the call returns.
        if (ipv6) {
            Thread t = Thread.currentThread();
            try {
                // An interrupt only ends the wait early and is logged.
                Thread.sleep(DELAY_MILLIS);
            } catch (InterruptedException e) {
                String name = t.getName();
                LOG.finest("Thread " + name + " interrupted", e);
            }
        }
    }


    /**
     * A null netmask makes the command carry the bare address with no netmask or broadcast.
     */
    private static final void assignAddress(String iface, String ipAddress)
        throws IOException {
        // Delegate to the primary facility, without a netmask.
        applyAddress(iface, ipAddress, null);
    }


    private static final String[] buildIfconfigCommand(boolean ipv6,
        String iface, String ipAddress, String netmask) throws IOException {
        List<String> cmd = new ArrayList<>();
        // The basic command.
        cmd.add(IFCONFIG_PATH);
        // The device.
        cmd.add(iface);
        // Is this an ipv6 address?
        if (ipv6) {
            // If so, it's somewhat different.
            cmd.add("inet6");
            cmd.add("add");
        }
        // Without a netmask the address is passed alone, for both families.
        if (netmask == null) {
            cmd.add(ipAddress);
        } else {
            // There is a netmask.
            if (ipv6) {
                // For IPv6 the netmask is turned into a suffix appended straight to the address.
                String prefix =
                    AddressValidator.toNetmaskPrefix(netmask);
                String address = ipAddress + prefix;
                cmd.add(address);
            } else {
                // First, the ipv4 address.
                cmd.add(ipAddress);
                // Then the netmask.
                cmd.add("netmask");
                // The given netmask value is passed through prefixToNetmask before use, and the
                // broadcast is derived from it and the address.
                String computed =
                    AddressValidator.prefixToNetmask(netmask);
                cmd.add(computed);
                // Then the broadcast address.
                String broadcast =
                    AddressValidator.maskAddress(ipAddress,
                        netmask);
                cmd.add("broadcast");
                cmd.add(broadcast);
            }
        }
        return cmd.toArray(new String[0]);
    }


    /**
     * Returns an empty list off Linux. IPv4 yields at most the first address found; IPv6 yields
     * every address, each without its prefix length.
     */
    public static final List<String> listInetAddresses(String iface,
        boolean ipv6) throws IOException {
        List<String> addresses = new ArrayList<>();
        if (SystemUtil.isLinux()) {
            // The command. Only one device passed on each call.
            String[] cmd = new String[] { IFCONFIG_PATH, iface };
            // The label for ipv6 addresses.
            String label = ipv6 ? "inet6 addr: " : "inet addr:";
            // Run it to get the current IP address.
            String response =
                ProcessExecutor.runForOutputChecked(cmd, true);
            // The position of the label within the response.
            int start = response.indexOf(label);
            // Setting to empty string ensures it will not be null.
            String address = "";
            // The address ends at the next space after the label.
            while (start >= 0) {
                // The start should follow the label's position.
                int adjusted = start + label.length();
                // The end name should be the following blank, whitespace.
                int end = response.indexOf(" ", adjusted);
                // Ignore cases where there is no end.
                if (end >= 0) {
                    // Get the ip address.
                    address = response.substring(adjusted, end);
                    // The substring() method is exclusive.
                }
                // For IPv6, "fe80::1/64" is listed as "fe80::1".
                if (ipv6) {
                    int indexOfSlash = address.indexOf("/");
                    // Strip the prefix length from the end.
                    if (indexOfSlash > 0) {
                        address =
                            address.substring(0, indexOfSlash);
                    }
                    addresses.add(address);
                } else {
                    addresses.add(address);
                    // Only the first IPv4 address is wanted.
                    break;
                }
                // The next search starts after the current address so each one is visited once.
                start =
                    response.indexOf(label, end);
            }
        }
        return addresses;
    }


    /**
     * Returns an empty string off Linux; otherwise the result of extractNetmask for this
     * interface.
     */
    public static final String getNetmask(String iface, boolean ipv6)
        throws IOException {
        String netmask = "";
        if (SystemUtil.isLinux()) {
            // The command. Only one device passed on each call.
            String[] cmd = new String[] { IFCONFIG_PATH, iface };
            // Run it to get the current IP address.
            String response =
                ProcessExecutor.runForOutputChecked(cmd, true);
            // Get the netmask.
            netmask = extractNetmask(ipv6, response);
        }
        return netmask;
    }


    /**
     * Reads the netmask from the output returned from the ifconfig command.
     * 
     * @param ipv6 <code>true</code> if the command was called with an IPV6
     *        address
     * @param response the output of the ifconfig command
     * @return the netmask found in the <code>response</code>
     */
    public static String extractNetmask(boolean ipv6, String response) {
        // Select the label to search for.
        String label;
        if (ipv6) {
            label = "inet6 addr: ";
        } else {
            // IPv4 output is read with "Mask:" when present, else with "netmask ".
            boolean containsMask = response.contains(MASK_LABEL);
            // Select based on the label found.
            label = containsMask ? MASK_LABEL : NETMASK_LABEL;
        }
        // Get the netmask.
        int start = response.indexOf(label);
        // Used whenever the chosen label does not appear in the output.
        String netmask = DEFAULT_NETMASK;
        if (start >= 0) {
            // Get the netmask as a substring.
            netmask =
                NetworkUtils.substringBetween(response, label,
                    start, " ");
            // For IPv6 only the part from the slash on is kept: "fe80::1/64" gives "/64", which
            // callers append to an address. Without a slash the whole text is returned.
            if (ipv6) {
                int indexOfSlash = netmask.indexOf("/");
                if (indexOfSlash > 0) {
                    // Select only the slash and following numbers.
                    netmask = netmask.substring(indexOfSlash);
                }
            }
        }
        return netmask;
    }


    /**
     * Does nothing on legacy appliance models. Applies WAN, then LAN, then management; each
     * interface's failure is logged on its own, so the others are still tried.
     */
    public static void configurePhysicalPolicies(PhyPolicy wanPolicy, PhyPolicy lanPolicy, PhyPolicy mgmtPolicy) {
        ApplianceModel model = ApplianceDetector.getApplianceModel();
        if (model.isLegacy()) {
            return;
        }
        applyPhyPolicy(model.getWan(), wanPolicy);
        applyPhyPolicy(model.getLan(), lanPolicy);
        applyPhyPolicy(model.getMgmt(), mgmtPolicy);
    }


    /**
     * Only interfaces that are currently up are changed. An IOException, including one from the up
     * check, is logged rather than thrown.
     */
    private static void applyPhyPolicy(String iface, PhyPolicy phyPolicy) {
        if (!SystemUtil.isLinux()) {
            return;
        }
        try {
            if (isDeviceUp(iface)) {
                String[] cmd;
                // OS version 4.0 and above uses ethtool; older versions use mii-tool.
                boolean ethtool =
                    SystemUtil.getOsVersionNumber() >= 4.0;
                if (ethtool) {
                    cmd = buildEthtoolCommand(iface, phyPolicy);
                } else {
                    cmd = buildMiiToolCommand(iface, phyPolicy);
                }
                ProcessExecutor.runForOutputChecked(cmd, true);
                // After an ethtool change the device is explicitly brought up again.
                if (ethtool) {
                    // Set the interface up again.
                    setDeviceState(iface, UP);
                }
            }
        } catch (IOException ioe) {
            String label = ApplianceManager.interfaceLabel(iface);
            LOG.warning("CI_PHY_CONFIG_ERROR", new Object[] {
                label, phyPolicy.toString() }, ioe);
        }
    }


    /**
     * Creates an ethtool command to configure link speed.
     * 
     * @return the command array
     */
    public static String[] buildEthtoolCommand(String iface,
        PhyPolicy phyPolicy) {
        // Auto example: "ethtool -s eth0 autoneg on". Fixed example: "ethtool -s eth0 autoneg off
        // speed <speed value> duplex <lower-case duplex name>".
        List<String> output = new ArrayList<>();
        output.add(ETHTOOL_PATH);
        // Change settings.
        output.add("-s");
        // Device to configure.
        output.add(iface);
        // Add the autonegotiation parameter.
        output.add("autoneg");
        if (phyPolicy.isAutoNegotiate()) {
            output.add("on");
        } else {
            Speed speed = phyPolicy.getSpeed();
            Duplex duplex = phyPolicy.getDuplex();
            output.add("off");
            output.add("speed");
            output.add(speed.getValue());
            output.add("duplex");
            output.add(duplex.name().toLowerCase());
        }
        return output.toArray(new String[0]);
    }


    /**
     * Creates a mii-tool command to configure link speed. The generated
     * command uses {@code -A} when auto-negotiation is requested and
     * {@code -F} otherwise, followed by the media and the device.
     */
    private static String[] buildMiiToolCommand(String iface,
        PhyPolicy phyPolicy) {
        String autoNegotiatel = phyPolicy.isAutoNegotiate() ? "-A" : "-F";
        List<String> output = new ArrayList<>();
        output.add(MII_TOOL_PATH);
        // Add the autonegotiation parameter.
        output.add(autoNegotiatel);
        // Add the connection type to the command executed.
        output.add(phyPolicy.getMedia());
        // Device to configure.
        output.add(iface);
        return output.toArray(new String[0]);
    }


    /**
     * Does nothing when the interface already lists the address. IPv6 goes on the interface
     * itself; IPv4 goes on the first alias slot with no address.
     */
    public static void addAlias(String iface, String ipAddress)
        throws IOException {
        // Determine whether it is ipv6.
        boolean ipv6 = AddressValidator.isIpv6(ipAddress);
        // Current addresses of the interface.
        List<String> addresses = listInetAddresses(iface, ipv6);
        // Nothing is added or logged in this branch.
        if (addresses.contains(ipAddress)) {
            // Already present.
        } else {
            // The name of the interface within the alias device.
            String aliasDevice;
            // IPv4 aliases are probed as eth0:0, eth0:1 and so on until one has no address. A
            // probe that finds the address already there returns without changes or logging.
            if (ipv6) {
                // IPv6 addresses go on the interface itself.
                aliasDevice = iface;
            } else {
                // The network interface policy.
                NetworkInterfacePolicy npm = //
                NetworkInterfacePolicy.getNetworkInterfacePolicy();
                // This process needs an alias number.
                int aliasCount = 0;
                // See whether this IP address is presently aliased.
                String currentAddress;
                // Look for the IP address from among existing aliases.
                do {
                    // Check the current alias.
                    aliasDevice = iface + ":" + aliasCount++;
                    // See if the alias's address matches.
                    currentAddress = //
                        NetworkUtils.getInterfaceAddress(aliasDevice, //
                            npm.isIpv6Enabled());
                    // See whether a match was found.
                    if (ipAddress.equals(currentAddress)) {
                        // Already present.
                        return;
                    }
                } while (!StringUtils.isEmpty(currentAddress));
            }
            // The alias takes the netmask read from the base interface, not from the alias.
            String netmask = getNetmask(iface, ipv6);
            if (StringUtils.isEmpty(netmask)) {
                // Simply assign it.
                assignAddress(aliasDevice, ipAddress);
            } else {
                applyAddress(aliasDevice, ipAddress, netmask);
            }
            // Log the change.
            String label = ApplianceManager.interfaceLabel(iface);
            LOG.info("CI_ADD_ALIAS", new Object[] { ipAddress, label });
        }
    }


    /**
     * Addresses equal to the management, WAN or LAN device IP are never removed. Logs only when an
     * alias was actually taken off.
     */
    public static void removeAlias(String iface, String ipAddress)
        throws IOException {
        NetworkInterfacePolicy npm = //
        NetworkInterfacePolicy.getNetworkInterfacePolicy();
        // Check whether IPv6 (has colons.)
        boolean ipv6 = AddressValidator.isIpv6(ipAddress);
        // The interface's name and netmask, if known.
        String aliasIfName = "";
        if (ipv6) {
            if (isNonManagementIp(ipAddress, npm)) {
                // Current IPv6 addresses of the interface.
                List<String> addresses = //
                listInetAddresses(iface, true);
                // Remove it only if it exists.
                if (addresses.contains(ipAddress)) {
                    // Set to the address itself so the log below fires for IPv6 as well.
                    aliasIfName = ipAddress;
                    // So the name will be known later.
                    removeIpv6Alias(iface, aliasIfName);
                }
            }
        } else {
            String currentAddress =
                NetworkUtils.getInterfaceAddress(iface, false);
            // The interface's own IPv4 address and protected addresses are left in place; only
            // aliases are removed.
            if (ipAddress.equals(currentAddress)
                || !isNonManagementIp(ipAddress, npm)) {
                // This is the interface's own or a protected address; it is not removed.
            } else {
                // See if there is an alias with that name.
                for (int i = 0; i < MAX_ALIAS_COUNT; i++) {
                    // Searches eth0:0 through eth0:99; the name is cleared after each miss, so it
                    // is non-empty after the loop only on a match.
                    aliasIfName = iface + ":" + i;
                    // Get the address of the next alias.
                    currentAddress = //
                        NetworkUtils.getInterfaceAddress(//
                            aliasIfName, false);
                    if (ipAddress.equals(currentAddress)) {
                        break;
                    }
                    // Clear it for the next iteration.
                    aliasIfName = "";
                }
                if (!StringUtils.isEmpty(aliasIfName)) {
                    // The matching alias is removed by bringing it down.
                    setDeviceState(aliasIfName, DOWN);
                }
            }
        }
        if (!StringUtils.isEmpty(aliasIfName)) {
            String label = ApplianceManager.interfaceLabel(iface);
            // Log the change.
            LOG.info("CI_DELETE_ALIAS", new Object[] { ipAddress, label });
        }
    }


    /**
     * Appends the interface's IPv6 suffix from getNetmask, for example "fe80::1" with "/64".
     */
    public static void removeIpv6Alias(String iface, String ipAddress)
        throws IOException {
        String netmask = getNetmask(iface, true);
        String[] command =
            { IFCONFIG_PATH, iface, "inet6", "del",
                ipAddress + netmask };
        // Run it to delete the address.
        ProcessExecutor.runForOutputChecked(command, true);
    }


    /**
     * Does nothing off Linux or inside a container; state is UP or DOWN.
     */
    public static void setDeviceState(String iface, String state)
        throws IOException {
        if (SystemUtil.isLinux() && !ContainerDetector.isContainer()) {
            String[] cmd = { IFCONFIG_PATH, iface, state };
            ProcessExecutor.runForOutputChecked(cmd, true);
        }
    }


    /**
     * Always DOWN off Linux. On Linux, any "UP" anywhere in the ifconfig output counts as up.
     */
    public static String getDeviceState(String iface) throws IOException {
        String state = DOWN;
        if (SystemUtil.isLinux()) {
            String[] cmd = new String[] { IFCONFIG_PATH, iface };
            String response =
                ProcessExecutor.runForOutputChecked(cmd, true);
            if (response.indexOf("UP") >= 0) {
                state = UP;
            }
        }
        return state;
    }


    public static boolean isDeviceUp(String iface) throws IOException {
        return UP.equals(getDeviceState(iface));
    }


    /**
     * Configures an interface with an IP address and netmask.
     * 
     * @param iface the name of the interface to change
     * @param ipAddress the address to set
     * @param netmask the netmask to set
     * @throws IOException if the configuration does not work
     */
    public static final void configureDevice(String iface,
        String ipAddress, String netmask) throws IOException {
        // All three values are required; an empty or null one is reported as an IOException before
        // any command runs.
        if (StringUtils.isEmpty(iface)
            || StringUtils.isEmpty(ipAddress)
            || StringUtils.isEmpty(netmask)) {
            // Missing interface, address or netmask.
            String message = //
            ResourceBundleWrapper.LOGGING.getString(//
                "CI_CONFIGURE_DEVICE_FAILED", new Object[] { iface,
                    ipAddress, netmask });
            throw new IOException(message);
        } else {
            applyAddress(iface, ipAddress, netmask);
            // Log the change.
            String label = ApplianceManager.interfaceLabel(iface);
            // The address, then the netmask.
            LOG.info("CI_SET_IPADDRESS", new Object[] { label,
                ipAddress });
            LOG.info("CI_SET_NETMASK", new Object[] { label, netmask });
        }
    }


    /**
     * Clears the address of an interface by assigning 0.0.0.0.
     * 
     * @param iface the interface to clear
     * @throws IOException while manipulating the interface
     */
    public static void clearAddress(String iface) throws IOException {
        // Clear the address.
        assignAddress(iface, "0.0.0.0");
    }


    /**
     * Clears all listener aliases assigned to the interface.
     * 
     * @param iface the interface
     */
    public static void flushAliases(String iface) {
        // Does nothing until the communication manager exists and has finished starting.
        CommunicationManager cm = CommunicationManager.getInstance();
        if (cm == null || !cm.isFinished()) {
            return;
        }
        AbstractTcpListenerPolicy[] policies =
            cm.listPoliciesOfType(AbstractTcpListenerPolicy.class);
        for (AbstractTcpListenerPolicy policy : policies) {
            String networkAddress = policy.getNormalizedListenerIp();
            // Each listener address is removed on its own; a failure is logged and the loop goes
            // on, and the final notice is logged either way.
            try {
                removeAlias(iface, networkAddress);
            } catch (IOException ioe) {
                LOG.warning("CI_FAILED_TO_DELETE_ALIAS",
                    new String[] { networkAddress,
                        ApplianceManager.interfaceLabel(iface), },
                    ioe);
            }
        }
        // Log that the configuration is deleted.
        LOG.info("CI_FLUSH_ALIASES");
    }


    /**
     * False when the address equals the management IP or the WAN or LAN device IP; these are
     * protected from removal.
     */
    private static boolean isNonManagementIp(String ipAddress,
        NetworkInterfacePolicy policy) {
        boolean nonmanaged = true;
        // Get the appliance's network information.
        String mgmtIpAddress = policy.getMgmtIpAddress();
        String deviceIpWan = policy.getDeviceIpWan();
        String deviceIpLan = policy.getDeviceIpLan();
        // If any match, cannot remove the address.
        if (ipAddress.equals(mgmtIpAddress)
            || ipAddress.equals(deviceIpWan)
            || ipAddress.equals(deviceIpLan)) {
            // Specified address in use, cannot remove.
            nonmanaged = false;
        }
        return nonmanaged;
    }

}
