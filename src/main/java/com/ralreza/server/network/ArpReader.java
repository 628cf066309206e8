/*
 * Lists the host's neighbour (ARP) table by running the ip command and parsing its text output
 * line by line into Arp entries. readArpTable fetches the raw output through fetchNeighborTable,
 * hands each line to parseArpLine, then fills in the numeric interface index by looking up the
 * parsed interface name among the known network interfaces. Failures are logged rather than
 * thrown, so callers get a possibly empty or partial list.
 */
package com.ralreza.server.network;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.snmp.Arp;
import com.ralreza.server.snmp.NetworkInterface;
import com.ralreza.util.ProcessExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public final class ArpReader {

    private static final TypedLogger logger =
            LoggingManager.getInstance().getSystemLogger();
    
    /**
     * Absolute path of the ip binary; isIpCommandPresent checks this exact path, and
     * fetchNeighborTable runs it.
     */
    public static final String IP_PATH = "/sbin/ip";
    /**
     * Token positions within one whitespace-split output line, matched by the switch in
     * parseArpLine.
     */
    private static final int IP_ADDRESS_INDEX = 0;
    private static final int MAC_ADDRESS_INDEX = 1;
    private static final int INTERFACE_INDEX = 3;


    /**
     * Static helpers only, so no instances are created.
     */
    private ArpReader() {
    }

    /**
     * Determines whether or not the ip command is available on this system.
     * 
     * @return <code>true</code> if the ip command is found at the default
     *         path, <code>false</code> otherwise
     */
    public static final boolean isIpCommandPresent() {
        return new File(IP_PATH).exists();
    }


    /**
     * Runs "/sbin/ip neigh show" and returns its whole output as one string, failing with
     * IOException when the process cannot be run.
     */
    public static final String fetchNeighborTable() throws IOException {
        List<String> command = new ArrayList<>();
        command.add(IP_PATH);
        command.add("neigh");
        command.add("show");
        return ProcessExecutor.runForOutput(command.toArray(new String[0]));
    }


    /**
     * Any exception while fetching or parsing is caught and logged, and the entries collected
     * before the failure are still returned; if the fetch itself fails, the list is empty.
     */
    public static final List<Arp> readArpTable() {
        List<Arp> arpEntries = new ArrayList<>();
        BufferedReader reader = null;
        try {
            String ipOutput = fetchNeighborTable();
            StringReader in = new StringReader(ipOutput);
            Map<String, NetworkInterface> interfaceMap =
                NetworkInterface.getInterfacesByName();
            reader = new BufferedReader(in);
            String line = reader.readLine();
            while (line != null) {
                Arp arpEntry = parseArpLine(line);
                String iface = arpEntry.getIface();
                NetworkInterface ni = interfaceMap.get(iface);
                // The interface index is set only when the parsed name matches a known interface,
                // so unknown interfaces keep whatever default Arp gives them.
                if (iface != null && ni != null) {
                    arpEntry.setIfaceIndex(ni.getIndex());
                }
                // Add this entry to our collection.
                arpEntries.add(arpEntry);
                // Read the next line.
                line = reader.readLine();
            }
        } catch (Exception e) {
            logger.warning("SNMP_FAILED_TO_PARSE_ARP_STATS");
        } finally {
            if (reader != null) {
                // A failure while closing is ignored so it cannot replace the list being returned.
                try { reader.close(); } catch (IOException e) {}
            }
        }
        return arpEntries;
    }


    static Arp parseArpLine(String line) {
        Arp arpEntry = new Arp();
        StringTokenizer tokens = new StringTokenizer(line);
        int count = tokens.countTokens();
        String token;
        for (int i = 0; i < count; i++) {
            token = tokens.nextToken();
            switch (i) {
            case (IP_ADDRESS_INDEX): {
                arpEntry.setIpAddress(token);
                break;
            }
            case (MAC_ADDRESS_INDEX): {
                // Consumes the token after this one, so the index is advanced to keep i matching
                // the tokenizer position.
                arpEntry.setIface(tokens.nextToken());
                 i++;
                 break;
            }
            case (INTERFACE_INDEX): {
                // For "fe80::1 dev eth0 FAILED" the count is 4, so at i=3 no token follows and
                // control falls through to the default case.
                if (tokens.hasMoreTokens()) {
                    arpEntry.setHwAddress(tokens.nextToken());
                    i++;
                    break;
                }
                // No link-layer address follows, so this last token is read as a state below.
            }
            default:
                try {
                    // valueOf throws unless the token exactly names an Arp.State constant, and
                    // that exception is swallowed, so unrecognised words leave the state unset.
                    Arp.State state = Arp.State.valueOf(token);
                    arpEntry.setState(state);
                } catch (Exception e) {
                }
            }
        }
        return arpEntry;
    }

}
