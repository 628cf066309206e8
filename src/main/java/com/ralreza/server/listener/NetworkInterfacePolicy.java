package com.ralreza.server.listener;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.events.NetworkChangeEvent;
import com.ralreza.server.events.NetworkChangeException;
import com.ralreza.server.events.NetworkChangeListener;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.network.Duplex;
import com.ralreza.server.network.HostEntry;
import com.ralreza.server.network.Speed;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.repository.PreferencesWrapperException;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.prefs.BackingStoreException;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Manages the network interface policy. Policy consists of management IP address and netmask, device IP
 * address and netmask, default gateway, primary and secondary DNS servers, device filter policy,
 * and routing policies.
 * 
 */
@TaskLink(url=NetworkInterfacePolicy.LINK_URL)
@ListLink(url=NetworkInterfacePolicy.LINK_URL)
@ObjectType(displayKey="NIP_TYPE",isSingleton=true)
public class NetworkInterfacePolicy extends AbstractManagedObject {

    public static final int NUMBER_OF_INTERFACES = 3;
    
    // named constants
    public static final int MAX_SYSTEM_NAME = 64;
    public static final String LINK_URL = "/showNetwork.do";

    public static final int PHY_AUTO_NEGO = 1;
    public static final int PHY_100_FULL = 2;

    public static final String NETWORK_INTERFACE_NODE = "NetworkInterfacePolicy";

    public static final String STORABLE_NAME = "NETWORK_INTERFACE_POLICY";

    public static final int TOPOLOGY_MODE_ONE_PORT = 1;
    public static final int TOPOLOGY_MODE_TWO_PORT = 2;

    public static final int WAN = 0;
    public static final int LAN = 1;
    public static final int MGMT = 2;

    public static final String MGMT_IP_STRING = ResourceBundleWrapper.LOGGING.getString("NIP_MGMT");
    public static final String WAN_IP_STRING = ResourceBundleWrapper.LOGGING.getString("NIP_WAN");
    public static final String LAN_IP_STRING = ResourceBundleWrapper.LOGGING.getString("NIP_LAN");
    /**
     * Must stay below the three *_IP_STRING constants. Static fields initialize in declaration
     * order, so moving it above them would fill the list with nulls. Its order matches the WAN,
     * LAN, MGMT indices.
     */
    public static final List<String> INTERFACE_LIST = getInterfaceList();

    public static final int PRIMARY = 0;
    public static final int SECONDARY = 1;

    private boolean _bypass; // set to true when bypass mode is enabled
    private String _defaultGateway = ""; // Default gateway
    private int _defaultGatewayIface = -1; // interface to utilize the default gateway
    private String _ipAddress = ""; // the management ip address
    private int _topologyMode = TOPOLOGY_MODE_ONE_PORT; // topology mode
    private String _netMask = ""; // the management netmask
    private String _deviceIpWan = ""; // WAN ip address
    private String _deviceIpLan = ""; // LAN ip address
    private String _deviceNetMaskWan = ""; // WAN netmask
    private String _deviceNetMaskLan = ""; // LAN netmask
    private String _deviceRouteIface = ""; // interface for in-line device

    private boolean _enabled; // Whether or not the network policy is enabled

    private Map<String, RoutePolicy> _netRoutes = new HashMap<>(); // A list of network routes
    private Map<String, RoutePolicy> _hostRoutes = new HashMap<>(); // a list of host routes
    private Map<String, HostEntry> _hostEntries = new HashMap<>(); // a list of static host entries

    private String _primaryDNS = ""; // the primary DNS server
    private String _secondaryDNS = ""; // the secondary DNS server

    private boolean _mgmtDevFilter = true; // whether or not to enable the device filters

    // whether or not to use strict validation
    private boolean _strictValidation;

    // The management IP interface
    // 0 = WAN
    // 1 = LAN
    // 2 = MGMT
    private int _mgmtInterface = MGMT;

    private String _systemName = "";

    private PhyPolicy _wanPhyPolicy = new PhyPolicy();
    private PhyPolicy _lanPhyPolicy = new PhyPolicy();
    private PhyPolicy _mgtPhyPolicy = new PhyPolicy();

    private boolean _ipv6Enabled;

    private static final Collection<NetworkChangeListener> NETWORK_CHANGE_LISTENERS
        = new ArrayList<>();

    private RpFilter _rpFilter;

    /**
     * constructor
     */
    public NetworkInterfacePolicy() {
        ManagedObjectRegistry.getInstance().register(NetworkInterfacePolicy.class, new NetworkInterfacePolicyStore());

        /* The default mode is strict. */
        _rpFilter = RpFilter.STRICT_MODE;
    }

    /**
     * Constructor
     *
     * @param bypass true to bypass the device
     * @param mgmtAddr the management address
     * @param defaultGateway the default gateway
     * @param mgmtNetMask the management net mask
     * @param topologyMode the topology mode
     * @param mgmtDevFilter true to apply a management filter on the device
     */
    public NetworkInterfacePolicy(boolean bypass, String mgmtAddr, String defaultGateway,
                                  String mgmtNetMask, int topologyMode,
                                  boolean mgmtDevFilter) {
        // Values are stored as given, without the validation and conflict checks the setters
        // apply.
        _bypass = bypass;
        _defaultGateway = defaultGateway;
        _ipAddress = mgmtAddr;
        _topologyMode = topologyMode;
        _netMask = mgmtNetMask;
        _mgmtDevFilter = mgmtDevFilter;
        _rpFilter = RpFilter.STRICT_MODE;
    }

    /**
     * Returns whether or not the system is to bypass the device
     *
     * @return true if bypass mode
     */
    public boolean getBypass() {
        return _bypass;
    }

    /**
     * Returns the default gateway
     *
     * @return the default gateway
     */
    public String getDefaultGateway() {
        return _defaultGateway;
    }

    /**
     * Return the interface using the default gateway
     *
     * @return the interface index
     */
    public int getDefaultGatewayInterface() {
        return _defaultGatewayIface;
    }

