/*
 * Lets the wizard choose the device-route interface by name from the fixed interface list. Each
 * name is offered as a choice, and the chosen name is set on the network policy.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.ValidationException;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CommandParameters;
import com.ralreza.server.cli.ParameterEntry;
import com.ralreza.server.listener.NetworkInterfacePolicy;

/**
 * The interface device routes go through, chosen by its name in
 * {@link NetworkInterfacePolicy#INTERFACE_LIST}.
 */
public class DeviceRouteParam extends NetworkSettingParam
{
    public DeviceRouteParam(String key, CliCommandNode next)
    {
        super(key, next);
        CommandParameters choices = new CommandParameters(true);
        for (String name : NetworkInterfacePolicy.INTERFACE_LIST)
        {
            // The interface name fills all four string arguments of the entry, so the choice typed
            // is the same name that reaches apply.
            choices.addEntry(name, new ParameterEntry(name, name, name, name, null));
        }
        setAllowedValues(choices);
    }

    @Override
    protected String check(String value)
    {
        // No further check is needed, since BaseParam has already refused any name outside the
        // choices.
        return null;
    }

    @Override
    protected void apply(NetworkInterfacePolicy policy, String value) throws ValidationException
    {
        policy.setDeviceRouteInterface(value);
    }
}
