/*
 * Ties a command's resource key to the CLI. execute registers the command under its path and
 * aliases with each mode router the mode bits select. Its interactive steps start at the node
 * given to the constructor, and getParameterNames walks that chain through describe to list the
 * keys. Texts come from the CLI resource bundle under the key plus a suffix such as ".help" or
 * ".finalize". The hidden, enabled and requiresLogin flags are plain fields read by execute,
 * isEnabled and requiresLogin.
 */
package com.ralreza.server.cli;

import com.ralreza.server.cli.modes.EnableMode;
import com.ralreza.server.cli.modes.TransitMode;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A CLI command named by a resource key. The key with its dots made spaces is the command path
 * (for example "system.config.timezone" is typed "system config timezone"); its texts are the CLI
 * texts "&lt;key&gt;&lt;suffix&gt;". The mode bits say in which modes the command is registered.
 */
public abstract class CliCommand extends Command
{
    /**
     * Mode bit of the enable mode.
     */
    public static final byte ENABLE_MODE = 1;
    /**
     * Mode bit of the transit mode.
     */
    public static final byte TRANSIT_MODE = 2;

    /**
     * A bitmask of ENABLE_MODE and TRANSIT_MODE; the value 3 means both modes.
     */
    private final byte modes;
    private final String key;
    /**
     * Shared by every session, since createInitialState returns it unchanged; BaseCliState nodes
     * keep each session's input in the session rather than in themselves.
     */
    private final CliCommandNode initialState;
    private boolean enabled = true;
    private boolean hidden;
    private boolean requiresLogin;
    private boolean wizard;
    private boolean interactive;

    /**
     * @param modes        the mode bits ({@link #ENABLE_MODE}, {@link #TRANSIT_MODE})
     * @param key          the resource key that names the command
     * @param initialState the first node of the command, or {@link CliSession#COMMAND_MODE_END}
     */
    protected CliCommand(byte modes, String key, CliCommandNode initialState)
    {
        this.modes = modes;
        this.key = key;
        this.initialState = initialState;
    }

    /**
     * @return the CLI text "&lt;prefix&gt;&lt;suffix&gt;"; a text that is not required and
     * missing gives "".
     */
    public static String getText(String prefix, String suffix, boolean required)
    {
        String text = ResourceBundleWrapper.CLI.getString(prefix + suffix);
        // A missing resource comes back as text ending with MISSING_RESOURCE_TAG. Only for
        // optional texts is that turned into ""; required texts keep the tag, so the gap shows in
        // the output.
        if (!required && text.endsWith(ResourceBundleWrapper.MISSING_RESOURCE_TAG))
        {
            return "";
        }
        return text;
    }

    /**
     * @return the CLI text "&lt;prefix&gt;&lt;suffix&gt;" with the arguments put in.
     */
    public static String getText(String prefix, String suffix, Object[] args)
    {
        return ResourceBundleWrapper.CLI.getString(prefix + suffix, args);
    }

    /**
     * @return the text "&lt;key&gt;&lt;suffix&gt;" of this command.
     */
    public String getText(String suffix)
    {
        return getText(key, suffix, true);
    }

    /**
     * @return the text "&lt;key&gt;&lt;suffix&gt;" of this command with the arguments put in.
     */
    public String getText(String suffix, Object[] args)
    {
        return getText(key, suffix, args);
    }

    public String getName()
    {
        return key;
    }

    /**
     * @return the words the command is typed as.
     */
    public String getPath()
    {
        return key.replace('.', ' ');
    }

    /**
     * @return further paths the command is typed as.
     */
    public List<String> getAliases()
    {
        return new ArrayList<String>();
    }

    /**
     * Registers the command with its help text under its path and aliases in each of its modes.
     */
    @Override
    public void execute()
    {
        List<String> paths = new ArrayList<String>();
        paths.add(getPath());
        // The main path comes first and the aliases follow, each registered the same way.
        paths.addAll(getAliases());
        for (CommandRouter mode : getModes())
        {
            for (String path : paths)
            {
                // A hidden command gets no help entry but is still registered, so it can be typed
                // without appearing in the help list.
                if (!hidden)
                {
                    mode.addPath(path, getText(".help"));
                }
                mode.registerCommand(path, this);
            }
        }
    }

    private List<CommandRouter> getModes()
    {
        List<CommandRouter> routers = new ArrayList<CommandRouter>();
        // With modes 3 both tests pass and the command registers in the enable mode and the
        // default transit mode; with modes 0 it registers nowhere.
        if ((modes & ENABLE_MODE) != 0)
        {
            routers.add(EnableMode.getInstance());
        }
        if ((modes & TRANSIT_MODE) != 0)
        {
            routers.add(TransitMode.getDefaultMode());
        }
        return routers;
    }

    @Override
    protected CliCommandNode createInitialState(CliSession session)
    {
        // Returns the same node for every session; the session argument is not used here.
        return initialState;
    }

    /**
     * Nothing is prepared unless a command needs it.
     */
    @Override
    protected void prepareContext(CommandLineHandler line)
    {
    }

    /**
     * Shows the ".finalize" text of the command.
     */
    @Override
    protected void runCommand(CommandOutput out, CommandLineHandler line)
    {
        out.getResponse().setMessage(getText(".finalize"));
    }

    /**
     * Drops the values collected so far.
     */
    @Override
    public void completeInput(CommandOutput out, CommandLineHandler line)
    {
        CliSession session = line.getSessions().getCurrentSession();
        // Without a current session there are no collected values to clear.
        if (session != null)
        {
            session.getAttributes().clear();
        }
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    @Override
    public boolean requiresLogin()
    {
        return requiresLogin;
    }

    public void setRequiresLogin(boolean requiresLogin)
    {
        this.requiresLogin = requiresLogin;
    }

    /**
     * A command of the transit mode only reads.
     */
    @Override
    public boolean isReadOnly()
    {
        // Tests only the transit bit, so a command in both modes (modes 3) also counts as
        // read-only.
        return (modes & TRANSIT_MODE) != 0;
    }

    public boolean isWizard()
    {
        return wizard;
    }

    public void setWizard(boolean wizard)
    {
        this.wizard = wizard;
    }

    public boolean isInteractive()
    {
        return interactive;
    }

    public void setInteractive(boolean interactive)
    {
        this.interactive = interactive;
    }

    /**
     * @return true when the command may be run again from the history.
     */
    public boolean isRepeatable()
    {
        return true;
    }

    /**
     * @return the keys of the nodes of the command, in the order they are asked.
     */
    @Override
    public List<String> getParameterNames()
    {
        List<String> names = new ArrayList<String>();
        Set<CliCommandNode> seen = new HashSet<CliCommandNode>();
        // A fresh session keeps the walk away from any real session's values; default values are
        // worked out against this empty session.
        CliSession session = new CliSession();
        CliCommandNode node = createInitialState(session);
        // The walk stops at COMMAND_MODE_END, and the seen set ends it when the chain loops, so a
        // node that leads back to itself or to an earlier node is listed once. If A describes to B
        // and B to A, the result is A's key, then B's key.
        while (node != CliSession.COMMAND_MODE_END && seen.add(node))
        {
            names.add(node.getKey());
            node = node.describe(new CliArgument(), session);
        }
        return names;
    }
}
