package com.ralreza.util;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.license.Product;
import com.ralreza.server.jmx.ResourceAwareStandardMBean;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Utility to register/unregister JMX beans with the platform servers
 *
 */
public final class JmxUtils
{

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    private static final String JMX_SERVICE_PREFIX = "service:jmx:rmi://";
    private static final String JNDI_RMI_PREFIX = "/jndi/rmi://";
    public static final String JMX_PATH = "/fsjmx";

    public static final String productName;

    static {
        // Read once at class load. productName is null when the license manager reports no
        // product.
        final Product product = LicenseManagerFactory.getLicenseManagerInstance().getProduct();
        productName = product == null ? null : product.getName();
    }

    /**
     * Default private constructor.
     */
    private JmxUtils()
    {
    }

    /**
     * Registers an MBean with the given type name and object instance, and a predefined bean name.
     *
     *@param <T> the type of the MBean.
     * @param server The MBean server.
     * @param mbean The bean object.
     * @param iface The class representing the JMX bean interface.
     * @param objectName The object name for the MBean.
     */
    public static <T> void registerMBean(MBeanServer server, T mbean,
                                         Class<T> iface, ObjectName objectName)
    {
        try {
            // An existing bean under the same name is unregistered first, so the new one replaces
            // it. A registration by another thread between the two calls can still raise
            // InstanceAlreadyExistsException, which is only logged.
            final ResourceAwareStandardMBean registeredBean = new ResourceAwareStandardMBean(mbean, iface);
            if (server.isRegistered(objectName)) {
                server.unregisterMBean(objectName);
            }
            server.registerMBean(registeredBean, objectName);
        }
        catch (InstanceAlreadyExistsException iaee) {
            LOG.severe("JMXUTIL_ALREADY_EXISTS", iaee);
        }
        catch (Exception e) {
            // All failures are logged and none are thrown, so callers cannot tell from this method
            // whether registration succeeded.
            LOG.severe("JMXUTIL_REG_ERROR", e);
        }
    }

    /**
     * Registers an MBean with the given type name and object instance. The object name is implied
     * by this method.
     *
     *@param <T> the type of the MBean.
     * @param server The MBean server.
     * @param mbean The bean object.
     * @param iface The class representing the JMX bean interface.
     */
    public static <T> void registerMBeanWithDefaultName(MBeanServer server, T mbean, Class<T> iface)
    {
        try {
            registerMBean(server, mbean, iface, createObjectName(mbean));
        }
        catch (MalformedObjectNameException e) {
            LOG.severe("JMXUTIL_INV_OBJNAME", e);
        }
    }

    /**
     * Unregister an MBean.
     *
     * @param server The MBean server.
     * @param objectName The MBean object name that is registered.
     */
    public static void unregisterMBean(MBeanServer server, ObjectName objectName)
    {
        // A bean that is not registered, or a failed lookup, returns quietly without an unregister
        // attempt.
        if (!isRegistered(server, objectName)) {
            return;
        }

        try {
            server.unregisterMBean(objectName);
        }
        catch (Exception e) {
            LOG.severe("JMXUTIL_UNREG_ERROR", e);
        }
    }

    /**
     * Unregister an MBean. The object name is determined based on the implied name of this object.
     *
     * @param server The MBean server.
     * @param mbean The MBean that is registered.
     */
    public static void unregisterMBeanByObject(MBeanServer server, Object mbean)
    {
        try {
            unregisterMBean(server, createObjectName(mbean));
        }
        catch (Exception e) {
            LOG.severe("JMXUTIL_UNREG_ERROR", e);
        }
    }

    /**
     * Returns true iff the component is registered with the server.
     *
     * @param server The MBean server.
     * @param objectName The MBean object name that we are checking.
     *
     * @return True iff the MBean is registered.
     */
    public static boolean isRegistered(MBeanServer server, ObjectName objectName) {
        try {
            return server.isRegistered(objectName);
        }
        catch (Exception e) {
            LOG.severe("JMXUTIL_ISREGISTERED_ERROR", e);
        }
        return false;
    }

    /**
     * Creates the default object name used by registerMBeanWithDefaultName and unregisterMBeanByObject.
     *
     * @param mbean The MBean instance we're creating an object name for.
     *
     * @return The object name for the MBean.
     *
     * @throws MalformedObjectNameException If we fail to generate a valid MBean object name.
     */
    public static ObjectName createObjectName(Object mbean)
        throws MalformedObjectNameException
    {
        // The domain is the product name and the key "name" holds the simple class name, so
        // FooStats yields "<product>:name=FooStats". Two instances of one class map to the same
        // name.
        String objectName = mbean.getClass().getSimpleName();
        if (productName == null) {
            throw new MalformedObjectNameException("No product name available for the object name domain");
        }
        return new ObjectName(productName, "name", objectName);
    }

    /**
     * Returns the JMX URL to be passed to JMXConnector to connect to the mbean
     * server on the management interface. The full URL looks like:<br/>
     * service:jmx:rmi://host:jmxPort/jndi/rmi://host:rmiPort/path
     *
     * @return jmxUrl to be passed to a JMXConnector to connect to the JMX server.
     */
    public static String buildJmxUrl(String rmiPort, String jmxPort, String jmxPath)
    {
        String ip = getManagementIp();
        return buildJmxUrlWithPrefix(ip, rmiPort, jmxPort, jmxPath);
    }

    /**
     * Returns the JMX URL to be passed to JMXConnector to connect to the mbean
     * server. The full URL looks like:<br/>
     * service:jmx:rmi://host:jmxPort/jndi/rmi://host:rmiPort/path
     *
     * @return jmxUrl to be passed to a JMXConnector to connect to the JMX server.
     */
    public static String buildJmxUrlWithPrefix(String ip, String rmiPort, String jmxPort, String jmxPath)
    {
        return buildJmxUrlInternal(ip, rmiPort, jmxPort, JMX_SERVICE_PREFIX, jmxPath);
    }

    /**
     * Returns the JMX URL to be passed to JMXConnector to connect to the mbean
     * server. The full URL looks like:<br/>
     * prefix host:jmxPort/jndi/rmi://host:rmiPort/path
     *
     * @return jmxUrl to be passed to a JMXConnector to connect to the JMX server.
     */
    private static String buildJmxUrlInternal(String ip, String rmiPort, String jmxPort,
                                              String prefix, String jmxPath)
    {
        StringBuilder result = new StringBuilder();
        result.append(prefix);
        result.append(ip);
        result.append(':');
        result.append(jmxPort);
        result.append(JNDI_RMI_PREFIX);
        result.append(ip);
        result.append(":");
        result.append(rmiPort);
        result.append(jmxPath);

        return result.toString();
    }

    /**
     * Get the interface address to be used by JMX.
     * @return the address used by the management listeners.
     */
    public static String getManagementIp()
    {
        return NetworkInterfacePolicy.getNetworkInterfacePolicy().getIpForMgmtListeners();
    }
}
