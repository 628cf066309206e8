/*
 * Holds one interface address as strings copied from a NetworkAddressBuilder at build time. The
 * IPv4 parts (netmask, broadcast) and the IPv6 parts (prefix length, scope id) sit side by side,
 * and toString picks the set that fits the protocol. getInetAddress turns the address string into
 * a java.net.InetAddress on demand.
 */
package com.ralreza.server.snmp;

/**
 * One address of a network interface: its protocol and address with the netmask and broadcast
 * (IPv4) or the prefix length and scope id (IPv6). Instances are made by
 * {@link NetworkAddressBuilder}.
 */
public final class NetworkAddress
{
   public enum Protocol
   {
      IPv4,
      IPv6
   }

   private final Protocol protocol;
   private final String address;
   private final String netmask;
   private final String broadcast;
   private final String prefixLength;
   private final String scopeId;

   NetworkAddress(NetworkAddressBuilder builder)
   {
      this.protocol = builder.getProtocol();
      this.address = builder.getAddress();
      this.netmask = builder.getNetmask();
      this.broadcast = builder.getBroadcast();
      this.prefixLength = builder.getPrefixLength();
      this.scopeId = builder.getScopeId();
   }

   /**
    * @return the address as an InetAddress (the address is literal, so nothing is looked up), or
    *         null when it is not a valid address
    */
   public java.net.InetAddress getInetAddress()
   {
      // A null or empty address gives null here, so callers get the same null for a missing
      // address as for an invalid one.
      if (address == null || address.isEmpty())
      {
         return null;
      }
      try
      {
         // an IPv6 address may carry its scope after '%'
         return java.net.InetAddress.getByName(address);
      }
      catch (java.net.UnknownHostException e)
      {
         return null;
      }
   }

   public Protocol getProtocol()
   {
      return protocol;
   }

   public String getAddress()
   {
      return address;
   }

   public String getNetmask()
   {
      return netmask;
   }

   public String getBroadcast()
   {
      return broadcast;
   }

   public String getPrefixLength()
   {
      return prefixLength;
   }

   public String getScopeId()
   {
      return scopeId;
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder().append(protocol).append(' ').append(address);
      if (protocol == Protocol.IPv4)
      {
         sb.append(", Mask:").append(netmask).append(", Bcast:").append(broadcast);
      }
      else
      {
         sb.append('/').append(prefixLength).append(", Scope:").append(scopeId);
      }
      return sb.toString();
   }
}
