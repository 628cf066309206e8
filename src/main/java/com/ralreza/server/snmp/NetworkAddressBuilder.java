/*
 * Mutable collector for the parts of one address. The with-methods set a part and return the
 * builder for chaining, and build passes the builder to the NetworkAddress constructor, which
 * reads the current parts through the package-private getters.
 */
package com.ralreza.server.snmp;

/**
 * Collects the parts of a {@link NetworkAddress} while an interface listing is parsed.
 */
public final class NetworkAddressBuilder
{
   /**
    * The protocol defaults to IPv4; every other part stays null until its with-method is called.
    */
   private NetworkAddress.Protocol protocol = NetworkAddress.Protocol.IPv4;
   private String address;
   private String netmask;
   private String broadcast;
   private String prefixLength;
   private String scopeId;

   public NetworkAddressBuilder withProtocol(NetworkAddress.Protocol protocol)
   {
      this.protocol = protocol;
      return this;
   }

   public NetworkAddressBuilder withAddress(String address)
   {
      this.address = address;
      return this;
   }

   public NetworkAddressBuilder withNetmask(String netmask)
   {
      this.netmask = netmask;
      return this;
   }

   public NetworkAddressBuilder withBroadcast(String broadcast)
   {
      this.broadcast = broadcast;
      return this;
   }

   public NetworkAddressBuilder withPrefixLength(String prefixLength)
   {
      this.prefixLength = prefixLength;
      return this;
   }

   public NetworkAddressBuilder withScopeId(String scopeId)
   {
      this.scopeId = scopeId;
      return this;
   }

   public NetworkAddress build()
   {
      // Each build copies the parts present at that moment, so later with-calls on the same
      // builder change only addresses built afterwards.
      return new NetworkAddress(this);
   }

   NetworkAddress.Protocol getProtocol()
   {
      return protocol;
   }

   String getAddress()
   {
      return address;
   }

   String getNetmask()
   {
      return netmask;
   }

   String getBroadcast()
   {
      return broadcast;
   }

   String getPrefixLength()
   {
      return prefixLength;
   }

   String getScopeId()
   {
      return scopeId;
   }
}
