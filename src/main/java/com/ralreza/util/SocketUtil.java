package com.ralreza.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 *
 * General socket utilities including cache.
 */
public final class SocketUtil {
  /**
   * The IPV4 loopback address.
   */
  private static final String IPV4_LOOPBACK = "127.0.0.1";

  /**
   * The IPV6 loopback address.
   */
  private static final String IPV6_LOOPBACK = "::1";

  /**
   * Time to live for cache entries.
   */
  private static final int CACHE_TTL_SECONDS = 600;

  /**
   * The maximum number of cached ports.
   */
  private static final int SOCKET_CACHE_SIZE = 1000;

  /**
   * The TTL unit for each cache element.
   */
  private static final int TTL_UNIT = 1;

  /**
   * The Constant socketPortCache.
   */
  private static final ExpiringCache<String, Integer> socketPortCache =
      new ExpiringCache<String, Integer>("socketCache",
      /* The maximum number of cached ports */
      SOCKET_CACHE_SIZE,
      TTL_UNIT);

  /**
   * The maximum number of tunnel endpoint keys, one per possible port.
   */
  private static final int TUNNEL_CACHE_SIZE = 65535;

  /**
   * The cache of local ports on Tunnel instances mapped to the target that should service the request. The key is the local port bound by the client socket.
   */
  private static final ExpiringCache<String, String> tunnelCache =
      new ExpiringCache<String, String>("tunnelCache", TUNNEL_CACHE_SIZE, TTL_UNIT);

  /**
   * The connect timeout.
   */
  private static final int CONNECT_TIMEOUT_MS = 3000;

  /**
   * You can't call the constructor.
   */
  private SocketUtil() {
  }

  /**
   * Checks for presence of lookup key associated with this socket.
   *
   * @param socket
   *          the socket to consume
   * 
   * @return true, if present
   */
  public static boolean consumeCachedPort(final Socket socket) {
    // An unconnected socket has no remote address, and instanceof is false for null, so the result
    // is false.
    SocketAddress remoteSocketAddress = socket.getRemoteSocketAddress();

    boolean ret = false;

    if (remoteSocketAddress instanceof InetSocketAddress) {
      // The key is the peer's port in decimal. It matches the key stored by cacheLocalPort when
      // this process's own probe connects here.
      String key = Integer.toString(((InetSocketAddress) remoteSocketAddress).getPort());

      synchronized (socketPortCache) {
        if (socketPortCache.containsKey(key)) {
          // The entry is removed, so each tracked probe is recognised only once.
          socketPortCache.remove(key);
          ret = true;
        }
      }
    }

    return ret;
  }

  /**
   * Utility method to get the cache key.
   *
   * @param socket
   *          the socket to lookup
   * 
   * @return the string based key
   */
  public static String getLocalPortKey(final Socket socket) {
    return Integer.toString(socket.getLocalPort());
  }

  /**
   * Checks whether or not the provided port is open on the remote host and adds entry to <code>socketPortCache</code>.
   *
   * @param host
   *          an interface to open socket on
   * @param port
   *          the port to check
   * 
   * @return true if it is possible to connect
   */
  public static boolean isOpenTracked(final String host, final int port) {
    return probeConnect(host, port, true);
  }

  /**
   * Checks whether or not the provided port is open and accepting connections by connecting then closing on the remote host.
   *
   * @param host
   *          an interface to open socket on
   * @param port
   *          the port to check
   * 
   * @return true if it is possible to connect
   */
  public static boolean isPortOpen(final String host, final int port) {
    return probeConnect(host, port, false);
  }

