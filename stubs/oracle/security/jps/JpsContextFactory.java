// Stand-in for the Oracle platform security services (not served): no security context is ever started.
package oracle.security.jps;

/**
 * Factory of the platform security contexts.
 */
public final class JpsContextFactory {

    private JpsContextFactory() {
    }

    /**
     * Releases the contexts made so far; the stand-in makes none, so there is nothing to release.
     */
    public static void shutdown() {
    }
}
