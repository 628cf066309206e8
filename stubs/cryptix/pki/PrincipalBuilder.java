// Stand-in for the Cryptix PKI classes (not served): builds the principal (user id) of a key.
package cryptix.pki;

import java.security.NoSuchAlgorithmException;
import java.security.Principal;

/**
 * Makes principals from their text.
 */
public abstract class PrincipalBuilder {

    /**
     * @param type  the principal type, e.g. "OpenPGP/UserID"
     * @return the builder a security provider registers as "PrincipalBuilder.type"
     */
    public static PrincipalBuilder getInstance(final String type) throws NoSuchAlgorithmException {
        return Engines.create("PrincipalBuilder", type, PrincipalBuilder.class);
    }

    /**
     * @param name  e.g. "Name &lt;mail@host&gt;"
     */
    public abstract Principal build(String name) throws PrincipalException;
}
