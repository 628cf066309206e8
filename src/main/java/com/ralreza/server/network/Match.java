/*
 * Describes the packet-selection part of an iptables rule and renders it as argument words. Rule
 * calls toArguments for each match, saying whether the rule's chain uses the outgoing interface.
 * Unset fields add nothing, so an empty Match yields no arguments.
 */
package com.ralreza.server.network;

import java.util.ArrayList;
import java.util.List;

/**
 * The packet match of an iptables {@link Rule}: source, destination, interface, protocol and
 * destination port. Only what is set is matched.
 */
public class Match
{
    /** The protocols matched. */
    public enum Protocol
    {
        /**
         * Each constant carries the lower-case name that is passed after -p.
         */
        ALL("all"), TCP("tcp"), UDP("udp"), ICMP("icmp");

        private final String protocolName;

        Protocol(String protocolName)
        {
            this.protocolName = protocolName;
        }

        public String getProtocolName()
        {
            return protocolName;
        }
    }

    private String source;
    private String destination;
    private String iface;
    private Protocol protocol;
    private String port;

    /** @param source an address or network ("10.0.0.0/255.255.255.0"). */
    public void setSource(String source)
    {
        this.source = source;
    }

    /** @param destination an address or network ("10.0.0.0/24"). */
    public void setDestination(String destination)
    {
        this.destination = destination;
    }

    /** @param iface the name of the network interface. */
    public void setInterface(String iface)
    {
        this.iface = iface;
    }

    public void setProtocol(Protocol protocol)
    {
        this.protocol = protocol;
    }

    /** @param port the destination port or port range ("8000:8080"); needs TCP or UDP. */
    public void setPort(String port)
    {
        this.port = port;
    }

    /**
     * @param outgoing
     *            true if the interface is the outgoing one (OUTPUT and POSTROUTING chains).
     * @return the iptables arguments of the match.
     */
    List<String> toArguments(boolean outgoing)
    {
        List<String> args = new ArrayList<>();
        // Arguments always come in the same fixed order: source, destination, interface, protocol,
        // port. The same Match therefore always renders the same way.
        if (source != null)
        {
            args.add("-s");
            args.add(source);
        }
        if (destination != null)
        {
            args.add("-d");
            args.add(destination);
        }
        if (iface != null)
        {
            // -o for OUTPUT and POSTROUTING, -i for the other chains.
            args.add(outgoing ? "-o" : "-i");
            args.add(iface);
        }
        if (protocol != null)
        {
            args.add("-p");
            args.add(protocol.getProtocolName());
        }
        // The port is dropped unless the protocol is TCP or UDP. For example, TCP with port
        // "8000:8080" gives "-p tcp -m tcp --dport 8000:8080".
        if (port != null && (protocol == Protocol.TCP || protocol == Protocol.UDP))
        {
            args.add("-m");
            args.add(protocol.getProtocolName());
            args.add("--dport");
            args.add(port);
        }
        return args;
    }
}
