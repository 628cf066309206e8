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