    /**
     * returns the IP address for the management interface
     *
     * @return the IP address
     */
    public String getMgmtIpAddress() {
        return _ipAddress;
    }
    
    public int getTopologyMode() {
        return _topologyMode;
    }
    
    public String getMgmtNetMask() {
        return _netMask;
    }

    public String getDeviceIpWan() {
        return _deviceIpWan;
    }

    public void setDeviceIpWan(String deviceIfaceIpWan) throws ValidationException {
        validateIpAddress(deviceIfaceIpWan, _deviceIpLan, WAN_IP_STRING, LAN_IP_STRING,
            _ipAddress, MGMT_IP_STRING);
        _deviceIpWan = deviceIfaceIpWan;
    }

    public String getDeviceIpLan() {
        return _deviceIpLan;
    }

    public void setDeviceIpLan(String deviceIfaceIpLan) throws ValidationException {
        // An empty LAN address is ignored outside two-port mode, and the previous LAN value is
        // kept. Set the topology mode before clearing the LAN address; otherwise the empty value
        // fails the required-address check.
        if("".equals(deviceIfaceIpLan) && getTopologyMode() != TOPOLOGY_MODE_TWO_PORT) {
            return;
        }
        validateIpAddress(deviceIfaceIpLan, _deviceIpWan, LAN_IP_STRING, WAN_IP_STRING,
            _ipAddress, MGMT_IP_STRING);
        _deviceIpLan = deviceIfaceIpLan;
    }

    /**
     * Sets the WAN device netmask.
     *
     * @param deviceIfaceNetMask the netmask
     */
    public void setDeviceNetMask(String deviceIfaceNetMask) throws ValidationException {
        // Sets only the WAN netmask.
        setDeviceNetMaskWan(deviceIfaceNetMask);
    }

    public String getDeviceNetMaskWan() {
        return _deviceNetMaskWan;
    }

    public void setDeviceNetMaskWan(String netMask) throws ValidationException {
        validateNetMask(netMask, true);
        checkLoopback(netMask);
        _deviceNetMaskWan = netMask;
    }

    public String getDeviceNetMaskLan() {
        return _deviceNetMaskLan;
    }

    public void setDeviceNetMaskLan(String netMask) throws ValidationException {
        // As with the LAN address: an empty LAN netmask is ignored outside two-port mode and the
        // old value is kept.
        if("".equals(netMask) && getTopologyMode() != TOPOLOGY_MODE_TWO_PORT) {
            return;
        }

        validateNetMask(netMask, true);
        checkLoopback(netMask);
        _deviceNetMaskLan = netMask;
    }

    public String getDeviceRouteInterface() {
        return _deviceRouteIface;
    }

    public void setDeviceRouteInterface(String iface) {
        _deviceRouteIface = iface;
    }

    /**
     * Gives true only when all four LAN and WAN values are set, both netmasks are the same string,
     * and the addresses fall in one network. An address that cannot be parsed gives false.
     */
    public boolean isWanLanOnSameNet() {
        if("".equals(_deviceIpLan) || "".equals(_deviceNetMaskLan)
            || "".equals(_deviceIpWan) || "".equals(_deviceNetMaskWan)) {
            return false;
        }
        if(!_deviceNetMaskLan.equals(_deviceNetMaskWan)) {
            return false;
        }
        try {
            return AddressValidator.isSameNetwork(_deviceIpLan, _deviceNetMaskLan,
                _deviceIpWan, _deviceNetMaskWan);
        } catch(UnknownHostException e) {
        }
        return false;
    }

    public void setBypass(boolean bypass) {
        _bypass = bypass;
    }

    /**
     * Sets the default gateway.
     *
     * @param defaultGateway the default gateway
     */
    public void setDefaultGateway(String defaultGateway) throws ValidationException {
        validateIP(defaultGateway, false);
        checkIpConflicts(defaultGateway);
        _defaultGateway = defaultGateway;
    }

    public void setDefaultGatewayInterface(int defaultGatewayIface) {
        _defaultGatewayIface = defaultGatewayIface;
    }

    /**
     * Sets the IP address for the management interface.
     *
     * @param mgmtAddr the ip address
     * @throws ValidationException if the mgmt ip conflicts with a device iface ip
     */
    public void setMgmtIpAddress(String mgmtAddr) throws ValidationException {
        validateIpAddress(mgmtAddr, _deviceIpWan, MGMT_IP_STRING, WAN_IP_STRING,
            _deviceIpLan, LAN_IP_STRING);
        _ipAddress = mgmtAddr;
    }

    /**
     * The first argument is the proposed address. It must be present and valid and, on an
     * appliance, not a loopback address. It must also differ from the two other interface
     * addresses. Comparison is by exact string, so each conflict names the interface it clashed
     * with.
     */
    private void validateIpAddress(String mgmtAddr, String deviceIfaceIp, String proposedIfaceName,
                    String conflictingIface, String conflictingAddr, String conflictingIface2)
        throws ValidationException {

        validateIP(mgmtAddr, true);

        checkLoopback(mgmtAddr);

        if(mgmtAddr.equals(deviceIfaceIp)) {
            throw getIpConflictException(proposedIfaceName, conflictingIface);
        }
        if(mgmtAddr.equals(conflictingAddr)) {
            throw getIpConflictException(proposedIfaceName, conflictingIface2);
        }
    }

    /**
     * Sets the netmask for the management interface.
     *
     * @param mgmtNetMask the mgmt netmask
     */
    public void setMgmtNetMask(String mgmtNetMask) throws ValidationException {
        validateNetMask(mgmtNetMask, true);
        checkLoopback(mgmtNetMask);
        _netMask = mgmtNetMask;
    }

    /**
     * Sets the default gateway.
     * 
     * @param defaultGateway the default gateway
     */
    public void setDefaultGateway(InetAddress defaultGateway) {
        // Stores the address without the validation and conflict checks of the String overload.
        _defaultGateway = defaultGateway.getHostAddress();
    }

