/*
 * Checks the end of a failover link when the peer hangs up. A loopback server socket on a free
 * port accepts one client, and the accepted socket goes to ServerConnectionThread. The client
 * writes 100 zero bytes and closes. The thread must end within 10 seconds, and the synchronizer's
 * last frame time must still be 0.
 */
package com.ralreza.server.failover.sockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralreza.server.failover.FailoverManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The end of the failover link: a peer that hangs up sends no frame.
 */
public class ServerConnectionThreadTest {

    @Test
    public void aPeerThatHangsUpEndsTheLinkWithoutAFrame() throws Exception {
        ReplicationSync sync = FailoverManager.getInstance().getSynchronizer();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port; a backlog of 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            Socket peer = new Socket(loopback, server.getLocalPort());
            ServerConnectionThread thread = new ServerConnectionThread(server.accept());
            thread.start();
            peer.getOutputStream().write(new byte[100]);
            peer.close();
            // Bounded, so a thread that never ends fails the assertion instead of hanging the
            // test.
            thread.join(10000);
            assertFalse(thread.isAlive());
            assertEquals(0, sync.getLastFrameTime());
        }
    }
}
