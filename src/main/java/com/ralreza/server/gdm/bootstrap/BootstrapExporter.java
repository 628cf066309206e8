/*
 * Serializes the network settings and, when the default key store is protected, the security world
 * into an XML-like bootstrap document, then writes it as UTF-8 to a file. exportToFile checks the
 * path and builds the whole document through buildDocument before it opens and writes the file.
 * buildDocument joins a network section, read from the current NetworkInterfacePolicy and
 * SystemPolicy, with an optional security world section. That section holds a Base64 zip of the
 * world file, its MD5 digest and its identifier. All markup is built by string concatenation with
 * openTag, tag and attribute, and values are appended verbatim between tags.
 */
package com.ralreza.server.gdm.bootstrap;

import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.RoutePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.network.HostEntry;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Holds no instance state. The two instance methods are synchronized on the exporter, so exports
 * and deletes through the same object run one at a time, while the static builders take no lock.
 */
public final class BootstrapExporter {

    /**
     * Messages are resolved once from the LOGGING bundle when the class is initialized and are
     * reused as exception text.
     */
    private static final String ERR_INVALID_FILE_NAME =
            ResourceBundleWrapper.LOGGING.getString("GD_BOOT_INVALID_FILE_NAME");
    private static final String ERR_FILE_WRITE =
            ResourceBundleWrapper.LOGGING.getString("GD_BOOT_ERR_FILE_WRITE");
    private static final String ERR_NIP_EMPTY =
            ResourceBundleWrapper.LOGGING.getString("GD_BOOT_NIP_EMPTY");

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    private static final boolean ENABLED = true;
    /**
     * Upper bound on the length of the whole path string given to exportToFile, not just the file
     * name. For example, a 34-character path is rejected and a 33-character one is accepted.
     */
    public static final int MAX_NAME_LENGTH = 33;
    public static final String FILE_EXTENSION = ".fsb";
    public static final String ERR_MAX_FILENAME_EXCEEDED =
            ResourceBundleWrapper.LOGGING.getString("GD_BOOT_ERR_MAX_FILENAME_EXCEEDED");
    public static final String ERR_INVALID_CHARS =
            ResourceBundleWrapper.LOGGING.getString("GD_BOOT_ERR_INVALID_CHARS");

    /**
     * Shorthand for tag(element, false); for example, openTag("network") yields "<network>".
     */
    public static final String openTag(String element) {
        return tag(element, false);
    }

    /**
     * Produces name="value" with the value inserted verbatim; for example, attribute("type",
     * "net") gives type="net". The separating space before it is added by the caller.
     */
    public static final String attribute(String name, String value) {
        final StringBuilder b = new StringBuilder();
        b.append(name).append("=\"").append(value).append("\"");
        return b.toString();
    }

    /**
     * close selects the end form: tag("routes", true) gives "</routes>" and tag("routes", false)
     * gives "<routes>".
     */
    public static final String tag(String element, boolean close) {
        final StringBuilder b = new StringBuilder();
        b.append("<").append(close ? "/" : "").append(element).append(">");
        return b.toString();
    }

    /**
     * Only type 0 maps to "net"; every other value, including unknown ones, is written as "host".
     */
    public static final String routeType(RoutePolicy route) {
        if (0 == route.getType()) {
            return "net";
        }
        return "host";
    }

    /**
     * Maps interface codes 0, 1 and 2 to wan, lan and mgmt. Any other code also falls back to
     * "wan", so an unexpected value is exported rather than rejected.
     */
    public static final String routeInterface(RoutePolicy route) {
        switch (route.getInterface()) {
            case 0: return "wan";
            case 1: return "lan";
            case 2: return "mgmt";
            default: return "wan";
        }
    }

