// Stand-in for the Oracle Access Manager access SDK (not served): no Access Server is reachable, no login succeeds.
package oracle.security.am.common.nap.constants;

/**
 * Constants of the network access protocol.
 */
public final class ObNapConstants {

    private ObNapConstants() {
    }

    /** Versions of the network access protocol. */
    public enum NAPVersion {
        VERSION_4
    }
}
