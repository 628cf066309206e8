// Stand-in for the Cryptix OpenPGP library (not served): the user id of an OpenPGP key.
package cryptix.openpgp;

import java.security.Principal;

/**
 * A user id, e.g. "Name &lt;mail@host&gt;".
 */
public class PGPPrincipal implements Principal {

    private final String userId;

    public PGPPrincipal(final String userId) {
        this.userId = userId;
    }

    @Override
    public String getName() {
        return userId;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof PGPPrincipal && ((PGPPrincipal) o).userId.equals(userId);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @Override
    public String toString() {
        return userId;
    }
}