    /**
     * Null and over-long paths are rejected before any policy is read. A build failure leaves no
     * file behind, because the file is opened only after buildDocument returns.
     */
    public synchronized void exportToFile(String path) throws BootstrapExportException {
        if(path == null) { throw new BootstrapExportException(ERR_INVALID_FILE_NAME); }
        if(path.length() > MAX_NAME_LENGTH) { throw new BootstrapExportException(ERR_MAX_FILENAME_EXCEEDED); }

        // build the file contents first so that an error
        // bails out without creating an empty file.
        final String document = buildDocument();
        final String filePath = path;

        // dump the contents
        writeFile(document, filePath);
    }

    /**
     * The network section is built first, so a missing network policy fails before the security
     * world is read. The result is "<bootstrap>", the network section and a blank line, then the
     * security world section and a blank line if present, then "</bootstrap>".
     */
    public static final String buildDocument() throws BootstrapExportException {
        final StringBuilder b = new StringBuilder();
        String network = buildNetworkSection();
        // The security world section is only exported when the default key store is protected.
        String securityWorld = SecurityWorldManager.isDefaultKeyStoreProtected() ? buildSecurityWorldSection() : null;

        b   .append(BootstrapExporter.openTag("bootstrap"))
            .append("\n\n")
            .append(network)
            .append("\n\n");

        if(null != securityWorld) {
            b.append(securityWorld).append("\n\n");
        }

        b.append(BootstrapExporter.tag("bootstrap", true));
        return b.toString();
    }

    /**
     * Any IOException from opening or writing is replaced by a BootstrapExportException carrying
     * only the ERR_FILE_WRITE message; the cause is not kept.
     */
    private final void writeFile(String contents, String filePath) throws BootstrapExportException {
        try {
            FileOutputStream os = openFile(filePath);
            writeContent(os, contents);
        } catch(IOException e) {
            throw new BootstrapExportException(ERR_FILE_WRITE);
        }
    }

    /**
     * FileOutputStream creates the file or truncates an existing one, so a successful open
     * replaces any earlier export at that path.
     */
    private final FileOutputStream openFile(String filePath) throws IOException {
        File f = new File(filePath);
        return new FileOutputStream(f);
    }

