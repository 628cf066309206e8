/*
 * Applies JVM-wide security property overrides once, when the class is initialized. It clears the
 * TLS disabled-algorithm list and, on Java 8 or later, removes the SHA1 signed-JAR clauses from
 * the certificate-path and JAR lists, names the blocking native PRNG as the strong SecureRandom
 * algorithm and sets the seed source to the urandom device. It also parses and compares Java
 * versions as doubles. initialize() lets callers trigger this initialization explicitly.
 */
package com.ralreza.util;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Utils regarding JVM security configuration.
 */
public final class JavaSecurityConfig {

    // Certpath
    public static final String CERTPATH_DISABLED_ALGORITHMS = "jdk.certpath.disabledAlgorithms";

    // Tls
    public static final String TLS_DISABLED_ALGORITHMS = "jdk.tls.disabledAlgorithms";

    // PRNG
    public static final String SECURERANDOM_SOURCE = "securerandom.source";

    private static final String JAVA_SPEC_VERSION_PROPERTY = "java.specification.version";

    public static final JavaVersion JAVA_8 = new JavaVersion(1.8);

    /**
     * Parsed from java.specification.version, for example 1.8 or 11.0.
     */
    public static final JavaVersion CURRENT_VERSION = new JavaVersion(getSpecificationVersion());

    public static final String NATIVE_PRNG_BLOCKING = "NativePRNGBlocking:SUN";

    // Algorithms
    public static final String SECURERANDOM_STRONG_ALGORITHMS = "securerandom.strongAlgorithms";
    public static final String JAVA8_CERTPATH_DISABLED_ALGORITHMS = "MD2, MD5, SHA1 jdkCA & usage TLSServer, RSA keySize < 1024, DSA keySize < 1024, EC keySize < 224, SHA1 usage SignedJAR & denyAfter 2019-01-01, include jdk.disabled.namedCurves";
    public static final String JAR_DISABLED_ALGORITHMS_SHORT = "MD2, MD5, RSA keySize < 1024, DSA keySize < 1024, SHA1 denyAfter 2019-01-01, include jdk.disabled.namedCurves";
    public static final String JAR_DISABLED_ALGORITHMS_PROPERTY = "jdk.jar.disabledAlgorithms";

    // Default TLS disabled algorithms keyed by Java version
    private static final Map<String, String> defaultsByJavaVersion = new HashMap<String, String>();
    /**
     * Always ends up as the single list stored in the map, since the map has one key and both
     * branches read it. java.version usually carries more digits than that key, so the fallback
     * branch normally runs.
     */
    public static String defaultTlsAlgorithms;

    // Static initializer
    static {
        String specVersionDefault = "SSLv3, TLSv1, TLSv1.1, RC4, DES, MD5withRSA, DH keySize < 1024, EC keySize < 224, 3DES_EDE_CBC, anon, NULL, include jdk.disabled.namedCurves";
        // String.valueOf on the parsed double gives 1.8 for spec 1.8 and 11.0 for spec 11, so the
        // key is not the raw property text.
        String specVersionStr = String.valueOf(getSpecificationVersion());
        defaultsByJavaVersion.put(specVersionStr, specVersionDefault);

        // What's the current default for this version?
        String curVersionStr = getJavaVersion();
        if (defaultsByJavaVersion.containsKey(curVersionStr)) {
            defaultTlsAlgorithms = defaultsByJavaVersion.get(curVersionStr);
        } else {
            defaultTlsAlgorithms = defaultsByJavaVersion.get(specVersionStr);
        }

        // Runs last in the static block so that JAVA_8 and CURRENT_VERSION, declared above it, are
        // already set. Moving those fields below the block would make isAtLeastJava8 fail with a
        // NullPointerException.
        configureSecurity();
    }

    /** Prevents instantiation of this class */
    private JavaSecurityConfig() {
    }

    /**
     * @return the current specification version of the JVM, as a double.
     */
    public static double getSpecificationVersion() {
        // Parsing as a double makes 17 become 17.0, so the old 1.x scheme and the newer
        // single-number scheme compare numerically, for example 17.0 > 1.8.
        return Double.parseDouble(System.getProperty(JAVA_SPEC_VERSION_PROPERTY));
    }

    /**
     * @return the value of the <code>java.version</code> system property.
     */
    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    /**
     * @return true if the current JVM is running Java 8 or newer.
     */
    public static boolean isAtLeastJava8() {
        return isAtLeast(CURRENT_VERSION, JAVA_8);
    }

    /**
     * @param prover the version number in question.
     * @param verifier the reference version number.
     * @return true if the version number in question is equal to or newer than the reference version number.
     */
    public static boolean isAtLeast(JavaVersion prover, JavaVersion verifier) {
        // Equal versions count as at least the reference.
        if (prover.compareTo(verifier) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param version to use for parsing
     * @return the patch number if specified, zero otherwise.
     */
    public static int parseUpdateNumber(String version) {
        int updateNumber = 0;
        // Everything after the first underscore must be digits, as in a.b.c_292 giving 292;
        // trailing text makes Integer.parseInt throw NumberFormatException, and no underscore
        // gives 0.
        int firstUnder = version.indexOf("_");
        if (firstUnder == -1) {
            updateNumber = 0;
        } else {
            updateNumber = Integer.parseInt(version.substring(firstUnder + 1));
        }
        return updateNumber;
    }

    /**
     * Calling this forces class initialization, which applies the properties once; later calls
     * have no effect.
     */
    public static void initialize() {
        // Do nothing, just to induce static initializer to run if necessary
    }

    private static void configureSecurity() {
        // An empty value means no TLS algorithm is disabled through this property anywhere in the
        // JVM.
        Security.setProperty(TLS_DISABLED_ALGORITHMS, "");

        if (isAtLeastJava8()) {
            // Re-enable SHA1 for signed jar certificate paths
            String certpathOverride = JAVA8_CERTPATH_DISABLED_ALGORITHMS;
            // replaceAll reads its first argument as a regex, but the clause has no special
            // characters, so it is removed literally, with its trailing comma and space, and the
            // list stays well formed.
            certpathOverride = certpathOverride.replaceAll("SHA1 usage SignedJAR & denyAfter 2019-01-01, ", "");
            Security.setProperty(CERTPATH_DISABLED_ALGORITHMS, certpathOverride);

            // Re-enable SHA1 for signed jars
            String jarOverride = JAR_DISABLED_ALGORITHMS_SHORT.replaceAll("SHA1 denyAfter 2019-01-01, ", "");
            Security.setProperty(JAR_DISABLED_ALGORITHMS_PROPERTY, jarOverride);

            Security.setProperty(SECURERANDOM_STRONG_ALGORITHMS, NATIVE_PRNG_BLOCKING);
            Security.setProperty(SECURERANDOM_SOURCE, "file:/dev/urandom");
        }
    }

    /**
     * Simple wrapper class to make proper version comparisons easy.
     */
    public final static class JavaVersion implements Comparable<JavaVersion> {

        /**
         * Compared with Double.compare and equal only on exact double equality, so 1.8 and 11.0
         * order as numbers.
         */
        private final double value;

        /**
         * Wraps the provided value.
         * @param value the version to wrap, in a decimal floating point format.
         */
        public JavaVersion(double value) {
            this.value = value;
        }

        private double getValue() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            JavaVersion that = null;
            if (obj instanceof JavaVersion) {
                that = (JavaVersion) obj;

                if (that.value == this.value) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Double.hashCode(this.getValue());
        }

        @Override
        public int compareTo(@Nonnull JavaVersion rhs) {
            return Double.compare(this.value, rhs.getValue());
        }
    }

}
