// Stand-in for the TIBCO EMS client (not served): an EMS connection factory whose connections are made by the ActiveMQ client.
package com.tibco.tibjms;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.activemq.ActiveMQSslConnectionFactory;

/**
 * Connects to a broker at an EMS server URL ("tcp://host:port", "ssl://host:port"; several URLs
 * separated by commas are tried in turn). The connections are ActiveMQ client connections, so the
 * broker at the URL is an ActiveMQ (OpenWire) broker.
 */
public class TibjmsConnectionFactory extends ActiveMQSslConnectionFactory {

    private static final String SSL_PREFIX = "com.tibco.tibjms.ssl.";

    /**
     * @param serverUrl  the server URL(s)
     */
    public TibjmsConnectionFactory(final String serverUrl) {
        super(toBrokerUrl(serverUrl, null));
    }

    /**
     * @param serverUrl  the server URL(s)
     * @param clientId  the client id of the connections; null for none
     * @param sslProperties  the TLS settings: "com.tibco.tibjms.ssl.identity" (a KeyStore with the
     *        client key, its password set by {@link TibjmsSSL#setPassword(char[])}),
     *        "com.tibco.tibjms.ssl.trusted_certs" (the X509Certificates trusted),
     *        "com.tibco.tibjms.ssl.enable_verify_host" (whether the server certificate is checked
     *        against them) and "com.tibco.tibjms.ssl.enable_verify_hostname"
     * @throws IllegalArgumentException if the TLS settings cannot be used
     */
    public TibjmsConnectionFactory(final String serverUrl, final String clientId, final Map<String, Object> sslProperties) {
        super(toBrokerUrl(serverUrl, sslProperties));
        if (clientId != null) {
            setClientID(clientId);
        }
        if (sslProperties != null) {
            try {
                setKeyAndTrustManagers(keyManagers(sslProperties), trustManagers(sslProperties), null);
            } catch (Exception e) {
                throw new IllegalArgumentException("Unusable TLS settings: " + e.getMessage(), e);
            }
        }
    }

    /**
     * @return the ActiveMQ URL for EMS server URLs
     */
    private static String toBrokerUrl(final String serverUrl, final Map<String, Object> ssl) {
        final String[] urls = serverUrl.trim().split("\\s*,\\s*");
        final boolean verifyHostname = ssl == null || !Boolean.FALSE.equals(ssl.get(SSL_PREFIX + "enable_verify_hostname"));
        final StringBuilder sb = new StringBuilder();
        for (String url : urls) {
            String u = url.contains("://") ? url : (ssl != null ? "ssl://" : "tcp://") + url;
            if (u.startsWith("ssl://") && !verifyHostname) {
                u = u + (u.contains("?") ? "&" : "?") + "socket.verifyHostName=false";
            }
            sb.append(sb.length() == 0 ? "" : ",").append(u);
        }
        return urls.length > 1 ? "failover:(" + sb + ")" : sb.toString();
    }

    private static KeyManager[] keyManagers(final Map<String, Object> ssl) throws Exception {
        final Object identity = ssl.get(SSL_PREFIX + "identity");
        if (!(identity instanceof KeyStore)) {
            return null;
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init((KeyStore) identity, TibjmsSSL.getPassword());
        return kmf.getKeyManagers();
    }

    private static TrustManager[] trustManagers(final Map<String, Object> ssl) throws Exception {
        final Object trusted = ssl.get(SSL_PREFIX + "trusted_certs");
        if (!Boolean.TRUE.equals(ssl.get(SSL_PREFIX + "enable_verify_host")) || !(trusted instanceof Collection)) {
            return null;
        }
        final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        int i = 0;
        for (Object cert : (Collection<?>) trusted) {
            if (cert instanceof X509Certificate) {
                store.setCertificateEntry("trusted" + i++, (X509Certificate) cert);
            }
        }
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        return tmf.getTrustManagers();
    }
}
