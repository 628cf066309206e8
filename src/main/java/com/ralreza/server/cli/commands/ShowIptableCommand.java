package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandLineHandler;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.server.cli.commands.params.AbstractParam;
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
        try {
            // not available for 15XX
            setAvailable(!ApplianceDetector.getApplianceModel().is15xxModel());
        } catch (Throwable t) {
            // ignore
        }
    }

    /** {@inheritDoc} */
    @Override
    public void execute(final CommandOutput out, final CommandLineHandler handler) {
        if (!SystemUtil.isLinux()) {
            out.error(ResourceBundleWrapper.CLI.getString("error.notAppliance"));
            return;
        }
        try {
            final int table = ((Integer) handler.getContext().getSession().get("table")).intValue();
            final StringBuilder sb = new StringBuilder();
            sb.append(message(".finalize"));
            sb.append(NetworkUtils.listFirewallRules(tableFor(table)));
            final String output = maskInterfaceAddresses(sb.toString());
            out.getWriter().print(output);
        } catch (Exception e) {
            out.error(e.getMessage());
        }
    }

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
        if (i == NAT_TABLE_INDEX) {
            table = Rule.Table.NAT;
        } else {
            table = Rule.Table.FILTER;
        }
        return table;
    }

    static class IptableTableParam extends AbstractParam {

        public IptableTableParam() {
            super("show.network.iptable.table.param", CliSession.EMPTY_NODE);
        }

        /** @{inheritDoc} */
        @Override
        public void configure(final CliResponse response, final CliSession session) {
            super.configure(response, session);
            response.setDefault("1");
        }

        /** @{inheritDoc} */
        @Override
        public CliCommandNode parseTableValue(final String field, final CliSession session)
                throws CliException {
            super.parseTableValue(field, session);
            try {
                session.put("table", new Integer(field));
            } catch (Exception e) {
                throw new CliException(e.getMessage(), this);
            }
            return nextState();
        }
    }
}
