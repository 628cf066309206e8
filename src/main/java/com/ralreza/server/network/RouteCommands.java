package com.ralreza.server.network;

import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.RoutePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.snmp.Route;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.system.ApplianceManager;
import com.ralreza.system.ApplianceModel;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.ProcessExecutor;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that build and run route commands. Off Linux they run nothing and report no
 * failure.
 */
public final class RouteCommands
{
    //--------------------------------------------------------------------------------------------------
    // Constants

    private static final String ROUTE_COMMAND = "/sbin/route";
    private static final String IP_COMMAND = "/sbin/ip";

    private static final String ADD_ACTION = "add";
    private static final String DELETE_ACTION = "del";

    private static final String NETMASK_OPTION = "netmask";
    private static final String GATEWAY_OPTION = "gw";
    private static final String DEVICE_OPTION = "dev";

    private static final String NET_FLAG = "-net";
    private static final String HOST_FLAG = "-host";

    private static final boolean DEFAULT_TRUE_FLAG = true;
    private static final boolean ENABLE_FLAG = true;
    private static final boolean DISABLE_FLAG = false;

    //--------------------------------------------------------------------------------------------------
    // Construction/Finalization

    /* non-public */ private RouteCommands()
    {
        // this class is a suite of static utility functions.
    }

    //--------------------------------------------------------------------------------------------------
    // Delegate Methods

    protected static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    /**
     * Adds a route to the given network.
     * @param destination
     *        The destination address for the network.
     * @param netMask
     *        The net mask for the network.
     * @param gateway
     *        The gateway address from which packets are routed, or {@code null} if there is
     *        no gateway
     * @param device
     *        The interface from which packets are routed, or {@code null} if there is no routing interface.
     * @throws IOException
     *        if the route command fails
     */
    public static void addNetRoute(String destination, String netMask, String gateway, String device)
        throws IOException
    {
        // The log names the gateway when there is one, otherwise the device's interface label. It
        // is built before running, so the success and failure logs carry the same values.
        Object[] logParams = { destination, netMask, (gateway == null) ? ApplianceManager.interfaceLabel(device) : gateway };
        try
        {
            // net=true selects "-net" for the route tool. defaultFlag=false keeps the destination
            // in the command.
            runRouteAdd(destination, netMask, gateway, device, true, false);
            LOGGER.info("CR_ADD_NET_ROUTE", logParams);
        }
        catch (IOException e)
        {
            LOGGER.warning("CR_ADD_NET_ROUTE_FAILED", logParams, e);
            // The failure is logged and then rethrown, so callers still see it.
            throw e;
        }
    }

    public static void addNetRoutePolicy(RoutePolicy rp, int topology)
        throws IOException
    {
        applyRoutePolicy(ADD_MODE_NET_ROUTE, false, rp, topology);
    }

    /**
     * Resolves the device name of an interface for the given topology.
     * @param topology
     *        The current topology.
     * @param iface
     *        0 for the external interface, 2 for the management interface, any other value for the internal interface.
     * @return the device name taken from the appliance model.
     */
    public static String resolveInterface(int topology, int iface)
    {
        ApplianceModel am = ApplianceDetector.getApplianceModel();

        // The management interface resolves before the topology is checked, so iface 2 never
        // throws for an unknown topology.
        if (2 == iface)
        {
            return am.getMgmt();
        }

        switch (topology)
        {
        // Topologies 1 and 2 map the same way: 0 gives the WAN device and any other value gives
        // the LAN device. Any other topology throws IllegalArgumentException.
        case 1:
        case 2:
            return (0 == iface) ? am.getWan() : am.getLan();
        default:
            throw new IllegalArgumentException("Unknown topology: " + topology);
        }
    }

