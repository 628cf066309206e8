package com.ralreza.server.snmp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Snapshot of the Ip, Icmp, Tcp and Udp sections of /proc/net/snmp.
 */
public final class SnmpStats {

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
	
    /**
     * <pre>
     * Ip: Forwarding DefaultTTL InReceives InHdrErrors InAddrErrors 
     *     ForwDatagrams InUnknownProtos InDiscards InDelivers OutRequests  
     *     OutDiscards OutNoRoutes ReasmTimeout ReasmReqds ReasmOKs 
     *     ReasmFails FragOKs FragFails FragCreates 
     * Ip: 1 64 5508403 0 0 
     *     0 0 0 5508403 5397718 
     *     0 0 0 0 0 
     *     0 0 0 0 
     * Icmp: InMsgs InErrors InCsumErrors InDestUnreachs InTimeExcds 
     *     InParmProbs InSrcQuenchs InRedirects InEchos InEchoReps 
     *     InTimestamps InTimestampReps InAddrMasks InAddrMaskReps OutMsgs 
     *     OutErrors OutDestUnreachs OutTimeExcds OutParmProbs OutSrcQuenchs 
     *     OutRedirects OutEchos OutEchoReps OutTimestamps OutTimestampReps 
     *     OutAddrMasks OutAddrMaskReps 
     * Icmp: 148 0 0 140 0 
     *     0 0 0 8 0 
     *     0 0 0 0 140 
     *     0 140 0 0 0 
     *     0 0 0 0 0 
     *     0 0 
     * IcmpMsg: InType3 OutType3 InType8 
     * IcmpMsg: 140 140 8 
     * Tcp: RtoAlgorithm RtoMin RtoMax MaxConn ActiveOpens 
     *     PassiveOpens AttemptFails EstabResets CurrEstab InSegs 
     *     OutSegs RetransSegs InErrs OutRsts 
     * Tcp: 1 200 120000 -1 456768 
     *     25097 22 119 3 5065044 
     *     5096301 16 32 4555334 
     * Udp: InDatagrams NoPorts InErrors OutDatagrams RcvbufErrors 
     *     SndbufErrors 
     * Udp: 336817 617 0 405497 0 
     *     0 
     * UdpLite: InDatagrams NoPorts InErrors OutDatagrams RcvbufErrors 
     *     SndbufErrors 
     * UdpLite: 0 0 0 0 0 
     *     0 
     * </pre>
     */
    private IpStats ip;
    private IcmpStats icmp;
    private TcpStats tcp;
    private UdpStats udp;

    private SnmpStats() {
    }

    public IpStats getIp() {
        return ip;
    }

    public void setIp(IpStats ip) {
        this.ip = ip;
    }

    public IcmpStats getIcmp() {
        return icmp;
    }

    public void setIcmp(IcmpStats icmp) {
        this.icmp = icmp;
    }

    public TcpStats getTcp() {
        return tcp;
    }

    public void setTcp(TcpStats tcp) {
        this.tcp = tcp;
    }

    public UdpStats getUdp() {
        return udp;
    }

    public void setUdp(UdpStats udp) {
        this.udp = udp;
    }

    /**
     * The cached snmpstats. Do NOT modify.
     */
    private static SnmpStats cachedStats;
    private static long cacheExpiresAt;
    private static final long CACHE_TTL_MILLIS = TimeUnit.SECONDS.toMillis(4); /* 4 seconds */


    /**
     * Cached for CACHE_TTL_MILLIS, and all callers within the window share one instance. A read
     * error still caches the snapshot, with null for any section not reached.
     */
    public static final synchronized SnmpStats getSnmpStats() {
        if (cachedStats != null && System.currentTimeMillis() < cacheExpiresAt) {
            return cachedStats;
        }

        SnmpStats snmpStats = new SnmpStats();

        BufferedReader reader = null;
        try {
            File snmpFile = new File("/proc/net/snmp");
            FileReader fr = new FileReader(snmpFile);
            reader = new BufferedReader(fr);
            String line = reader.readLine();
            // Stops at end of file or at the first empty line.
            while (!StringUtils.isEmpty(line)) {
                // Each header line is followed by the line holding its values
                String headers = reader.readLine();
                // The prefixes include the colon, so "IcmpMsg:" and "UdpLite:" match neither
                // "Icmp:" nor "Udp:", and their pairs are read and skipped. Two lines are consumed
                // per pass, so a section missing its values line shifts every later pairing.
                if (line.startsWith("Ip:")) {
                    IpStats ip = IpStats.parse(headers);
                    snmpStats.setIp(ip);
                } else if (line.startsWith("Icmp:")) {
                    IcmpStats icmp = IcmpStats.parse(headers);
                    snmpStats.setIcmp(icmp);
                } else if (line.startsWith("Tcp:")) {
                    TcpStats tcp = TcpStats.parse(headers);
                    snmpStats.setTcp(tcp);
                } else if (line.startsWith("Udp:")) {
                    UdpStats udp = UdpStats.parse(headers);
                    snmpStats.setUdp(udp);
                }
                line = reader.readLine();
            }
        } catch (IOException ioe) {
          LOG.warning("SNMP_FAILED_TO_PARSE_SNMP_STATS", ioe);
        } finally {
            if (reader != null) {
                try  { reader.close(); }
                catch (IOException ioe) { }
            }
        }

        cachedStats = snmpStats;
        cacheExpiresAt = System.currentTimeMillis() + CACHE_TTL_MILLIS;

        return snmpStats;
    }
	
    @Override
    public String toString() {
		// Sections that were not parsed print as "null".
		return "Ip: \n" + getIp() + "\n" + "Icmp: \n" + getIcmp() + "\n"
				+ "Tcp: \n" + getTcp() + "\n" + "Udp: \n" + getUdp();
    }
}
