package com.ralreza.system;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.ServerNotInitializedException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.events.NetworkChangeException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.RoutePolicy;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.network.InterfaceConfigurator;
import com.ralreza.server.network.FilteringRule;
import com.ralreza.server.network.FirewallManager;
import com.ralreza.server.network.RouteCommands;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.snmp.Route;
import com.ralreza.server.snmp.NetworkInterface;
import com.ralreza.server.snmp.SNMPManager;
import com.ralreza.server.ssh.SshAdminServer;
import com.ralreza.util.Stage;
import com.ralreza.util.FastProperties;
import com.ralreza.util.HexCodec;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.Network;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.SmartDisk;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.AddressValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * ApplianceManager is the class responsible for setting up the network 
 * configuration settings of the appliance.
 */
@ManagedOperation(enabled=false)
public final class ApplianceManager extends ManagerBase
{
    // Static Fields -----------------------------------------------------------

    /**
     * Bypass network mode.
     */
    public static final int BYPASS_MODE = 0;

    /**
     * One port network mode.
     */
    public static final int ONE_PORT_MODE = 1;

    /**
     * Two port inline network mode.
     */
    public static final int TWO_PORT_INLINE_MODE = 3;

    /**
     * Delay before restarting the SSH listener after an IPv6 management
     * address change.
     */
    private static final long INTERFACE_SETTLE_DELAY_MILLIS =
            TimeUnit.SECONDS.toMillis(2);

    /**
     * Directory for integrity files.
     */
    private static final String INTEGRITY_DIR = "/forum/integrity/";

    /**
     * Property file needed for integrity checking.
     */
    private static final String BUILD_INTEGRITY_FILE =
        INTEGRITY_DIR + "build_integrity.properties";

    /**
     * Manager timeout used with an HSM on VMware.
     */
    private static final long HOST_CHECK_INTERVAL_MILLIS =
        TimeUnit.MINUTES.toMillis(2);

    /**
     * The daemon flag keeps this timer thread from holding the JVM open. All scheduled tasks share
     * this one thread.
     */
    private static final Timer scheduler = new Timer("Appliance Manager", true);
    
    /**
     * The singleton instance of the <code>ApplianceManager</code> class.
     */
    private static ApplianceManager INSTANCE = null;

    /**
     * Current network operating mode.
     */
    private static int currentMode = BYPASS_MODE;

    /**
     * Map of interface IP address to the number of services using it.
     */
    private static final Map<String,Integer> listenerIpRefCounts =
            new Hashtable<String,Integer>();
    
    
    /**
     * Flag indicating if ApplianceManager has been started.
     */
    private static boolean started = false;
    
    private static String wanAddress;
    
    private static String lanAddress;
    
    private static String mgmtAddress;

    /**
     * Indicates if the integrity has been verified.
     */
    private static boolean integrityVerified;
    
    
    // Instance Fields ---------------------------------------------------------
    
    private final ApplianceModel applianceModel;


    // Constructors ------------------------------------------------------------

    /**
     * Creates an ApplianceManager instance. The constructor is declared private 
     * since this class is a singleton. 
     */
    private ApplianceManager()
    {
        // The stage level is 4 on appliances and 3 otherwise. The timeout grows to two minutes
        // when an HSM is present on VMware.
        super("PSC_APPLIANCE_MANAGER_NAME",
            SystemUtil.isAppliance() ? 4 : 3,
            HardwareDetector.isHsmPresent() && LinuxUtils.isVMware() ?
                HOST_CHECK_INTERVAL_MILLIS : defaultTimeoutMillis);
        applianceModel = ApplianceDetector.getApplianceModel();
        
        // Only appliances register the listener. Elsewhere the constructor throws, INSTANCE stays
        // null and each getInstance call tries again.
        if(SystemUtil.isAppliance())
            NetworkInterfacePolicy.addNetworkChangeListener((e) -> {
                try {
                    // Policy changes are applied only from level 4 on. Earlier, advance starts the
                    // network from the stored policy.
                    if(XmlServer.getInstance().getLevel() >= 4)
                        try {
                            // Reapply the NIP in case of a change
                            getInstance().applyNetworkPolicy(
                                (NetworkInterfacePolicy)e.getSource());
                        } catch(Exception ex) {
                            systemLog.error("AM_FAILED_TO_SET_NIP", ex);
                            // This is rethrown so the change notifier sees the failure. A server
                            // that is not initialized is only logged.
                            throw new NetworkChangeException(ex.getMessage());            
                        }
                } catch(ServerNotInitializedException ex) {
                    systemLog.error("AM_FAILED_TO_SET_NIP", ex);
                }
                
            });
        else
            throw new RuntimeException(ResourceBundleWrapper.LOGGING.getString("AM_NOT_STARTED"));
    }
    

    // Class Methods -----------------------------------------------------------