  /**
   * Connects and closes, optionally tracking port connected from by <code>socketPortCache</code>. See <code>consumeCachedPort</code> utility method.
   *
   * @param host
   *          an interface to open socket on
   * @param port
   *          the port to open the connection
   * @param trackPort
   *          whether or not to add this port to <code>socketPortCache</code>
   * 
   * @return true if the connection was established
   */
  private static boolean probeConnect(final String host, final int port, final boolean trackPort) {
    boolean socketOpen = false;

    boolean isIPv6 = AddressValidator.isIpv6(host);

    Socket socket = null;

    try {
      socket = new Socket();
      // This read timeout is separate from the 3-second connect timeout passed to connect below.
      socket.setSoTimeout(CONNECT_TIMEOUT_MS);

      // map the wildcard address to the loopback address
      InetSocketAddress socketAddress = null;
      // A wildcard address cannot be connected to, so it is replaced by the loopback address of
      // the same family. Both spellings of the IPv6 wildcard are covered.
      if (isIPv6 && ("::".equals(host) || "0:0:0:0:0:0:0:0".equals(host))) {
        socketAddress = new InetSocketAddress(IPV6_LOOPBACK, port);
      } else if (!isIPv6 && "0.0.0.0".equals(host)) {
        socketAddress = new InetSocketAddress(IPV4_LOOPBACK, port);
      } else {
        socketAddress = new InetSocketAddress(host, port);
      }

      try {
        // let the system pick a port when bound
        socket.bind(null);

        if (trackPort) {
          cacheLocalPort(socket);
        }
        socket.connect(socketAddress, CONNECT_TIMEOUT_MS);
      } catch (UnknownHostException e) {
        // An unresolved host has no InetAddress, so the exception is rethrown and the outer catch
        // returns false.
        if (socketAddress.getAddress() != null && socketAddress.getAddress().isAnyLocalAddress()) {
          return isOpenTracked(IPV4_LOOPBACK, port);
        } else {
          throw e;
        }
      }

      socketOpen = socket.isConnected();
    } catch (IOException e) {
      // ok to close below
    } finally {
      if (socket != null) {
        try {
          // The socket is closed on every path, including the early return from the retry.
          socket.close();
        } catch (IOException e) {
          // ok to continue
        }
      }
    }
    return socketOpen;
  }

  /**
   * Caches the string-based key of a client side socket.
   *
   * @param socket
   *          the socket to cache
   */
  private static void cacheLocalPort(final Socket socket) {
    synchronized (socketPortCache) {
      try {
        String key = getLocalPortKey(socket);

        // 0 is not a valid port use it to indicate null
        socketPortCache.putWithExpiry(key, Integer.valueOf(0), CACHE_TTL_SECONDS);
      } catch (LowMemoryException e) {
        // silently ignore, the entry is informational only
      }
    }
  }

  /**
   * Determines if a port is used.
   *
   * @param host
   *          the host listen on
   * @param port
   *          the port to check
   * 
   * @return true if the port could not be bound
   */
  public static boolean isPortInUse(final String host, final int port) {
    boolean bound = true;

    // Try-with-resources closes the socket, which frees the port again once the check is done.
    try (Socket 
        s = new Socket();) {

      s.bind(new InetSocketAddress(host, port));
      bound = s.isBound();
    } catch (IOException e) {
      bound = false;
    }

    return !bound;
  }

  /**
   * Cache tunnel info associated with the local port on the <code>client</code> that this tunnel listens from to forward the payload of requests sent to it.
   *
   * @param client
   *          the client
   * @param targetPath
   *          the target path
   */
  public static void cacheTunnel(final Socket client, final String targetPath) {

    try {
      String localPort = Integer.toString(client.getLocalPort());

      // The key is the client socket's local port, and the entry expires after 600 seconds. A
      // LowMemoryException skips caching but lets the connection go on.
      tunnelCache.putWithExpiry(localPort, targetPath, SocketUtil.CACHE_TTL_SECONDS);
    } catch (LowMemoryException e) {
      // above data is informational only, don't abort connection
    }
  }

  /**
   * Gets the tunnel endpoint if this connection came from a loopback address and was pre-assigned a target by a tunnel instance using the local ephemeral port.
   *
   * @param socket
   *          the socket
   * 
   * @return the cached tunnel
   */
  public static String getCachedTunnel(final Socket socket) {
    String ret = null;

    SocketAddress remoteSocketAddress = socket.getRemoteSocketAddress();

    if (remoteSocketAddress instanceof InetSocketAddress) {
      InetSocketAddress address = (InetSocketAddress) remoteSocketAddress;

      // Only loopback peers consult the cache. remove makes each lookup one-shot and returns null
      // when there is no entry.
      if (address.getAddress().isLoopbackAddress()) {
        String key = Integer.toString(address.getPort());

        ret = tunnelCache.remove(key);
      }
    }

    return ret;
  }
}
