// Stand-in for the Cryptix PKI classes (not served): finds the implementation a security provider registers for an engine.
package cryptix.pki;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

/**
 * Looks up "Engine.Algorithm" (or its "Alg.Alias.") in the installed providers and creates the
 * registered class.
 */
final class Engines {

    private Engines() {
    }

    static <T> T create(final String engine, final String algorithm, final Class<T> type)
            throws NoSuchAlgorithmException {
        for (Provider provider : Security.getProviders()) {
            String className = lookup(provider, engine + "." + algorithm);
            if (className == null) {
                final String target = lookup(provider, "Alg.Alias." + engine + "." + algorithm);
                if (target != null) {
                    className = lookup(provider, engine + "." + target);
                }
            }
            if (className != null) {
                try {
                    final Class<?> c = Class.forName(className, true, provider.getClass().getClassLoader());
                    return type.cast(c.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new NoSuchAlgorithmException("Cannot create " + engine + " " + algorithm + ": " + e, e);
                }
            }
        }
        throw new NoSuchAlgorithmException(engine + " " + algorithm + " is not available");
    }

    private static String lookup(final Provider provider, final String key) {
        for (Object k : provider.keySet()) {
            if (key.equalsIgnoreCase(k.toString())) {
                return provider.getProperty(k.toString());
            }
        }
        return null;
    }
}