    @ManagedOperation
    public static synchronized ApplianceManager getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new ApplianceManager();
            // This runs after construction because it reads applianceModel.
            INSTANCE.loadInterfaceAddresses();
        }
        return INSTANCE;
    }


    // Public Methods ----------------------------------------------------------

    @ManagedOperation
    public void addServerPolicy(final AbstractTcpListenerPolicy policy,
        final NetworkInterfacePolicy nip) throws IOException {

        // The alias is added only when no interface already holds the address, or when the
        // address is an alias already counted here. Addresses held otherwise are never counted,
        // and their later removal is ignored because they have no count.
        final Integer count = listenerIpRefCounts.get(
            policy.getNormalizedListenerIp());
        if ((count != null && count > 0) ||
            isAddressUnassigned(NetworkInterface.loadInterfaces(),
            policy.getNormalizedListenerIp()))
            updateServerPolicy(policy, nip, false);
    }


    /**
     * Checks if the IP address is assigned to an interface.
     * @param interfaces interfaces to check
     * @param address IP address in string format
     * @return <code>true</code> if the IP address is NOT assigned to an
     *         interface
     */
    static boolean isAddressUnassigned(
        final List<NetworkInterface> interfaces, final String address) {

        // A literal IP needs no lookup; a host name may trigger DNS resolution. An unparseable
        // address returns false, so no alias is added for it. Textually different forms of the
        // same IPv6 address, such as ::1 and 0:0:0:0:0:0:0:1, compare equal here.
        try {
            // Convert to InetAddress to get common format for all IPv6 addresses
            InetAddress inetAddress = InetAddress.getByName(address);
            return interfaces.stream()
                .flatMap((i) -> i.getAddresses().stream())
                .noneMatch((a) -> Objects.equals(inetAddress,
                    a.getInetAddress()));
        } catch(UnknownHostException e) { }
        return false; // Not a valid IP address
    }


    /**
     * Adds or removes an interface alias for a TCP listener, keeping a
     * reference count per listener IP address.
     * @param policy listener policy
     * @param interfaze interface name
     * @param negate <code>true</code> to remove a reference, <code>false</code>
     *        to add one
     * @throws IOException if an I/O error occurs
     */
    private void adjustListenerIp(final AbstractTcpListenerPolicy policy,
            final String interfaze, final boolean negate) throws IOException {
        final String ip = policy.getNormalizedListenerIp();
        final Integer value = listenerIpRefCounts.get(ip);
        final Integer newValue;
        if (value == null) {
            if (negate) {
                // We are deleting an IP address that wasn't added before, ignore
                newValue = 0;
            } else {
                // IP address not used - add the alias
                newValue = 1;
                InterfaceConfigurator.addAlias(interfaze, ip);
            }
        } else {
            final int frozenValue = value;
            int newValueTmp = frozenValue;

            if (negate) {
                // We removing an IP address

                newValueTmp--;

                if (newValueTmp == 0) {
                    // IP address no longer used - remove the alias
                    InterfaceConfigurator.removeAlias(interfaze, ip);
                }

                if (newValueTmp < 0) {
                    // This should never happen, negative value can
                    // occur e.g. if services are registered and
                    // overall configuration is imported
                    newValueTmp = 0;
                }
            } else {
                // We are adding an IP address

                newValueTmp++;

                if (newValueTmp == 1) {
                    // IP address was not used - add the alias
                    InterfaceConfigurator.addAlias(interfaze, ip);
                }
            }

            newValue = newValueTmp;
        }

        // The count is stored only after the alias command succeeds. An IOException from addAlias
        // or removeAlias leaves the previous count in place. A zero count is kept in the map
        // rather than removed.
        listenerIpRefCounts.put(ip, newValue);
    }

    /**
     * Adds an interface alias for a TCP listener.
     * @param policy listener policy
     * @param interfaze interface name
     * @throws IOException if an I/O error occurs
     */
    private void addListenerIp(final AbstractTcpListenerPolicy policy,
        final String interfaze) throws IOException {
        adjustListenerIp(policy, interfaze, false);
    }

    private void removeListenerIp(final AbstractTcpListenerPolicy policy,
            final String interfaze) throws IOException {
        adjustListenerIp(policy, interfaze, true);
    }
    
    @ManagedOperation
    public void deleteServerPolicy(final AbstractTcpListenerPolicy policy,
        final NetworkInterfacePolicy nip) throws IOException {
    	updateServerPolicy(policy, nip, true);
    }

    private void updateServerPolicy(final AbstractTcpListenerPolicy policy,
            final NetworkInterfacePolicy nip, final boolean remove)
            throws IOException {
        String interfaze = getListenerInterface(nip, policy);
        // Bypass makes no alias changes. Topologies other than 1 and 2 are only logged.
        if (!nip.getBypass()) {
            switch(nip.getTopologyMode()) {
            case 1:
            case 2:
                applyListenerIp(policy, remove, interfaze);
                break;
            default:
                systemLog.warning("AM_INVALID_MODE", nip.getTopologyMode());
            }
        }
    }

    private void applyListenerIp(final AbstractTcpListenerPolicy policy,
            final boolean remove, String interfaze) throws IOException {
        try {
            // If the listener may not be enabled, neither adding nor removing changes its count.
            policy.checkEnableAllowed();
            if(remove)
                removeListenerIp(policy, interfaze);
            else
                addListenerIp(policy, interfaze);
        } catch(ValidationException ex) {
            // Not enabled
        }
    }

    /**
     * Applies the network policy to the appliance. This method must be called
     * when the appliance has been connected to node and its id has been
     * obtained.
     * @param nip this network interface policy.
     */
    private void applyNetworkPolicy(NetworkInterfacePolicy nip)
            throws IOException, ManagerException, InterruptedException {
        ensureIntegrityVerified();

        // The stored policy read here is the one being applied, and nip is only the baseline it is
        // compared against. The helpers below take their arguments in that order: stored first as
        // the target, nip second as the previous state. updateRoutes is the exception, taking nip
        // first.
        final NetworkInterfacePolicy oldNetworkInterfacePolicy =
            NetworkInterfacePolicy.getNetworkInterfacePolicy();
        
        // A disabled policy only takes the management interface down; WAN and LAN are left as they
        // are.
        if (oldNetworkInterfacePolicy.getEnabled()) {
            if (!started) {
                startNetwork(oldNetworkInterfacePolicy);
            } else if (!oldNetworkInterfacePolicy.equals(nip)) {
                // This is computed before applyChangedPolicy runs, because configureInterfaces
                // changes currentMode and would alter the answer if it were asked again
                // afterwards.
                boolean rebindAll = needsReconfiguration(
                    oldNetworkInterfacePolicy, nip);

                // If the network has already been started, we have to
                // determine if we have to configure the network or just apply
                // routes, etc
                configureMgmtInterface(oldNetworkInterfacePolicy, nip);

                updateDnsAndListeners(oldNetworkInterfacePolicy, nip);

                // If the new policy fails, the fallback runs and the IOException is still thrown,
                // so the caller sees a failure even when the fallback succeeded.
                try {
                    applyChangedPolicy(oldNetworkInterfacePolicy, nip);
                } catch (Exception ex) {
                    systemLog.error("AM_RECOVER", ex);
                    applyPolicyWithFallback(oldNetworkInterfacePolicy, nip);
                    throw new IOException(ResourceBundleWrapper.LOGGING.getString(
                        "AM_COULD_NOT_CHANGE_TOPOLOGY"));
                }

                // If the configuration was already done, we do not need to 
                // apply rules (the configure method applies rules to)
                if (!rebindAll) {
                    if (hasNetworkSettingsChanged(oldNetworkInterfacePolicy, nip)) {
                        RouteCommands.deleteRoutesOf(nip);
                        applyDefaultGateway(oldNetworkInterfacePolicy);
                        applyRoutes(oldNetworkInterfacePolicy);
                    }
                    applyManagementFilter(oldNetworkInterfacePolicy);
                    applyReversePathFilter(oldNetworkInterfacePolicy);
                    // These automatically handle blocking old routes in the
                    // case of a topology change.
                    updateRoutes(nip, oldNetworkInterfacePolicy); 
                }

                CommunicationManager cm = CommunicationManager.getInstance();
                // Listeners are restarted only after a full rebind, and only once communication is
                // finished.
                if(rebindAll && cm.isFinished())
                    cm.restartListeners();
                        
                if(systemLog.isInfoEnabled())
                    systemLog.info("AM_NIP_SET");
            }
        } else {
            if(applianceModel.hasMgmtInterface()) {
                String mgmtInterface = applianceModel.getMgmt();
                bringInterfaceDown(mgmtInterface);
            }
        }
    }

    private void updateRoutes(NetworkInterfacePolicy newNip,
        final NetworkInterfacePolicy oldNip) throws IOException {
        // Both route kinds are attempted even if the first fails; only the first IOException is
        // rethrown.
        IOException ioEx = null;
        // Update default routes
        Map<String, RoutePolicy> oldNetRoutes = oldNip.getNetRoutes();
        Map<String, RoutePolicy> newNetRoutes = newNip.getNetRoutes();
        if (!oldNetRoutes.equals(newNetRoutes)) {
            try {
                // syncRoutes removes the shared entries from the second collection it receives,
                // here the values of newNip's net routes.
                syncRoutes(oldNetRoutes.values(), newNetRoutes.values(),
                    oldNip.getTopologyMode());
            } catch(IOException ex) {
                ioEx = ex;
            }    
        }

        // Update route for this host only
        Map<String, RoutePolicy> oldHostRoutes = oldNip.getHostRoutes();
        Map<String, RoutePolicy> newHostRoutes = newNip.getHostRoutes();

        if (!oldHostRoutes.equals(newHostRoutes)) {
            try {
                syncRoutes(oldHostRoutes.values(), newHostRoutes.values(),
                    oldNip.getTopologyMode());
            } catch(IOException ex) {
                if(ioEx == null)
                    ioEx = ex;
            }
        }
        if(ioEx != null)
            throw ioEx;
    }

    private void updateDnsAndListeners(final NetworkInterfacePolicy newNip,
        final NetworkInterfacePolicy oldNip)
            throws IOException, InterruptedException {
        boolean changed;
        // changed is always assigned, because it is the left operand of the ||.
        if((changed = NetworkInterfacePolicy.hasIpForMgmtListenersChanged(oldNip))
            || !newNip.getHostEntries().equals(oldNip.getHostEntries())) {
            LinuxUtils.configureHosts(newNip.getIpForMgmtListeners(),
                newNip.getHostEntries());
            FipsManager fipsManager = FipsManager.getInstance();
            // The two-second wait gives a new IPv6 management address time to settle before SSH
            // rebinds. The SSH listener is not restarted in FIPS mode.
            if(changed && !fipsManager.isFipsMode()) {
                // Let a new IPv6 management address settle first
                if(AddressValidator.isIpv6(newNip.getMgmtIpAddress()))
                    Thread.sleep(INTERFACE_SETTLE_DELAY_MILLIS);

                SshAdminServer sshServer = SshAdminServer.getInstance();
                if(sshServer.isRunning())
                    sshServer.restartSshListener();
            }
        }
        // SNMP is reset whenever the management listener IP changed, even if the hosts file was
        // unchanged.
        if(changed)
            SNMPManager.getInstance().onReset2();
        // DNS servers are written only when useDns is false and at least one server differs.
        if(!NetworkInterfacePolicy.useDns() &&
                (!newNip.getPrimaryDNS().equals(oldNip.getPrimaryDNS()) ||
                !newNip.getSecondaryDNS().equals(oldNip.getSecondaryDNS())))
            LinuxUtils.configureDns(newNip.getPrimaryDNS(),
                newNip.getSecondaryDNS());

        // NTP is restarted on every call.
        LinuxUtils.restartNtpAfterConfig();

        LinuxUtils.setIpv6Disabled(newNip.isIpv6Enabled());
    }

    private void applyManagementFilter(final NetworkInterfacePolicy nip)
            throws ManagerException {
        // The LAN interface is passed only in two-port mode.
        String lan = nip.getTopologyMode() == 2 ?
            applianceModel.getLan() : "";
        if(nip.getMgmtDevFilter() && applianceModel.hasMgmtInterface())
            NetworkUtils.applyManagementBlockRules(
                applianceModel.getMgmt(), nip.getMgmtIpAddress(),
                applianceModel.getWan(), nip.getDeviceIpWan(),
                lan, nip.getDeviceIpLan());
        else {
            FirewallManager firewallManager = FirewallManager.getInstance();
            for(String ruleName : new String[] {
                    "BlockMgmtFromWan",
                    "BlockMgmtFromLan",
                    "BlockLanFromMgmt",
                    "BlockWanFromMgmt"}) {
                FilteringRule rule = firewallManager.getFilteringRule(ruleName);
                // Only enabled rules are modified, so rules that are already disabled cause no
                // firewall change.
                if(rule.isEnabled()) {
                    rule.setEnabled(false);
                    firewallManager.modifyFilteringRule(rule);
                }
            }
        }
    }

    private void configureMgmtInterface(final NetworkInterfacePolicy nip,
        final NetworkInterfacePolicy oldNip) throws IOException {
        String mgmtInterface = applianceModel.getMgmt();
        // With no management interface nothing is changed; getMgmt is read before this check.
        if (!applianceModel.hasMgmtInterface())
            return;
        // 2: management interface enabled
        if (nip.getMgmtInterface() == 2) {
            String mgmt = interfaceLabel(mgmtInterface);
            String ip = nip.getMgmtIpAddress();
            // ensure it's not used on deviceIpWAN
            if (ip.equals(nip.getDeviceIpWan()))
                throw new IOException(ResourceBundleWrapper.LOGGING.getString(
                   "AM_MANAGEMENT_ADDRESS_DEVICE_CONFLICT"));
            String state = InterfaceConfigurator.getDeviceState(mgmtInterface);
            String oldIp = oldNip.getMgmtIpAddress();
            // The interface is reconfigured only if it is down or its IP or mask changed. From
            // initializeInterfaces it has just been brought down, so it is always configured.
            if ("down".equals(state) || !ip.equals(oldIp) ||
                    !nip.getMgmtNetMask().equals(oldNip.getMgmtNetMask())){
                if(systemLog.isInfoEnabled())
                    systemLog.info("AM_BRINGING_INTERFACE_UP", mgmt);
                // Remove the old IPv6 address before reassigning
                if(AddressValidator.isIpv6(oldIp)) {
                    InterfaceConfigurator.removeAlias(mgmtInterface, oldIp);
                    removeAddressIfPresent(mgmtInterface, oldIp);
                }
                configureInterface(mgmtInterface, ip, nip.getMgmtNetMask());
                if(systemLog.isInfoEnabled())
                    systemLog.info("AM_CONFIGURING_INTERFACE", mgmt);
            }
        } else {
            bringInterfaceDown(mgmtInterface);
        }
    }

    private void removeAddressIfPresent(final String interfaze,
        final String address) throws IOException {
        // The address is removed only if listed, so an absent address causes no removal call.
        if (InterfaceConfigurator.listInetAddresses(interfaze, true)
                .contains(address))
            InterfaceConfigurator.removeIpv6Alias(interfaze, address);
    }
    
    /**
     * Applies the default gateway of the policy.
     * @param nip network interface policy
     * @throws IOException if the default gateway cannot be set
     */
    private void applyDefaultGateway(final NetworkInterfacePolicy nip)
            throws IOException {
        // Remember the current default route to restore it on failure
        Route oldDefaultRoute = RouteCommands.findSnmpDefaultEntry();
        String gateway = nip.getDefaultGateway();
        int ifaceIndex = nip.getDefaultGatewayInterface();
        if (!"".equals(gateway)) {
            try {
                RouteCommands.deleteSnmpDefaultGateway();
                RouteCommands.addDefaultGateway(gateway, ifaceIndex);
            } catch (IOException ex) {
                // Restore old route.
                if (oldDefaultRoute != null) {
                    gateway = oldDefaultRoute.getGateway();
                    if (!"0.0.0.0".equals(gateway))
                        RouteCommands.addDefaultGateway(gateway, ifaceIndex);
                }
                throw ex;
            }
        } else
            RouteCommands.deleteSnmpDefaultGateway();
    }

    private void addRoute(RoutePolicy policy, int interfaceIndex)
            throws IOException {
        switch (policy.getType()) {
        case 0:
            RouteCommands.addNetRoutePolicy(policy, interfaceIndex);
            break;
        case 1:
            RouteCommands.addHostRoutePolicy(policy, interfaceIndex);
            break;
        default:
            // IllegalArgumentException is unchecked, so it escapes the IOException collectors in
            // addRoutes and syncRoutes and stops their loops.
            throw new IllegalArgumentException("Wrong route type: " + policy.getType());
        }
    }

    private void deleteRoute(RoutePolicy policy, int interfaceIndex)
            throws IOException {
        switch (policy.getType()) {
        case 0:
            RouteCommands.deleteNetRoutePolicy(policy, interfaceIndex);
            break;
        case 1:
            RouteCommands.deleteHostRoutePolicy(policy, interfaceIndex);
            break;
        default:
            throw new IllegalArgumentException("Wrong route type: " + policy.getType());
        }
    }

    private void addRoutes(final Map<String, RoutePolicy> netRoutes,
            int interfaceIndex) throws IOException {
        // Add all routes, rethrowing the first failure at the end
        IOException ioEx = null;
        // Every route is attempted; only the first failure is rethrown.
        for (RoutePolicy policy : netRoutes.values()) {
            try {
                addRoute(policy, interfaceIndex);
            } catch (IOException ex) {
                systemLog.info("AM_FAILURE_ADDING_ROUTE",
                    new Object[] {policy.getType(), policy.getDestination()});

                if (ioEx == null)
                    ioEx = ex;
            }
        }

        if (ioEx != null)
            throw ioEx;
    }
    
    private void initializeInterfaces(final NetworkInterfacePolicy nip)
        throws IOException, InterruptedException {
        // If the policy is not enabled, avoid any modifications
        if (nip.getEnabled()) {
            // We need to initialize interface state before applying policy.
            if(applianceModel.hasMgmtInterface()) {
                String mgmtInterface = applianceModel.getMgmt();
                bringInterfaceDown(mgmtInterface);
                if(systemLog.isInfoEnabled())
                    systemLog.info("AM_INIT_INTERFACE");
                // A new default policy serves as the baseline, so settings are applied as changes
                // from defaults rather than from earlier state.
                configureMgmtInterface(nip, new NetworkInterfacePolicy());
            }
            updateDnsAndListeners(nip, new NetworkInterfacePolicy());
        }
    }
    /**
     * Errors are logged, not thrown. Host routes go before net routes, and the topology mode is
     * used as the interface index.
     */
    private void applyRoutes(final NetworkInterfacePolicy nip) {
    	if(systemLog.isInfoEnabled())
        	systemLog.info("AM_INIT_NETWORK");
		if (nip != null)
        {
			int interfaceIndex = nip.getTopologyMode();
			
			try {
				addRoutes(nip.getHostRoutes(), interfaceIndex);
            } catch (IOException ex) {
                systemLog.error("AM_ERROR_SETTING_HOST_ROUTE", ex);
            }
            
			try {
				addRoutes(nip.getNetRoutes(), interfaceIndex);
            } catch (IOException ex) {
                systemLog.error("AM_ERROR_SETTING_NET_ROUTE", ex);
            }
        }
    }

    /**
     * Initializes the network interfaces.
     * @throws IOException 
     * @throws ManagerException 
     */
    private void configureInterfaces(final NetworkInterfacePolicy nip)
        throws IOException, ManagerException {
        // When useDns is true only the routes are applied. Interfaces are not reconfigured and
        // currentMode is not changed.
        if (NetworkInterfacePolicy.useDns())
            applyRoutes(nip);
        else{
        bringAllInterfacesDown();
        
        // Initialize the information of current mode and current interface
        String interfaze = applianceModel.getWan();
        String ip = nip.getDeviceIpWan();
        String interfaceName = interfaceLabel(interfaze);
        
        if(systemLog.isFinerEnabled())
            systemLog.info("AM_BRINGING_INTERFACE_UP", interfaceName);
        
        final int topologyMode = nip.getTopologyMode();
        if(topologyMode != 2)
            configureInterface(interfaze, ip, nip.getDeviceNetMaskWan());
        else {
            // We enter in this case if we need to initialize two port mode.
            configureInterface(applianceModel.getLan(), nip.getDeviceIpLan(),
                nip.getDeviceNetMaskLan());
            
            configureInterface(applianceModel.getWan(), nip.getDeviceIpWan(),
                nip.getDeviceNetMaskWan());

            // When WAN and LAN share a subnet, assigning both addresses creates a connected route
            // on each interface. One route is deleted so the subnet is reached through the
            // interface named by getDeviceRouteInterface. "WAN" keeps the WAN route and any other
            // value keeps the LAN route.
            if (nip.isWanLanOnSameNet()) {
                if ("WAN".equals(nip.getDeviceRouteInterface())) {
                    // Delete network route created for LAN interface.
                    String deviceIpLan = nip.getDeviceIpLan();
                    String deviceNetMaskLan = nip.getDeviceNetMaskLan();
                    RouteCommands.deleteNetRoute(
                        AddressValidator.getNetworkAddress(deviceIpLan,
                            deviceNetMaskLan), 
                        deviceNetMaskLan,
                        null, applianceModel.getLan());
                }
                else
                    // Delete network route created for WAN interface.
                    RouteCommands.deleteNetRoute(
                        AddressValidator.getNetworkAddress(nip.getDeviceIpWan(),
                            nip.getDeviceNetMaskWan()),
                        nip.getDeviceNetMaskWan(), null,
                        applianceModel.getWan());
            }
        }
        
        // Bypass only records the mode. Physical policies, filters, routes and the default gateway
        // are skipped, although the interfaces above were already configured.
        if (nip.getBypass())
        {
            currentMode = BYPASS_MODE;
            if(systemLog.isInfoEnabled())
                systemLog.info("AM_BYPASS_MODE");
        }
        
        else {
            // Any topology other than ONE_PORT_MODE is treated as two-port inline here.
            if (topologyMode == ONE_PORT_MODE)
            {
                currentMode = ONE_PORT_MODE;
                if(systemLog.isInfoEnabled())
                    systemLog.info("AM_ONE_PORT_MODE");
            } else
            {
                currentMode = TWO_PORT_INLINE_MODE;
                if(systemLog.isInfoEnabled())
                    systemLog.info("AM_TWO_PORT_INLINE_MODE");
            }
            
            InterfaceConfigurator.configurePhysicalPolicies(
                nip.getWanPhyPolicy(), nip.getLanPhyPolicy(),
                nip.getMgtPhyPolicy());
            
            applyManagementFilter(nip);
            applyReversePathFilter(nip);
            applyRoutes(nip);
            
            // A failing default gateway does not stop the configuration
            try {
                // A failing gateway is ignored here; applyDefaultGateway has already tried to
                // restore the previous route.
                applyDefaultGateway(nip);
            } catch(final IOException ignore) { }
        }
    }
    }

    private void applyReversePathFilter(final NetworkInterfacePolicy nip)
        throws IOException {
        NetworkUtils.setReversePathFilter(nip.getRpFilter());
    }

    private void configureInterface(String interfaze, String ip,
        String netMask) {
        try {
            InterfaceConfigurator.setDeviceState(interfaze, "up");
            
            // An existing copy of the IPv6 address is removed first so the address is assigned
            // only once. Failures are only warned, so configuration continues with the next
            // interface.
            if (AddressValidator.isIpv6(ip))
                removeAddressIfPresent(interfaze, ip);
            InterfaceConfigurator.configureDevice(interfaze, ip, netMask);
        } catch (IOException e) {
            systemLog.warning("AM_ERROR_SET_INTERFACE",
                    interfaceLabel(interfaze));
        }
    }
    
    private void applyChangedPolicy(final NetworkInterfacePolicy nip,
        final NetworkInterfacePolicy nip_old)
            throws IOException, ManagerException {
        if (needsReconfiguration(nip, nip_old)) {
            // Bypass configures no routes or aliases, so there is nothing to tear down.
            if (currentMode != BYPASS_MODE)
                tearDownNetwork(nip_old);
            configureInterfaces(nip);
        }
    }
    
    /**
     * The policy object is rewritten to match the mode that is actually running; an unknown or
     * bypass mode forces bypass. If that also fails, bypass is set and the interfaces are
     * configured directly. Exceptions from that last step propagate.
     */
    private void applyPolicyWithFallback(final NetworkInterfacePolicy nip,
        final NetworkInterfacePolicy oldNip)
            throws IOException, ManagerException {
        switch (currentMode) {
            case ONE_PORT_MODE:
                nip.setTopologyMode(1);
                break;
            case TWO_PORT_INLINE_MODE:
                nip.setTopologyMode(2);
                break;
            default:
                nip.setBypass(true);
                break;
        }

        // Try applying it, if it fails, turn on bypass
        try {
            applyChangedPolicy(nip, oldNip);
        } catch (Exception ex) {
            nip.setBypass(true);
            configureInterfaces(nip);
        }
    }

    /**
     * Determines whether the network needs to be reconfigured.
     * @param nip the network interface policy to test.
     * @param oldNip the old network interface policy to test.
     * @return <code>true</code> if network needs reconfiguring.
     */
    boolean needsReconfiguration(final NetworkInterfacePolicy nip,
        final NetworkInterfacePolicy oldNip) {
        // currentMode and topology use different numbers for two-port mode. currentMode is
        // TWO_PORT_INLINE_MODE (3), while the policy topology is 2. ONE_PORT_MODE (1) happens to
        // equal topology 1. Example: with currentMode ONE_PORT_MODE, topology 2 returns true,
        // while topology 1 without bypass returns false.
        int topologyMode = nip.getTopologyMode();
        
        // If the mode has changed, we have to reconfigure the network
        if (NetworkInterfacePolicy.hasIpChanged(oldNip, nip) ||
            !DeepObjects.deepEquals(oldNip.getWanPhyPolicy(), nip.getWanPhyPolicy()) ||
            !DeepObjects.deepEquals(oldNip.getLanPhyPolicy(), nip.getLanPhyPolicy()) ||
            !DeepObjects.deepEquals(oldNip.getMgtPhyPolicy(), nip.getMgtPhyPolicy()))
            return true;

        // Validate the appliance isn't in an invalid state
        switch (currentMode) {
        case BYPASS_MODE:
            return !nip.getBypass();
        case ONE_PORT_MODE:
            return topologyMode == 2 || nip.getBypass();
        case TWO_PORT_INLINE_MODE:
            return topologyMode == ONE_PORT_MODE || nip.getBypass();
        default:
            return true;
        }
    }
    
    /**
     * Returns user readable label of network interface.
     * @param iface network interface.
     * @return user readable label of network interface.
     */
    public static String interfaceLabel(String iface) {
        ApplianceModel applianceModel =
                ApplianceDetector.getApplianceModel();
        if (iface.equals(applianceModel.getWan())) {
            return ResourceBundleWrapper.LOGGING.getString("AM_IFACE_WAN");
        } else if (iface.equals(applianceModel.getLan())) {
            return ResourceBundleWrapper.LOGGING.getString("AM_IFACE_LAN");
        } else if (iface.equals(applianceModel.getMgmt())) {
            return ResourceBundleWrapper.LOGGING.getString("AM_IFACE_MGMT");
        } else if (iface.equals(applianceModel.getFailover())) {
            return ResourceBundleWrapper.LOGGING.getString("AM_IFACE_FO");
        }
        return ResourceBundleWrapper.LOGGING.getString("AM_IFACE_UNKNOWN");
    }
    
    /**
     * Tears down the network to its initial status (without any manager
     * running).
     */
    private void tearDownNetwork(final NetworkInterfacePolicy nip) {
    	// Delete Net & Host Routes.
        RouteCommands.deleteRoutesOf(nip);
        
        // Aliases are flushed according to the running mode; bypass only loses its routes.
        // Clearing the counts makes the next listener add re-create its alias.
        switch (currentMode)
        {
        case ONE_PORT_MODE:
            InterfaceConfigurator.flushAliases(applianceModel.getWan());
            break;
        case TWO_PORT_INLINE_MODE:
            InterfaceConfigurator.flushAliases(applianceModel.getWan());
            InterfaceConfigurator.flushAliases(applianceModel.getLan());
        default:
            break;
        }
     
        listenerIpRefCounts.clear();
    }

    /**
     * Brings the network interface down to stop accepting connections on it.
     * @param guid Device name.
     * @throws IOException throws if it cannot modify the network interface.
     */
    private void bringInterfaceDown(String guid) throws IOException {
        if (systemLog.isFinerEnabled()) {
            systemLog.info("AM_BRINGING_INTERFACE_DOWN",
                interfaceLabel(guid));
        }

        // Clear IP Address.
        InterfaceConfigurator.clearAddress(guid);        
        
        // Bring interface down.
        if(! Pattern.matches("(?s).*:.*", guid))
            InterfaceConfigurator.setDeviceState(guid, "down");
    }
    
    /**
     * Brings all the network interfaces down.
     */
    private void bringAllInterfacesDown() throws IOException {
        // The management interface is not included here. The failover interface is included only
        // when the model has one.
        bringInterfaceDown(applianceModel.getWan());
        bringInterfaceDown(applianceModel.getLan());

        if (RoutePolicy.hasFONic(applianceModel))
            bringInterfaceDown(applianceModel.getFailover());
    }

    @Override
    public boolean isFinished() {
        // In bypass mode this returns true before the disk check. A topology other than 1 or 2
        // leaves the list empty, which counts as all interfaces up.
        boolean allInterfacesUp = false;
        if(super.isFinished() && started) {
            // Before returning running we have to check all the interfaces
            // are up.
            try {
                final NetworkInterfacePolicy nip =
                        NetworkInterfacePolicy.getNetworkInterfacePolicy();

                if (nip.getBypass())
                    return true;

                String interfaces[] = new String[0];
                switch (nip.getTopologyMode()) {
                case 1:
                    interfaces = new String[]{applianceModel.getMgmt(),
                        applianceModel.getWan()};
                    break;
                case 2:
                    interfaces = new String[]{applianceModel.getMgmt(),
                        applianceModel.getWan(), applianceModel.getLan()};
                }

                allInterfacesUp = allInterfacesUp(interfaces);
            } catch (IOException ex) {
                systemLog.info("AM_FAILED_TO_GET_INTERFACE_FLAG", ex);
            }
        }
        // The SMART check runs on every call that gets this far, including calls made before the
        // network has started.
        checkHardDiskProblems();
        return allInterfacesUp;
    }

    /**
     * Checks the primary hard disk's SMART information.
     */
    private void checkHardDiskProblems() {
        String diskName = SmartDisk.getDeviceInfo();
        
        if (SmartDisk.isSmartAvailable(diskName)) {
            if (!SmartDisk.isSmartEnabled(diskName)) {
                SmartDisk.enableSmart();
            }
            
            if (!SmartDisk.isHealthPassed()) {
                String report = null;
                try {
                    report = SmartDisk.getHealthReport();
                    systemLog.warning("AM_PROBLEM_WITH_HD_DETECTED", report);
                } catch (IOException e) {
                    systemLog.error("AM_PROBLEM_WITH_HD_DETECTED",
                        e.getMessage(), e);
                }
            }
        }
    }
    
    /**
     * Determines if all interfaces up.
     * @param interfaces List of interfaces to test.
     * @return <code>true</code> if all the interfaces are UP;
     * <code>false</code> if an interface is DOWN.
     * @throws IOException if an interface status could not be read.
     */
    private boolean allInterfacesUp(String[] interfaces) throws IOException {
        // The management interface is skipped when disabled or absent. The loop stops at the first
        // interface that is not up.
        boolean ready = true;
        NetworkInterfacePolicy nip =
                NetworkInterfacePolicy.getNetworkInterfacePolicy();
        
        boolean isMgmtUp = nip.getMgmtInterface() == 2;
        
        for (String interfaze : interfaces) {
            // MGMT could be disabled.
            if (Objects.equals(interfaze, applianceModel.getMgmt()) && 
                (!isMgmtUp || !applianceModel.hasMgmtInterface()))
                continue;
                    
            String state = InterfaceConfigurator.getDeviceState(interfaze);
            if (!"up".equals(state)) {
                ready = false;
                break;
            }
        }

        return ready;
    }
    
    /**
     * Starts the network.
     */
    private void startNetwork(final NetworkInterfacePolicy nip) throws IOException,
        InterruptedException, ManagerException
    {
        // In test mode nothing is configured and started stays false. With a null policy started
        // also stays false, so a later advance tries again.
        if (nip != null && !XmlServer.isTestMode())
        {
            // Initialize interfaces before applying rules
            initializeInterfaces(nip);
            configureInterfaces(nip);
            
            if (systemLog.isInfoEnabled())
                systemLog.info("AM_STARTED");
            
            prepareSystem();
            // This is set before the HSM wait, so the network counts as started even if HSM
            // initialization throws.
            started = true;

            CryptoManager.waitForHsmInitialization();
            PKIManager.initializeHsmIfNeeded();
        }
        
        else if (XmlServer.isTestMode())
        {
            if (systemLog.isInfoEnabled())
                systemLog.info("AM_TEST_MODE");
        }
        else
        {
            if (systemLog.isInfoEnabled())
            {
                systemLog.info("AM_STARTED");
                systemLog.info("AM_NO_NIP");
            }
        }
    }
    
    /**
     * Prepares the system.
     */
    private void prepareSystem() {
        SystemUtil.blinkOff();
    }
    
    
    // ManagerBase Methods -----------------------------------------------------

    @Override
    public Stage advance() throws InterruptedException, IOException,
        ManagerException
    {
        // Failures in the base advance are printed and startup continues.
        try {
            super.advance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final boolean isAppliance = SystemUtil.isAppliance();
        // Integrity is re-verified on every advance in FIPS mode. The flag is reset first, so a
        // failed check leaves it false. ensureIntegrityVerified then brings the interfaces down
        // and throws, so startNetwork is never reached.
        if (isAppliance && FipsManager.getInstance().isFipsMode()) {
            integrityVerified = false;

            // Keep all network interfaces offline until integrity is verified
            // successfully.
            try {
                verifyIntegrity();
                integrityVerified = true;
            } catch (IOException e) {
                systemLog.error("AM_INTEGRITY_CHECK_FAILED",
                    new String[]{e.getMessage()}, e);
            }

            ensureIntegrityVerified();
        }

        if (!started && isAppliance) {

            if (systemLog.isInfoEnabled()) {
                systemLog.info("AM_STARTING");
            }
            startNetwork(NetworkInterfacePolicy.getNetworkInterfacePolicy());
        }

        // Power failures are not logged on virtual machines
        if(isAppliance && ! LinuxUtils.isVirtualMachine())
            schedulePowerFailureLog();
        return INSTANCE;
    }
    
    @Override
    public void execute() throws Exception {
        // Teardown happens only on non-virtualized appliances. started is cleared after
        // super.execute, so the next advance starts the network again.
        if (isFinished() && SystemUtil.isAppliance()) {
            // Appliance shutdown
            if (!LinuxUtils.isVirtualized()) {
                // Tear down network on the shutdown of the system
                final NetworkInterfacePolicy oldNip =
                        NetworkInterfacePolicy.getNetworkInterfacePolicy();
                tearDownNetwork(oldNip);
                
                // Bring network interfaces down.
                bringAllInterfacesDown();
                
                if (applianceModel.hasMgmtInterface()) {
                    String mgmtInterface = applianceModel.getMgmt();
                    bringInterfaceDown(mgmtInterface);
                }
            }
        }
        
        super.execute();
        started = false;
    }


    // Helper Methods ----------------------------------------------------------

    /**
     * Returns <code>true</code> if any of the network settings differs
     * between the two policies.
     * @param nip network interface policy.
     * @param oldNip network interface policy to compare with.
     * @return <code>true</code> if any of the network settings differs.
     */
    private boolean hasNetworkSettingsChanged(NetworkInterfacePolicy nip,
            NetworkInterfacePolicy oldNip) {
        // Default gateway changed?
        if (!nip.getDefaultGateway().equals(oldNip.getDefaultGateway()))
            return true;
        // Device IP for WAN changed?
        if (!nip.getDeviceIpWan().equals(oldNip.getDeviceIpWan()))
            return true;
        // Device Net mask for WAN changed?
        if (!nip.getDeviceNetMaskWan().equals(oldNip.getDeviceNetMaskWan()))
            return true;
        // Management IP Address changed?
        if (!nip.getMgmtIpAddress().equals(oldNip.getMgmtIpAddress()))
            return true;
        // Management Network Mask changed?
        if (!nip.getMgmtNetMask().equals(oldNip.getMgmtNetMask()))
            return true;
        // Hosts, DNS and routes are not part of this comparison.
        if (nip.getDefaultGatewayInterface() !=
                oldNip.getDefaultGatewayInterface())
            return true;
        return false;
    }

    /**
     * MAC addresses are cached once. An IOException stops the remaining reads, so a management
     * failure leaves WAN and LAN null. Management stays null without a management interface.
     */
    private void loadInterfaceAddresses() {
        try {
            if(applianceModel.hasMgmtInterface()) {
                String mgmtInterface = applianceModel.getMgmt();
                mgmtAddress = NetworkUtils.getInterfaceMac(mgmtInterface);
            }
            wanAddress = NetworkUtils.getInterfaceMac(applianceModel.getWan());
            lanAddress = NetworkUtils.getInterfaceMac(applianceModel.getLan());
        } catch (IOException e) {
	    e.printStackTrace();
        }
    }
    
    /**
     * Updates the appliance routing table: adds the routes of the first
     * collection that are missing from the second one, and deletes the
     * routes of the second collection that are not in the first one.
     * @param oldRoutes route policies to add.
     * @param newRoutes route policies to delete; matching entries are
     *        removed from this collection.
     * @param interfaceIndex index of interface to add
     * @throws IOException if modifying the routing table fails
     */
    private void syncRoutes(final Collection<RoutePolicy> oldRoutes,
        final Collection<RoutePolicy> newRoutes, final int interfaceIndex)
            throws IOException {
        // Routes in the first collection that are not in the second are added, and whatever
        // remains in the second is deleted. Example: first {A,B} and second {B,C}: B is dropped
        // from the second, A is added and C is deleted. The second collection is modified, so it
        // must support remove(), and matching relies on RoutePolicy.equals.
        IOException ioEx = null;

        for (final RoutePolicy policy : oldRoutes) {
        	if (newRoutes.contains(policy)) {
        	    // We do not need to delete and add the same route.
        	    newRoutes.remove(policy);
        	} else {
                try {
                    addRoute(policy, interfaceIndex);
                } catch(IOException ex) {
                    if(ioEx == null)
                        ioEx = ex;
                }
            }
        }

        for (final RoutePolicy policy : newRoutes) {
            try {
                deleteRoute(policy, interfaceIndex);
            } catch(IOException ex) {
                if(ioEx == null)
                    ioEx = ex;
            }
        }

        if(ioEx != null)
            throw ioEx;
    }
    
    public static String getMgmtAddress()
    {
    	return mgmtAddress;
    }

    public static String getWanAddress()
    {
    	return wanAddress;
    }

    public static String getLanAddress()
    {
    	return lanAddress;
    }
    
    /**
     * Verifies the integrity.
     *
     * @throws IOException if the integrity is corrupted.
     */
    static void verifyIntegrity() throws IOException {
        // Each file list is checked with the other as its backup, in both directions. A file whose
        // digest differs from one list's entry still passes if it matches the other list's entry.
        // A missing integrity file fails with an IOException from the stream.
        if (systemLog.isInfoEnabled()) {
            systemLog.info("AM_RUNNING_INTEGRITY_CHECK");
        }

        // Integrity file.
        final File integrityFile = getIntegrityFile();

        // Integrity data.
        final FastProperties pscIntegrity = new FastProperties();
        final FastProperties osIntegrity = new FastProperties();
        
        try (final FileInputStream fI = new FileInputStream(integrityFile);
        		final FileInputStream pmI = new FileInputStream(BUILD_INTEGRITY_FILE)) {
            pscIntegrity.load(fI);
            osIntegrity.load(pmI);
        } 
        
        systemLog.info("AM_CHECKING_OS_FILES",
            new String[]{Integer.toString(pscIntegrity.size())});
        compareIntegrity(pscIntegrity, osIntegrity);
        
        systemLog.info("AM_CHECKING_SYSTEM_FILES",
            new String[]{Integer.toString(osIntegrity.size())});
        compareIntegrity(osIntegrity, pscIntegrity);
    }

    /**
     * Gets the file that contains the integrity data.
     *
     * @return the file that contains the integrity data.
     */
    private static File getIntegrityFile() {
        // Integrity dir.
        final File psc_integrity_dir = new File(INTEGRITY_DIR);

        // OS Version number.
        String osVersionNumber = String.valueOf(
            SystemUtil.getOsVersionNumber());

        // Integrity filename.
        String integrityFilename = "baseos_integrity_" +
                osVersionNumber + ".properties";

        // Integrity file.
        File integrityFile = new File(psc_integrity_dir, integrityFilename);

        return integrityFile;
    }

    /**
     * <p>Given two sets of integrity data, a primary and its backup, this
     * method compares the MD5 digest of each file listed in the primary set
     * against both sets.</p>
     * <p>If the file matches the primary set, it is valid. Otherwise it is
     * valid only if the backup set contains a matching entry for it; if the
     * backup set has no entry or a different one, an IOException is
     * thrown.</p>
     * @param primaryContent the primary content, if this matches, the file is
     * considered valid.
     * @param backupContent the backup content, checked when the primary does
     * not match.
     *
     * @throws IOException if neither the primary nor the backup content
     * contains an entry that matches the file.
     */
    private static void compareIntegrity(final FastProperties primaryContent,
        final FastProperties backupContent) throws IOException {

        for(String fileName : primaryContent.stringPropertyNames()) {

            if (systemLog.isFineEnabled()) {
                systemLog.debug("Checking file: " + fileName);
            }

            byte[] fromPrimary = getExpectedHash(fileName, primaryContent);
            File file = new File(fileName);
            byte[] fromFile;
            try {
                fromFile = FileUtils2.computeDigest(file, "MD5");
            } catch (NoSuchAlgorithmException ex) {
                // A missing MD5 implementation is turned into an unchecked exception, not an
                // integrity failure.
                throw new IllegalStateException(ex.getMessage());
            }

            if (Arrays.equals(fromPrimary, fromFile)) {
                if (systemLog.isFineEnabled()) {
                    systemLog.debug("File \"" + fileName +
                        "\" matched primary integrity.");
                }
            } else {
                byte[] fromBackup = getExpectedHash(fileName, backupContent);
                // A file missing from the backup list yields a zero-length digest and is reported
                // as a primary-check failure.
                if (HexCodec.isEmptyDigest(fromBackup)) {
                    throw new IOException(ResourceBundleWrapper.LOGGING.getString(
                        "AM_PRIMARY_CHECK_FAILED", new String[]{fileName,
                        HexCodec.toHex(fromPrimary), HexCodec.toHex(fromFile)}));
                }

                if (Arrays.equals(fromBackup, fromFile)) {
                    if (systemLog.isFineEnabled()) {
                        systemLog.debug("File \"" + fileName +
                            "\" matched alternate integrity.");
                    }
                } else {
                    throw new IOException(ResourceBundleWrapper.LOGGING.getString(
                        "AM_ALTERNATE_CHECK_FAILED", new String[]{fileName,
                        HexCodec.toHex(fromBackup), HexCodec.toHex(fromFile)}));
                }
            }
        }
    }

    /**
     * Returns the expected MD5 digest of a file from an integrity properties.
     * @param fileName file name to get digest for (acts as key)
     * @param integrity integrity properties
     * @return the file's digest, or an empty array if the file is not an entry
     */
    private static byte[] getExpectedHash(final String fileName,
        final FastProperties integrity) {
        // A missing key gives a zero-length array rather than null.
        final String expectedHexHash = integrity.getProperty(fileName);
        return
            expectedHexHash == null ?
                new byte[0] :
                HexCodec.fromHex(expectedHexHash);

    }

    /**
     * In FIPS mode without verified integrity, the management, WAN and LAN interfaces are taken
     * down and the call fails. The failover interface is not touched.
     */
    private void ensureIntegrityVerified() throws IOException {
        if (SystemUtil.isAppliance() &&
                FipsManager.getInstance().isFipsMode() && !integrityVerified) {
            if(applianceModel.hasMgmtInterface())
                bringInterfaceDown(applianceModel.getMgmt());

            bringInterfaceDown(applianceModel.getWan());
            bringInterfaceDown(applianceModel.getLan());
            throw new IOException(ResourceBundleWrapper.LOGGING.getString(
                "AM_NO_INTERFACES_INTEGRITY"));
        }
    }
    
    @Override
    public void configurationImported(final ImportEvent event)
    {
        // On import only the management filter is reapplied. Any Throwable is logged, so the
        // import continues.
        if (SystemUtil.isAppliance()) {
            NetworkInterfacePolicy nip =
                NetworkInterfacePolicy.getNetworkInterfacePolicy();
            if (nip != null) {
                try {
                    applyManagementFilter(nip);
                } catch(Throwable t) {
                    systemLog.error("AM_FAILED_TO_SET_MGMT_FILTER", t);
                }
            }
        }
    }

    @Override
    public String[] getDirectoryNames() {
        return new String[0];
    }

    @Override
    public Set<ConfigurationParameter<?>> getDependencies() {
        return new LinkedHashSet<ConfigurationParameter<?>>();
    }

    @Override
    public void onDirectoryLoading(String directoryName) {
    }

    @Override
    public void onObjectsLoaded(String directoryName, ManagedObject[] objects) {
    }

    @Override
    public synchronized void onReset() {
    }

    private String getListenerInterface(final NetworkInterfacePolicy nip,
            final AbstractTcpListenerPolicy listener) {
        final int topologyMode = nip.getTopologyMode();
        String iface = applianceModel.getWan();
        if(2 == topologyMode) {
            Network network = new Network(nip.getDeviceIpLan(),
                nip.getDeviceNetMaskLan());
            if(network.isInNetwork(listener.getNormalizedListenerIp()))
                iface = applianceModel.getLan();
        }
        return iface;
    }

    synchronized void schedulePowerFailureLog() {
        scheduler.schedule(new PowerFailureLogTask(),
            TimeUnit.MINUTES.toMillis(5), TimeUnit.HOURS.toMillis(1));
    }
}
