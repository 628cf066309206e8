/*
 * Builds, once when the class loads, a fixed list of name and version pairs for the client
 * libraries bundled with the server, then sorts it by name in natural order and exposes it as an
 * unmodifiable list. Each version is found in its own way: a static call on the library's API, a
 * resource bundle, a Maven pom.properties file, a jar manifest, or reflection on a class loaded by
 * name. Two entries carry fixed strings instead. Each Library instance is an immutable pair, and
 * getSystemLibraries always hands out the same shared list.
 */
package com.ralreza.server;

import com.ralreza.license.Feature;
import com.ralreza.util.NaturalOrderComparator;
import com.ibm.db2.jcc.DB2Driver;
import com.ibm.mq.jmqi.internal.JmqiTools;
import com.ncipher.provider.jcecspversion;
import com.rsa.authagent.authapi.config.AgentProperties;
import com.solacesystems.jms.SolJMSVersion;
import com.sun.messaging.jmq.Version;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import net.sourceforge.jtds.jdbc.Driver;

import oracle.jdbc.OracleDriver;
import oracle.security.am.asdk.AccessClient;

import org.apache.activemq.ActiveMQConnectionMetaData;

import com.ralreza.annotation.ManagedOperation;

@ManagedOperation
public class Library {

    /**
     * Filled only in the static initializer below. Once it is wrapped, callers cannot add, remove
     * or reorder entries.
     */
    private static final List<Library> SYSTEM_LIBRARIES;
    /**
     * The same text as the fallback literals returned by getSwaggerVersion and getTibcoEmsVersion.
     */
    public static final String DEFAULT_VERSION = "1.0.0";

    static {
        List<Library> libs = new ArrayList();
        // A version map keyed by component id. The first entry below reads one key from it, so a
        // missing key yields a null version.
        Map map = JmqiTools.getVersionProperties();

        // Entries built from a Feature take their name from the feature's display string. Plain
        // string entries use the given text.
        libs.add(new Library(Feature.WEBSPHERE_MQ, (String)map.get("com.ibm.mq.jmqi")));
        libs.add(new Library("DB2 JDBC Driver", getDB2Version()));
        libs.add(new Library("SQL Server JDBC Driver", Driver.getVersion()));
        libs.add(new Library("Oracle JDBC Driver", OracleDriver.getDriverVersion()));
        libs.add(new Library("MySQL JDBC Driver", getMariaDbVersion()));
        libs.add(new Library(Feature.SITEMINDER, getSiteMinderVersion()));
        libs.add(new Library(Feature.ORACLE_AM, cleanUp(AccessClient.getSDKVersion())));
        libs.add(new Library(Feature.SUN_MQ, new Version().getProductVersion()));
        // This version is a fixed string, not read from the library, so it must be edited by hand
        // when the jar changes.
        libs.add(new Library(Feature.BEA_WEBLOGIC, "14.1.1"));
        libs.add(new Library(Feature.JBOSS, org.jboss.messaging.util.Version.instance().getProviderVersion()));
        libs.add(new Library(Feature.RSA_SECURID, new AgentProperties().getAPIVersion()));
        libs.add(new Library(Feature.SOLACE, new SolJMSVersion().getSwVersion()));
        // Also a fixed string rather than a value read from the library.
        libs.add(new Library(Feature.AMQP, "3.2.1"));
        libs.add(new Library(Feature.ACTIVE_MQ, ActiveMQConnectionMetaData.PROVIDER_VERSION));
        libs.add(new Library("Swagger", getSwaggerVersion()));
        libs.add(new Library(Feature.TIBCO_EMS, getTibcoEmsVersion()));
        libs.add(new Library("nCipher", jcecspversion.versionString()));

        // Sorted naturally by name
        libs.sort(((lib1, lib2) -> NaturalOrderComparator.NATURAL.compare(lib1._name, lib2._name)));

        // The list is wrapped only after sorting, so the natural name order is what every caller
        // sees.
        SYSTEM_LIBRARIES = Collections.unmodifiableList(libs);
    }

    /**
     * Reports only major.minor: a driver reporting 4 and 33 gives "4.33". Any patch level is not
     * included.
     */
    private static String getDB2Version() {
        DB2Driver db2Driver = new DB2Driver();
        return db2Driver.getMajorVersion() + "." + db2Driver.getMinorVersion();
    }

