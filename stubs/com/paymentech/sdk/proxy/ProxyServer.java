// Stand-in for the Paymentech Spectrum proxy SDK (not served): no payment host is reached, nothing is authorised.
package com.paymentech.sdk.proxy;

import com.paymentech.sdk.comm.CommException;

import java.util.ArrayList;
import java.util.List;

/**
 * The proxy that passes transactions to the payment hosts. The stand-in has no link to any
 * payment host: starting the communication fails, so the proxy never runs and no transaction is
 * authorised.
 */
public class ProxyServer {

    private static final Object SELECTOR = new Object();

    private final List<ConnectionInfo> connections;
    private volatile boolean started;

    /**
     * @param standalone whether the proxy runs as its own program
     * @throws CommException when no payment host connection is defined
     */
    public ProxyServer(final boolean standalone) throws CommException {
        connections = new ArrayList<ConnectionInfo>(ProxyConfig.getClientSideDefs());
        if (connections.isEmpty()) {
            throw new CommException("No payment host connections are defined");
        }
    }

    /**
     * Opens the connections to the payment hosts.
     *
     * @throws CommException always: the stand-in cannot reach any payment host
     */
    public void startupComm() throws CommException {
        // Always throws in this stub, unlike the Paymentech SDK, which opens the host connections
        // here, so this stub never sets started and processLoop returns at once.
        throw new CommException("No payment host can be reached through the stand-in: " + connections);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Passes transactions until the proxy is shut down.
     */
    public void processLoop() throws CommException, InterruptedException {
        synchronized (SELECTOR) {
            while (started) {
                SELECTOR.wait();
            }
        }
    }

    public void doShutdown() {
        started = false;
        wakeupSelector();
    }

    /**
     * Wakes the processing loops so they see a shutdown.
     */
    public static void wakeupSelector() {
        synchronized (SELECTOR) {
            SELECTOR.notifyAll();
        }
    }

    /**
     * Passes one transaction to a payment host and returns its answer.
     *
     * @throws CommException always: the stand-in cannot reach any payment host
     */
    public byte[] sendTransaction(final byte[] request) throws CommException {
        throw new CommException("No payment host can be reached through the stand-in: " + connections);
    }
}
