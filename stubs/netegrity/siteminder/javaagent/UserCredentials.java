// Stand-in for the SiteMinder Java agent API (not served): no policy server is reachable, no login succeeds.
package netegrity.siteminder.javaagent;

/**
 * The credentials a user logs in with.
 */
public class UserCredentials {
    private String password;
    private String challenge;
    public byte[] certBinary;

    public UserCredentials() {
    }

    public UserCredentials(final String password, final String challenge) {
        this.password = password;
        this.challenge = challenge;
    }
}
