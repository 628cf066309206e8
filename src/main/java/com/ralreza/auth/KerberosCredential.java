/*
 * Credential carrying the raw Kerberos or SPNEGO token bytes, with flags that say how the token is
 * wrapped. The user name is unknown when the credential is built. The target service name is set
 * separately.
 */
package com.ralreza.auth;

/**
 * A Kerberos service ticket (or SPNEGO token) presented by the client.
 */
public class KerberosCredential
        extends AbstractCredential {

  private final boolean gssWrapped;
  private final boolean spnego;
  private final byte[] tokenBytes;
  private String targetName;

  /**
   * Constructor.
   *
   * @param tokenFile  The credential's token file location
   * @param gssWrapped Whether the ticket is wrapped in a GSS-API token
   * @param spnego     Whether the token is a SPNEGO token
   * @param tokenBytes The token
   */
  public KerberosCredential(String tokenFile, boolean gssWrapped, boolean spnego, byte[] tokenBytes) {
    // User name and client host are null and the resource is "", so this is a runtime credential
    // whose user is filled in once the token has been accepted.
    super(tokenFile, null, null, "");
    this.gssWrapped = gssWrapped;
    this.spnego = spnego;
    // The array is kept as given, and getTokenBytes returns that same array.
    this.tokenBytes = tokenBytes;
  }

  public boolean isGssWrapped() {
    return gssWrapped;
  }

  public boolean isSpnego() {
    return spnego;
  }

  public byte[] getTokenBytes() {
    return tokenBytes;
  }

  /**
   * Returns the name of the service the token is meant for.
   *
   * @return the target name, or null when not set
   */
  public String getTargetName() {
    return targetName;
  }

  /**
   * Not set by the constructor, so it stays null until a caller supplies it.
   */
  public void setTargetName(String targetName) {
    this.targetName = targetName;
  }

  @Override
  public Credential.Type getType() {
    return Credential.Type.KERBEROS_AUTH;
  }
}