    /**
     * Deletes a route to the given network.
     * @param destination
     *        The destination address for the network.
     * @param netMask
     *        The net mask for the network; null if not specified.
     * @param gateway
     *        The gateway address from which packets are routed, or {@code null} if there is
     *        no gateway
     * @param device
     *        The interface from which packets are routed, or {@code null} if there is no routing interface.
     * @throws IOException
     *        if the route command fails
     */
    public static void deleteNetRoute(String destination, String netMask, String gateway, String device)
        throws IOException
    {
        Object[] logParams = { destination, netMask, (gateway == null) ? ApplianceManager.interfaceLabel(device) : gateway };
        try
        {
            runRouteDelete(destination, netMask, gateway, device, true, false);
            LOGGER.info("CR_DELETE_NET_ROUTE", logParams);
        }
        catch (IOException e)
        {
            LOGGER.warning("CR_DELETE_NET_ROUTE_FAILED", logParams, e);
            throw e;
        }
    }

    public static void deleteNetRoutePolicy(RoutePolicy rp, int topology)
        throws IOException
    {
        applyRoutePolicy(ADD_MODE_NET_ROUTE, true, rp, topology);
    }

    /**
     * Adds a host route
     * @param destination
     *        The destination address for the host route
     * @param gateway
     *        The gateway address from which packets are routed, or {@code null} if there is
     *        no gateway
     * @param device
     *        The interface from which packets are routed, or {@code null} if there is no interface.
     * @throws IOException
     *        if the route command fails
     */
    public static void addHostRoute(String destination, String gateway, String device)
        throws IOException
    {
        Object[] logParams = { destination, (gateway == null) ? ApplianceManager.interfaceLabel(device) : gateway };
        try
        {
            // Host routes always pass a null netmask, so no netmask option is emitted.
            runRouteAdd(destination, null, gateway, device, false, false);
            LOGGER.info("CR_ADD_HOST_ROUTE", logParams);
        }
        catch (IOException e)
        {
            LOGGER.warning("CR_ADD_HOST_ROUTE_FAILED", logParams, e);
            throw e;
        }
    }

    public static void addHostRoutePolicy(RoutePolicy rp, int topology)
        throws IOException
    {
        applyRoutePolicy(ADD_MODE_HOST_ROUTE, false, rp, topology);
    }

    /**
     * Deletes a host route
     * @param destination
     *        The destination address for the host route
     * @param gateway
     *        The gateway address from which packets are routed, or {@code null} if there is
     *        no gateway
     * @param device
     *        The interface from which packets are routed, or {@code null} if there is no interface.
     * @throws IOException
     *        if the route command fails
     */
    public static final void deleteHostRoute(String destination, String gateway, String device)
        throws IOException
    {
        Object[] logParams = { destination, (gateway == null) ? ApplianceManager.interfaceLabel(device) : gateway };
        try
        {
            runRouteDelete(destination, null, gateway, device, false, false);
            LOGGER.info("CR_DELETE_HOST_ROUTE", logParams);
        }
        catch (IOException e)
        {
            LOGGER.warning("CR_DELETE_HOST_ROUTE_FAILED", logParams, e);
            throw e;
        }
    }

    public static void deleteHostRoutePolicy(RoutePolicy rp, int topology)
        throws IOException
    {
        applyRoutePolicy(ADD_MODE_HOST_ROUTE, true, rp, topology);
    }

    private static final int ADD_MODE_NET_ROUTE = 0;
    private static final int ADD_MODE_HOST_ROUTE = 1;

