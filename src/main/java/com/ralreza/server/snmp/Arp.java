/*
 * Reads the kernel ARP table from /proc/net/arp into Arp entries and renders them as text.
 * loadArpTable parses each data line with parseArpLine, sets the interface index from
 * NetworkInterface, and stores the list in a static cache that all callers share for
 * CACHE_TTL_MILLIS. dumpArpTable loads through that cache, and formatArpTable turns the list into
 * fixed-width rows. When no State is set, describeState falls back to the flag bits.
 */
package com.ralreza.server.snmp;

import com.ralreza.server.listener.RoutePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Represents an entry in the Linux ARP table.
 */
public class Arp {

	public static enum State {
		PERMANENT, NOARP, REACHABLE, STALE, DELAY
	}

	private static final int STATE_NONE = 0;
	private static final int STATE_PERMANENT = 1;
	private static final int STATE_REACHABLE = 2;
	private static final int STATE_NOARP = 3;
	private static final int STATE_CONNECTED = 4;
	private static final int STATE_UNKNOWN = 5;

	/**
	 * isComplete tests this bit against the parsed Flags column; a Flags value of 0x6 carries both
	 * this bit and FLAG_PERMANENT.
	 */
	public static final int FLAG_COMPLETE = 0x02;

	public static final int FLAG_PERMANENT = 0x04;

	private static final int FLAG_PUBLISHED = 0x08;

	private static final int FLAG_TRAILERS = 0x10;

	private static final int FLAG_NETMASK = 0x20;

	private static final int FLAG_DONT_PUBLISH = 0x40;

	private static final int FLAG_EXTRA = 0x80;

    private static final String ARP_TABLE_FILE = "/proc/net/arp";
    
    private static final int IP_COLUMN_WIDTH = 18;
    private static final int HW_COLUMN_WIDTH = 24;
    private static final int IFACE_COLUMN_WIDTH = 17;
    
	private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

	private String ipAddress;
	private String hwAddress;
	private String iface;
	private int ifaceIndex;
	private int flags;
	private State state;

	public final String getIpAddress() {
		return ipAddress;
	}

	public final void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public final String getHwAddress() {
		return hwAddress;
	}

	public final void setHwAddress(String hwAddress) {
		this.hwAddress = hwAddress;
	}

	public final String getIface() {
		return iface;
	}

	public final void setIface(String iface) {
		this.iface = iface;
	}

	public final int getIfaceIndex() {
		return ifaceIndex;
	}

	public final void setIfaceIndex(int ifaceIndex) {
		this.ifaceIndex = ifaceIndex;
	}

	private final int getFlags() {
		return flags;
	}

