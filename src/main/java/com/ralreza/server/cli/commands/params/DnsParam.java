/*
 * Sets the primary or the secondary DNS server on the network policy. The value is checked as an
 * IP address, but an empty value is allowed for the secondary server.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.ValidationException;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * The primary or the secondary DNS server. The primary one is required; the secondary one may be
 * left empty.
 */
public class DnsParam extends NetworkSettingParam
{
    /**
     * Chooses both whether an empty value is allowed and which setter apply calls.
     */
    private final boolean primary;

    /**
     * @param primary true for the primary (required) server, false for the secondary one
     */
    public DnsParam(String key, CliCommandNode next, boolean primary)
    {
        super(key, next);
        this.primary = primary;
    }

    @Override
    protected String check(String value)
    {
        // Only the secondary server may be left empty. For example, "" for the secondary is
        // accepted at once, while "" for the primary goes on to the address check.
        if (value.isEmpty() && !primary)
        {
            return null;
        }
        return AddressValidator.isValidIpAddress(value) ? null : ResourceBundleWrapper.LOGGING.getString("CLI_INVALID_IP_ADDRESS");
    }

    @Override
    protected void apply(NetworkInterfacePolicy policy, String value) throws ValidationException
    {
        // The same flag that relaxed the check picks the setter, so an empty secondary value is
        // passed to setSecondaryDNS as "".
        if (primary)
        {
            policy.setPrimaryDNS(value);
        }
        else
        {
            policy.setSecondaryDNS(value);
        }
    }
}