    /**
     * Sets the topology mode.
     *
     * @param topologyMode the topology mode
     */
    public void setTopologyMode(int topologyMode) {
        _topologyMode = topologyMode;
    }
    
    /**
     * Sets whether or not the management policy is applied on the device
     *
     * @param mgmtDevFilter true if the management policy is to be enforced on the device
     */
    public void setMgmtDevFilter(boolean mgmtDevFilter) {
        _mgmtDevFilter = mgmtDevFilter;
    }

    /**
     * Gets whether or not the management policy is applied on the device
     *
     * @return true if the management policy is to be enforced on the device
     */
    public boolean getMgmtDevFilter() {
        return _mgmtDevFilter;
    }

    /**
     * Set the duplex and speed of the interface.
     * @deprecated - use setWanPhyPolicy and setLanPhyPolicy
     */
    @Deprecated public void setPhyMode(int mode) {
        PhyPolicy pp = getPhyPolicy(mode);
        // Built twice so WAN and LAN get separate PhyPolicy objects; changing one later does not
        // change the other.
        PhyPolicy lanPP = getPhyPolicy(mode);
        setWanPhyPolicy(pp);
        setLanPhyPolicy(lanPP);
    }

    public PhyPolicy getLanPhyPolicy() {
        return _lanPhyPolicy;
    }

    public void setLanPhyPolicy(PhyPolicy lanPhyPolicy) {
        _lanPhyPolicy = lanPhyPolicy;
    }

    public PhyPolicy getWanPhyPolicy() {
        return _wanPhyPolicy;
    }

    public void setWanPhyPolicy(PhyPolicy wanPhyPolicy) {
        _wanPhyPolicy = wanPhyPolicy;
    }

    public PhyPolicy getMgtPhyPolicy() {
        return _mgtPhyPolicy;
    }

    public void setMgtPhyPolicy(PhyPolicy mgtPhyPolicy) {
        _mgtPhyPolicy = mgtPhyPolicy;
    }

    /**
     *
     * @param ipv6Enabled true to enable IPv6 networking; false to disable.
     */

    public void setIpv6Enabled(boolean ipv6Enabled) {
        _ipv6Enabled = ipv6Enabled;
    }

    /**
     *
     * @return true if IPv6 networking enabled; else false.
     */
    public boolean isIpv6Enabled() {
        return _ipv6Enabled;
    }

    /**
     * See if two network interface policies are equal
     *
     * @param obj the object to compare to
     * @return true if they are the same
     */
    @Override
    public boolean equals(Object obj) {
        // The strict validation flag and the system name are not compared. Resetting strict
        // validation on save therefore does not make a stored policy differ from its source.
        if (obj instanceof NetworkInterfacePolicy) {
            NetworkInterfacePolicy nip = (NetworkInterfacePolicy) obj;
            return (nip._bypass == _bypass
                    && nip._defaultGateway.equals(_defaultGateway)
                    && nip._defaultGatewayIface == _defaultGatewayIface
                    && nip._ipAddress.equals(_ipAddress)
                    && nip._netMask.equals(_netMask)
                    && nip._deviceIpWan.equals(_deviceIpWan)
                    && nip._deviceNetMaskWan.equals(_deviceNetMaskWan)
                    && nip._deviceIpLan.equals(_deviceIpLan)
                    && nip._deviceNetMaskLan.equals(_deviceNetMaskLan)
                    && nip._deviceRouteIface.equals(_deviceRouteIface)
                    && nip._topologyMode == _topologyMode
                    && nip._primaryDNS.equals(_primaryDNS)
                    && nip._secondaryDNS.equals(_secondaryDNS)
                    && nip._enabled == _enabled
                    && nip._wanPhyPolicy.equals(_wanPhyPolicy)
                    && nip._lanPhyPolicy.equals(_lanPhyPolicy)
                    && nip._mgtPhyPolicy.equals(_mgtPhyPolicy)
                    && nip._mgmtDevFilter == _mgmtDevFilter
                    && nip._mgmtInterface == _mgmtInterface
                    && nip._hostRoutes.equals(_hostRoutes)
                    && nip._netRoutes.equals(_netRoutes)
                    && nip._hostEntries.equals(_hostEntries)
                    && nip.isIpv6Enabled() == isIpv6Enabled()
                    && nip.getRpFilter().equals(getRpFilter())
            );
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), _bypass, _defaultGateway, _defaultGatewayIface,
            _ipAddress, _topologyMode, _netMask, _deviceIpWan, _deviceIpLan, _deviceNetMaskWan,
            _deviceNetMaskLan, _deviceRouteIface, _enabled, _netRoutes, _hostRoutes, _hostEntries,
            _primaryDNS, _secondaryDNS, _mgmtDevFilter, _strictValidation, _mgmtInterface,
            _systemName, _wanPhyPolicy, _lanPhyPolicy, _mgtPhyPolicy, _ipv6Enabled, _rpFilter);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n   Management Address:\t");
        sb.append(_ipAddress);
        sb.append("\n   Management Netmask:\t");
        sb.append(_netMask);
        sb.append("\n        Topology Mode:\t");

        // One-port output lists only the WAN values as the device address; the LAN fields are
        // shown only in two-port mode.
        if (_topologyMode == TOPOLOGY_MODE_ONE_PORT) {
            sb.append("One-Port");
            sb.append("\n       Device Address:\t");
            sb.append(_deviceIpWan);
            sb.append("\n       Device Netmask:\t");
            sb.append(_deviceNetMaskWan);
        } else {
            sb.append("Two-Port");
            sb.append("\n Device Address (WAN):\t");
            sb.append(_deviceIpWan);
            sb.append("\n Device Netmask (WAN):\t");
            sb.append(_deviceNetMaskWan);
            sb.append("\n Device Address (LAN):\t");
            sb.append(_deviceIpLan);
            sb.append("\n Device Netmask (LAN):\t");
            sb.append(_deviceNetMaskLan);
        }

