/*
 * Turns an SSL initiation policy into the property table that the TIBCO EMS connection factory
 * takes for TLS connections. The policy's private key and chain go into a keystore used as the
 * client identity, and trusted certificates are collected from the policy's trust managers.
 * Hostname and backend verification flags are mapped from the policy.
 * TibemsListener.createConnectionFactory passes the result to the factory constructor.
 */
package com.ralreza.server.listener.tibems;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.AbstractSslPolicy;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.pki.KeyStoreUtil;
import com.tibco.tibjms.TibjmsSSL;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.X509TrustManager;

public final class TibemsSslProperties {

    public static final String TIBEMS_ID = "tibems";

    public static final String DEFAULT_NAME = "Default";
    public static final String DEFAULT_SERVER_URL = "tcp://192.168.0.1:7222";

    protected static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
    private static final char[] PASSWORD = "password".toCharArray();

    /**
     * Holds only static members, so it is never instantiated.
     */
    private TibemsSslProperties() {
    }

    /**
     * Builds the TIBCO EMS SSL connection properties for the specified policy.
     */
    public static Hashtable<String, Object> createSslProperties(SslInitiationPolicy policy) throws TibemsException {
        try {
            KeyStore serverKeyStore = KeyStoreUtil.loadKeyStore(KeyStore.getDefaultType(), null);
            char[] pwd = KeyStoreUtil.resolvePassword(serverKeyStore, PASSWORD);
            // The resolved keystore password is handed to the EMS SSL layer before the identity
            // keystore is filled and returned.
            TibjmsSSL.setPassword(pwd);
            if (SslUtils.getPrivateKey((AbstractSslPolicy) policy) != null) {
                // The key entry is added only when the policy has a private key, and it is stored
                // under the policy's reference name with its certificate chain.
                KeyStoreUtil.setKeyEntry(serverKeyStore, policy.getReferenceName(), SslUtils.getPrivateKey((AbstractSslPolicy) policy), PASSWORD, SslUtils.getCertificateChain((AbstractSslPolicy) policy));
            }
            X509TrustManager[] certificateTrustManager = CertificateUtils.getTrustManagers(policy);
            Vector v = new Vector();
            if (certificateTrustManager != null) {
                // Only the accepted issuers of the first trust manager are collected, each as its
                // encoded certificate bytes; with no trust managers the trusted list stays empty.
                for (X509Certificate val : ((X509TrustManager) certificateTrustManager[0]).getAcceptedIssuers()) {
                    v.add(val.getEncoded());
                }
            }
            Hashtable<String, Object> sslParams = new Hashtable();
            sslParams.put("com.tibco.tibjms.ssl.identity", serverKeyStore);
            sslParams.put("com.tibco.tibjms.ssl.identity_encoding", 512L);
            sslParams.put("com.tibco.tibjms.ssl.trusted_certs", v);
            // Hostname verification is on unless the policy ignores it.
            sslParams.put("com.tibco.tibjms.ssl.enable_verify_hostname", !policy.isIgnoreHostnameVerification());
            sslParams.put("com.tibco.tibjms.ssl.enable_verify_host", policy.isAuthenticateBackend());
            return sslParams;
        } catch (Exception e) {
            // Every failure becomes a TibemsException, which is the only checked type the factory
            // builder declares.
            throw new TibemsException(e);
        }
    }
}
