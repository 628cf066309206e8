/*
 * Checks that the value is a valid IP address, then sets it as the policy's WAN device address.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.ValidationException;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * The IP address of the device interface (the WAN interface when there are two).
 */
public class IpAddressParam extends NetworkSettingParam
{
    public IpAddressParam(String key, CliCommandNode next)
    {
        super(key, next);
    }

    @Override
    protected String check(String value)
    {
        // An empty value arrives here as "" and is judged by isValidIpAddress like any other
        // input.
        return AddressValidator.isValidIpAddress(value) ? null : ResourceBundleWrapper.LOGGING.getString("CLI_INVALID_IP_ADDRESS");
    }

    @Override
    protected void apply(NetworkInterfacePolicy policy, String value) throws ValidationException
    {
        // Writes the WAN address specifically, even though the parameter is named for the device
        // address.
        policy.setDeviceIpWan(value);
    }
}
