package com.ralreza.util;

import com.ralreza.server.GlobalVariables;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Provide generic utility functions around IP addresses, URLs, and host names.
 * This class mainly facilitates the use and interaction of these.
 */
public final class AddressValidator {

    // private constructor
    private AddressValidator() {
    }

    private static final int OCTET_MAX = 255;

    /** number of bits in an octet */
    public static final int BITS_PER_OCTET = 8;

    /** bitmask for one octet */
    public static final int OCTET_MASK = 0xff;

    /** max number of prefix bits for an IPv4 address */
    public static final int MAX_PREFIX_V4 = BITS_PER_OCTET * 4;

    /** max number of prefix bits for an IPv6 address */
    public static final int MAX_PREFIX_V6 = BITS_PER_OCTET * 16;

    /** number of bytes in an IPv4 address */
    public static final int IPV4_BYTES = 4;

    /** number of bytes in an IPv6 address */
    public static final int IPV6_BYTES = 16;

    private static final String DOT = ".";
    private static final String COLON = ":";
    private static final int MAX_LABEL_LENGTH = 63;
    private static final int BYTE_MAX = 255;

    /**
     * Tests whether or not the specified <tt>host</tt> is valid, depending on
     * the {@link SystemUtil#isAppliance()}.
     *
     * @param host
     *            String, representing an IP address.
     * @return boolean TRUE if the given <tt>host</tt> is valid.
     */
    public static boolean isValidHost(final String host) {
        // The any address is accepted only off an appliance or on a virtualized one.
        return isAcceptableHost(host, !SystemUtil.isAppliance() || LinuxUtils.isVirtualized());
    }