        sb.append("\n      Default Gateway:\t");
        sb.append(_defaultGateway);
        sb.append("\n  Default GW Interface:\t");
        sb.append(RoutePolicy.ifaceToString(_defaultGatewayIface));
        sb.append("\n          Primary DNS:\t");
        sb.append(_primaryDNS);
        sb.append("\n        Secondary DNS:\t");
        sb.append(_secondaryDNS);
        sb.append("\n          Bypass Mode:\t");
        sb.append(_bypass);
        sb.append("\nMgmt/Dev Port Filters:\t");
        sb.append(_mgmtDevFilter);
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Sets whether or not the network policy is enabled
     *
     * @param enabled true to enable the network policy
     */
    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    /**
     * Gets whether or not the network policy is enabled
     *
     * @return true if policy is enabled
     */
    public boolean getEnabled() {
        return _enabled;
    }

    /**
     * Get the primary DNS server
     *
     * @return the primary DNS server address
     */
    public String getPrimaryDNS() {
        return _primaryDNS;
    }

    /**
     * Sets the primary DNS
     *
     * @param primaryDNS the IP address of the primary DNS server
     */
    public void setPrimaryDNS(String primaryDNS) throws ValidationException {
        validateIP(primaryDNS, false);
        checkIpConflicts(primaryDNS);
        _primaryDNS = primaryDNS;
    }

    /**
     * Get the secondary DNS server
     *
     * @return the secondary DNS server
     */
    public String getSecondaryDNS() {
        return _secondaryDNS;
    }

    /**
     * Sets the secondary DNS server
     *
     * @param secondaryDNS the IP address of the secondary DNS server
     */
    public void setSecondaryDNS(String secondaryDNS) throws ValidationException {
        validateIP(secondaryDNS, false);
        checkIpConflicts(secondaryDNS);
        _secondaryDNS = secondaryDNS;
    }

    /**
     * Adds a new net route
     *
     * @param rp a new route policy
     */
    public void addNetRoute(RoutePolicy rp) {
        // Type 0 marks a net route and type 1 a host route. Routes are keyed by reference name, so
        // adding one with an existing name replaces the old route.
        rp.setType(0);
        _netRoutes.put(rp.getReferenceName(), rp);
    }

    /**
     * Returns a map or the net routes
     *
     * @return the map of routes
     */
    public Map<String, RoutePolicy> getNetRoutes() {
        return _netRoutes;
    }

    /**
     * Sets the net routes.
     */
    public void setNetRoutes(Map<String, RoutePolicy> routes) {
        _netRoutes = routes;
    }

    /**
     * Removes a route
     */
    public RoutePolicy removeNetRoutes(RoutePolicy rp) {
        return _netRoutes.remove(rp.getReferenceName());
    }

    /**
     * Returns true if the specified route is a net route
     */
    public boolean isNetRoute(RoutePolicy rp) {
        return _netRoutes.containsKey(rp.getReferenceName());
    }

    /**
     * Adds a new host route
     *
     * @param rp a new route policy
     */
    public void addHostRoute(RoutePolicy rp) {
        rp.setType(1);
        _hostRoutes.put(rp.getReferenceName(), rp);
    }

    /**
     * Adds a host entry
     *
     * @param he the host entry
     */
    public void addHostEntry(HostEntry he) {
        // Keyed by hostname; a second entry for the same hostname replaces the first.
        _hostEntries.put(he.getHostname(), he);
    }

    /**
     * Removes a host entry
     *
     * @param he host entry to be removed
     */
    public void removeHostEntry(HostEntry he) {
        _hostEntries.remove(he.getHostname());
    }

    /**
     * @return list of host entries
     */
    public Map<String, HostEntry> getHostEntries() {
        return _hostEntries;
    }

    /**
     * Sets the host entries
     *
     * @param map the map of host entries
     */
    public void setHostEntries(Map<String, HostEntry> map) {
        _hostEntries = map;
    }

    /**
     * Returns a map or the host routes
     *
     * @return the map of routes
     */
    public Map<String, RoutePolicy> getHostRoutes() {
        return _hostRoutes;
    }

    /**
     * Sets the host routes
     */
    public void setHostRoutes(Map<String, RoutePolicy> routes) {
        _hostRoutes = routes;
    }

    /**
     * Removes a route
     */
    public RoutePolicy removeHostRoutes(RoutePolicy rp) {
        return _hostRoutes.remove(rp.getReferenceName());
    }

    /**
     * Returns true if the specified route is a host route
     */
    public boolean isHostRoute(RoutePolicy rp) {
        return _hostRoutes.containsKey(rp.getReferenceName());
    }

    /**
     * Returns all routes (network and host-based)
     */
    public Map<String, RoutePolicy> getAllRoutes() {
        Map<String, RoutePolicy> allRoutes = new HashMap<>(_hostRoutes.size() + _netRoutes.size());
        allRoutes.putAll(_hostRoutes);
        // Net routes are added last, so on a reference-name clash the net route replaces the host
        // route.
        allRoutes.putAll(_netRoutes);
        return allRoutes;
    }

