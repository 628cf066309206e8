// Stand-in for the Paymentech Spectrum proxy SDK (not served): no payment host is reached, nothing is authorised.
package com.paymentech.sdk.proxy;

import javax.net.SocketFactory;

/**
 * A connection to a payment host.
 */
public class ConnectionInfo {

    private String host;
    private int port;
    private int echoIntervalSecs;
    private boolean encrypt;
    private SocketFactory socketFactory;
    private String serverCN;
    private String headerParams;

    public ConnectionInfo() {
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public void setEchoIntervalSecs(final int echoIntervalSecs) {
        this.echoIntervalSecs = echoIntervalSecs;
    }

    public void setEncrypt(final boolean encrypt) {
        this.encrypt = encrypt;
    }

    public void setSocketFactory(final SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    /**
     * @param serverCN the common name the host's certificate must have; empty for any
     */
    public void setServerCN(final String serverCN) {
        this.serverCN = serverCN;
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    void setHeaderParams(final String headerParams) {
        this.headerParams = headerParams;
    }

    @Override
    public String toString() {
        return (encrypt ? "ssl://" : "tcp://") + host + ":" + port;
    }
}