	final void setFlags(int flags) {
		this.flags = flags;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/**
	 * A set State takes priority. Otherwise the flags decide, with complete checked before
	 * permanent: flags 0x6 give "C", 0x4 gives "P" and 0 gives an empty string. loadArpTable does
	 * not set State, so its entries take the flag path.
	 */
	public static String describeState(Arp arp) {
		State state = arp.getState();
		if (state == null) {
			if (arp.isComplete()) return "C";
			if (arp.isPermanent()) return "P";
			return "";
		}
		return state.name();
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("IP Address: " + getIpAddress());
		sb.append(" HWaddress: " + getHwAddress());
		sb.append(" Iface: " + getIface());
		sb.append(" State: " + Arp.describeState(this));
		return sb.toString();
	}

    /**
     * The cached arp table. Do NOT modify.
     */
    private static List<Arp> cachedTable;
    private static long cacheExpiresAt;
    public static final long CACHE_TTL_MILLIS = TimeUnit.SECONDS.toMillis(4); /* 4 seconds */
	/**
	 * Synchronized so that concurrent callers share one read. Within the TTL, every caller gets
	 * the same list instance, which is why that list must not be modified. cacheExpiresAt starts
	 * at zero, so the first call reads the file.
	 */
	public static synchronized List<Arp> loadArpTable() {
        if (System.currentTimeMillis() < cacheExpiresAt) {
            return cachedTable;
        }
		List<Arp> items = new ArrayList<Arp>();
		BufferedReader reader = null;
		// An IOException is logged, and the lines read so far are still cached and returned, so a
		// missing file yields an empty list for the next four seconds. A malformed Flags token
		// instead throws NumberFormatException out of this method, and the cache is left
		// unchanged.
		try {
			FileReader fr = new FileReader(ARP_TABLE_FILE);
			reader = new BufferedReader(fr);
			String line = null;
			Arp arp;

			Map<String, NetworkInterface> interfaceMap = NetworkInterface.getInterfacesByName();
			NetworkInterface iface;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("IP")) {
					continue;
				}
				arp = Arp.parseArpLine(line);
				// Interfaces are matched by name; an unknown name leaves ifaceIndex at 0.
				iface = interfaceMap.get(arp.getIface()); // get the iface from arp
				if (iface != null) {
					arp.setIfaceIndex(iface.getIndex());
				}
				items.add(arp);
			}
		} catch (IOException ioe) {
			LOG.warning("SNMP_FAILED_TO_PARSE_ARP_STATS", ioe);
		}  finally {
			if (reader != null) {
				try  { reader.close(); } catch (IOException ioe) { }
			}
		}
        cachedTable = items;
        cacheExpiresAt = System.currentTimeMillis() + CACHE_TTL_MILLIS;
		return items;
	}

	/**
	 * Used internally.
	 * 
	 * An example:
	 * IP address     HW type     Flags       HW address            Mask     Device
	 * 192.168.1.1    0x1         0x2         00:15:65:40:D7:2C     *        eth0
	 * 192.168.76.96  0x1         0x6         00:0C:29:72:67:6E     *        vmnet8
	 * 
	 */
	private static Arp parseArpLine(String line) {
		Arp arp = new Arp();
		StringTokenizer tk = new StringTokenizer(line);
		int ntoken = tk.countTokens();

		// Columns are taken by position: the IP address at 0, the hex flags at 2 and the hardware
		// address at 3. The HW type at 1 is ignored.
		for (int i = 0; i < ntoken; i++) {
			String token = tk.nextToken();
			switch (i) {
			case 0:
				arp.setIpAddress(token);
				break;
			case 2:
				// substring(2) drops a two-character prefix, so "0x6" parses as hex 6; a shorter
				// or non-hex token throws.
				arp.setFlags(Integer.parseInt(token.substring(2), 16)); // remove 0x prefix
				break;
			case 3:
				arp.setHwAddress(token);
				break;
			// With the usual six columns, the Mask token at 4 is overwritten by the Device token
			// at 5. A five-token line would leave the mask as the interface.
			case 4: case 5:
				// the last of these columns is taken as the interface
				arp.setIface(token);
				break;
			}
		}
		return arp;
	}

	public boolean isComplete() { return (getFlags() & FLAG_COMPLETE) != 0; }
	/** Includes Arps with state = PERMANENT, regardless of flags */
	public boolean isPermanent() {
		return (State.PERMANENT == state) || ((getFlags() & FLAG_PERMANENT) != 0);
	}
	
	public static String dumpArpTable() {
		return Arp.formatArpTable(loadArpTable());
	}
	
	/**
	 * Each row is the IP padded to 18 characters, the hardware address padded to 24, the interface
	 * as resolved through RoutePolicy padded to 17, then the describeState text and a newline. An
	 * empty list yields an empty string.
	 */
	public static String formatArpTable(List<Arp> arpTable) {
		StringBuilder sb = new StringBuilder();
		for (Arp arp : arpTable) {
			sb.append(StringUtils.rightPad(arp.getIpAddress(), IP_COLUMN_WIDTH));
			sb.append(StringUtils.rightPad(arp.getHwAddress(), HW_COLUMN_WIDTH));
			sb.append(StringUtils.rightPad(RoutePolicy.ifaceToString(RoutePolicy.getInterface(arp.getIface())), IFACE_COLUMN_WIDTH));
			sb.append(Arp.describeState(arp));
			sb.append("\n");
		}
		return sb.toString();
	}
}
