/*
 * Shows the firewall rules of one table. The table prompt stores the chosen number in the session
 * as "table", and runCommand maps it to NAT or FILTER and lists the rules. Before printing, it
 * replaces the appliance's interface addresses with fixed placeholder strings. The command is
 * turned off on 15xx appliance models and reports an error on non-Linux systems.
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.commands.params.BaseParam;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.network.Rule;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.system.ApplianceModel;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Implements the CLI show.network.iptable command.
 *
 */
public class ShowIptableCommand extends CliCommand {

    /** The nat iptable index */
    private static final int NAT_TABLE_INDEX = 1;

    /**
     * Creates a new instance of this command.
     */
    public ShowIptableCommand() {
        super((byte) 3, "show.network.iptable", new IptableTableParam());
        // If model detection throws, the enabled state is left as the parent constructor set it.
        try {
            // not available for 15XX
            setEnabled(!ApplianceDetector.getApplianceModel().is15xxModel());
        } catch (Throwable t) {
            // ignore
        }
    }

    /** {@inheritDoc} */
    @Override
    public void runCommand(final CommandOutput out, final CommandLineHandler handler) {
        if (!SystemUtil.isLinux()) {
            out.setError(ResourceBundleWrapper.CLI.getString("error.notAppliance"));
            return;
        }
        try {
            // The cast expects the Integer stored by IptableTableParam.handleInput. Any failure
            // here or while listing the rules becomes the error text.
            final int table = ((Integer) handler.getSessions().getCurrentSession().getAttribute("table")).intValue();
            final StringBuilder sb = new StringBuilder();
            sb.append(getText(".finalize"));
            sb.append(NetworkUtils.listFirewallRules(tableFor(table)));
            // Masking runs on the whole text, header included, after the rules are appended.
            final String output = maskInterfaceAddresses(sb.toString());
            out.getWriter().print(output);
        } catch (Exception e) {
            out.setError(e.getMessage());
        }
    }

    /**
     * Replaces the WAN address, then the LAN address, then the management address, each with its
     * own placeholder.
     */
    public String maskInterfaceAddresses(final String output) {
        final ApplianceModel model = ApplianceDetector.getApplianceModel();
        final String newOutput =
            output
                .replaceAll(model.getWan(), NetworkInterfacePolicy.WAN_IP_STRING)
                .replaceAll(model.getLan(), NetworkInterfacePolicy.LAN_IP_STRING)
                .replaceAll(model.getMgmt(), NetworkInterfacePolicy.MGMT_IP_STRING);
        return newOutput;
    }

    private Rule.Table tableFor(final int i) {
        Rule.Table table = null;
        // Only 1 selects NAT; any other number, such as 0 or 7, selects FILTER.
        if (i == NAT_TABLE_INDEX) {
            table = Rule.Table.NAT;
        } else {
            table = Rule.Table.FILTER;
        }
        return table;
    }

    static class IptableTableParam extends BaseParam {

        public IptableTableParam() {
            super("show.network.iptable.table.param", CliSession.COMMAND_MODE_END);
        }

        /** @{inheritDoc} */
        @Override
        public void prepareResponse(final CliResponse response, final CliSession session) {
            super.prepareResponse(response, session);
            // Offers 1, the NAT table, as the default answer.
            response.setDefaultValue("1");
        }

        /** @{inheritDoc} */
        @Override
        public CliCommandNode handleInput(final String field, final CliSession session)
                throws CliException {
            // The node returned by the parent is ignored, and this always continues with
            // getNextState. Non-numeric input makes the Integer constructor throw
            // NumberFormatException, which is reported with its message.
            super.handleInput(field, session);
            try {
                session.setAttribute("table", new Integer(field));
            } catch (Exception e) {
                throw new CliException(e.getMessage(), this);
            }
            return getNextState();
        }
    }
}
