/*
 * Reads a bootstrap XML file, validated against a DTD, and applies the network, system port,
 * enable-password and default superuser settings it contains through the access, system and
 * network-interface managers. importConfig parses the file and hands the root element to
 * importChildren, which sends each known top-level element to an import method by tag. Each import
 * method flattens the element's children into a tag-to-text map and passes it to an apply method
 * that fills and stores a policy. Two instance flags record whether the enable password and the
 * default user were applied, so callers can check them after the import. Static helpers also
 * extract a base64-encoded zip from a securityWorld element, check the MD5 of its WORLD entry
 * against a stored sum, and return the entry asked for.
 */
package com.ralreza.server.gdm.bootstrap;

import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.RoutePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.network.HostEntry;
import com.ralreza.server.process.SchemaParserConfiguration;
import com.ralreza.server.process.task.Schema;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.EnablePassword;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Keeps per-import state in two flags, so each new instance starts with both the enable password
 * and the default user marked as pending.
 */
public final class BootstrapImporter {

    /**
     * One system logger is shared by all instances; messages are logged by resource key rather
     * than by literal text.
     */
    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

    // Resource bundle keys of the error messages
    private static final String ENABLE_EMPTY_KEY =      "GD_BOOT_ENABLE_EMPTY";
    private static final String ERR_TOPOLOGY_KEY =      "GD_BOOT_ERR_TOPOLOGY";
    private static final String TOPOLOGY_USAGE_KEY =    "GD_BOOT_TOPOLOGY_USAGE";
    /**
     * The two security-world keys are carried in IOException rather than BootstrapImportException,
     * because the security-world helpers declare IOException.
     */
    private static final String ERR_NO_SECURITY_WORLD_KEY =     "GD_BOOT_ERR_NO_SECURITY_WORLD";
    private static final String ERR_SECURITY_WORLD_INTEGRITY_KEY =      "GD_BOOT_ERR_SECURITY_WORLD_INTEGRITY";
    private static final String INVALID_DEFAULT_GW_INTERFACE_KEY =      "GD_BOOT_INVALID_DEFAULT_GW_INTERFACE";

    /**
     * Schema name given to SchemaParserConfiguration in parseStream to resolve the bootstrap DTD.
     */
    private static final String BOOTSTRAP_SCHEMA_NAME = "bootstrap";
    /**
     * Resolved once when the class loads, from the server base directory; parseStream reads the
     * file again on every parse, so every parse fails while it is absent.
     */
    private static final String DTD_PATH = XmlServer.getBaseDirectory() + File.separator +
                    "config" + File.separator + "bootstrap.dtd";

    /**
     * Cleared by importChildren only after importDefaultUser returns normally, so a default user
     * that fails to import leaves it true.
     */
    private boolean defaultUserPending = true;
    /**
     * Cleared inside applyEnablePassword only after modifyEnablePassword succeeds.
     */
    private boolean enablePasswordPending = true;

    /**
     * Parse errors and import errors propagate before the delete step, so on failure the bootstrap
     * file is left in place. Settings from elements imported before the failing one have already
     * been applied.
     */
    public final void importConfig(String bootstrapFileName) throws BootstrapImportException {
        log.info("GD_BOOT_STARTED");

        Document document = parseFile(bootstrapFileName);

        log.debug("GD_BOOT_VAL_OK");

        // Only the direct children of the root element are examined.
        importChildren(document.getDocumentElement());

        // Only delete on an appliance
        if (SystemUtil.isAppliance()) deleteFile(bootstrapFileName);

        log.info("GD_BOOT_COMPLETE");
    }

    /**
     * Visits direct children in document order, so settings are applied in the order the elements
     * appear. Non-element nodes and unknown tags are skipped. A repeated network or enable element
     * is applied again, and the later one wins where the two overlap.
     */
    public final void importChildren(Node parent)
    throws BootstrapImportException {
        NodeList nl = parent.getChildNodes();
        int length = nl.getLength();

        for (int idx = 0; idx < length; ++idx) {
            Node node = nl.item(idx);
            if (!(node instanceof Element)) continue;

            Element e = (Element) node;
            String tag = e.getTagName();

            if      ("network"      .equals(tag)) importNetwork(e);
            else if ("enable"       .equals(tag)) importEnablePassword(e);
            else if ("defaultUser"  .equals(tag)) {
                importDefaultUser(e);
                // Set only on success; an exception from importDefaultUser leaves the flag true.
                defaultUserPending = false;
            }
        }
    }