    /**
     * Tests whether or not the specified <tt>host</tt> is valid.
     *
     * @param host
     *            String, representing an IP address.
     * @param allowAny boolean TRUE indicates that the <tt>host</tt> is allowed to be
     * any address (ANY_IPV4).
     * @return boolean TRUE if the given <tt>host</tt> is valid.
     */
    public static boolean isAcceptableHost(final String host, final boolean allowAny) {
        // Variables are resolved before any check, and an exception from any check makes the host
        // invalid.
        final String hostAddr = GlobalVariables.resolveVariables(host);
        try {
            if (isAnyAddress(hostAddr)) {
                // the any address is only valid when it is allowed
                return allowAny;
            }
            // An IPv4 address whose last octet is 0 is rejected; any valid IPv6 address is
            // accepted.
            return (isIpv4Address(hostAddr)
               && !isNetworkAddress(hostAddr)) || isIpv6Address(hostAddr);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tests whether or not the specified <tt>host</tt> is a domain name.
     *
     * @param host
     *            String, representing a host.
     * @return boolean TRUE if the given <tt>host</tt> is not an IP
     *         address, and is a valid domain name.
     */
    public static boolean isHostname(final String host) {
        // isValidHost runs first so that IP addresses are never reported as host names.
        return !isValidHost(host) && isValidDomainName(host);
    }

    /**
     * Tests whether or not the specified <tt>ipAddress</tt> is valid IPv4 address.
     * @param ipAddress String.
     * @return boolean True if the given <tt>ipAddress</tt> is valid IPv4 address.
     */
    public static boolean isIpv4Address(final String ipAddress) {
        final InetAddressValidator validator = InetAddressValidator.getInstance();
        // Besides the validator, exactly four dot-separated parts are required.
        return  !StringUtils.isEmpty(ipAddress)
             && validator.isValidInet4Address(ipAddress)
             && ipAddress.split("\\.").length == IPV4_BYTES;
    }

    /**
     * Tests whether or not the specified <tt>ipAddress</tt> is valid IPv6 address.
     * @param ipAddress String.
     * @return boolean True if the given <tt>ipAddress</tt> is valid IPv6 address.
     */
    public static boolean isIpv6Address(final String ipAddress) {
        final InetAddressValidator validator = InetAddressValidator.getInstance();
        return  !StringUtils.isEmpty(ipAddress)
             && validator.isValidInet6Address(ipAddress);
    }

    /**
     * @param ipAddress String.
     * @return boolean True if the given <tt>ipAddress</tt> is an IPv4 or IPv6 address.
     */
    public static boolean isValidIpAddress(final String ipAddress) {
        return isIpv4Address(ipAddress) || isIpv6Address(ipAddress);
    }

    /**
     * Tests whether or not the specified <tt>ipAddress</tt> is a network
     * address (IPv4 address with a zero last octet).
     *
     * @param ipAddress String.
     * @return boolean TRUE if the given <tt>ipAddress</tt> is a network (subnet) IP address.
     */
    public static boolean isNetworkAddress(final String ipAddress) {
        try {
            final boolean isV4 = isIpv4Address(ipAddress);
            if (isV4 || isIpv6Address(ipAddress)) {
                // The any address is handled first, so its result depends on the system type
                // rather than on its last octet.
                if (isAnyAddress(ipAddress)) {
                    // The any address depends on the system type.
                    return !SystemUtil.isAppliance() || LinuxUtils.isVirtualized();
                }
                if (!isV4) {
                    // not an IPv4 address, so network address is acceptable
                    // as long as it is a valid IPv6 address.
                    return true;
                }
                // it is IPv4, so only the last octet should be 0.
                final int last = Integer.parseInt(ipAddress
                            .substring(ipAddress.lastIndexOf(DOT.charAt(0)) + 1));
                return last == 0;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Validates a local address: either a domain name or label with any variables resolved,
     * or a valid IPv4/IPv6 address.
     * @param address String (name or address) to validate.
     * @return boolean TRUE if it is a domain name, a host name label,
     * or a valid IPv4/IPv6 address.
     */
    public static boolean isHostOrAddress(final String address) {
        final String name = GlobalVariables.resolveVariables(address);
        return isValidHost(name)
            || isValidLabel(name)
            || isValidDomainName(name);
    }

    /**
     * Check whether ip/max netmask pair are valid
     * @param netmask String representing a netmask.
     * @return boolean TRUE if the specified netmask is valid.
     */
    public static boolean isValidNetmask(final String netmask) {

        boolean isValid = true;
        // A prefix such as "/24" is accepted as is; only dotted or colon forms get the bit checks
        // below.
        if (!isPrefixLength(netmask)) {
            try {
                // Check on the length first
                final int max = isIpv6(netmask) ? IPV6_BYTES : IPV4_BYTES;
                final byte[] addr = toAddressBytes(netmask);
                // A byte count that does not match the family is rejected unless every byte is
                // zero.
                if ((addr.length != max && !isAllZeros(addr)) || isAllOnes(addr)) {
                    // bad address format
                    return false;
                }
                // confirm netmask addr syntax error
                boolean zerosExpected = false;
                for (final byte element : addr) {
                    for (int index = BITS_PER_OCTET - 1; index >= 0; index--) {
                        final int bit = (element >> index) & 1;
                        if (zerosExpected) {
                            if (bit == 1) {
                                isValid = false;
                                break;
                            }
                        } else {
                            if (bit == 0) {
                                zerosExpected = true;
                            }
                        }
                    }
                }
            }
            catch (final UnknownHostException | IllegalArgumentException e) {
               // bad address format
               isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Apply <tt>netmask</tt> on IPv4 <tt>address</tt> and find the result.
     * @param address String IPv4 address.
     * @param netmask String dotted-decimal format. Example: 255.255.255.0
     * @return String Returns the address with all host bits set, in dotted-decimal notation.
     * Returns an empty string for an IPv6 address or a netmask that cannot be resolved.
     */
    public static String maskAddress(final String address, final String netmask) {
        if (isIpv6(address)) {
            return "";
        }

        final String dot = ".";
        final String[] addrParts = address.split("\\" + dot);
        String prefix;
        if (isPrefixLength(netmask)) {
            prefix = netmask;
        } else {
            try {
                prefix = toNetmaskPrefix(netmask);
            } catch (final UnknownHostException e) {
                return "";
            }
        }
        // A prefix of "/24" gives 24; index below counts bits across the whole address, not per
        // octet.
        final int len = Integer.parseInt(prefix.substring(1));
        final StringBuilder result = new StringBuilder();

        for (int octetIndex = 0, index = 0; octetIndex < addrParts.length; octetIndex++) {
            final String octet = addrParts[octetIndex];
            final int value = Integer.parseInt(octet);
            int mask = 0;

            for (int bit = BITS_PER_OCTET - 1; bit >= 0; bit--) {
                int one;
                if (index < len) {
                    one = 1;
                } else {
                    one = 0;
                }
                index++;
                mask |= one << bit;
            }
            // keeps the network bits and sets all host bits
            result.append(value & mask | mask ^ OCTET_MASK);

            if (octetIndex + 1 < addrParts.length) {
                result.append(dot);
            }
        }
        return result.toString();
    }

    /**
     * Converts a valid IPv4 Address string into an int.
     *
     * @param ip String IP address to convert to integer
     * @return integer representation of the IP address
     */
    public static int ipToInt(final String ip) {
        int result = 0;

        int octetCount = 4;
        final StringTokenizer hostNameTokenizer = new StringTokenizer(ip, DOT);

        // Exactly four dot-separated tokens are required; otherwise IllegalArgumentException.
        if (hostNameTokenizer.countTokens() != octetCount) {
            throw new IllegalArgumentException("Bad IP address " + ip);
        }

        for (int shiftCount = octetCount - 1; shiftCount >= 0; shiftCount--) {
            result |= Integer.parseInt(hostNameTokenizer.nextToken()) << (BITS_PER_OCTET * shiftCount);
        }
        return result;
    }

    /**
     * Converts an integer representation of an IP address into a string.
     *
     * @param ip int value of the IP address
     * @return String IP address
     */
    public static String intToIp(final int ip) {
        final StringBuilder sb = new StringBuilder();
        for (int shiftCount = 3; shiftCount >= 0; shiftCount--) {
            sb.append((ip >> (shiftCount * BITS_PER_OCTET)) & OCTET_MASK);
            if (shiftCount > 0) {
                sb.append(DOT);
            }
        }
        return sb.toString();
    }


    /**
     * Converts String of IP address into byte array.
     * @param netmask String of either IPv4 or IPv6 address.
     * @return byte[] address bytes.
     * @throws UnknownHostException If ip address cannot be get byte array.
     */
    public static byte[] toAddressBytes(final String netmask) throws UnknownHostException {
        // A string that is not an address literal may trigger a DNS lookup; the result has 4 bytes
        // for IPv4 and 16 for IPv6.
        return InetAddress.getByName(netmask).getAddress();
    }

    /**
     * Tests whether or not the given <tt>port</tt> is valid.
     * @param port integer port number.
     * @return boolean TRUE if the given <tt>port</tt> is valid.
     */
    public static final boolean isValidPort(final int port) {
        // Port 0 is excluded; the valid range is 1 to 65535.
        return port > 0 && port <= PORT_MAX;
    }

    /**
     * The largest valid port number.
     */
    public static final int PORT_MAX = 65535;

    /**
     * Tests whether or not the given <tt>portString</tt> is a valid port.
     * @param portString String to test.
     * @return boolean True if the given <tt>portString</tt> is a valid port value.
     */
    public static final boolean isValidPortString(final String portString) {
        try {
            // Variables are resolved first; null, empty or non-numeric text gives false.
            final String portStr = GlobalVariables.resolveVariables(portString);
            return portStr != null && !portStr.isEmpty() && isValidPort(Integer.parseInt(portStr));
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    /**
     * Tests whether or not the specified <tt>label</tt> String is a valid host name label.
     * Valid labels must conform to the following criteria:
     *    It must consists of up to 63 letters, digits, hyphens and underscores.
     *    It must start with a letter or digit.
     *    It must not end with a dot (period) or a hyphen
     * @param label String to test.
     * @return boolean TRUE if the given label is a valid host name label.
     */
    public static boolean isValidLabel(final String label) {
        final int length = label == null ? 0 : label.length();
        // Null and empty labels are invalid, as is anything over 63 characters.
        boolean valid = length > 0 && length <= MAX_LABEL_LENGTH;
        if (valid) {
            final char first = label.charAt(0);
            final char last = label.charAt(length - 1);
            final boolean end = (last != '.') && (last != '-');
            valid = Character.isLetterOrDigit(first) && end
                 && label.matches("[A-Za-z0-9-_]*");
        }
        return valid;
    }

    /**
     * Tests whether or not the specified <tt>name</tt> String is a valid domain name.
     * Valid labels must conform to the following criteria:
     *    It must consists of 3 up to 255 characters.
     *    It must not be an IP address.
     *    Each part (i.e. label) must be a valid host name label.
     * @param name String to test.
     * @return boolean TRUE if the given name is a valid domain name.
     */
    public static boolean isValidDomainName(final String name) {
        if (isIpv4Address(name) || isIpv6Address(name)) {
            return false;
        }

        final int length = name == null ? 0 : name.length();
        // At least 3 and at most 255 characters, and it must have two or more labels below.
        boolean valid = length > 2 && length <= BYTE_MAX && !isValidHost(name);
        if (valid) {
            final String[] labels = name.split("\\.");
            valid = labels.length != 1;
            if (valid) {
                for (final String label : labels) {
                    valid = isValidLabel(label);
                    if (!valid) {
                        break;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Tests whether or not the specified host is a loopback address.
     * @param srcHost IP address as String. This can be an IP address or host name.
     * @return boolean TRUE if the given <tt>srcHost</tt> is loopback IP address.
    */
    public static boolean isLoopback(final String srcHost) {
        boolean isLoopback = false;
        try {
            if (!StringUtils.isEmpty(srcHost)) {
                // Host names are resolved; a name that cannot be resolved counts as not loopback.
                isLoopback = InetAddress.getByName(srcHost).isLoopbackAddress();
            }
        } catch (final UnknownHostException e) {
            // isLoopback remains false;
        }
        return isLoopback;
    }

    /**
     * Tests whether or not the specified host is an any address ("0.0.0.0" or "::").
     * @param srcHost IP address as String. This can be an IP address or host name.
     * @return boolean TRUE if the given <tt>srcHost</tt> is ANY_IPV4 ("0.0.0.0") or "::".
    */
    public static boolean isAnyAddress(final String srcHost) {
        final String ipAddr = GlobalVariables.resolveVariables(srcHost);
        return ANY_IPV4.equals(ipAddr) || "::".equals(ipAddr);
    }

    /** The default address representing any IPv4 address. */
    public static final String ANY_IPV4 = "0.0.0.0";

    /**
     * Resolves the local IP address. If it failed to get the IP address of the
     * local host, then it returns the fallback <tt>ipAddrIfResolvedFailed</tt>.
     * @param ipAddrIfResolvedFailed String provides the IP address to use if
     * resolving the local host's address failed.
     * @return the resolved local IP address.
     */
    public static String resolveLocalAddress(final String ipAddrIfResolvedFailed) {
        String ipAddress = ipAddrIfResolvedFailed;
        try {
            // Returns the fallback only when the local host name cannot be resolved.
            ipAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (final UnknownHostException e) {
            e.printStackTrace();
        }
        return ipAddress;
    }

    /**
     * Tests whether or not the specified <tt>email</tt> address format is valid.
     * @param email String to test.
     * @return boolean TRUE if the given email string is valid format.
     */
    public static boolean isValidEmailAddress(final String email) {
        if (StringUtils.isEmpty(email)) {
            return false;
        }
        try {
            // Parsed in strict mode; the parsed address is discarded, only the exception matters.
            new InternetAddress(email, true);
        } catch (final AddressException ex) {
            return false;
        }
        return true;
    }

    /**
     * Given a hex address string, returns the ip address as a string.
     * @param addr String a hex address string.
     * @return String in ip address format.
     */
    public static String hexToAddress(final String addr) {
        return hexPairsToDotted(addr);
    }


    // reads hex pairs from the end of the string
    private static String hexPairsToDotted(final String hexAddrString) {
        final StringBuilder value = new StringBuilder();

        for (int i = hexAddrString.length() - 1; i > 0; i -= 2) {
            try {
                value.append(Integer.parseInt(hexAddrString.charAt(i - 1)
                        + Character.toString(hexAddrString.charAt(i)), 16));
            } catch (final NumberFormatException e) {
                // An unparsable pair is skipped, but its dot is still appended.
                e.printStackTrace();
            }
            // Add a "." between pairs
            if (i - 2 > 0) {
                value.append(DOT);
            }
        }
        return value.toString();
    }

    /**
     * Convert a Netmask string (e.g. 255.255.255.0) into a valid CIDR prefix.
     *  This will not tell you if your netmask is valid.  It will only count
     *  the set bits of the netmask.
     *
     * @param mask String netmask to convert to a prefix.
     * @return String A prefix of the form "/bits".
     * @throws UnknownHostException if given string does not resolve to an
     *            IP address or octet.
     */
    public static String toNetmaskPrefix(String mask)
        throws UnknownHostException {
        // first check if the netmask is already the prefix
        if (isPrefixLength(mask)) {
            return mask;
        }

        // (significant) bits in the netmask
        int bits = 0;

        final byte[] octets = toAddressBytes(mask);

        // now counts bits
        for (final byte element : octets) {
            // test every bit in the byte
            for (int bit = 0; bit < BITS_PER_OCTET; bit++) {
                if (((element >> bit) & 1) == 1) {
                    bits++;
                }
            }
        }

        // finally build resulting prefix
        return "/" + bits;

    }

    /**
     * Tests whether or not the specified <tt>address</tt> looks like an IPv6 address.
     * @param address String address to test.
     * @return boolean true if the given address contains a colon.
     */
    public static final boolean isIpv6(final String address) {
        boolean isIpv6 = false;
        if (!StringUtils.isEmpty(address)) {
            // Only checks for a colon; the address is not validated.
            isIpv6 = address.indexOf(COLON) >= 0;
        }
        return isIpv6;
    }

    /**
     * Tests whether or not the specified <tt>prefix</tt> is a valid prefix length.
     * @param prefix String to test.
     * @return boolean true if the given prefix is a valid prefix length.
     */
    public static final boolean isPrefixLength(final String prefix) {
        boolean valid = false;
        if (!StringUtils.isEmpty(prefix) && prefix.charAt(0) == '/') {
            final String value = prefix.substring(1);
            try {
                final int prefixLen = Integer.parseInt(value);
                // Allows 0 to 128 whatever the address family.
                valid = prefixLen >= 0 && prefixLen <= MAX_PREFIX_V6;
            } catch (final NumberFormatException e) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Converts the prefix to its netmask equivalent.
     * @param prefix String to convert.
     * @return String The prefix in netmask form.
     */
    public static final String prefixToNetmask(final String prefix) {
        if (isPrefixLength(prefix)) {
            final StringBuilder sb = new StringBuilder();
            int bits = Integer.parseInt(prefix.substring(1));
            if (bits > MAX_PREFIX_V4) {
                bits = MAX_PREFIX_V4;
            }
            for (int i = 0, j = 0; i < MAX_PREFIX_V4; i += BITS_PER_OCTET) {
                int value = 0;
                int one = 0;
                for (int k = BITS_PER_OCTET - 1; k >= 0; k--) {
                    if (j++ < bits) {
                        one = 1;
                    } else {
                        one = 0;
                    }
                    one <<= k;
                    value |= one;

                }
                sb.append(value);
                if (i + BITS_PER_OCTET < MAX_PREFIX_V4) {
                    sb.append(DOT);
                }
            }
            return sb.toString();
        }
        return prefix;
    }

    /**
     * Tests whether or not two addresses are on the same network.
     * The network masks may be given in the form of "/24" (prefix)
     * or "255.255.255.0" (netmask).  The address family for the netmask
     * must match the address family of the hosts, either IPv4 or IPv6.
     *
     * @param host1 String IP address 1
     * @param netmask1 String netmask for address 1
     * @param host2 String IP address 2
     * @param netmask2 String netmask for address 2
     * @return boolean TRUE if the two hosts are on the same network
     * @throws UnknownHostException if one of the network masks is not valid.
     */
    public static boolean isSameNetwork(final String host1, final String netmask1,
                                        final String host2, final String netmask2)
              throws UnknownHostException {
    	// Both sides go through getNetworkAddress, so either mask form can be mixed and the
    	// strings compare consistently.
    	return getNetworkAddress(host1, netmask1).equals(getNetworkAddress(host2, netmask2));
    }

     /**
     * Returns the network address of the provided IP address and netmask.
     * @param ipAddress String IPv4/IPv6 address.
     * @param netmask String IPv4/IPv6 netmask.
     * @return String network address.
     * @throws UnknownHostException If no IP address for the <tt>ipAddress</tt> parameter can be found.
     */
     public static String getNetworkAddress(final String ipAddress, final String netmask)
         throws UnknownHostException {
       final StringBuilder sb = new StringBuilder();

       int mask = 0;
       final byte[] octets = toAddressBytes(ipAddress);

       String prefixString;
       if (isPrefixLength(netmask)) {
           prefixString = netmask;
       } else {
           prefixString = toNetmaskPrefix(netmask);
       }

       final int len = Integer.parseInt(prefixString.substring(1));
       final boolean isV6 = isIpv6(ipAddress);
       final String delimiter = isV6 ? COLON : DOT;

       for (int i = 0, j = 0; i < octets.length; i++) {
           final int octet = octets[i];
           int value = 0;

           for (int k = BITS_PER_OCTET - 1; k >= 0; k--) {
               if (j++ < len) {
                 mask = 1;
               } else {
                 mask = 0;
               }

               // Extracts one bit at a time, so the sign extension of the byte in octet does not
               // leak into value.
               value |= ((octet >> k) & mask) << k;
           }

           sb.append(value);

           if (i + 1 < octets.length) {
               sb.append(delimiter);
            }
       }
       if (isV6) {
           return compressIpv6(sb.toString());
       }
       return sb.toString();
     }

     /**
      * Converts colon-separated decimal byte values into hexadecimal groups
      * of two bytes, leaving out the zero values.
      *
      * @param longIp colon-separated decimal byte values.
      * @return the hexadecimal form.
     */
     public static final String compressIpv6(final String longIp) {
         final String[] parts = longIp.split(COLON);
         final StringBuilder sb = new StringBuilder();
         for (int i = 0; i < parts.length; i++) {
             // A colon goes before every even-indexed byte except the first and the last.
             if (i > 0 && i % 2 == 0) {
                 // a separator after every 2 bytes
                 if (i + 1 < parts.length) {
                     sb.append(COLON);
                 }
             }
             if (i % 2 != 0) {
                 // the low byte is already part of the group
                 continue;
             }
             final String part = parts[i];
             int group = Integer.parseInt(part);
             if (i + 1 < parts.length) {
                 group = (group << BITS_PER_OCTET) | Integer.parseInt(parts[i + 1]);
             }
             final String s = Integer.toHexString(group);
             // Hide if it's zero
             if (!"0".equalsIgnoreCase(s)) {
                 sb.append(s);
             }
         }
         return sb.toString();
     }

     /**
      * @param bytes
      *            byte []
      * @return boolean true if all of the bytes are zeros
      */
     public static boolean isAllZeros(final byte[] bytes) {
         return allBytesEqual(bytes, (byte) 0);
     }

     /**Returns true if bytes are all ones.
      * @param bytes byte []
      * @return boolean true if all of the bytes are ones
      */
     public static boolean isAllOnes(final byte[] bytes) {
         return allBytesEqual(bytes, (byte) 1);
     }

     private static boolean allBytesEqual(final byte[] bytes, final byte tester) {
         // An empty array counts as all equal and returns true.
         for (final byte curByte : bytes) {
             if (curByte != tester) {
                 return false;
             }
         }

         return true;
     }

     /**
      * Returns the first and last addresses for a given address/netmask pair.
      * @param address an address, e.g., "192.168.1.0".
      * @param netmask a netmask prefix, e.g., "/24".
      * @return String The address range, or the address if no netmask is given.
      **/
     public static final String toAddressRange(final String address, final String netmask) {
         String range = address;
         // Without a netmask the address itself is returned unchanged.
         if (!StringUtils.isEmpty(netmask)) {
             final Network network = new Network(address, netmask);
             range = network.getFirstAddress() + "-" + network.getLastAddress();
         }
         return range;
     }

    /**
     * Determines if the port is a non-default port from the specified host string.
     * @param sourceHost the string representation of the host, starting with the protocol.
     * @param port the integer representation of the port number (e.g. 888).
     * @return int -1 if the port is default, otherwise the port number.
     */
    public static int getNonDefaultPort(final String sourceHost, final int port) {
        try {
            final URL url = new URL(sourceHost + ":");
            if (port == url.getDefaultPort()) {
                return -1;
            }

        } catch (final MalformedURLException e) {
            // An unknown protocol makes the port count as non-default.
            return port;
        }
        return port;
    }

    /**
     * Verify the port is a default port from the specified host string.
     * @param host the string representation of the host, starting with the protocol.
     * @param port the integer representation of the port number (e.g. 888).
     * @return boolean if the port is default, false otherwise.
     */
    public static boolean isDefaultPort(final String host, final int port) {
        return -1 == getNonDefaultPort(host, port);
    }

    /**
     * Get the hostname from a hostname[:port] string.
     * @param hostPortString the String containing hostname[:port]
     * @return String hostname
     */
    public static String getHost(final String hostPortString) {
        final int colon = hostPortString.indexOf(":");
        if (colon == -1) {
            return hostPortString;
        }
        return hostPortString.substring(0, colon);
    }

    /**
     * Get the port from a hostname[:port] string.  If not found return the supplied default port
     * @param hostPortString a String containing a hostname[:port]
     * @param defaultPort int to return if port not found
     * @return int port portion of string or default port if none found
     */
    public static int getPort(final String hostPortString, final int defaultPort) {
        final int colon = hostPortString.indexOf(":");
        if (colon == -1) {
            return defaultPort;
        }
        // Text after the first colon must be numeric, or NumberFormatException is thrown.
        return Integer.parseInt(hostPortString.substring(colon + 1));
    }

    /**
     * Find the initial label of a host string.
     * @param name the name of the host
     * @return String the initial label of a domain name.
     */
    public static String getFirstLabel(final String name) {
        final int dot = name.indexOf('.');
        if (dot == -1) {
            return name;
        }
        return name.substring(0, dot);
    }

    /**
     * Tests whether or not a hostname with wildcards is a valid domain name.
     * @param hostnameWithWildcard String, hostname with wildcard character '*'.
     * @return True if the hostname with wildcard is actually a valid domain name,
     * excluding the wildcard character and the leading dot.
     */
    public static boolean isWildcardHost(final String hostnameWithWildcard) {
        if (hostnameWithWildcard.contains("*")) {
            // E.g. "*.example.com" becomes "example.com" before validation.
            String str = hostnameWithWildcard.replaceAll("[*]", "");
            if (str.startsWith(".")) {
                str = str.substring(1); // get rid of leading dot
            }
            return isValidDomainName(str);
        }
        return false;
    }

    /**
     * Tests whether or not the specified hostname string is malformed.
     * A hostname string is malformed if it cannot be parsed to 'host:port'.
     * @param hostname a String containing host and port.
     * @return boolean TRUE if the given hostname string is malformed.
     */
    public static boolean isMalformedHostPort(final String hostname) {
        final int colonPos = hostname.indexOf(':');
        // A string without a colon is malformed; host and port are split at the first colon and
        // trimmed.
        if (colonPos != -1) {
            final String host = hostname.substring(0, colonPos).trim();
            final String port = hostname.substring(colonPos + 1).trim();
            return !isHostOrAddress(host) || !isValidPortString(port);
        }
        return true;
    }

    /**
     * Validates CSV formatted hosts.
     * @param hostListStr String of host list in CSV format. Each entry must be
     * in the form 'host:port'.
     * @return boolean TRUE if the given hosts in hostListStr are valid.
     */
    public static boolean isValidHostList(final String hostListStr) {
        // Every comma-separated entry needs its own port; an empty string yields one empty entry
        // and returns false.
        final String[] hosts = hostListStr.split(",");
        for (final String host : hosts) {
            if (isMalformedHostPort(host)) {
               return false;
            }
        }
        return true;
    }
}
