/*
 * Reads the kernel's /proc/net/tcp and /proc/net/udp tables into Connection objects with converted
 * addresses, decimal ports and a ConnState. getTcpConnections and getUdpConnections each keep
 * their own static cache for four seconds; after that they call readConnections. readConnections
 * skips the header line and hands each remaining line to parseConnectionLine. Lines with fewer
 * tokens than the table's minimum field count are parsed but dropped.
 */
package com.ralreza.server.snmp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.AddressValidator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

public class Connection {

    private static final int TCP_TOKEN_LIMIT = 16;
	private static final String TCP_TABLE_FILE = "/proc/net/tcp";
	/**
	 * Minimum token count for a line to be kept; parseConnectionLine compares it with the line's
	 * whitespace-split token count.
	 */
	static final int TCP_MIN_FIELDS = 17;
	static final String UDP_TABLE_FILE = "/proc/net/udp";
	static final int UDP_MIN_FIELDS = 13;

    private static final int TCP_STATE_NONE = 0;
    private static final int TCP_STATE_ESTABLISHED = 1;
    private static final int TCP_STATE_SYN_SENT = 2;
    private static final int TCP_STATE_SYN_RECV = 3;
    private static final int TCP_STATE_FIN_WAIT1 = 4;
    private static final int TCP_STATE_FIN_WAIT2 = 5;
    private static final int TCP_STATE_TIME_WAIT = 6;
    private static final int TCP_STATE_CLOSE = 7;
    private static final int TCP_STATE_CLOSE_WAIT = 8;
    private static final int TCP_STATE_LAST_ACK = 9;
    private static final int TCP_STATE_LISTEN = 10;

	/**
	 * Declaration order matters here. stateFromCode picks the constant whose ordinal equals the
	 * kernel state code minus one, so code 0x0A (10) selects ordinal 9, LISTEN, which reports SNMP
	 * state 2. Reordering or inserting constants changes that mapping.
	 */
	public static enum ConnState {
		ESTABLISHED(5), // TCP_STATE_ESTABLISHED
        SYN_SENT(3), // TCP_STATE_SYN_SENT
        SYN_RECV(4), // TCP_STATE_SYN_RECV
        FIN_WAIT1(6), // TCP_STATE_FIN_WAIT1
        FIN_WAIT2(7), // TCP_STATE_FIN_WAIT2
        TIME_WAIT(11), // TCP_STATE_TIME_WAIT
		CLOSE(1), // TCP_STATE_CLOSE,
        CLOSE_WAIT(8), // TCP_STATE_CLOSE_WAIT
        LAST_ACK(9), // TCP_STATE_LAST_ACK
        LISTEN(2), // TCP_STATE_LISTEN
		CLOSING(10);

		private final int _snmpConnState;
		
		ConnState(int snmpstate) {
			this._snmpConnState = snmpstate;
		}
		
		/**
		 * Get the corresponding connection state number used by SNMP.
		 */
		public int getSnmpConnState() {
			return _snmpConnState;
		}
	}

	private ConnState state;
	private String localAddress;
	/**
	 * Ports start empty rather than null. If a line's address field does not split into exactly
	 * two parts, toString prints "null:" for that side.
	 */
	private String localPort = "";
	private String remoteAddress;
	private String remotePort = "";
	
	public final ConnState getState() {
		return state;
	}

	public final void setState(ConnState state) {
		this.state = state;
	}

	public final String getLocalAddress() {
		return localAddress;
	}

	public final void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public final String getLocalPort() {
		return localPort;
	}

	public final void setLocalPort(String localPort) {
		this.localPort = localPort;
	}

	public final String getRemoteAddress() {
		return remoteAddress;
	}

	public final void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public final String getRemotePort() {
		return remotePort;
	}

	public final void setRemotePort(String remotePort) {
		this.remotePort = remotePort;
	}