    /**
     * The try-with-resources closes the DataOutputStream, which also closes the FileOutputStream
     * it wraps, even when the write fails.
     */
    private final void writeContent(FileOutputStream out, String contents) throws IOException {
        try (DataOutputStream fos = new DataOutputStream(out)) {
            fos.write(contents.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads both policies once and lays the values out with fixed indentation. <network> gets four
     * spaces, each field eight, and entries inside routes and hosts twelve. Descriptive bundle
     * text is inserted on its own line before the gateway interface, topology and management
     * interface fields.
     */
    private static final String buildNetworkSection() throws BootstrapExportException {
        final StringBuilder b = new StringBuilder();
        final NetworkInterfacePolicy nip = NetworkInterfacePolicy.getNetworkInterfacePolicy();
        // No document can be built without a network policy, so the export stops here with
        // ERR_NIP_EMPTY.
        if(null == nip) { throw new BootstrapExportException(ERR_NIP_EMPTY); }
        final SystemPolicy sysPolicy = SystemManager.getInstance().getSystemPolicy();

        String mgmtIp = nip.getMgmtIpAddress();
        String mgmtNetmask = nip.getMgmtNetMask();
        String webAdminPort = Integer.toString(sysPolicy.getWebAdminPort());
        String gdmPort = Integer.toString(sysPolicy.getGdmPort());
        String deviceIpWan = nip.getDeviceIpWan();
        String deviceIpLan = nip.getDeviceIpLan();
        String deviceWanMask = nip.getDeviceNetMaskWan();
        String deviceLanMask = nip.getDeviceNetMaskLan();
        String deviceGatewayAddress = nip.getDefaultGateway();
        // The gateway interface, topology and management interface are written as raw integers,
        // unlike route interfaces, which go through routeInterface.
        int deviceGatewayInterfaceId = nip.getDefaultGatewayInterface();
        String primaryDns = nip.getPrimaryDNS();
        String secondaryDns = nip.getSecondaryDNS();
        int topology = nip.getTopologyMode();
        int mgmtInterfaceId = nip.getMgmtInterface();

        b   .append("    ").append(openTag("network"))

                .append("\n        ").append(openTag("managementIp")).append(mgmtIp).append(tag("managementIp", true))
                .append("\n        ").append(openTag("managementNetmask")).append(mgmtNetmask).append(tag("managementNetmask", true))
                .append("\n        ").append(openTag("webAdminPort")).append(webAdminPort).append(tag("webAdminPort", true))
                .append("\n        ").append(openTag("gdmPort")).append(gdmPort).append(tag("gdmPort", true))
                .append("\n        ").append(openTag("deviceIpWan")).append(deviceIpWan).append(tag("deviceIpWan", true))
                .append("\n        ").append(openTag("deviceNetmaskWan")).append(deviceWanMask).append(tag("deviceNetmaskWan", true))
                .append("\n        ").append(openTag("deviceIpLan")).append(deviceIpLan).append(tag("deviceIpLan", true))
                .append("\n        ").append(openTag("deviceNetmaskLan")).append(deviceLanMask).append(tag("deviceNetmaskLan", true))
                .append("\n        ").append(openTag("deviceGateway")).append(deviceGatewayAddress).append(tag("deviceGateway", true))

                .append("\n").append("\n").append(ResourceBundleWrapper.LOGGING.getString("GD_BOOT_DEVICE_GATEWAY_INTERFACE_DESC"))
                .append("\n        ").append(openTag("deviceGatewayInterface")).append(deviceGatewayInterfaceId).append(tag("deviceGatewayInterface", true))
                .append("\n        ").append(openTag("primaryDns")).append(primaryDns).append(tag("primaryDns", true))
                .append("\n        ").append(openTag("secondaryDns")).append(secondaryDns).append(tag("secondaryDns", true))

                .append("\n").append("\n").append(ResourceBundleWrapper.LOGGING.getString("GD_BOOT_DEVICE_TOPOLOGY_DESC"))
                .append("\n        ").append(openTag("topology")).append(topology).append(tag("topology", true))

                .append("\n").append("\n").append(ResourceBundleWrapper.LOGGING.getString("GD_BOOT_MGMT_INTERFACE_DESC"))
                .append("\n        ").append(openTag("mgtiface")).append(mgmtInterfaceId).append(tag("mgtiface", true))

                .append("\n").append("\n        ");
                // Routes and then hosts append directly into the same builder, which is why the
                // chained call ends before them.
                appendRoutes(nip, b);

                b.append("\n").append("\n        ");
                appendHosts(nip, b);

        b.append("\n    ").append(tag("network", true));

        return b.toString();
    }

    /**
     * Writes one host element per entry in the policy's host map, in that map's iteration order.
     * An empty map still yields an empty hosts element.
     */
    private static void appendHosts(NetworkInterfacePolicy nip, StringBuilder b) {

        b.append(BootstrapExporter.openTag("hosts"));
        for (HostEntry he : nip.getHostEntries().values()) {
            b.append("\n            ").append(BootstrapExporter.openTag("host"));
            b.append("\n                ").append(openTag("ipAddress")).append(he.getIpAddress()).append(tag("ipAddress", true));
            b.append("\n                ").append(openTag("hostname")).append(he.getHostname()).append(tag("hostname", true));
            b.append("\n            ").append(BootstrapExporter.tag("host", true));
        }
        b.append("\n        ").append(BootstrapExporter.tag("hosts", true));
    }

    /**
     * Each route becomes a route element with type and interface as attributes, with gateway,
     * destination and netmask as child elements. For example, type 0 with interface 1 gives <route
     * type="net" interface="lan">.
     */
    private static void appendRoutes(NetworkInterfacePolicy nip, StringBuilder b) {
        b.append(openTag("routes"));
        for (RoutePolicy route : nip.getAllRoutes().values()) {
            b.append("\n            ").append("<").append("route").append(" ")
                    .append(BootstrapExporter.attribute("type", BootstrapExporter.routeType(route)))
                    .append(" ")
                    .append(BootstrapExporter.attribute("interface", BootstrapExporter.routeInterface(route)))
                    .append(">");
            b.append("\n                ").append(openTag("gateway")).append(route.getGateway()).append(tag("gateway", true));
            b.append("\n                ").append(openTag("destination")).append(route.getDestination()).append(tag("destination", true));
            b.append("\n                ").append(openTag("netmask")).append(route.getNetMask()).append(tag("netmask", true));
            b.append("\n            ").append(tag("route", true));
        }
        b.append("\n        ").append(tag("routes", true));
    }

    /**
     * Packs the world file, its digest and the identifier into an in-memory zip, Base64 encodes
     * it, and wraps it in a securityWorld element preceded by two comments taken from the bundle.
     */
    private static final String buildSecurityWorldSection() throws BootstrapExportException {
        try {
            final byte[] world    = SecurityWorldManager.readWorldFile();
            // The digest is taken over the world bytes exactly as read, so it matches the content
            // stored in the WORLD entry.
            final byte[] digest   = MessageDigest.getInstance("MD5").digest(world);
            final byte[] worldId = SecurityWorldManager.getHknso();

            final String base64EncodedSecWorldContent;

            // Build the zip segment that contains the world, its checksum and the security world identifier.
            try (ByteArrayOutputStream zipFileContent = new ByteArrayOutputStream()) {
                // This stream is closed before toByteArray is called, so the zip's trailing
                // directory is already in the buffer when it is encoded.
                try (ZipOutputStream zipOut = new ZipOutputStream(zipFileContent)) {
                    // Level 9 with DEFLATED applies the strongest standard compression to every
                    // entry.
                    zipOut.setLevel(9);
                    zipOut.setMethod(ZipOutputStream.DEFLATED);
                    zipOut.putNextEntry(new ZipEntry("WORLD_MD5SUM"));
                    zipOut.write(digest);
                    zipOut.closeEntry();
                    if(null != world) {
                        zipOut.putNextEntry(new ZipEntry("WORLD"));
                        zipOut.write(world);
                        zipOut.closeEntry();
                    }
                    zipOut.putNextEntry(new ZipEntry("WORLD_ID"));
                    zipOut.write(worldId);
                    zipOut.closeEntry();
                    zipOut.finish();
                }

                // Encoded with a maximum of 76 characters per line.
                base64EncodedSecWorldContent = Base64Codec.encodeChunked(zipFileContent.toByteArray(), 76);
            }

            final StringBuilder b = new StringBuilder();
            // This identifier is the argument to the second comment's bundle message; it is
            // separate from the WORLD_ID bytes stored in the zip.
            final String worldName = SecurityWorldManager.getSecurityWorldId();
            b   .append("    ").append("<!-- ").append(ResourceBundleWrapper.LOGGING.getString("GD_BOOT_DO_NOT_EDIT_NODES_BELOW")).append(" ").append("-->")
                .append("\n    ").append("<!-- ").append(ResourceBundleWrapper.LOGGING.getString("GD_BOOT_SECURITY_WORLD_NODE_COMMENT", worldName)).append(" ").append("-->")
                .append("\n    ").append(openTag("securityWorld"))
                .append("\n    ").append(base64EncodedSecWorldContent)
                .append("\n    ").append(tag("securityWorld", true))
                .append("\n    ");
                return b.toString();
        } catch(Exception e) {
            // Every failure in this section, including a missing MD5 algorithm, a read error or a
            // zip or encoding error, is wrapped with its cause into one export exception.
            throw new BootstrapExportException(ResourceBundleWrapper.LOGGING.getString("GD_BOOT_ERR_SECURITY_WORLD_EXPORT"), e);
        }
    }

    // Deletes the file, logging instead of throwing on failure.
    public final synchronized void deleteFile(String path) {
        // File.delete reports failure by returning false, which is ignored here. Only thrown
        // exceptions, such as the NullPointerException from a null path, reach the warning log.
        try { new File(path).delete(); } catch(Exception e) { BootstrapExporter.logger.warning("GD_BOOT_TEMP_REMOVAL", e); }
    }
}
