/*
 * Reads the kernel's IPv4 routing table from /proc/net/route into Route objects. loadRoutes skips
 * the header row and turns each row into a Route through parseRouteLine, which converts the hex
 * address columns with AddressValidator and the flag and metric columns to ints. It then fills in
 * the interface index by matching the interface name against NetworkInterface.loadInterfaces and
 * keeps only routes with the up flag. routeTableText is separate and returns the route command's
 * text output for display.
 */
package com.ralreza.server.snmp;

import com.ralreza.server.listener.RoutePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.AddressValidator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Represents an entry in the Linux routing table.
 */
public class Route {

	/**
	 * Whitespace-token positions of fields in a /proc/net/route row. Only iface, destination,
	 * gateway, flags, metric and mask are read.
	 */
	public static final int COL_IFACE = 0;
	public static final int COL_DESTINATION = 1;
	public static final int COL_GATEWAY = 2;
	public static final int COL_FLAGS = 3;
	public static final int COL_REFCNT = 4;
	public static final int COL_USE = 5;
	public static final int COL_METRIC = 6;
	public static final int COL_MASK = 7;
	public static final int COL_MTU = 8;
	public static final int COL_WINDOW = 9;
	public static final int COL_IRTT = 10;

	/**
	 * Bits of the Flags column.
	 */
	public static final int FLAG_UP = 0x0001; // route usable
	/**
	 * Example: flags 0x0007 contain both bits, so such a route is up and isHostRoute is true;
	 * flags 0x0003 leave FLAG_HOST clear, so isNotHostRoute is true.
	 */
	public static final int FLAG_HOST = 0x0004; // host entry (net otherwise)
	
	private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

	public static final String ROUTE_TABLE_FILE = "/proc/net/route";
	
	private String destination;
    private String iface;
	/**
	 * Stays 0 until loadRoutes finds an interface of the same name; parseRouteLine never sets it.
	 */
	private int ifaceIndex;
	private int metric;
	private String mask;
	private int flags;
	private String gateway;

	public final String getDestination() {
		return destination;
	}

	public final void setDestination(String destination) {
		this.destination = destination;
	}

	public final int getIfaceIndex() 
	{
		return ifaceIndex;
	}

	public final void setIfaceIndex(int ifaceIndex)
	{
		this.ifaceIndex = ifaceIndex;
	}

	public final int getMetric() {
		return metric;
	}

	public final void setMetric(int metric) {
		this.metric = metric;
	}

	public final String getGatewayAddress() {
		return getGateway();
	}

	public final String getMask() {
		return mask;
	}

	public final void setMask(String mask) {
		this.mask = mask;
	}

	public final String getIface() {
		return iface;
	}

	public final void setIface(String iface) {
		this.iface = iface;
	}

	public final boolean isDefaultDestination() {
		return "0.0.0.0".equals(this.getDestination());
	}

	public final boolean isDefaultGateway() {
		return "0.0.0.0".equals(this.getGateway());
	}

	public final String getGateway() {
		return gateway;
	}

	public final void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public final int getFlags() {
		return flags;
	}

	public final void setFlags(int flags) {
		this.flags = flags;
	}

	public final boolean isUp() {
		return (this.getFlags() & FLAG_UP) != 0;
	}
	
	public final boolean isNotHostRoute() {
		return (this.getFlags() & FLAG_HOST) == 0;
	}

	public final boolean isHostRoute() {
		return !isNotHostRoute();
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Destination: ").append(getDestination());
		sb.append(" Gateway: ").append(getGateway());
		sb.append(" mask: ").append(getMask());
		sb.append(" Iface: ").append(getIface());
		return sb.toString();
	}

	/**
	 * Read fresh on every call; there is no cache as there is for the ARP and connection tables.
	 * The interface index stays 0 when no loaded interface has the route's name.
	 */
	public static synchronized List<Route> loadRoutes() {
		ArrayList<Route> routes = new ArrayList<Route>();
		BufferedReader reader = null;
		try {
		  FileReader fr = new FileReader(ROUTE_TABLE_FILE);
		  reader = new BufferedReader(fr);
		  String line = null;
		  Route route;
		  // The interface list is loaded once per call, before any row is read, so every route of
		  // one call is matched against the same snapshot.
		  List<NetworkInterface> ifaces = NetworkInterface.loadInterfaces();
			  
		  while ((line = reader.readLine()) != null) {
			  // The first row of the file is the column header, which starts with Iface and
			  // carries no values.
			  if (line.startsWith("Iface")) {
				  continue;
			  }
			  route = parseRouteLine(line);
			  for (NetworkInterface iface : ifaces) {
				  // The first interface whose name equals the route's wins; names are compared
				  // exactly, case included.
				  if (iface.getName().equals(route.getIface())) {
					  route.setIfaceIndex(iface.getIndex());
					  break;
				  }
			  }
			  // Only up routes are returned. Flags "0003" give 3, which has FLAG_UP set.
			  if (route.isUp()) {
				  routes.add(route);
			  }
		  }
		} catch (IOException ioe) {
          // An error while reading is logged, and the routes read before it are still returned, so
          // the list can be partial or empty but is never null.
          LOG.warning("SNMP_FAILED_TO_PARSE_ROUTE_STATS", ioe);
		} finally {
			if (reader != null) {
				// A failure to close is ignored, since the rows have already been read.
				try  { reader.close(); }
				catch (IOException ioe) { }
			}
		}
		return routes;
	}

	/**
	 * Runs the route command and passes each output line through RoutePolicy, so interfaces show
	 * their user-facing names.
	 */
	public static String routeTableText() 
	throws IOException, InterruptedException
	{
		String routeCmd = "route -n -4 -6";
		String output = LinuxUtils.runCommandOutput(routeCmd);
		// Every output line is passed through RoutePolicy and gets a newline, so the result always
		// ends in one; errors from running the command reach the caller.
		String[] lines = output.split("\n");
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(RoutePolicy.getUserFriendlyIfaces(line, false));
			sb.append("\n");
		}
		return sb.toString();	
	}

    /**
     *  An example:
     *  Iface   Destination Gateway  Flags    RefCnt  Use  Metric  Mask        MTU  Window  IRTT
		MACIFace    00000000    00000000  0003     0	     0       0 	  00000000   0     0      0 
     */
    private static Route parseRouteLine(String line) {
        // Rows with fewer tokens leave the missing fields at null or 0.
        StringTokenizer tk = new StringTokenizer(line);
		// Tokens are counted up front so the loop reads each one exactly once; the switch assigns
		// by position and ignores RefCnt, Use, MTU, Window, IRTT and any extra tokens.
		int ntoken = tk.countTokens();
        Route route = new Route();
        String token;
		for (int i = 0; i < ntoken; i++) {
			token = tk.nextToken();
			switch (i) {
			case COL_IFACE:
				route.setIface(token);
				break;
			case COL_DESTINATION: // field in hex form.
				route.setDestination(AddressValidator.hexToAddress(token));
				break;
			case COL_GATEWAY: // gateway
				route.setGateway(AddressValidator.hexToAddress(token));
				break;
			case COL_MASK: // mask
				route.setMask(AddressValidator.hexToAddress(token));
				break;
			case COL_FLAGS: // interface flags
				// Flags are hex, so "0007" gives 7 and "0011" gives 17, not 11.
				route.setFlags(Integer.parseInt(token, 16));
				break;
			case COL_METRIC: // metric
				// The metric is parsed as decimal.
				route.setMetric(Integer.parseInt(token));
				break;
			}
		}
		return route;
	}


}
