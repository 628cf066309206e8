/*
 * Lets the wizard choose between one device interface and separate LAN and WAN interfaces. The
 * choice is limited to the two topology constants and set on the policy as a number, and it also
 * decides which node the wizard goes on with.
 */
package com.ralreza.server.cli.commands.params;

import com.ralreza.server.ValidationException;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CommandPolicies;
import com.ralreza.server.cli.commands.InstallWizardCommand;
import com.ralreza.server.listener.NetworkInterfacePolicy;

/**
 * The network topology: "1" for one device interface, "2" for separate LAN and WAN interfaces.
 * With one interface the wizard goes on with the next node; with two, with the LAN address.
 */
public class TopologyParam extends NetworkSettingParam
{
    public TopologyParam(String key, CliCommandNode next)
    {
        super(key, next);
        // The allowed values are built from the two topology constants joined with a comma, so any
        // other input is refused by BaseParam.
        setAllowedValues(CommandPolicies.fromCommaList(
            NetworkInterfacePolicy.TOPOLOGY_MODE_ONE_PORT + "," + NetworkInterfacePolicy.TOPOLOGY_MODE_TWO_PORT));
    }

    @Override
    protected String check(String value)
    {
        return null;
    }

    @Override
    protected void apply(NetworkInterfacePolicy policy, String value) throws ValidationException
    {
        // The stored text is parsed back to the number the policy expects.
        policy.setTopologyMode(Integer.parseInt(value));
    }

    @Override
    protected CliCommandNode nextFor(String value)
    {
        // With two ports the wizard jumps to InstallWizardCommand.lanIpParam and skips the next
        // node given to this parameter; with one port it goes on normally.
        return Integer.parseInt(value) == NetworkInterfacePolicy.TOPOLOGY_MODE_TWO_PORT
            ? InstallWizardCommand.lanIpParam : getNextState();
    }
}
