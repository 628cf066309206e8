package com.ralreza.server.listener;

import com.ralreza.server.ValidationException;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import inet.ipaddr.AddressStringException;
import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;
import inet.ipaddr.format.IPAddressRange;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Model for IP address filtering lists.
 */
public final class IpAcl {
    /**
     * Allow-all and deny-all lists skip range checks; any other list returns matchResult on a hit
     * and defaultResult otherwise.
     */
    public enum Permission {ALLOW, DENY}

    public static final IpAcl ALLOW_ALL = new IpAcl(Permission.ALLOW);
    public static final IpAcl DENY_ALL = new IpAcl(Permission.DENY);
    public static final IpAcl DEFAULT = ALLOW_ALL;
    public static final String[] EMPTY_STRINGS = new String[0];

    public static final boolean DEFAULT_FALSE = false; 
    public static final boolean DEFAULT_TRUE = true;

    /**
     * Not serialized, so a deserialized instance has no ranges until it is parsed again.
     */
    private transient List<IPAddressRange> ranges;
    private boolean defaultResult;
    private boolean matchResult = true;
    private boolean allowAll;
    private boolean denyAll;

    private IpAcl(Permission permission) {
        switch (permission) {
            case ALLOW:
                allowAll = true;
                break;
            default:
                denyAll = true;
        }
    }

    /**
     * A match gives the opposite of the default. With defaultResult false, an address in the list
     * yields true.
     */
    private IpAcl(String entries, boolean defaultResult) throws ValidationException {
        parseList(entries);
        this.defaultResult = defaultResult;
        this.matchResult = !defaultResult;
    }
    private IpAcl(String[] entries, boolean defaultResult) throws ValidationException {
        try {
            parseEntries(entries);
        } catch (AddressStringException ase) {
            throw new ValidationException(ase.getMessage(), ase);
        }
        this.defaultResult = defaultResult;
        this.matchResult = !defaultResult;
    }

    /**
     * Null and empty input return a shared constant instead of a parsed list.
     */
    public static IpAcl of(String entries, boolean defaultResult) throws ValidationException {
        // empty string is the same as no string.
        if (StringUtils.isEmpty(entries)) {
            return constant(defaultResult);
        }

        return new IpAcl(entries, defaultResult);
    }

    private static IpAcl constant(boolean defaultResult) {
        if (defaultResult) {
            return DENY_ALL;
        } else {
            return DEFAULT;
        }
    }

    public static IpAcl ofArray(String[] entries, boolean defaultResult) throws ValidationException {
        if (null == entries || entries.length == 0) {
            return constant(defaultResult);
        }

        return new IpAcl(entries, defaultResult);
    }

    /**
     * Split a String into an array of string using newline as delimiter
     *
     * @param template The String to split
     * @return An array of individual strings
     */
    public static String[] splitLines(String template) {
        // Splits on the platform line separator, so text with other line endings stays as one
        // entry. Null input throws NullPointerException.
        String[] entries = template.split(System.getProperty("line.separator"));

        // trim the contents of the entry.
        for (int i = 0; i < entries.length; i++)
            entries[i] = entries[i].trim();

        return entries;
    }

    private void parseList(String entries) throws ValidationException {
        try {
            parseEntries(entries.split(","));
        } catch (AddressStringException ase) {
            throw new ValidationException(ase.getMessage(), ase);
        }
    }

    private void parseEntries(String[] entries) throws ValidationException, AddressStringException {
        List<IPAddressRange> list = new ArrayList<IPAddressRange>();
        for (String entry : entries) {
            if (entry.contains("/")) {
                String[] parts = entry.split("/", 2);
                String ip = parts[0].trim();
                String bits = parts[1].trim();

                // Will be implicitly validated
                IPAddress address = new IPAddressString(ip + "/" + bits).toAddress();
                list.add(address.toPrefixBlock());
            } else
                // addresses in IPv6 or wildcard notation are parsed as they are
                if (Pattern.matches(".*(::|%|\\*|_).*", entry)) {
                    list.add(new IPAddressString(entry).toAddress());
                } else {
                    IPAddressRange range = parseRange(entry);
                    if (null != range) {
                        list.add(range);
                    }
                }
        }

        // only update the list after the list has been constructed.
        this.ranges = list;
    }

    private IPAddressRange parseRange(final String txt) throws ValidationException, AddressStringException {

        // the simple test case is a range of IP4 addresses that does not include a '-' at the start or end

        if (txt.contains("-") && !txt.startsWith("-") && !txt.endsWith("-") && StringUtils.countRegexMatches("\\.", txt) == 3) {
            return new IPAddressString(txt).getAddress();
        }

        String[] parts = txt.split("-");
        String start, end;
        switch (parts.length) {
            case 1:
                if (txt.endsWith("-"))
                    throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("IPACL_RANGE_NO_ENDPOINT", txt));
                start = parts[0];
                end = parts[0];
                break;
            case 2:
                start = parts[0];
                end = parts[1];
                break;
            case 0:
                return null;
            default:
                throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("IPACL_TOO_MANY_IPS", txt));
        }
        start = start.trim();
        end = end.trim();
        IPAddress startAddress = new IPAddressString(validateIp(start, null)).toAddress();
        IPAddress endAddress = new IPAddressString(validateIp(end, start)).toAddress();

        // An end below the start is rejected rather than swapped.
        if (0 > endAddress.compareTo(startAddress)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("IP_ACL_INVERTED_RANGE", txt));
        }
        return startAddress.spanWithRange(endAddress);
    }

    /**
     * A full dotted IPv4 address is returned unchanged. A shorter one is accepted only when a
     * prefix is given to complete it.
     */
    private static String validateIp(String entry, String prefix) throws ValidationException {
        String[] parts = entry.split("\\.");

        // null check of prefix is intentional.
        if ((AddressValidator.isIpv4Address(entry)) && parts.length == 4)
            return entry;

        if (parts.length >= 4)
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("IPACL_INVALID_IP", entry));

        if (null == prefix)
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("IPACL_INVALID_IP", entry));

        entry =  padAddress(prefix, parts);

        if (AddressValidator.isIpv4Address(entry)) {
            return entry;
        } else {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("IPACL_INVALID_IP", entry));
        }
    }

    @Nonnull
    private static String padAddress(final String prefix, final String[] parts) {
        // the leading octets missing from parts are taken from prefix
        int extraParts = 4 - parts.length;
        StringBuilder builder = new StringBuilder(15);
        String[] prefixes = prefix.split("\\.");
        for (int i = 0; i < extraParts; i++) {
            if (i > 0) builder.append(".");
            builder.append(prefixes[i]);
        }
        for (String part : parts) {
            builder.append(".");
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Determine whether or not the given address matches against this ACL.
     * @param ip The address
     * @return true if the matched result is allow.
     */
    public boolean matches(String ip) {

        // if the list is set to allow, then we don't care about the list.
        if (allowAll)
            return true;

        // if the list is set to deny, then we don't care about the list.
        if (denyAll)
            return false;

        try {
            // An unparsable address throws an unchecked exception rather than returning allow or
            // deny.
            IPAddress address = new IPAddressString(ip).toAddress();

            return ranges.stream()
                    .anyMatch(range -> range.contains(address)) ? matchResult : defaultResult;
        } catch (AddressStringException ase) {
            throw new RuntimeException(ase);
        }
    }

}
