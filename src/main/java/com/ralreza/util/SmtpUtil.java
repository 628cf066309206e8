package com.ralreza.util;

import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.smtp.SmtpListenerPolicy;
import com.ralreza.server.listener.smtp.SmtpRemotePolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * SMTP related convenience methods.
 */
public final class SmtpUtil {

  /**
   * You can't call the constructor.
   */
  private SmtpUtil() {
  }

  /**
   * Checks the port against the <code>implicitTlsServer</code> and <code>implicitTlsClient</code> parameters.
   * 
   * @param configuredPort
   *          whether to verify the port or not
   * @param implicitTlsServer
   *          whether the server uses SSL or not
   * @param implicitTlsClient
   *          whether the client uses SSL or not
   * @param port
   *          the port the client is trying to connect to
   * @param implicitForPort
   *          whether the port allows implicit or explicit SSL
   * 
   * @return boolean true if the port is not verified, or if it equals the default port for the server SSL type while client and server SSL types differ
   */
  public static boolean isPortMismatch(final boolean configuredPort,
      final boolean implicitTlsServer, final boolean implicitTlsClient, final int port,
      final boolean implicitForPort) {
    // && binds tighter than ||, so this reads as !configuredPort || (the port matches the default
    // && client and server TLS differ).
    return !configuredPort
        || (port == SmtpUtil.getSmtpPort(implicitTlsServer, implicitForPort))
            && implicitTlsClient != implicitTlsServer;
  }

  /**
   * Returns the SMTP listening port based on the parameter <code>implicit</code>.
   * 
   * @param implicitListener
   *          whether the listening port should SSL or not
   * @param implicitForPort
   *          whether the port allows implicit or explicit SSL
   * 
   * @return the port
   */
  public static int getSmtpPort(final boolean implicitListener, final boolean implicitForPort) {
    // When implicitForPort is true, the standard ports 465 (implicit TLS) or 25 are used.
    // Otherwise the listener defaults from SmtpListenerPolicy apply.
    return implicitForPort ? implicitListener ? 465 : 25
        : (implicitListener ? SmtpListenerPolicy.DEFAULT_LISTENER_SSL_PORT
            : SmtpListenerPolicy.DEFAULT_LISTENER_PORT);
  }

  /**
   * Gets all SMTP response policies configured.
   *
   * @return the SMTP response policies
   * 
   * @throws PolicyNotFoundException
   *           if relevant policies not found
   */
  public static SmtpRemotePolicy[] getSmtpResponsePolicies() throws PolicyNotFoundException {
    final CommunicationManager manager = CommunicationManager.getInstance();

    List<String> policyNames =
        manager.getPolicyNamesMatching(SmtpRemotePolicy.class, new Filter<AbstractNetworkPolicy>() {
          @Override
          public boolean accept(final AbstractNetworkPolicy policy) {
            boolean ret = false;

            // instanceof is false for null, so a null policy is never accepted.
            if (policy instanceof SmtpRemotePolicy) {
              ret = ((SmtpRemotePolicy) policy).getSubTypeEnum() == SmtpRemotePolicy.SubType.SMTP_RESPONSE;
            }

            return ret;
          }
        });

    // The returned array follows this sorted name order, not the order the manager lists the
    // policies in.
    policyNames.sort(NaturalOrderComparator.NATURAL);

    List<SmtpRemotePolicy> policies = new ArrayList<SmtpRemotePolicy>();

    for (String policyName : policyNames) {
      policies.add(manager.getSmtpRemotePolicy(policyName));
    }

    // When no policy matches, the result is an empty array, never null.
    return policies.toArray(new SmtpRemotePolicy[0]);
  }
}