	private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    private static List<Connection> tcpCache;
    private static long tcpCacheExpiresAt;
    private static final long CACHE_TTL_MILLIS = TimeUnit.SECONDS.toMillis(4); /* 4 seconds */
    private static List<Connection> udpCache;
    private static long udpCacheExpiresAt;
	
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getLocalAddress()).append(":").append(getLocalPort());
		sb.append(" ").append(getRemoteAddress()).append(":");
		sb.append(getRemotePort());
		sb.append(" ").append(getState());
		return sb.toString();
	}
	
	/**
	 * Synchronized per table. The cached list is returned as the same instance until the TTL
	 * passes, and a list read after an I/O failure is cached like any other.
	 */
	public static synchronized List<Connection> getTcpConnections() {
        if (tcpCache != null && System.currentTimeMillis() < tcpCacheExpiresAt) {
            return tcpCache;
        }
		tcpCache = Connection.readConnections(Connection.TCP_TABLE_FILE, TCP_MIN_FIELDS);
        tcpCacheExpiresAt = System.currentTimeMillis() + CACHE_TTL_MILLIS;
		return tcpCache;
	}
	
	public static synchronized List<Connection> getUdpConnections() {
        if (udpCache != null && System.currentTimeMillis() < udpCacheExpiresAt) {
            return udpCache;
        }
		udpCache = Connection.readConnections(Connection.UDP_TABLE_FILE, UDP_MIN_FIELDS);
        udpCacheExpiresAt = System.currentTimeMillis() + CACHE_TTL_MILLIS;
		return udpCache;
	}
	
	static List<Connection> readConnections(String table, int minCols) {
		List<Connection> items = new ArrayList<Connection>();
		BufferedReader reader = null;
	
		try {
			FileReader fr = new FileReader(table);
			reader = new BufferedReader(fr);
			String line = null;
			// The first line is the column header and is discarded.
			reader.readLine(); //header
			while ((line = reader.readLine()) != null) {
                Connection conn = Connection.parseConnectionLine(line, minCols);
                // Lines are filtered here by the token count. A state token that is not hex throws
                // NumberFormatException out of this method, and the finally block still closes the
                // reader.
                if (conn.isValid()) {
                    items.add(conn);
                }
			}
		} catch (IOException ioe) {
			LOG.warning("SNMP_FAILED_TO_PARSE_TCP_CONNECTIONS", ioe);
		} finally {
			if (reader != null) {
				try  { reader.close(); } catch (IOException ioe) { }
			}
		}
		return items;
	}

	/**
	 * An example:
     *
	 * sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode                                                
	 * 0: 0100007F:0035 00000000:0000 0A 00000000:00000000 00:00000000 00000000     0        0 3515240
	 * 
	 */
    static Connection parseConnectionLine(String line, int minCols) {
        // Token 0 is the slot number, such as "0:", and is ignored. Tokens 1 and 2 are hex
        // address:port pairs, and token 3 is the hex state.
        StringTokenizer tk = new StringTokenizer(line.trim());
		int ntoken = tk.countTokens();
		String[] str;
        Connection conn = new Connection();
        // Validity depends only on the token count and is set before any field is parsed.
        conn.setValid(ntoken >= minCols);

        for (int i = 0; i < ntoken; i++) {
			String token = tk.nextToken();
			switch (i) {
			case 1: 
				str = token.split(":");
				if (str.length == 2) {
				    conn.setLocalAddress(AddressValidator.hexToAddress(str[0]));
                    // The port is hex, so "0035" becomes "53"; AddressValidator converts the
                    // address half.
                    conn.setLocalPort(Connection.hexToDecimal(str[1]));
				}
				break;
			case 2:
				str = token.split(":");
				if (str.length == 2) {
				    conn.setRemoteAddress(AddressValidator.hexToAddress(str[0]));
                    conn.setRemotePort(Connection.hexToDecimal(str[1]));
				}
				break;
			case 3:
                conn.setState(Connection.stateFromCode(Integer.parseInt(token, 16)));
				break;
			}
		}
		return conn;
	}

    private void setValid(boolean valid) {
        this.valid = valid;
    }

    private boolean valid;

    private boolean isValid() {
        return valid;
    }

    private static ConnState stateFromCode(int code) {
        // Codes that match no constant, including 0 and anything above 11, fall back to
        // ESTABLISHED.
        ConnState state = ConnState.ESTABLISHED;
		ConnState[] states = ConnState.values();
		for (ConnState st : states) {
			if (st.ordinal() == code - 1)  {
            state = st;
            break;
			}
        }
        return state;
    }

	private static String hexToDecimal(String hex) {
		// An empty or non-hex string throws NumberFormatException; any four-digit hex port fits in
		// an int.
		return Integer.valueOf(Integer.parseInt(hex, 16)).toString();
	}
		
	public static final void main(String[] args) {
		List<Connection> list = getUdpConnections();
		for (Connection conn : list) {
			System.out.println(conn);
		}
	}	
}
