/*
 * Resolves a host name typed at the CLI to an IP address. The single param state checks the input
 * in handleInput and keeps it in the session under the "dnslookup" key. execute later reads that
 * attribute back, resolves it with InetAddress and writes either the address or a no-address text
 * to the response. The command also answers to the alias "dnslookup".
 */
package com.ralreza.server.cli.commands;

import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliCommand;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliException;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandOutput;
import com.ralreza.util.AddressValidator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class DnsLookupCommand extends CliCommand
{
    public static final String DNS_LOOKUP_NAME = "dnslookup";

    public DnsLookupCommand()
    {
        super((byte) 1, "network.utils.dnslookup", new DnsLookupParamState());
    }

    @Override
    public List<String> getAliases()
    {
        List<String> list = new ArrayList<>();
        list.add(DNS_LOOKUP_NAME);

        return list;
    }

    static class DnsLookupParamState extends BaseCliState
    {
        public DnsLookupParamState()
        {
            super("network.utils.dnslookup.param", CliSession.COMMAND_MODE_END);
        }

        @Override
        public void prepareResponse(CliResponse response, CliSession session)
        {
            super.prepareResponse(response, session);
            // The prompt offers an empty default rather than a previously used name.
            response.setDefaultValue("");
        }

        @Override
        public CliCommandNode handleInput(String input, CliSession session)
            throws CliException
        {
            // The input must pass either the domain-name check or the single-label check; anything
            // else raises .badname with this state attached.
            if (AddressValidator.isValidDomainName(input) || AddressValidator.isValidLabel(input)) {
                session.setAttribute(DNS_LOOKUP_NAME, input);
            }
            else {
                throw new CliException(getText(".badname"), this);
            }
            return getNextState();
        }

        @Override
        public CliCommandNode execute(CliSession session, CommandOutput output)
            throws CliException
        {
            super.execute(session, output);
            try {
                try {
                    // getByName yields one address, so a name with several addresses shows only
                    // that one.
                    InetAddress addr = InetAddress.getByName((String) session.getAttribute(DNS_LOOKUP_NAME));
                    output.getResponse().setMessage(addr.getHostAddress());
                }
                catch (UnknownHostException e) {
                    // A name that does not resolve is reported as a normal message, not as an
                    // error.
                    output.getResponse().setMessage(getText(".noaddress"));
                }
            }
            catch (Exception e) {
                // Any other failure becomes a CliException that names the next state.
                throw new CliException(e.getMessage(), getNextState(), e);
            }

            return getNextState();
        }
    }
}
