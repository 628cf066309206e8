/*
 * Lets the wizard choose the default-gateway interface by number rather than by name. The numbers
 * are 1-based positions in the interface list, labelled with the interface names, and the chosen
 * number is turned back into a list index on the policy.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.ValidationException;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CommandParameters;
import com.ralreza.server.cli.ParameterEntry;
import com.ralreza.server.listener.NetworkInterfacePolicy;

/**
 * The interface the default gateway is reached through, chosen by its number in
 * {@link NetworkInterfacePolicy#INTERFACE_LIST} (from 1).
 */
public class GatewayInterfaceParam extends NetworkSettingParam
{
    public GatewayInterfaceParam(String key, CliCommandNode next)
    {
        super(key, next);
        CommandParameters choices = new CommandParameters(true);
        for (int i = 0; i < NetworkInterfacePolicy.INTERFACE_LIST.size(); i++)
        {
            // Numbers start at 1, so with three interfaces the choices are "1", "2" and "3", each
            // labelled with its interface name.
            String number = Integer.toString(i + 1);
            String name = NetworkInterfacePolicy.INTERFACE_LIST.get(i);
            choices.addEntry(number, new ParameterEntry(number, number, name, name, null));
        }
        setAllowedValues(choices);
    }

    @Override
    protected String check(String value)
    {
        // Nothing to check beyond the numbered choices.
        return null;
    }

    @Override
    protected void apply(NetworkInterfacePolicy policy, String value) throws ValidationException
    {
        // Turns the 1-based choice back into a list index, so "1" sets index 0 and "3" sets index
        // 2.
        policy.setDefaultGatewayInterface(Integer.parseInt(value) - 1);
    }
}