    /**
     * Empty strings from the policy are treated like null, so they add no option to the command.
     */
    private static void applyRoutePolicy(int addMode, boolean remove, RoutePolicy rp, int topology)
        throws IOException
    {
        String gateway = rp.getGateway();
        if ("".equals(gateway))
        {
            gateway = null;
        }
        // The device is resolved even when a gateway is set, so an unknown topology throws before
        // any command runs. A gateway then takes precedence and the device is dropped, so the
        // command never carries both.
        String device = resolveInterface(topology, rp.getInterface());
        if (gateway != null)
        {
            device = null;
        }
        String destination = rp.getDestination();
        String netMask = rp.getNetMask();
        if ("".equals(netMask))
        {
            netMask = null;
        }

        // Converts a prefix length into a netmask before passing it on
        if (AddressValidator.isPrefixLength(netMask))
        {
            netMask = AddressValidator.prefixToNetmask(netMask);
        }

        switch (addMode)
        {
        case ADD_MODE_NET_ROUTE:
            if (remove)
            {
                deleteNetRoute(destination, netMask, gateway, device);
            }
            else
            {
                addNetRoute(destination, netMask, gateway, device);
            }
            break;

        case ADD_MODE_HOST_ROUTE:
            if (remove)
            {
                deleteHostRoute(destination, gateway, device);
            }
            else
            {
                addHostRoute(destination, gateway, device);
            }
            break;

        // An unrecognised mode does nothing and raises no error.
        default:
            break;
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Local Methods

    private static void runRouteDelete(String destination, String netMask, String gateway, String device, boolean net, boolean defaultFlag)
        throws IOException
    {
        // Runs only on Linux, and only with a non-empty destination or the default flag. Otherwise
        // it returns silently, and the caller still logs success.
        if (SystemUtil.isLinux() && (!StringUtils.isEmpty(destination) || defaultFlag))
        {
        	ProcessExecutor.runForOutputChecked(buildRouteCommand(DELETE_ACTION, destination, netMask, gateway, device, net, defaultFlag), true);
        }
    }

    private static void runRouteAdd(String destination, String netMask, String gateway, String device, boolean net, boolean defaultFlag)
        throws IOException
    {
        if (SystemUtil.isLinux() && (!StringUtils.isEmpty(destination) || defaultFlag))
        {
        	ProcessExecutor.runForOutputChecked(buildRouteCommand(ADD_ACTION, destination, netMask, gateway, device, net , defaultFlag), true);
        }
    }

    // prefers the "ip" tool and falls back to "route" when it is not installed
    private static String[] buildRouteCommand(String action, String destination, String netMask, String gateway, String device, boolean net, boolean defaultFlag)
    {
        // The ip tool's presence is checked on every call, not cached.
        if (new File(IP_COMMAND).exists())
        {
            return buildIpRouteArgs(action, destination, netMask, gateway, device, defaultFlag);
        }
        return buildRouteArgs(action, destination, netMask, gateway, device, net, defaultFlag);
    }

    private static String[] buildRouteArgs(String action, String destination, String netMask, String gateway, String device, boolean net, boolean defaultFlag)
    {
        List<String> command = new ArrayList<>();

        command.add(ROUTE_COMMAND);
        // IPv6 is chosen when either address is IPv6. For the default gateway the destination is
        // null, so the gateway alone decides.
        if (AddressValidator.isIpv6(gateway) || AddressValidator.isIpv6(destination))
        {
            command.add("-A");
            command.add("inet6");
        }

        command.add(action);
        // For the default route, "default" replaces both the -net/-host flag and the destination.
        if (defaultFlag)
        {
            command.add("default");
        }
        else
        {
            command.add(net ? NET_FLAG : HOST_FLAG);
            command.add(destination);
        }

        // Each option is added only when its value is non-empty, so null and "" behave alike.
        if (!StringUtils.isEmpty(netMask))
        {
            command.add(NETMASK_OPTION);
            command.add(netMask);
        }
        if (!StringUtils.isEmpty(gateway))
        {
            command.add(GATEWAY_OPTION);
            command.add(gateway);
        }
        if (!StringUtils.isEmpty(device))
        {
            command.add(DEVICE_OPTION);
            command.add(device);
        }
        return command.toArray(new String[0]);
    }

    /**
     * The ip tool has no net/host distinction, so the net flag is not used here.
     */
    private static String[] buildIpRouteArgs(String action, String destination, String netMask, String gateway, String device,
        boolean defaultFlag)
    {
        List<String> command = new ArrayList<>();
        command.add(IP_COMMAND);

        if (AddressValidator.isIpv6(gateway) || AddressValidator.isIpv6(destination))
        {
            command.add("-6");
        }

        command.add("route");
        command.add(action);
        if (defaultFlag)
        {
            command.add("default");
        }
        else if (StringUtils.isEmpty(netMask))
        {
            command.add(destination);
        }
        else
        {
            try
            {
                command.add(destination + AddressValidator.toNetmaskPrefix(netMask));
            }
            catch (UnknownHostException e)
            {
                command.add(netMask);
            }
        }
        if (!StringUtils.isEmpty(gateway))
        {
            command.add("via");
            command.add(gateway);
        }
        if (!StringUtils.isEmpty(device))
        {
            command.add("dev");
            command.add(device);
        }
        return command.toArray(new String[0]);
    }

    /**
     * The destination is null, so the Linux check passes only through the default flag. With the
     * ip tool this runs "ip route add default via <gateway> dev <device>".
     */
    public static void addDefaultGateway(String gateway, int topology)
        throws IOException
    {
        try
        {
            String device = RoutePolicy.getInterface(topology);
            runRouteAdd(null, null, gateway, device, false, DEFAULT_TRUE_FLAG);
            LOGGER.info("CR_ADD_DEFAULT_GW", gateway);
        }
        catch (IOException e)
        {
            LOGGER.warning("CR_ADD_DEFAULT_GW_FAILED", gateway, e);
            throw e;
        }
    }

    public static void deleteSnmpDefaultGateway()
        throws IOException
    {
        // When there is no default entry, nothing is deleted and no error is raised.
        Route r = findSnmpDefaultEntry();
        if (r != null)
        {
            deleteDefaultGateway(r.getGateway());
        }
    }

    public static void deleteDefaultGateway(String gateway)
        throws IOException
    {
        try
        {
            // No device is passed, so the delete is matched on the gateway only.
            runRouteDelete(null, null, gateway, null, false, DEFAULT_TRUE_FLAG);
            LOGGER.info("CR_DELETE_DEFAULT_GW", gateway);
        }
        catch (IOException e)
        {
            LOGGER.warning("CR_DELETE_DEFAULT_GW_FAILED", gateway, e);
            throw e;
        }
    }

    /**
     * Deletion is best effort: each route's IOException is swallowed so the remaining routes are
     * still tried. Net routes go first, then host routes. An IllegalArgumentException from an
     * unknown topology is not caught and stops the loop.
     */
    public static void deleteRoutesOf(NetworkInterfacePolicy nip)
    {
        Map<String, RoutePolicy> netRoutes = nip.getNetRoutes();
        Map<String, RoutePolicy> hostRoutes = nip.getHostRoutes();

        for (RoutePolicy rp : netRoutes.values())
        {
            try
            {
                deleteNetRoutePolicy(rp, nip.getTopologyMode());
            }
            catch (IOException ioe)
            {
                // ignored, the remaining routes are still deleted
            }
        }

        for (RoutePolicy rp : hostRoutes.values())
        {
            try
            {
                deleteHostRoutePolicy(rp, nip.getTopologyMode());
            }
            catch (IOException ioe)
            {
                // ignored, the remaining routes are still deleted
            }
        }
    }

    /**
     * Finds the default route entry among the current {@link Route} entries.
     */
    public static Route findSnmpDefaultEntry()
    {
        List<Route> routes = Route.loadRoutes();
        return findDefaultEntry(routes);
    }

    /**
     * find the default entry from {@link Route} list
     */
    public static Route findDefaultEntry(List<Route> routes)
    {
        // Returns the first default entry in list order, or null when there is none or the list is
        // empty.
        Route r = null;
        for (Route route : routes)
        {
            if (route.isDefaultDestination())
            {
                r = route;
                break;
            }
        }
        return r;
    }
}