    private static String getMariaDbVersion() {
        // This path is where Maven packaging puts the artifact's properties inside its jar. The
        // stream is read from this class's classpath.
        InputStream is = Library.class.getResourceAsStream("/META-INF/maven/org.mariadb.jdbc/mariadb-java-client/pom.properties");
        Properties props = new Properties();

        try {
            props.load(is);
        } catch(IOException e) {
            e.printStackTrace();
        }

        // Returns null when the file has no "version" key.
        return props.getProperty("version");
    }

    /**
     * Keeps only the text after the last underscore, so "sdk_12_2.1" becomes "2.1". With no
     * underscore, lastIndexOf gives -1 and the whole string is returned.
     */
    private static String cleanUp(String versionString) {
        return versionString.substring(versionString.lastIndexOf('_') + 1);
    }

    private final String _name;
    private final String _version;

    /**
     * The feature's display string is fetched with a null argument.
     */
    public Library(Feature feature, String version) {
        this(feature.getDisplayString(null), version);
    }

    public Library(String name, String version) {
        _name = name;
        _version = version;
    }

    public String getName() {
        return _name;
    }

    public String getVersion() {
        return _version;
    }

    /**
     * For example, "Swagger = 2.1.0".
     */
    public String toString() {
        return _name + " = " + _version;
    }

    public static final List<Library> getSystemLibraries() {
        return SYSTEM_LIBRARIES;
    }

    /**
     * ResourceBundle.getBundle throws MissingResourceException when the bundle is absent. Nothing
     * here catches it, so it would abort the static initializer that calls this method.
     */
    public static final String getSiteMinderVersion() {
        ResourceBundle bundle = ResourceBundle.getBundle("smagentapibuild");
        return bundle.getString("PRODUCT_VERSION");
    }

    public static final String getSwaggerVersion() {
        final Attributes.Name IMPLEMENTATION_VERSION = new Attributes.Name("Implementation-Version");
        String version = "1.0.0";

        try {
            // Stays at the "1.0.0" default when no manifest path matches. When a manifest matches
            // but lacks the attribute, get returns null and that null is returned.
            Manifest manifest = getManifest("swagger-core");
            if (manifest != null) {
                version = (String)manifest.getMainAttributes().get(IMPLEMENTATION_VERSION);
            }
        } catch(IOException e) {
            e.printStackTrace();
        }

        return version;
    }

    /*
     * Gets manifest for a jar with given name - when multiple jars with same name are present, manifest of the last
     * one will be returned.
     */
    public static Manifest getManifest(String partjarname) throws IOException {
        Manifest manifest = null;
        // Every jar on the class loader contributes its own META-INF/MANIFEST.MF URL. The name
        // test is a plain substring match on the URL path, so any path containing the text counts.
        // Returns null when nothing matches.
        Enumeration<URL> urls = Library.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            String path = url.getPath();
            if (path.contains(partjarname)) {
                try (InputStream input = url.openStream()) {
                    manifest = new Manifest(input);
                }
            }
        }
        return manifest;
    }

    /*
     * Gets tibco jms version.
     */
    public static final String getTibcoEmsVersion() {
        final String tibco_id = "com.tibco.tibjms.tibjms_id";

        try {
            // The class is looked up by its string name through the class loader rather than
            // imported.
            Class clazz = Library.class.getClassLoader().loadClass(tibco_id);

            // Make the default constructor accessible.
            Constructor defaultconstructor = clazz.getDeclaredConstructor();
            // getDeclaredConstructor also finds non-public constructors, and newInstance on one of
            // those needs access enabled first.
            defaultconstructor.setAccessible(true);


            // Make the version field accessible.
            Field version = clazz.getDeclaredField("version");
            version.setAccessible(true);

            // Get Version from new instance created.
            Object instance = defaultconstructor.newInstance();
            Object value = version.get(instance);
            return (String)value;
        } catch(ClassNotFoundException | NoSuchFieldException | InstantiationException | IllegalAccessException |
                NoSuchMethodException | InvocationTargetException e) {
            e.printStackTrace();
        }

        // Reached only when one of the caught reflective failures occurs. The failure is printed
        // and this default is returned.
        return "1.0.0";
    }

}
