/*
 * Models one iptables invocation and renders it in two forms: an argument array for running the
 * program, and the rule body that an iptables-save file stores after "-A ". Callers set table,
 * command, chain and target, add matches and target options, then call toCommandArray or
 * toRuleSpec. Both share specArguments, so matches, jump and options come out the same in each.
 */
package com.ralreza.server.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One iptables command: the table (none means the default filter table), the command, the chain,
 * the matches, the target and any further options of the target. {@link #toCommandArray()} gives
 * the command line, {@link #toRuleSpec()} the rule as iptables-save writes it.
 */
public class Rule
{
    /** The iptables program. */
    public static final String IPTABLES = "/sbin/iptables";

    /** The built-in chains used. */
    public enum Chain
    {
        INPUT, OUTPUT, FORWARD, PREROUTING, POSTROUTING;

        /** Whether a packet's interface in this chain is the outgoing one. */
        boolean isOutgoing()
        {
            // Used to choose -o over -i when rendering interface matches.
            return this == OUTPUT || this == POSTROUTING;
        }
    }

    /** The iptables commands used, with their options. */
    public enum Command
    {
        APPEND("-A"), INSERT("-I"), DELETE("-D"), FLUSH("-F"), LIST("-L"), POLICY("-P");

        private final String option;

        Command(String option)
        {
            this.option = option;
        }

        public String getOption()
        {
            return option;
        }
    }

    /** The tables used. */
    public enum Table
    {
        FILTER("filter"), NAT("nat");

        private final String tableName;

        Table(String tableName)
        {
            this.tableName = tableName;
        }

        public String getTableName()
        {
            return tableName;
        }
    }

    /** The targets used. */
    public enum Target
    {
        ACCEPT, DROP, DNAT, SNAT
    }

    private Table table;
    private Command command;
    private Chain chain;
    private Target target;
    private boolean numeric;
    private boolean verbose;
    private final List<Match> matches = new ArrayList<>();
    private final List<String> options = new ArrayList<>();

    /**
     * @return the table, or null for the default filter table.
     */
    public Table getTable()
    {
        return table;
    }

    public void setTable(Table table)
    {
        this.table = table;
    }

    public Command getCommand()
    {
        return command;
    }

    public void setCommand(Command command)
    {
        this.command = command;
    }

    public Chain getChain()
    {
        return chain;
    }

    public void setChain(Chain chain)
    {
        this.chain = chain;
    }

    public Target getTarget()
    {
        return target;
    }

    public void setTarget(Target target)
    {
        this.target = target;
    }

    /** Lists addresses and ports as numbers (LIST only). */
    public void setNumeric(boolean numeric)
    {
        this.numeric = numeric;
    }

    /** Lists with counters and interfaces (LIST only). */
    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    public void addMatch(Match match)
    {
        matches.add(match);
    }

    /**
     * Adds options for the target, such as "--to-destination 10.0.0.1"; words are separated by
     * spaces.
     */
    public void appendOption(String option)
    {
        options.addAll(Arrays.asList(option.trim().split("\\s+")));
    }

    /**
     * @return the iptables command line of the rule.
     */
    public String[] toCommandArray()
    {
        List<String> args = new ArrayList<>();
        args.add(IPTABLES);
        // Left out when no table is set, so iptables uses filter.
        if (table != null)
        {
            args.add("-t");
            args.add(table.getTableName());
        }
        // A command must be set, or this throws NullPointerException.
        args.add(command.getOption());
        // The chain may be left out, for example so FLUSH applies to every chain of the table.
        if (chain != null)
        {
            args.add(chain.name());
        }
        switch (command)
        {
            case POLICY:
                // Writes the target as the chain's policy, so "-P INPUT DROP" needs both a chain
                // and a target to be set.
                args.add(target.name());
                break;
            case LIST:
                if (numeric)
                {
                    args.add("-n");
                }
                if (verbose)
                {
                    args.add("-v");
                }
                break;
            // FLUSH takes only the table and chain.
            case FLUSH:
                break;
            default:
                args.addAll(specArguments());
                break;
        }
        return args.toArray(new String[0]);
    }

    /**
     * @return the rule as a line of an iptables-save file, without the command: "CHAIN matches -j
     *         TARGET options".
     */
    public String toRuleSpec()
    {
        // Needs a chain. Table and command are left out because IptablesWriter takes the table
        // separately and adds "-A" itself.
        StringBuilder sb = new StringBuilder(chain.name());
        for (String arg : specArguments())
        {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }

    private List<String> specArguments()
    {
        List<String> args = new ArrayList<>();
        for (Match match : matches)
        {
            // With no chain set, interfaces are treated as incoming.
            args.addAll(match.toArguments(chain != null && chain.isOutgoing()));
        }
        if (target != null)
        {
            args.add("-j");
            args.add(target.name());
        }
        // Options always follow the target, as iptables needs for target options.
        args.addAll(options);
        return args;
    }
}