    private final void importDefaultUser(Node node)
    throws BootstrapImportException {
        if (node == null) return;
        applyDefaultUser(childValues(node));
    }

    /**
     * Builds a superuser policy whose name serves as both reference and display name, then adds
     * it, or modifies it if a policy with that name exists. In FIPS mode an MD5Password of "abc"
     * aborts before any policy is built, but an empty MD5Password element maps to "" and passes.
     */
    private final void applyDefaultUser(Map<String, String> valueMap)
    throws BootstrapImportException {
        String name =       valueMap.get("name");
        String md5Password =    valueMap.get("MD5Password");
        String sha1Password =   valueMap.get("SHA1Password");

        // Abort if MD5Password is supplied in FIPS mode.
        if (FipsManager.getInstance().isFipsMode()) {
            // Both an absent element (null) and an empty one ("") are accepted in FIPS mode.
            if (md5Password != null && !"".equals(md5Password)) {
                ResourceBundleWrapper bundle = ResourceBundleWrapper.LOGGING;
                String message =        bundle.getString("GD_BOOT_MD5_FIPS");
                throw new BootstrapImportException(message);
            }
        }

        UserPolicy policy = new UserPolicy();

        try {
            policy.setReferenceName(name);
            policy.setDisplayName(name);
        } catch (ValidationException e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }

        // Both hashes are passed as read; either may be null when its element is missing.
        policy.setSha1Password(sha1Password);
        policy.setMd5Password(md5Password);

        try {
            policy.setSuperUser(true);
        } catch (ValidationException e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }

        try {
            AccessManager manager = AccessManager.getInstance();

            // Existence is checked by name, so a second import of the same user becomes a modify
            // rather than a duplicate add.
            if (manager.getUserPolicy(name) == null) {
                manager.addUserPolicy(policy);
            } else {
                manager.modifyUserPolicy(policy);
            }
        } catch (ManagerException e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }
    }

    private final void importEnablePassword(Node node)
    throws BootstrapImportException {
        // The enable element's SHA1Password child carries the password; the apply method rejects
        // it when missing or blank.
        applyEnablePassword(childValues(node));
    }

    private final void importNetwork(Node node)
    throws BootstrapImportException {
        Map<String, String> valueMap = childValues(node);

        // Ports are saved through modifySystemPolicy before the network is read, so a later route,
        // host or network error leaves the new ports applied.
        applySystemPorts(valueMap);

        try {
            // Routes and hosts are read from nested elements that childValues cannot flatten, so
            // they are collected separately before the network is applied.
            List<RoutePolicy> routes = readRoutes(node);
            List<HostEntry> hosts = readHosts(node);

            applyNetwork(valueMap, routes, hosts);
        } catch (ValidationException e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }
    }

    /**
     * Uses only the first routes child. Each element inside it becomes a RoutePolicy: a type
     * attribute of "net" gives type 0 and any other value gives 1, and the interface attribute is
     * mapped by toInterfaceType. For example, type="host" interface="LAN" gives type 1 and
     * interface 1. Gateway, destination and netmask are set only when non-empty.
     */
    private final List<RoutePolicy> readRoutes(Node networkNode) {
        List<RoutePolicy> routeList = new ArrayList<RoutePolicy>();
        Node routesNode = null;

        if (networkNode.hasChildNodes()) {
            for (Node child = networkNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                if ("routes".equals(child.getNodeName())) {
                    routesNode = child;
                    break;
                }
            }
        }

        if (routesNode != null) {
            for (Node child = routesNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!(child instanceof Element)) continue;

                Map<String, String> valueMap = childValues(child);
                NamedNodeMap attrMap = child.getAttributes();

                RoutePolicy routePolicy = new RoutePolicy();
                String type = attrMap.getNamedItem("type").getNodeValue();
                // Type 0 is what applyNetwork treats as a net route; every other value becomes a
                // host route.
                routePolicy.setType("net".equals(type) ? 0 : 1);
                routePolicy.setInterface(toInterfaceType(attrMap.getNamedItem("interface").getNodeValue()));

                String gw = valueMap.get("gateway");
                if (!StringUtils.isEmpty(gw)) {
                    routePolicy.setGateway(gw);
                }
                String dest = valueMap.get("destination");
                if (!StringUtils.isEmpty(dest)) {
                    routePolicy.setDestination(dest);
                }
                String mask = valueMap.get("netmask");
                if (!StringUtils.isEmpty(mask)) {
                    routePolicy.setNetMask(mask);
                }

                routeList.add(routePolicy);
            }
        }

