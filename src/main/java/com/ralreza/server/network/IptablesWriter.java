/*
 * Loads an iptables-save file into memory, edits rules per table, and writes it back. The
 * constructor splits the text into header lines outside any table and, for each table, its chain
 * lines and rule bodies. addRule edits one table's rule list. write emits the header, then each
 * table with its chains, rules and a COMMIT. Tables keep the order first seen, and a table that
 * addRule names is created on demand.
 */
package com.ralreza.server.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits a saved iptables file (the format of iptables-save and iptables-restore): rules are
 * appended, inserted or deleted in the section of their table, and the file is written back with
 * its comments, chain lines and the rules of the other tables unchanged.
 */
public class IptablesWriter
{
    /**
     * Non-blank lines found outside a table section, kept verbatim. On write they all come before
     * the first table, even if they sat between tables.
     */
    private final List<String> header = new ArrayList<>();

    /** Per table, in file order: the chain lines and the rule lines ("-A CHAIN ..."). */
    private final Map<String, List<String>> chains = new LinkedHashMap<>();

    /**
     * Rule bodies are stored without the "-A " prefix, so "-A INPUT -p tcp -j ACCEPT" is kept as
     * "INPUT -p tcp -j ACCEPT". That is the form Rule.toRuleSpec produces, which lets DELETE
     * compare strings.
     */
    private final Map<String, List<String>> rules = new LinkedHashMap<>();

    /**
     * Reads a saved iptables file.
     *
     * @param in
     *            the file; read to its end but not closed.
     * @throws IOException
     *             if the file cannot be read or is not in the saved format.
     */
    public IptablesWriter(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // Null while outside a section.
        String table = null;
        String line;
        while ((line = reader.readLine()) != null)
        {
            String text = line.trim();
            if (text.startsWith("*"))
            {
                // "*nat" gives "nat". A repeated header for the same table reuses its existing
                // lists.
                table = text.substring(1);
                section(table);
            }
            else if ("COMMIT".equals(text))
            {
                // Closes the current section, so the lines after it count as header until the next
                // table.
                table = null;
            }
            else if (table == null)
            {
                if (!text.isEmpty())
                {
                    header.add(line);
                }
            }
            else if (text.startsWith(":"))
            {
                // Chain lines are kept trimmed, with their policy and counters.
                chains.get(table).add(text);
            }
            else if (text.startsWith("-A "))
            {
                rules.get(table).add(text.substring(3).trim());
            }
            else if (!text.isEmpty() && !text.startsWith("#"))
            {
                // Blank and "#" lines inside a table are dropped. Any other line, such as one
                // starting with a command other than -A, makes the read fail.
                throw new IOException("Not a saved iptables line: " + line);
            }
        }
    }

    /**
     * Applies a rule to its table: APPEND adds it at the end, INSERT before the other rules of its
     * chain, DELETE removes the first equal rule.
     *
     * @param rule
     *            the rule; other commands are not kept in a saved file.
     */
    public void addRule(Rule rule)
    {
        // A rule with no table goes to filter, the iptables default.
        String table = rule.getTable() == null ? Rule.Table.FILTER.getTableName() : rule.getTable().getTableName();
        List<String> tableRules = section(table);
        String spec = rule.toRuleSpec();
        switch (rule.getCommand())
        {
            case APPEND:
                tableRules.add(spec);
                break;
            case INSERT:
                String chainPrefix = rule.getChain().name() + " ";
                int index = 0;
                // Finds the first rule of the same chain. If there is none, index ends at the list
                // size and the rule is appended. With rules [INPUT a, FORWARD b, INPUT c], an
                // INPUT rule goes in at 0 and an OUTPUT rule at 3.
                while (index < tableRules.size() && !tableRules.get(index).startsWith(chainPrefix))
                {
                    index++;
                }
                tableRules.add(index, spec);
                break;
            case DELETE:
                // Matches by exact string equality with a stored body, so different spacing or
                // argument order won't match. A rule that is not present is ignored.
                tableRules.remove(spec);
                break;
            default:
                // FLUSH, LIST and POLICY have no form in a saved file.
                throw new IllegalArgumentException("Not a command of a saved rule: " + rule.getCommand());
        }
    }

    /**
     * Writes the file and closes the stream.
     *
     * @param out
     *            the stream to write to.
     * @throws IOException
     *             if the file cannot be written.
     */
    public void write(OutputStream out) throws IOException
    {
        // Try-with-resources closes the writer and with it the stream.
        try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8))
        {
            for (String line : header)
            {
                writer.write(line);
                writer.write('\n');
            }
            for (Map.Entry<String, List<String>> table : rules.entrySet())
            {
                writer.write("*" + table.getKey() + "\n");
                // Every table in rules has a chains entry because section creates both, so this
                // lookup is never null.
                for (String chain : chains.get(table.getKey()))
                {
                    writer.write(chain);
                    writer.write('\n');
                }
                for (String rule : table.getValue())
                {
                    writer.write("-A " + rule + "\n");
                }
                writer.write("COMMIT\n");
            }
        }
    }

    private List<String> section(String table)
    {
        // The chain list is created first, so both maps hold the same tables in the same order.
        chains.computeIfAbsent(table, k -> new ArrayList<>());
        return rules.computeIfAbsent(table, k -> new ArrayList<>());
    }
}
