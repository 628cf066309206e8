/*
 * Turns ifconfig text into NetworkInterface objects holding name, link type, IPv4 and IPv6
 * addresses, MTU, up state and RX/TX counters, and caches the result for four seconds.
 * loadInterfaces fetches the text through NetworkUtils and passes it to parseInterfaces, which
 * wraps it in a reader. parseInterfaceList splits the reader into blank-line-separated blocks, and
 * parseInterface tokenizes each block, accepting both the older "Link encap:... addr:..." layout
 * and the newer "flags=... inet ... netmask ..." layout. The cached list, its expiry and the
 * chosen management interface are static state read and written by the synchronized static
 * accessors. A Builder supplies preset field values, and the IfType and IfStatus enums classify
 * the link and its state.
 */
package com.ralreza.server.snmp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.system.ApplianceModel;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class NetworkInterface
{
   private static final String ENCAP_KEY = "encap";
   private static final String HW_ADDR_KEY = "HWaddr";
   private static final String ADDR_KEY = "addr:";
   private static final String BCAST_KEY = "Bcast";
   private static final String BROADCAST_KEY = "broadcast";
   private static final String MASK_KEY = "Mask";
   private static final String NETMASK_KEY = "netmask";
   private static final String UP_KEY = "UP";
   private static final String MTU_KEY = "MTU";
   private static final String RX_KEY = "RX";
   private static final String PACKETS_KEY = "packets";
   private static final String ERRORS_KEY = "errors";
   private static final String DROPPED_KEY = "dropped";
   private static final String TX_KEY = "TX";
   private static final String TXQUEUELEN_KEY = "txqueuelen";
   private static final String BYTES_KEY = "bytes";
   private static final String FLAGS_KEY = "flags=";
   public static final String ETHER_TYPE = "ether";
   public static final String LOOP_TYPE = "loop";
   public static final String INET_TYPE = "inet";
   public static final String INET6_TYPE = "inet6";
   public static final String UNSPEC_TYPE = "unspec";
   /**
    * Last parsed list, null until the first load; together with cacheExpiry it decides whether
    * loadInterfaces reuses the list or runs ifconfig again.
    */
   private static List<NetworkInterface> cachedInterfaces;
   /**
    * Set by parseInterfaceList when a block's name equals the appliance's management name, or by
    * loadInterfaces to the first interface while still null; nothing shown here clears it again.
    */
   private static NetworkInterface managementInterface;
   /**
    * Wall-clock milliseconds after which the cached list is stale; loadInterfaces sets it to now
    * plus CACHE_TTL_MILLIS, that is 4000 ms.
    */
   private static long cacheExpiry;
   private static final long CACHE_TTL_MILLIS = TimeUnit.SECONDS.toMillis(4L);
   private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
   private String name = "";
   private IfType type = IfType.UNSPEC;
   /**
    * 1-based position in the parsed list, assigned by parseInterfaceList right after the interface
    * is added.
    */
   private int index;
   private int mtu;
   private String hardwareAddress = "";
   private String address = "";
   private String broadcast = "";
   private String netmask = "";
   private long inBytes;
   private long inPackets;
   private long inDrops;
   private long inErrors;
   private long outBytes;
   private long outPackets;
   private long outDrops;
   private long outErrors;
   private long outQueueLen;
   private boolean up;
   /**
    * One entry per inet or inet6 line, in the order parsed, while the single address field holds
    * only the value from the last inet line.
    */
   private List<NetworkAddress> addresses;

   public NetworkInterface()
   {
   }

   /**
    * up is always set true here. parseInterface sets it false and then true again from a flags= or
    * UP token. Drop and
    * error counters are not carried by the builder and start at 0. The addresses field is the
    * builder's own list, not a copy, so interfaces built from one builder share it.
    */
   public NetworkInterface(NetworkInterface.Builder builder)
   {
      this.name = builder.name;
      this.up = true;
      this.address = builder.address;
      this.broadcast = builder.broadcast;
      this.netmask = builder.netmask;
      this.hardwareAddress = builder.hardwareAddress;
      this.index = builder.index;
      this.inBytes = builder.inBytes;
      this.inPackets = builder.inPackets;
      this.outBytes = builder.outBytes;
      this.outPackets = builder.outPackets;
      this.mtu = builder.mtu;
      this.outQueueLen = builder.outQueueLen;
      this.type = builder.type;
      this.addresses = builder.addresses;
   }

   public final String getName()
   {
      return this.name;
   }

   public final void setName(String name)
   {
      this.name = name;
   }

   public final NetworkInterface.IfType getType()
   {
      return this.type;
   }

   public final void setType(NetworkInterface.IfType type)
   {
      this.type = type;
   }

   public final int getIndex()
   {
      return this.index;
   }

   public final void setIndex(int index)
   {
      this.index = index;
   }

   public final int getMtu()
   {
      return this.mtu;
   }

   public final void setMtu(int mtu)
   {
      this.mtu = mtu;
   }

   /**
    * The result comes from the appliance model on every call and not from ifconfig output: the
    * management interface of a 15xx, 25x or 3x model reports 100000000, and every other interface,
    * including the management interface on other models, reports 1000000000.
    */
   public final long getSpeed()
   {
      ApplianceModel mdl = ApplianceDetector.getApplianceModel();
      String mgmt = mdl.getMgmt();
      if (getName().equals(mgmt) && (mdl.is15xxModel() || mdl.is25xModel() || mdl.is3xModel()))
         return 100000000L;
      else
      return 1000000000L;
   }

   public final String getHardwareAddress()
   {
      return this.hardwareAddress;
   }

   public final void setHardwareAddress(String hardwareAddress)
   {
      this.hardwareAddress = hardwareAddress;
   }

   public final NetworkInterface.IfStatus getStatus()
   {
      // Derived from the up flag alone, so TESTING is never returned here.
      return this.isUp() ? NetworkInterface.IfStatus.UP : NetworkInterface.IfStatus.DOWN;
   }

   public final NetworkInterface.IfStatus getCurrentStatus()
   {
      // Same value as getStatus; no separate live check is made.
      return this.getStatus();
   }

   public final long getInBytes()
   {
      return this.inBytes;
   }

   public final void setInBytes(long inBytes)
   {
      this.inBytes = inBytes;
   }

   public final long getInPackets()
   {
      return this.inPackets;
   }

   public final void setInPackets(long inPackets)
   {
      this.inPackets = inPackets;
   }

   public final long getInDrops()
   {
      return this.inDrops;
   }

   public final void setInDrops(long inDrops)
   {
      this.inDrops = inDrops;
   }

   public final long getInErrors()
   {
      return this.inErrors;
   }

   public final void setInErrors(long inErrors)
   {
      this.inErrors = inErrors;
   }

   public final long getOutBytes()
   {
      return this.outBytes;
   }

   public final void setOutBytes(long outBytes)
   {
      this.outBytes = outBytes;
   }

   public final long getOutPackets()
   {
      return this.outPackets;
   }

   public final void setOutPackets(long outPackets)
   {
      this.outPackets = outPackets;
   }

   public final long getOutDrops()
   {
      return this.outDrops;
   }

   public final void setOutDrops(long outDrops)
   {
      this.outDrops = outDrops;
   }

   public final long getOutErrors()
   {
      return this.outErrors;
   }

   public final void setOutErrors(long outErrors)
   {
      this.outErrors = outErrors;
   }

   public final boolean isUp()
   {
      return this.up;
   }

   public final void setUp(boolean up)
   {
      this.up = up;
   }

   public final long getOutQueueLen()
   {
      return this.outQueueLen;
   }

   public final void setOutQueueLen(long outQueueLen)
   {
      this.outQueueLen = outQueueLen;
   }

   public final String getAddress()
   {
      return this.address;
   }

   public final void setAddress(String address)
   {
      this.address = address;
   }

   public final String getBroadcast()
   {
      return this.broadcast;
   }

   public final void setBroadcast(String broadcast)
   {
      this.broadcast = broadcast;
   }

   public final String getNetmask()
   {
      return this.netmask;
   }

   public final void setNetmask(String netmask)
   {
      this.netmask = netmask;
   }

   public void addAddress(NetworkAddress address)
   {
      this.addresses.add(address);
   }

   public List<NetworkAddress> getAddresses()
   {
      return this.addresses;
   }

   @Override
   public final String toString()
   {
      StringBuilder buffer = new StringBuilder();
      buffer.append(this.getName());
      buffer.append(", ").append(this.getType());
      String address = this.getHardwareAddress();
      if (!StringUtils.isEmpty(address))
      {
         buffer.append(", ").append(address);
      }
      buffer.append(", Addr:").append(this.getAddress());
      buffer.append(", Bcast:").append(this.getBroadcast());
      buffer.append(", Mask:").append(this.getNetmask());
      if (this.isUp())
      {
         buffer.append(", ").append("UP");
      }
      buffer.append(", MTU:").append(this.getMtu());
      buffer.append(", InPackets: ").append(this.getInPackets());
      buffer.append(", InErrs: ").append(this.getInErrors());
      buffer.append(", InDrops: ").append(this.getInDrops());
      buffer.append(", InBytes: ").append(this.getInBytes());
      buffer.append(", OutPackets: ").append(this.getOutPackets());
      buffer.append(", OutErrs: ").append(this.getOutErrors());
      buffer.append(", OutDrops: ").append(this.getOutDrops());
      buffer.append(", OutBytes: ").append(this.getOutBytes());
      buffer.append(", OutQueueLen: ").append(this.getOutQueueLen());
      return buffer.toString();
   }

   public static synchronized NetworkInterface getManagementInterface()
   {
      // loadInterfaces runs only when the cache is missing or stale; if no interface has ever been
      // parsed, the result is null.
      if (cachedInterfaces == null || System.currentTimeMillis() >= cacheExpiry)
      {
         loadInterfaces();
      }
      return managementInterface;
   }

   public static synchronized Map<String, NetworkInterface> getInterfacesByName()
   {
      // While the cache is fresh, repeated calls within 4 seconds index the same interface
      // objects, but each call still builds a new map.
      List<NetworkInterface> interfaces = loadInterfaces();
      return indexByName(interfaces);
   }

   @Nonnull static Map<String, NetworkInterface> indexByName(List<NetworkInterface> interfaces)
   {
      // Keyed by name, so when two interfaces share a name the later one in the list wins; blocks
      // parsed without a name are keyed by the empty string.
      Map<String, NetworkInterface> nameMap = new HashMap<>(interfaces.size());
      for (NetworkInterface iface : interfaces)
      {
         nameMap.put(iface.getName(), iface);
      }

      return nameMap;
   }

   public static synchronized List<NetworkInterface> loadInterfaces()
   {
      // On a cache hit the same list object is returned, so all callers share it and see each
      // other's changes to it.
      if (cachedInterfaces != null && System.currentTimeMillis() < cacheExpiry)
      {
         return cachedInterfaces;
      }
      List<NetworkInterface> ifaceList = new ArrayList<>();
      try
      {
         // An IOException here is only logged; the empty list is then cached for the full TTL, so
         // callers see no interfaces until it expires.
         String ifConfigOutput = NetworkUtils.getIfconfigOutput(true);
         ifaceList = parseInterfaces(ifConfigOutput);
      }
      catch (IOException ex)
      {
         LOG.warning("SNMP_IFCONFIG_FAILED", ex);
      }
      cachedInterfaces = ifaceList;
      cacheExpiry = System.currentTimeMillis() + CACHE_TTL_MILLIS;
      // Fallback when parsing found no block named after the management interface: the first
      // interface is used. It applies only while the field is null, so once set, only a later name
      // match in parseInterfaceList replaces it.
      if (managementInterface == null && cachedInterfaces.size() > 0)
      {
         managementInterface = cachedInterfaces.get(0);
      }
      return ifaceList;
   }

   static List<NetworkInterface> parseInterfaces(String ifconfigText)
   {
      // An IOException from parsing is logged and the interfaces already added to this list are
      // still returned; the reader is closed in every case.
      List<NetworkInterface> nwIfaceList = new ArrayList<>();
      BufferedReader reader = null;
      try
      {
         StringReader output = new StringReader(ifconfigText);
         reader = new BufferedReader(output);
         parseInterfaceList(reader, nwIfaceList);
      }
      catch (IOException ex)
      {
         LOG.warning("SNMP_FAILED_TO_PARSE_IF_STATS", ex);
      }
      finally
      {
         if (reader != null)
         {
            try
            {
               reader.close();
            }
            catch (IOException ex)
            {
               // Do nothing.
            }
         }
      }
      return nwIfaceList;
   }

   public static void parseInterfaceList(BufferedReader reader, List<NetworkInterface> interfaceList)
     throws IOException
   {
      String line;
      // Read once per call; each block whose name equals it becomes the management interface, so
      // with duplicate names the last one wins.
      String mgmtName = ApplianceDetector.getApplianceModel().getMgmt();
      do
      {
         // The mark lets the loop peek at one line to detect end of input and then reset, so
         // parseInterface reads that line itself. The limit is one kilobyte as BinaryDataUnit
         // computes it; reading a longer line invalidates the mark and reset may throw
         // IOException, which parseInterfaces logs.
         int size = (int)BinaryDataUnit.KILOBYTES.toBytes(1);
         reader.mark(size);
         line = reader.readLine();
         // Only end of input stops the loop, so a blank line between blocks still starts a new
         // interface, which then has an empty name.
         if (line != null)
         {
            reader.reset();
            NetworkInterface iface = NetworkInterface.parseInterface(reader);
            if (mgmtName.equals(iface.getName()))
            {
               managementInterface = iface;
            }
            interfaceList.add(iface);
            // The index equals the list size after the add: the first interface gets 1, the second
            // 2.
            iface.setIndex(interfaceList.size());
         }
      }
      while (line != null);
   }

   /**
    * Reads lines up to a line StringUtils.isEmpty treats as empty, which is the blank separator
    * or end of input, and fills one interface. Keyword tests are case-sensitive and tried in this
    * order. A token matching none becomes the name only if it is the first such token in the
    * block; later ones are ignored.
    */
   static final NetworkInterface parseInterface(BufferedReader reader) throws IOException
   {
      // A fresh Builder per block means this interface's address list is not shared with any other
      // parsed interface.
      NetworkInterface iface = new NetworkInterface.Builder().build();
      iface.setUp(false);
      boolean firstToken = true;
      // Direction for the packets, errors, dropped and bytes counters; it starts inbound and
      // persists across lines until an RX or TX token changes it.
      boolean inbound = true;
      String line = "";
      do
      {
         line = reader.readLine();
         if (line != null)
         {
            StringTokenizer parser = new StringTokenizer(line);
            while (parser.hasMoreTokens())
            {
               String token = parser.nextToken();
               if (token.startsWith("flags="))
               {
                  // Up state comes from the flags text only; this branch consumes no further
                  // tokens, so the "mtu 1500" that follows on the same line is read by its own
                  // branch.
                  boolean isUp = hasUpFlag(token);
                  iface.setUp(isUp);
               }
               else if (token.equals("ether"))
               {
                  // Newer layout, e.g. "ether 52:54:00:12:34:56 txqueuelen 1000": the token after
                  // ether becomes the hardware address and the rest of the line goes through the
                  // loop.
                  iface.setType(NetworkInterface.IfType.ETHERNET_CSMACD);
                  if (parser.hasMoreTokens())
                  {
                     String firstValue = parser.nextToken();
                     iface.setHardwareAddress(firstValue);
                  }
               }
               else if ("unspec".equals(token))
               {
                  // Handled like ether, but the type is UNSPEC; the following token is stored as
                  // the hardware address.
                  iface.setType(NetworkInterface.IfType.UNSPEC);
                  if (parser.hasMoreTokens())
                  {
                     String firstValue = parser.nextToken();
                     iface.setHardwareAddress(firstValue);
                  }
               }
               else if (token.equals("loop"))
               {
                  // Newer-layout loopback marker; no value is read after it.
                  iface.setType(IfType.SOFTWARELOOPBACK);
               }
               else if (token.startsWith("encap"))
               {
                  // Older layout: the whole token, such as "encap:Ethernet", is matched against
                  // the IfType parsing names, and an unknown one gives OTHER.
                  NetworkInterface.IfType type = parseIfType(token);
                  iface.setType(type);
               }
               else if (token.equals("inet"))
               {
                  String value = parser.nextToken();
                  if (value.startsWith("addr:"))
                  {
                     String addr = parseStringValue(value, parser);
                     iface.setAddress(addr);
                  }
                  else
                  {
                     iface.setAddress(value);
                  }
                  if (parser.hasMoreTokens())
                  {
                     parseAddressTokens(parser, iface);
                  }
                  if (parser.hasMoreTokens())
                  {
                     parseAddressTokens(parser, iface);
                  }
                  NetworkAddress address = new NetworkAddressBuilder()
                    .withProtocol(NetworkAddress.Protocol.IPv4).withAddress(iface.getAddress())
                    .withNetmask(iface.getNetmask()).withBroadcast(iface.getBroadcast()).build();
                  iface.addAddress(address);
               }
               else if (token.equals("inet6"))
               {
                  // In the newer layout, e.g. "inet6 fe80::1 prefixlen 64 scopeid 0x20<link>", the
                  // token after inet6 is the address itself and the prefix comes from the
                  // prefixlen entry below.
                  String value = parser.nextToken();
                  String prefix = null;
                  if ("addr:".equals(value) && parser.hasMoreTokens())
                  {
                     // "inet6 addr: fe80::1/64 Scope:Link" gives address "fe80::1" and prefix "64"
                     value = parser.nextToken();
                     int slash = value.indexOf('/');
                     if (slash >= 0)
                     {
                        prefix = value.substring(slash + 1);
                        value = value.substring(0, slash);
                     }
                  }
                  NetworkAddressBuilder builder = new NetworkAddressBuilder()
                    .withProtocol(NetworkAddress.Protocol.IPv6).withAddress(value);
                  if (prefix != null)
                  {
                     builder.withPrefixLength(prefix);
                  }
                  // Consumes the next token whatever it is, and only prefixlen sets a prefix,
                  // overriding one taken from a slash; in the older layout this consumes and
                  // ignores "Scope:Link".
                  if (parser.hasMoreTokens())
                  {
                     String keyword = parser.nextToken();
                     if ("prefixlen".equals(keyword))
                     {
                        value = parseStringValue(keyword, parser);
                        builder.withPrefixLength(value);
                     }
                  }
                  // Likewise consumes one token and keeps its value only when it is scopeid; in
                  // the newer-layout example the scope id is "0x20<link>".
                  if (parser.hasMoreTokens())
                  {
                     String keyword = parser.nextToken();
                     if ("scopeid".equals(keyword))
                     {
                        value = parseStringValue(keyword, parser);
                        builder.withScopeId(value);
                     }
                  }
                  iface.addAddress(builder.build());
               }
               else if (token.startsWith("HWaddr"))
               {
                  // Older layout, e.g. "HWaddr 00:11:22:33:44:55": the next token is the hardware
                  // address.
                  if (parser.hasMoreTokens())
                  {
                     String firstValue = parser.nextToken();
                     iface.setHardwareAddress(firstValue);
                  }
               }
               else if (token.startsWith("Bcast"))
               {
                  String bcast = parseStringValue(token, parser);
                  iface.setBroadcast(bcast);
               }
               else if (token.startsWith("Mask") || "netmask".equals(token))
               {
                  String mask = parseStringValue(token, parser);
                  iface.setNetmask(mask);
               }
               else if (token.startsWith("UP"))
               {
                  // Older-layout flag line, e.g. "UP BROADCAST RUNNING MULTICAST MTU:1500
                  // Metric:1"; any token starting with UP marks the interface up.
                  iface.setUp(true);
               }
               else if (token.startsWith("MTU") || "mtu".equals(token))
               {
                  // Handles both "MTU:1500" and "mtu 1500". Unlike the counters, the value goes
                  // straight to Integer.parseInt, so a missing or non-numeric value throws
                  // NumberFormatException out of parseInterface.
                  String mtu = parseStringValue(token, parser);
                  iface.setMtu(Integer.parseInt(mtu));
               }
               else if (token.startsWith("txqueuelen"))
               {
                  // Both "txqueuelen 1000" and "txqueuelen:1000" give 1000; a value that is not a
                  // number gives 0.
                  long queueLen = parseLongValue(token, parser);
                  iface.setOutQueueLen(queueLen);
               }
               else if (token.startsWith("RX"))
               {
                  // RX and TX only switch direction: in "RX bytes:1234 (1.2 KB) TX bytes:5678 (5.6
                  // KB)" the first bytes entry goes to inBytes, the second to outBytes, and the
                  // bracketed tokens match nothing and are ignored.
                  inbound = true;
               }
               else if (token.startsWith("packets"))
               {
                  // Counters accept both "packets:100" and "packets 100"; a value that is not a
                  // number becomes 0 through parseLongValue.
                  long packets = parseLongValue(token, parser);
                  if (inbound)
                  {
                     iface.setInPackets(packets);
                  }
                  else
                  {
                     iface.setOutPackets(packets);
                  }
               }
               else if (token.startsWith("errors"))
               {
                  long errors = parseLongValue(token, parser);
                  if (inbound)
                  {
                     iface.setInErrors(errors);
                  }
                  else
                  {
                     iface.setOutErrors(errors);
                  }
               }
               else if (token.startsWith("dropped"))
               {
                  long drops = parseLongValue(token, parser);
                  if (inbound)
                  {
                     iface.setInDrops(drops);
                  }
                  else
                  {
                     iface.setOutDrops(drops);
                  }
               }
               else if (token.startsWith("TX"))
               {
                  inbound = false;
               }
               else if (token.startsWith("bytes"))
               {
                  long bytes = parseLongValue(token, parser);
                  if (inbound)
                  {
                     iface.setInBytes(bytes);
                  }
                  else
                  {
                     iface.setOutBytes(bytes);
                  }
               }
               else if (firstToken)
               {
                  // Only the first token that matched no keyword names the interface; "eth0:" in
                  // the newer layout and "eth0" in the older one both give eth0.
                  firstToken = false;
                  iface.setName(stripTrailingColon(token));
               }
            }
         }
      }
      while (!StringUtils.isEmpty(line));
      return iface;
   }

   private static void parseAddressTokens(StringTokenizer parser, NetworkInterface iface)
   {
      // Reads a netmask or broadcast entry that follows an address
      String token = parser.nextToken();
      // The two tests are independent, but a token can match at most one of them, and a token
      // matching neither is consumed and dropped.
      if (token.startsWith("Mask") || "netmask".equals(token))
      {
         String mask = parseStringValue(token, parser);
         iface.setNetmask(mask);
      }
      if (token.startsWith("Bcast") || token.equals("broadcast"))
      {
         String bcast = parseStringValue(token, parser);
         iface.setBroadcast(bcast);
      }
   }

   private static boolean hasUpFlag(String token)
   {
      // Case-sensitive substring test on the whole flags token: "flags=73<UP,LOOPBACK,RUNNING>"
      // counts as up, while a flag set with UP as its last or only flag, as in "<UP>", does not.
      return token.contains("<UP,");
   }

   private static String stripTrailingColon(String token)
   {
      // StringTokenizer returns no empty tokens, so last is at least 0; only one trailing colon is
      // removed.
      int last = token.length() - 1;
      if (token.charAt(last) == ':')
      {
         return token.substring(0, last);
      }
      return token;
   }

   private static NetworkInterface.IfType parseIfType(String token)
   {
      // Exact, case-sensitive match on the parsing name; only ETHERNET_CSMACD,
      // PROPPOINTTOPOINTSERIAL and SOFTWARELOOPBACK have names that begin with encap:, so any
      // other encap token ends up as OTHER.
      NetworkInterface.IfType type = NetworkInterface.IfType.OTHER;
      for (NetworkInterface.IfType value : NetworkInterface.IfType.values())
      {
         if (value.getParsingName().equals(token))
         {
            type = value;
            break;
         }
      }
      return type;
   }

   private static long parseLongValue(String token, StringTokenizer parser)
   {
      // Empty or non-numeric text, e.g. "bytes:" at the end of a line or "bytes:12a", gives 0
      // rather than an exception.
      String value = parseStringValue(token, parser);
      long result = 0L;
      if (!StringUtils.isEmpty(value))
      {
         try
         {
            result = Long.parseLong(value);
         }
         catch (NumberFormatException ex)
         {
            // Do nothing.
         }
      }
      return result;
   }

   private static String parseStringValue(String token, StringTokenizer parser)
   {
      int pos = token.indexOf(":");
      if (pos >= 0)
      {
         return token.substring(pos + 1);
      }
      else
      {
         if (parser.hasMoreTokens())
         {
            return parser.nextToken();
         }
      }
      return "";
   }

   /**
    * Holds preset values for the NetworkInterface(Builder) constructor; every field starts as an
    * empty string, zero or UNSPEC, which is how parseInterface gets a blank interface to fill.
    */
   public static class Builder
   {
      private String name = "";
      private String address = "";
      private String broadcast = "";
      private String netmask = "";
      private String hardwareAddress = "";
      private int index;
      private long inBytes;
      private long inPackets;
      private long outBytes;
      private long outPackets;
      private int mtu;
      /**
       * An int here, although the interface stores the queue length as a long; the value widens
       * when copied.
       */
      private int outQueueLen;
      private NetworkInterface.IfType type = NetworkInterface.IfType.UNSPEC;
      /**
       * Created once per builder and handed to each interface it builds without a copy.
       */
      private final List<NetworkAddress> addresses = new LinkedList<>();

      public NetworkInterface.Builder withName(String name)
      {
         this.name = name;
         return this;
      }

      public NetworkInterface.Builder withAddress(String address)
      {
         this.address = address;
         return this;
      }

      public NetworkInterface.Builder withBroadcast(String broadcast)
      {
         this.broadcast = broadcast;
         return this;
      }

      public NetworkInterface.Builder withNetmask(String netmask)
      {
         this.netmask = netmask;
         return this;
      }

      public NetworkInterface.Builder withHardwareAddress(String hardwareAddress)
      {
         this.hardwareAddress = hardwareAddress;
         return this;
      }

      public NetworkInterface.Builder withIndex(int index)
      {
         this.index = index;
         return this;
      }

      public NetworkInterface.Builder withInBytes(long inBytes)
      {
         this.inBytes = inBytes;
         return this;
      }

      public NetworkInterface.Builder withInPackets(long inPackets)
      {
         this.inPackets = inPackets;
         return this;
      }

      public NetworkInterface.Builder withOutBytes(long outBytes)
      {
         this.outBytes = outBytes;
         return this;
      }

      public NetworkInterface.Builder withOutPackets(long outPackets)
      {
         this.outPackets = outPackets;
         return this;
      }

      public NetworkInterface.Builder withMtu(int mtu)
      {
         this.mtu = mtu;
         return this;
      }

      public NetworkInterface.Builder withOutQueueLen(int outQueueLen)
      {
         this.outQueueLen = outQueueLen;
         return this;
      }

      public NetworkInterface.Builder withType(NetworkInterface.IfType type)
      {
         this.type = type;
         return this;
      }

      public NetworkInterface build()
      {
         // Each call yields a new interface with up set to true, but all interfaces from one
         // builder share its address list.
         return new NetworkInterface(this);
      }
   }

   /**
    * Link types; the parsing name is what parseIfType compares against an encap token.
    */
   public static enum IfType
   {
      OTHER("Other"),
      REGULAR1822("REGULAR1822"),
      HDH1822("HDH1822"),
      DDN_X25("DDN_X25"),
      RFC877_X25("RFC877_X25"),
      /**
       * Older-layout output can select only the entries whose parsing name has the encap: form;
       * the newer layout sets ETHERNET_CSMACD, SOFTWARELOOPBACK and UNSPEC from the ether, loop
       * and unspec keywords instead.
       */
      ETHERNET_CSMACD("encap:Ethernet"),
      ISO88023_CSMACD("ISO88023_CSMACD"),
      ISO88024_TOKENBUS("ISO88024_TOKENBUS"),
      ISO88025_TOKENRING("ISO88025_TOKENRING"),
      ISO88026_MAN("ISO88026_MAN"),
      TARLAN("TARLAN"),
      PROTEON_10MBIT("PROTEON_10MBIT"),
      PROTEON_80MBIT("PROTEON_80MBIT"),
      HYPERCHANNEL("HYPERCHANNEL"),
      FDDI("FDDI"),
      LAPB("LAPB"),
      SDLC("SDLC"),
      T1_CARRIER("T1_CARRIER"),
      CEPT("CEPT"),
      BASICISDN("BASICISDN"),
      PRIMARYISDN("PRIMARYISDN"),
      PROPPOINTTOPOINTSERIAL("encap:Point-to-Point"),
      TERMINALSERVER_ASYNCPORT("TERMINALSERVER_ASYNCPORT"),
      SOFTWARELOOPBACK("encap:Local"),
      EON("EON"),
      ETHERNET_3MBIT("ETHERNET_3MBIT"),
      NSIP("NSIP"),
      SLIP("SLIP"),
      UNSPEC("UNSPEC");
      private final String _parsingName;

      private IfType(String parsingName)
      {
         this._parsingName = parsingName;
      }

      public String getParsingName()
      {
         return this._parsingName;
      }
   }

   /**
    * getStatus produces only UP and DOWN.
    */
   public static enum IfStatus
   {
      UP,
      DOWN,
      TESTING;
   }
}