    /**
     * Checks an ip address for validity
     *
     * @param s the string to check
     * @param req whether or not this IP is required
     * @throws ValidationException throw if an error is detected
     */
    public void validateIP(String s, boolean req) throws ValidationException {
        // A value that StringUtils.isEmpty accepts passes only when req is false; any other value
        // must pass AddressValidator.isValidHost.
        if(StringUtils.isEmpty(s)) {
            if (req) {
                throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("NIP_REQUIRED_IP"));
            }
        } else if (!AddressValidator.isValidHost(s)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("NIP_ILLEGAL_IP_FORMAT", s));
        }
    }

    /**
     * Checks a netmask for validity
     * @param s the string to check
     * @param req whether or not the netmask is required
     * @throws ValidationException if an error is detected
     */
    public void validateNetMask(String s, boolean req) throws ValidationException {
        // Same rule as validateIP, using the netmask check instead.
        if (StringUtils.isEmpty(s)) {
            if (req) {
                throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("NIP_REQUIRED_NETMASK"));
            }
        } else if (!AddressValidator.isValidNetmask(s)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("NIP_ILLEGAL_NETMASK"));
        }
    }

    /**
     * @return the system name
     */
    public String getSystemName() {
        return _systemName;
    }

    /**
     * Set the system name
     */
    public void setSystemName(String systemName) throws ValidationException {
        // Names of up to MAX_SYSTEM_NAME (64) characters are accepted, 65 or more are rejected. A
        // null name throws NullPointerException from length().
        if (systemName.length() > MAX_SYSTEM_NAME) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("NIP_INVALID_SYSTEM_NAME"));
        }
        _systemName = systemName;
    }

    /**
     * Sets whether or not to use strict validation
     */
    public void setStrictValidation(boolean strictValidation) {
        _strictValidation = strictValidation;
    }

    /**
     * Gets whether or not to use strict validation
     */
    public boolean getStrictValidation() {
        return _strictValidation;
    }

    public RpFilter getRpFilter() {
        return _rpFilter;
    }

    public void setRpFilter(RpFilter rpFilter) {
        _rpFilter = rpFilter;
    }

    /**
     * Returns the network policy specified in the NetworkPolicy Node
     */
    public static NetworkInterfacePolicy getNetworkInterfacePolicy() {
        return getNetworkInterfacePolicy(false);
    }

    /**
     * Returns network interface policy
     *
     * @param reload true to reload network interface policy
     */
    public static NetworkInterfacePolicy getNetworkInterfacePolicy(boolean reload) {

        // Three load paths. When virtualized, the stored policy is read and then overwritten with
        // discovered addresses, forced into bypass and cached without saving. On other
        // non-appliance hosts a freshly discovered policy is built and saved on every load that
        // reaches this branch. On an appliance only the stored node is used. If it is missing, any
        // earlier cached instance is kept and returned, and with no cache the result is null.
        NetworkInterfacePolicy nip = null;
        boolean saveNipOnProxySoftware = false;

        try {
            if(_instance == null || reload) {
                PreferencesWrapper root = new PreferencesWrapper(NetworkInterfacePolicy.class);
                nip = new NetworkInterfacePolicy();
                if (LinuxUtils.isVirtualized()) {
                    if (root.nodeExists(NETWORK_INTERFACE_NODE)) {
                        root.childNode(NETWORK_INTERFACE_NODE).getManagedObject(nip);
                    }

                    nip = getSoftwarePortNip(nip);
                    nip.setBypass(true);
                    _instance = nip;
                } else if (!SystemUtil.isAppliance()) {
                    _instance = getSoftwarePortNip(new NetworkInterfacePolicy());
                    saveNipOnProxySoftware = true;
                } else {
                    if (root.nodeExists(NETWORK_INTERFACE_NODE)) {
                        root.childNode(NETWORK_INTERFACE_NODE).getManagedObject(nip);
                        _instance = nip;
                    } else {
                        nip = null;
                    }
                }
            }
        } catch (PreferencesWrapperException | BackingStoreException e) {
            SYSTEM_LOG.error("NIP_FAILED_TO_LOAD_POLICY", e);
        }

        // Appliance callers get a deep copy, so edits never touch the cache until saved. Other
        // callers get the cached object itself, shared by everyone.
        if (_instance != null) {
            if(SystemUtil.isAppliance()) {
                nip = _instance.clone();
            } else {
                nip = _instance;
            }
        }

        // Save after the instance is chosen. saveNIP clears strict validation on the returned
        // object and caches a copy of it, so the returned object and the cache are separate from
        // here on.
        if (saveNipOnProxySoftware) {
            saveNIP(nip);
        }

        return nip;
    }

    /**
     * Returns the management interface
     *
     * @return the management interface
     */
    public int getMgmtInterface() {
        return _mgmtInterface;

    }
    /**
     * Sets the management interface
     *
     * @param i the management interface
     * @throws ValidationException if the input param is not valid
     */
    public void setMgmtInterface(int i) throws ValidationException {
        // Valid values are WAN (0), LAN (1) and MGMT (2).
        if(i < 0 || i > 2) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING
                .getString("NIP_INVALID_MGMT_IFACE",
                    Integer.toString(i)));
        }
        _mgmtInterface = i;
    }

    public static void setNetworkInterfacePolicy(NetworkInterfacePolicy nip) throws NetworkChangeException {
        // Read the old policy before saving, because saveNIP replaces the cached instance.
        // Listeners receive the old policy; the new one is then what getNetworkInterfacePolicy
        // returns. With no prior policy, the audit diff and listeners see an empty default policy.
        NetworkInterfacePolicy previous = getNetworkInterfacePolicy();
        if(previous == null) {
            previous = new NetworkInterfacePolicy();
        }
        saveNIP(nip);
        AUDIT_LOG.info("ABSMGR_MODIFY_OBJECT", new String[] {ManagedObjectUtil.describe(nip), ManagedObjectUtil.compareParameterMaps(previous, nip)});
        notifyListeners(previous);        
    }

    /**
     * Tests to see if the ip address required for management listeners changed
     *
     * @param newNip the new policy
     * @return true if the management interface address has changed
     */
    public static boolean hasIpForMgmtListenersChanged(NetworkInterfacePolicy newNip) {
        // When virtualized, hostnames are used instead of addresses, so an address change is never
        // reported. A null new policy counts as changed.
        if (useDns()) {
            return false;
        }
        NetworkInterfacePolicy oldNip = getNetworkInterfacePolicy();
        return newNip == null || oldNip == null
            || !newNip.getIpForMgmtListeners().equals(oldNip.getIpForMgmtListeners());
    }

    /**
     * Tests to see if the ip address has changed
     * @param nip the new policy
     * @see #hasIpForMgmtListenersChanged(NetworkInterfacePolicy) for address in use by management listeners
     * @return true if the ip has changed
     */
    public static boolean hasIpChanged(NetworkInterfacePolicy nip) {
        return hasIpChanged(nip, getNetworkInterfacePolicy());
    }

    public static boolean hasIpChanged(NetworkInterfacePolicy newNip, NetworkInterfacePolicy oldNip) {
        if (useDns()) {
            return false;
        }
        if (oldNip == null) {
            return true;
        }
        // Outside two-port mode only the WAN address and netmask count; LAN and route interface
        // changes are ignored. When virtualized this always reports no change. No stored policy
        // counts as a change.
        if (newNip.getTopologyMode() != TOPOLOGY_MODE_TWO_PORT) {
            return !newNip.getDeviceIpWan().equals(oldNip.getDeviceIpWan())
                || !newNip.getDeviceNetMaskWan().equals(oldNip.getDeviceNetMaskWan());
        }
        return !newNip.getDeviceIpLan().equals(oldNip.getDeviceIpLan())
            || !newNip.getDeviceNetMaskLan().equals(oldNip.getDeviceNetMaskLan())
            || !newNip.getDeviceIpWan().equals(oldNip.getDeviceIpWan())
            || !newNip.getDeviceNetMaskWan().equals(oldNip.getDeviceNetMaskWan())
            || !newNip.getDeviceRouteInterface().equals(oldNip.getDeviceRouteInterface());
    }

    /**
     * Tests to see if the DNS server addresses have changed
     *
     * @param nip the new policy
     * @return true if the DNS server addresses have changed
     */
    public static boolean hasDNSChanged(NetworkInterfacePolicy nip) {
        NetworkInterfacePolicy oldNip = getNetworkInterfacePolicy();
        return nip == null || oldNip == null
            || !nip.getPrimaryDNS().equals(oldNip.getPrimaryDNS())
            || !nip.getSecondaryDNS().equals(oldNip.getSecondaryDNS()
        );
    }

    /**
     * Returns the NetworkInterfacePolicy node
     *
     * @return the node storing the current network interface policy
     */
    public static PreferencesWrapper getNetworkInterfacePolicyNode() {
        return new PreferencesWrapper(NetworkInterfacePolicy.class).childNode(NETWORK_INTERFACE_NODE);
    }

    /**
     * Adds a network change listener
     *
     * @param listener the listener to add
     */
    public static void addNetworkChangeListener(NetworkChangeListener listener) {
        synchronized(NETWORK_CHANGE_LISTENERS) {
            // A listener already present (by equals) is not added twice, so it is notified once
            // per change.
            if(!NETWORK_CHANGE_LISTENERS.contains(listener)) {
                NETWORK_CHANGE_LISTENERS.add(listener);
            }
        }
    }

    /**
     * Notifies listeners of a network change.
     *
     * @param oldNip the old network interface policy
     */
    public static void notifyListeners(NetworkInterfacePolicy oldNip) throws NetworkChangeException {
        // A null old policy is replaced by an empty default so listeners always receive a policy.
        if(oldNip == null) {
            oldNip = new NetworkInterfacePolicy();
        }
        NetworkChangeException e = null;
        NetworkChangeEvent evt = new NetworkChangeEvent(oldNip);
        List<NetworkChangeListener> listeners;
        synchronized(NETWORK_CHANGE_LISTENERS) {
            // Listeners are called on a snapshot taken under the lock and invoked outside it, so a
            // listener may register another listener without deadlock or concurrent modification.
            // Listeners added during this pass are not notified this time.
            listeners = new ArrayList<>(NETWORK_CHANGE_LISTENERS);
        }

        // Every listener is called even if an earlier one fails. Only the first
        // NetworkChangeException is rethrown after all have run; later ones are dropped.
        for(NetworkChangeListener listener : listeners) {
            try {
                listener.onNetworkChange(evt);
            } catch(NetworkChangeException ne) {
                if(e == null) /** throw back only one error */
                    e = ne;
            }
        }
        if(e != null)
            throw e;
    }

    private static List<String> getInterfaceList() {
        List<String> ifaceList = new ArrayList<>(NUMBER_OF_INTERFACES);
        ifaceList.add(WAN_IP_STRING);
        ifaceList.add(LAN_IP_STRING);
        if(ApplianceDetector.getApplianceModel().hasMgmtInterface()) {
            ifaceList.add(MGMT_IP_STRING);
        }
        return Collections.unmodifiableList(ifaceList);
    }

    private static NetworkInterfacePolicy getSoftwarePortNip(NetworkInterfacePolicy nip) {

        try {
            // Order matters. The management address is set first, and the discovered address is
            // then compared with it, because setDeviceIpWan rejects a WAN address equal to the
            // management address.
            nip.setMgmtIpAddress("0.0.0.0");
            nip.setMgmtNetMask("255.255.255.0");
            nip.setDeviceNetMask("255.255.255.0");
            nip.setTopologyMode(TOPOLOGY_MODE_ONE_PORT);
            nip.setEnabled(true);
            
            String ip = NetworkUtils.getPrimaryIpAddress();

            if (ip != null && !ip.equals(nip.getMgmtIpAddress())) {
                nip.setDeviceIpWan(ip);

                // Only set the system name if none is set yet
                if (StringUtils.isEmpty(nip.getSystemName())) {
                    nip.setSystemName(NetworkUtils.getLocalHostname());
                }
            } else {
                // Fallback when no primary address was found or it equals the management address.
                // The loopback check in setDeviceIpWan only rejects this value on an appliance.
                nip.setDeviceIpWan("127.0.0.2");
            }

            setDnsServers(nip, NetworkUtils.getDnsServers());
        } catch (ValidationException e) {
            e.printStackTrace();
        }

        return nip;
    }

    static void setDnsServers(NetworkInterfacePolicy nip, List<String> nameServers) throws ValidationException {
        // Only the first two name servers are used (PRIMARY = 0, SECONDARY = 1); a third and later
        // entries are ignored. A primary that fails validation throws before the secondary is set.
        // An empty list leaves both DNS fields unchanged.
        for (int i = 0; i < nameServers.size(); i++) {
            switch (i) {
                case PRIMARY:
                    nip.setPrimaryDNS(nameServers.get(i));
                    break;
                case SECONDARY:
                    nip.setSecondaryDNS(nameServers.get(i));
                    break;
            }
        }
    }

    private static void saveNIP(NetworkInterfacePolicy nip) {
        PreferencesWrapper networkInterfaceNode = getNetworkInterfacePolicyNode();

        // stored policies are saved without strict validation
        nip.setStrictValidation(false);
        // Stored policies are saved without strict validation, and the flag is cleared on the
        // caller's object as well. The cache then gets a copy, so later edits by the caller do not
        // reach it until saved again.
        networkInterfaceNode.putManagedObject(nip);
        _instance = nip.clone();
    }

    public String getIpForMgmtListeners() {
        final String ip;
        if (SystemUtil.isAppliance()) {
           // On an appliance the listener address follows the management interface index. Any
           // value other than WAN or LAN falls back to the management address. Non-appliance hosts
           // always use the WAN address.
           switch (getMgmtInterface()) {
               case WAN:
                   ip = getDeviceIpWan();
                   break;
               case LAN:
                   ip = getDeviceIpLan();
                   break;
               case MGMT:
               default:
                   ip = getMgmtIpAddress();
           }
        } else {
            ip = getDeviceIpWan();
        }
        return ip;
    }

    private ValidationException getIpConflictException(String proposedIfaceName,
        String conflictingIface) {
        String s = ResourceBundleWrapper.LOGGING.getString("NIP_IP_CONFLICT", new Object[] {conflictingIface});
        Object[] args = new Object[] {proposedIfaceName, s};
        SYSTEM_LOG.error("NIP_ERROR_SETTING_IP", args);

        return new ValidationException(s);
    }

    /**
     * Ensures that the provided ip address is not a loopback address.
     *
     * @param ip The ip address in String format.
     * @throws ValidationException If the provided ip address is a loopback address.
     */
    private void checkLoopback(String ip) throws ValidationException {
        // Only enforced on an appliance. An address that cannot be resolved is ignored here,
        // because callers validate the format first.
        if (!StringUtils.isEmpty(ip) && SystemUtil.isAppliance()) {
            try {
                if (InetAddress.getByName(ip).isLoopbackAddress()) {
                    throw new ValidationException(ResourceBundleWrapper.LOGGING
                        .getString("NIP_CANT_USE_LOOPBACK", ip));
                }
            } catch (UnknownHostException e) {
                // Ip address will already be validated, no need to check for this.
            }
        }
    }

    /**
     * Check the input address and ensures that it doesn't conflict with an existing address
     *
     * @param newAdd the address to validate that it doesn't conflict
     * @throws ValidationException if there is a conflict with existing device addresses
     */
    public void checkIpConflicts(String newAdd) throws ValidationException {
        // An empty address is accepted without checks. Otherwise it may not be loopback (appliance
        // only) and may not equal the WAN, LAN or management address, compared as exact strings.
        if (!StringUtils.isEmpty(newAdd)) {

            checkLoopback(newAdd);

            if(newAdd.equals(_deviceIpWan)) {
                throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("NIP_SAME_DEVICE_WAN"));
            }
            if(newAdd.equals(_deviceIpLan)) {
                throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("NIP_SAME_DEVICE_LAN"));
            }
            if(newAdd.equals(_ipAddress)) {
                throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("NIP_SAME_MGMT"));
            }
        }
    }

    public void checkMgmtIpConflict(String mgmtIp) throws ValidationException {
        if (!StringUtils.isEmpty(mgmtIp)) {
            if (mgmtIp.equals(_ipAddress)) {
                throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("NIP_SAME_MGMT"));
            }
        }
    }

    @Override
    protected void validateName(String name) {
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        Map<String, String> m = super.getDisplayParameterMap();
        addIpAndNetmask(m, getMgmtIpAddress(), getMgmtNetMask(),
            "NIP_IP_ADDRESS", "NIP_NETMASK");
        m.put(ResourceBundleWrapper.LOGGING.getString("NIP_MGT_INTERFACE"),
            ResourceBundleWrapper.LOGGING.getString("NIP_MGT_INTERFACE_CHOICE", getMgmtInterface()));
        m.put(ResourceBundleWrapper.LOGGING.getString("NIP_SYSTEM_NAME"), getSystemName());

        addIpAndNetmask(m,getDeviceIpWan(), getDeviceNetMaskWan(),
            "NIP_IP_ADDRESS_WAN", "NIP_NETMASK_WAN");
        addIpAndNetmask(m, getDeviceIpLan(), getDeviceNetMaskLan(),
            "NIP_IP_ADDRESS_LAN", "NIP_NETMASK_LAN");
        m.put(ResourceBundleWrapper.LOGGING.getString("NIP_TWO_IP_INLINE_RTE"), getDeviceRouteInterface());
        m.put(ResourceBundleWrapper.LOGGING.getString("NIP_DEFAULT_GATEWAY"), getDefaultGateway());
        m.put(ResourceBundleWrapper.LOGGING.getString("NIP_DEFAULT_GATEWAY_IFACE"),
            RoutePolicy.ifaceToString(getDefaultGatewayInterface()));
        m.put(ResourceBundleWrapper.LOGGING.getString("NIP_FILTER"), LogUtils.enabledText(getMgmtDevFilter()));
        // IPv6 and reverse-path filter settings are only listed from OS version 4.0 on.
        if (SystemUtil.getOsVersionNumber() >= 4.0) {
            m.put(ResourceBundleWrapper.LOGGING.getString("NIP_IPV6_ENABLED"), LogUtils.enabledText(isIpv6Enabled()));
            m.put(ResourceBundleWrapper.LOGGING.getString("NIP_RP_FILTER"),
                ResourceBundleWrapper.LOGGING.getString(_rpFilter.getMessageKey()));
        }

        m.put(ResourceBundleWrapper.LOGGING.getString("NIP_PRIMARY_DNS"), getPrimaryDNS());
        m.put(ResourceBundleWrapper.LOGGING.getString("NIP_SECONDARY_DNS"), getSecondaryDNS());
        m.put(ResourceBundleWrapper.LOGGING.getString("NIP_TOPOLOGY_MODE"),
            ResourceBundleWrapper.LOGGING.getString("NIP_TOPOLOGY_MODE_CHOICE", getTopologyMode()));

        m.put(ResourceBundleWrapper.LOGGING.getString("NIP_WAN_PHY"), getWanPhyPolicy().toString());
        m.put(ResourceBundleWrapper.LOGGING.getString("NIP_LAN_PHY"), getLanPhyPolicy().toString());
        m.put(ResourceBundleWrapper.LOGGING.getString("NIP_MGT_PHY"), getMgtPhyPolicy().toString());

        m.put(ResourceBundleWrapper.LOGGING.getString("NIP_STATIC_HOSTS"), "");
        Collection<HostEntry> hostEntries = getHostEntries().values();
        int i = 0;
        // Entries are keyed by localized label, so each host and route gets a running number to
        // keep its key distinct. The numbering follows HashMap iteration order and may change
        // between calls.
        for(HostEntry he : hostEntries) {
            m.put((i + 1) + ". " + ResourceBundleWrapper.LOGGING.getString("NIP_HOST"),
                he.getHostname() + " - " + he.getIpAddress());
            i++;
        }

        m.put(ResourceBundleWrapper.LOGGING.getString("NIP_ROUTES"), "");

        Collection<RoutePolicy> routes = getAllRoutes().values();
        i = 0;
        for (RoutePolicy route: routes) {
            m.put((i + 1)  + ". " + ResourceBundleWrapper.LOGGING.getString("NIP_ROUTE"), route.toString(false));
            i++;
        }
        return m;
    }

    @XmlTransient
    @Override
    public String getReferenceName() {
        return STORABLE_NAME;
    }

    @XmlTransient
    @Override
    public String getDisplayName() {
        return ResourceBundleWrapper.LOGGING.getString("NIP_DISPLAY_NAME");
    }

    @Override
    public NetworkInterfacePolicy clone() {
        // Replaces the maps and PHY policies copied by super.clone with fresh maps of cloned
        // values. Without this the cached instance and every copy handed out would share the same
        // route, host entry and PHY objects.
        NetworkInterfacePolicy nip = (NetworkInterfacePolicy) super.clone();
        nip._netRoutes = new HashMap<>(_netRoutes);
        for (Map.Entry<String, RoutePolicy> entry : _netRoutes.entrySet()) {
            RoutePolicy rp = entry.getValue();
            nip._netRoutes.put(entry.getKey(), rp.clone());
        }

        nip._hostRoutes = new HashMap<>(_hostRoutes);
        for (Map.Entry<String, RoutePolicy> entry : _hostRoutes.entrySet()) {
            RoutePolicy rp = entry.getValue();
            nip._hostRoutes.put(entry.getKey(), rp.clone());
        }

        nip._hostEntries = new HashMap<>(_hostEntries);
        for (Map.Entry<String, HostEntry> entry : _hostEntries.entrySet()) {
            HostEntry he = entry.getValue();
            nip._hostEntries.put(entry.getKey(), he.clone());
        }

        nip._wanPhyPolicy = _wanPhyPolicy.clone();
        nip._lanPhyPolicy = _lanPhyPolicy.clone();
        nip._mgtPhyPolicy = _mgtPhyPolicy.clone();

        return nip;
    }

    @Override
    public boolean isSystemPolicy() {
        return true;
    }

    @Override
    public String[] getLinkParams() {
        return null;
    }

    private void addIpAndNetmask(Map<String, String> m, String ip, String netmask, String ipLabel, String netmaskLabel) {

        // An IPv6 address is shown with its prefix in the address entry and no netmask entry. If
        // the netmask cannot be turned into a prefix, address and netmask are shown separately.
        if (AddressValidator.isIpv6(ip)) {
            try {
                String prefix = AddressValidator.toNetmaskPrefix(netmask);
                m.put(ResourceBundleWrapper.LOGGING.getString(ipLabel), ip + prefix);
            } catch (UnknownHostException e) {
                m.put(ResourceBundleWrapper.LOGGING.getString(ipLabel), ip);
                m.put(ResourceBundleWrapper.LOGGING.getString(netmaskLabel), netmask);
            }
        } else {
            m.put(ResourceBundleWrapper.LOGGING.getString(ipLabel), ip);

            // Show a CIDR prefix length netmask in dotted quad form
            netmask = AddressValidator.isPrefixLength(netmask) ? AddressValidator.prefixToNetmask(netmask) : netmask;
            m.put(ResourceBundleWrapper.LOGGING.getString(netmaskLabel), netmask);
        }
    }

    /**
     * Cached policy shared by the static accessors. It is filled on load and replaced by a copy on
     * every save.
     */
    private static NetworkInterfacePolicy _instance;

    // returns the phy policy according to the politically correct, statically set variables
    public static PhyPolicy getPhyPolicy(int phyMode) {
        PhyPolicy pp = new PhyPolicy();
        // An unknown mode returns a default PhyPolicy with nothing set.
        switch (phyMode) {
            case PHY_AUTO_NEGO:
                pp.setAutoNegotiate(true);
                break;
            case PHY_100_FULL:
                pp.setAutoNegotiate(false);
                pp.setSpeed(Speed.HUNDRED);
                pp.setDuplex(Duplex.FULL);
                break;
        }
        return pp;
    }

    /**
     * Determines if hostnames should be preferred over IP addresses for network configuration.  This is
     * required when the Appliance is running in a virtual environment.
     *
     * Note: by default, we prefer IP addresses to hostnames.
     *
     * @return true if we should prefer hostnames over IP addresses; else false
     */
    public static final boolean useDns() {
        // Virtualized hosts prefer hostnames, and the address-change checks above then report no
        // change.
        return LinuxUtils.isVirtualized();
    }
}