        return routeList;
    }

    /**
     * Case-insensitive name to code: wan gives 0, lan 1, managementIp 2, so "Lan" gives 1 and
     * "eth0" gives 0.
     */
    private int toInterfaceType(String networkInterface) {
        int retval;
        if ("wan".equalsIgnoreCase(networkInterface)) {
            retval =  0;
        } else if ("lan".equalsIgnoreCase(networkInterface)) {
            retval = 1;
        } else if ("managementIp".equalsIgnoreCase(networkInterface)) {
            retval = 2;
        } else {
            // Unknown names fall back to the wan interface
            retval = 0;
        }
        return retval;

    }

    /**
     * Mirrors readRoutes for the first hosts child. Each element inside it yields a HostEntry
     * whose address and name may be null when the child is missing. The ValidationException this
     * method declares is wrapped by importNetwork.
     */
    private final List<HostEntry> readHosts(Node networkNode)
    throws ValidationException {
        List<HostEntry> hostList = new ArrayList<HostEntry>();
        Node hostsNode = null;

        if (networkNode.hasChildNodes()) {
            for (Node child = networkNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                if ("hosts".equals(child.getNodeName())) {
                    hostsNode = child;
                    break;
                }
            }
        }

        if (hostsNode != null) {
            for (Node child = hostsNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!(child instanceof Element)) continue;

                Map<String, String> valueMap = childValues(child);

                HostEntry hostEntry = new HostEntry();
                hostEntry.setIpAddress(valueMap.get("ipAddress"));
                hostEntry.setHostname(valueMap.get("hostname"));

                hostList.add(hostEntry);
            }
        }

        return hostList;
    }

    // =========================================================================
    // UTILITY METHODS
    // =========================================================================

    // This method looks for all DOM elements contained in the given
    // parent element.  For each, it adds them as a key to a map
    // and fetches the first node of the element, if there is one.
    // If the first node of the element is a Text type, it fetches
    // its value, and uses that as the value for the key in the map.
    private static final Map<String, String> childValues(Node parent) {
        // Insertion order follows the document, and a repeated tag overwrites the earlier value.
        // Only the first text node counts, so <name>a<!--x-->b</name> yields "a". An element whose
        // first child is not text, such as a nested element, gets no entry and looks up as null.
        Map<String, String> map = new LinkedHashMap<String, String>();
        NodeList children = parent.getChildNodes();
        int len = children.getLength();

        for (int i = 0; i < len; ++i) {
            Node child = children.item(i);
            if (!(child instanceof Element)) continue;
            Element element = (Element) child;
            String tag = element.getTagName();
            Node first = element.getFirstChild();

            if (first != null) {
                if (first instanceof Text) {
                    String value = first.getNodeValue();
                    map.put(tag, value);
                }
            } else {
                // An empty element is stored as "", which callers treat differently from an absent
                // tag (null).
                map.put(tag, "");
            }
        }

        return map;
    }

    // =========================================================================
    // APPLY METHODS
    // =========================================================================

    private final void applyEnablePassword(Map<String, String> map)
    throws BootstrapImportException {
        // The password is taken from the enable element's SHA1Password child.
        String enablePassword = map.get("SHA1Password");

        // Rejects a missing element and whitespace-only text alike, so "   " raises the
        // empty-enable message.
        if (enablePassword == null
            || enablePassword.trim().length() == 0) {
            throw new BootstrapImportException(ResourceBundleWrapper.LOGGING.getString(ENABLE_EMPTY_KEY));
        }

        try {
            AccessManager manager = AccessManager.getInstance();
            EnablePassword ep = manager.getEnablePassword();
            ep.setPassword(enablePassword);
            manager.modifyEnablePassword(ep);
            enablePasswordPending = false;
        } catch (Exception e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }
    }

    private final void applyNetwork(
        Map<String, String> valueMap
        , List<RoutePolicy> routes
        , List<HostEntry> hosts)
    throws BootstrapImportException {

        // Starts from the current policy when one exists. Management IP, management netmask, WAN
        // address and mask, gateway and both DNS values are set even when their tags are absent
        // (passing null). The LAN address and mask, gateway interface and mgtiface are set only
        // when present.
        NetworkInterfacePolicy netPolicy = NetworkInterfacePolicy.getNetworkInterfacePolicy();

        if (netPolicy == null) {
            netPolicy = new NetworkInterfacePolicy();
        }

        // Turned on before any setter runs, so every setter below is called with strict validation
        // already enabled.
        netPolicy.setStrictValidation(true);

        // Management Interface
        String mgtIface = valueMap.get("managementIp");
        try {
            netPolicy.setMgmtIpAddress(mgtIface);
        } catch (ValidationException e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }

        try {
            netPolicy.setMgmtNetMask(valueMap.get("managementNetmask"));
        } catch (ValidationException e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }

        //The bootstrap file may use the old style, where only a device ip
        //and a device netmask were used.  So, look for the old-style values first.
        //if these are not found, use the wan values.
        String deviceIp = valueMap.get("deviceIp");
        // When both are present, deviceIp takes precedence over deviceIpWan.
        if(deviceIp == null)
        	deviceIp = valueMap.get("deviceIpWan");
        try {
            netPolicy.setDeviceIpWan(deviceIp);
        } catch (ValidationException e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }
        //now do the lan ip
        deviceIp = valueMap.get("deviceIpLan");
        if(deviceIp != null)  //only set if its not null
        {
	        try {
	            netPolicy.setDeviceIpLan(deviceIp);
	        } catch (ValidationException e) {
	            throw new BootstrapImportException(e.getMessage(), e);
	        }
        }//end if

      //The bootstrap file may use the old style, where only a device ip
        //and a device netmask were used.  So, look for the old-style values first.
        //if these are not found, use the wan values.
        String devMask = valueMap.get("deviceNetmask");
        // As with the address, deviceNetmask beats deviceNetmaskWan when both are given.
        if(devMask == null)
        	devMask = valueMap.get("deviceNetmaskWan");
        try {
        	
            netPolicy.setDeviceNetMaskWan(devMask);
        } catch (ValidationException e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }
        
//now do the lan netmask
        devMask = valueMap.get("deviceNetmaskLan");
        if(devMask != null) //only set if its not null
        {
	        try {
	
			
	            netPolicy.setDeviceNetMaskLan(devMask);
	        } catch (ValidationException e) {
	            throw new BootstrapImportException(e.getMessage(), e);
	        }
        }//endIf
		

        try {
            netPolicy.setDefaultGateway(valueMap.get("deviceGateway"));
        } catch (ValidationException e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }

        // Unlike route interfaces, which use names, this value must be a numeric code. An absent
        // or empty value leaves the current setting, and a value such as "lan" raises the
        // invalid-interface message.
        String intf = valueMap.get("deviceGatewayInterface");

        if (!StringUtils.isEmpty(intf)) {
            try {
                int intfCode = Integer.parseInt(intf);
                netPolicy.setDefaultGatewayInterface(intfCode);
            } catch (NumberFormatException e) {
                throw new BootstrapImportException(ResourceBundleWrapper.LOGGING.getString(INVALID_DEFAULT_GW_INTERFACE_KEY));
            }
        }

        try {
            netPolicy.setPrimaryDNS(valueMap.get("primaryDns"));
        } catch (ValidationException e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }

        try {
            netPolicy.setSecondaryDNS(valueMap.get("secondaryDns"));
        } catch (ValidationException e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }

        String val = valueMap.get("topology");

        // Topology is required. Absent, empty or blank text raises the missing-topology message
        // before any parse is tried.
        if (val == null || val.trim().length() == 0) {
            throw new BootstrapImportException(ResourceBundleWrapper.LOGGING.getString(ERR_TOPOLOGY_KEY));
        }

        int topology;

        try {
            topology = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            throw new BootstrapImportException(ResourceBundleWrapper.LOGGING.getString(TOPOLOGY_USAGE_KEY));
        }

        // Only 1 and 2 are accepted. "3" gets the usage message, and so does " 2", because the
        // blank check passes but Integer.parseInt rejects the leading space.
        if (topology != 1
            && topology != 2) {
            throw new BootstrapImportException(ResourceBundleWrapper.LOGGING.getString(TOPOLOGY_USAGE_KEY));
        }

        netPolicy.setTopologyMode(topology);

        // Optional numeric management interface selector, set only when the tag is present.
        val = valueMap.get("mgtiface");
        if (val != null) {
            int mgtiface = Integer.parseInt(val);
            try {
                netPolicy.setMgmtInterface(mgtiface);
            } catch (ValidationException e) {
                throw new BootstrapImportException(e.getMessage());
            }
        }

        // Routes are split by the type code from readRoutes: 0 ("net") goes to net routes and
        // everything else to host routes.
        for (RoutePolicy routePolicy : routes) {
            if (0 == routePolicy.getType()) {
                netPolicy.addNetRoute(routePolicy);
            } else {
                netPolicy.addHostRoute(routePolicy);
            }
        }

        // Host entries are appended in document order.
        for (HostEntry host : hosts) {
            netPolicy.addHostEntry(host);
        }

        // The policy is enabled and stored last, after every field and list has been filled, so an
        // earlier exception means no store call is made.
        try {
            if (!netPolicy.getEnabled()) {
                netPolicy.setEnabled(true);
            }
            NetworkInterfacePolicy.setNetworkInterfacePolicy(netPolicy);
        } catch (Exception e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }
    }

    /**
     * Each port is optional. It is parsed, checked with validatePortAssignment against the current
     * system policy, and then set. The gdm check runs against a policy that already holds a new
     * webAdmin port, so the two are checked in that order.
     */
    private final void applySystemPorts(Map<String, String> map)
    throws BootstrapImportException {
        SystemManager manager = SystemManager.getInstance();
        SystemPolicy policy = manager.getSystemPolicy();

        try {
            String val = map.get("webAdminPort");
            if (val != null) {
                int port = Integer.parseInt(val);
                SystemManager.validatePortAssignment(
                    policy, port, SystemPolicy.WEBADMIN_STRING, true);
                policy.setWebAdminPort(port);
            }
        } catch (ValidationException | NumberFormatException e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }

        try {
            String val = map.get("gdmPort");
            if (val != null) {
                int port = Integer.parseInt(val);
                SystemManager.validatePortAssignment(
                    policy, port, SystemPolicy.GDM_STRING, true);
                policy.setGdmPort(port);
            }
        } catch (ValidationException | NumberFormatException e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }

        try {
            // Saved even when neither port tag is present.
            manager.modifySystemPolicy(policy);
        } catch (Exception e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }
    }

    /**
     * Any failure, whether the file cannot be opened, the DTD cannot be read, or validation fails,
     * surfaces as BootstrapImportException; the stream is closed in every case.
     */
    public static final Document parseFile(String bootstrapFileName)
    throws BootstrapImportException {
        try {
            File file = new File(bootstrapFileName);
            try (InputStream is = new FileInputStream(file)) {
                return parseStream(is);
            }
        } catch (Exception e) {
            throw new BootstrapImportException(e.getMessage(), e);
        }
    }

    /**
     * Reads the DTD bytes and registers them as the single schema entry under key "1" for the
     * parser configuration, then parses the stream into a DOM document. The caller owns the stream
     * and closes it.
     */
    public static Document parseStream(InputStream is) throws Exception {
        //
        // Read the bootstrap.dtd file from the default base path
        //       + File.separator + "config" + File.separator + "bootstrap.dtd".
        //
        byte[] data = FileUtils2.readBytes(new File(DTD_PATH));

        // The parser resolves bootstrap.dtd through this schema entity.
        Map<String, Schema> schemas = new LinkedHashMap<String, Schema>(1);
        Schema schema = new Schema("", data, DTD_PATH, "");
        schemas.put("1", schema);

        SchemaParserConfiguration resolver = new SchemaParserConfiguration(
            schemas, true, BOOTSTRAP_SCHEMA_NAME, false);

        DOMParser parser = new DOMParser(resolver);
        // Only the byte stream is supplied; no system or public identifier is set for the
        // document.
        XMLInputSource iSource = new XMLInputSource(null, null, null, is, null);
        parser.parse(iSource);

        return parser.getDocument();
    }

    /**
     * True whenever a securityWorld child exists, even an empty one, because childValues maps an
     * empty element to "". The content is not decoded or checked here.
     */
    public static final boolean hasSecurityWorld(Document document) {
        Map<String, String> valueMap
            = childValues(document.getDocumentElement());

        String securityWorld = valueMap.get("securityWorld");

        return securityWorld != null;
    }

    /**
     * Runs the full decode and integrity check; calling this and getWorld decodes the zip twice.
     */
    public static final byte[] getWorldId(Document document) throws IOException {
        return extractSecurityWorld(document, "WORLD_ID");
    }

    /**
     * Returns the WORLD entry only after its MD5 matches the stored sum.
     */
    public static final byte[] getWorld(Document document) throws IOException {
        return extractSecurityWorld(document, "WORLD");
    }

    /**
     * Base64-decodes securityWorld into a temporary zip and reads the WORLD_MD5SUM, WORLD and
     * WORLD_ID entries. It then checks that the stored sum equals the MD5 of WORLD and returns the
     * entry named by required. Since Arrays.equals compares raw bytes, the stored sum must hold
     * the 16 digest bytes, not hex text.
     */
    private static final byte[] extractSecurityWorld(
        Document document, String required)
    throws IOException {
        Map<String, String> valueMap
            = childValues(document.getDocumentElement());

        String securityWorld = valueMap.get("securityWorld");

        if (securityWorld == null) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString(ERR_NO_SECURITY_WORLD_KEY));
        }

        byte[] encoded = Base64Codec.decode(securityWorld);
        byte[] md5sum = null;
        byte[] world = null;
        byte[] worldId = null;
        // ZipFile opens a file rather than a stream, so the decoded bytes go to disk first.
        File tempFile = FileUtils2.createTempFile("fsbSecurityWorld", ".zip");

        try {
            FileUtils2.writeBytes(tempFile, encoded, false);
            // All three entries must exist, even the one not requested; a missing entry raises the
            // integrity message through readZipEntry.
            try (ZipFile zipFile = new ZipFile(tempFile)) {
                md5sum = readZipEntry(zipFile, "WORLD_MD5SUM");
                world = readZipEntry(zipFile, "WORLD");
                worldId = readZipEntry(zipFile, "WORLD_ID");
            }
        } finally {
            // Runs whether reading succeeds or fails, so the temporary zip does not outlive the
            // call.
            tempFile.delete();
        }

        MessageDigest md5;

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform must provide MD5, so its absence is treated as an unexpected
            // state rather than a checked error.
            throw new IllegalStateException(e.getMessage());
        }

        if (!Arrays.equals(md5sum, md5.digest(world))) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString(ERR_SECURITY_WORLD_INTEGRITY_KEY));
        }

        if ("WORLD_MD5SUM".equals(required)) return md5sum;

        if ("WORLD".equals(required)) return world;

        if ("WORLD_ID".equals(required)) return worldId;

        // Any name other than the three entry names is rejected.
        throw new IllegalArgumentException(required);
    }

    /**
     * Reads the whole entry into memory; a missing entry is reported as an integrity failure
     * rather than returning null.
     */
    private static byte[] readZipEntry(ZipFile zipFile, String name) throws IOException {
        ZipEntry zipEntry = zipFile.getEntry(name);

        if (zipEntry == null) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString(ERR_SECURITY_WORLD_INTEGRITY_KEY));
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try (InputStream zis = zipFile.getInputStream(zipEntry);
             OutputStream os = baos) {
            StreamUtils.copy(zis, os);
        }

        return baos.toByteArray();
    }

    /**
     * Reached only after a complete, successful import on an appliance.
     */
    private final void deleteFile(String bootstrapFileName) {
        new File(bootstrapFileName).delete();
    }

    /**
     * Meaningful after importConfig or importChildren; true means no enable element was applied
     * successfully.
     */
    public final boolean isEnablePasswordPending() {
        return enablePasswordPending;
    }

    /**
     * True means no defaultUser element was imported successfully.
     */
    public final boolean isDefaultUserPending() {
        return defaultUserPending;
    }
}
