/*
 * Checks that the value is a valid netmask, then sets it as the netmask of the device interface on
 * the network policy.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.ValidationException;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * The netmask of the device interface.
 */
public class NetmaskParam extends NetworkSettingParam
{
    public NetmaskParam(String key, CliCommandNode next)
    {
        super(key, next);
    }

    @Override
    protected String check(String value)
    {
        // Uses the same netmask check and message key as the LAN, WAN and management netmask
        // parameters.
        return AddressValidator.isValidNetmask(value) ? null : ResourceBundleWrapper.LOGGING.getString("CLI_INVALID_NETMASK");
    }

    @Override
    protected void apply(NetworkInterfacePolicy policy, String value) throws ValidationException
    {
        // Only runs once check has returned null for the trimmed value.
        policy.setDeviceNetMask(value);
    }
}
