package com.ralreza.server.cli;

import com.ralreza.server.cli.commands.CommandNames;
import com.ralreza.server.cli.commands.HelpCommand;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Routes CLI input through a tree of command words, keeps the registered commands
 * and produces help text for partial command paths.
 **/
@SuppressWarnings("nls")
public class CommandRouter implements CommandDispatcher {
    protected final static TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    private static final String MODE_STATE_KEY = "mode.state";
    
    /**
     * Names are padded with spaces to 20 columns, so "show" (4 characters) gets 16 spaces. Names
     * of 20 characters or more get no padding, and the description follows directly.
     */
    private static final int COLUMN_WIDTH = 20;

    /** Contains the node tree in the command distributor. */
    private final CommandParameters rootNode = new CommandParameters(false);
    
    /** Contains the registered commands that do not require login. */
    private final Map<String, Command> commands = new HashMap<String, Command>();
    
    /** Contains the registered commands that require login. */
    private final Map<String, Command> adminCommands = new HashMap<String, Command>();
	
	/**
	 * Adds a path of commands helps to the node tree.
	 * 
	 * @param path is a space delimited command path that will be added to the tree
	 * @param help the help string that will be returned when a help command is run. 
	 */
	public void addPath(String path, String help) {
	    // Words are split on spaces, and StringTokenizer drops empty tokens, so repeated spaces
	    // are ignored. Existing nodes are reused. Only the last word gets the help text, so
	    // re-adding a path replaces its help, and newly created intermediate nodes have a null
	    // description.
	    CommandParameters target = rootNode;
	    StringTokenizer st = new StringTokenizer(path, " ");
	    while (st.hasMoreTokens()) {
	        String token = st.nextToken();
	        ParameterEntry argNode = target.getEntry(token);
	        CommandParameters next = argNode == null ? null : argNode.getChildren();
	        
	        // If we didn't find the child add a new one.
	        if (next == null) {
	            // Only put help on the leaf node.
	            String description = st.hasMoreTokens() ? null : help; 
	            
	            next = new CommandParameters(false);
	            target.addEntry(token, new ParameterEntry(token, token, description, null, next));
	            target = next;
	        } else {
	            // If this is the last token, set the help on the existing entry
	            if (!st.hasMoreTokens()) {
	                ParameterEntry entry = target.getEntry(token);
	                entry.setDescription(help);
	            }
	            
	            target = next;
	        }
	    }
	}
	
	/**
	 * Binds a command to a node in the tree
	 * 
	 * @param path is key path for the command
	 * @param command the Command implementation that will process the command
	 */
	public void registerCommand(String path, Command command) {
	    // A path can be registered in both maps. createCommand then returns the command that does
	    // not require login.
	    if (command.requiresLogin()) {
	        adminCommands.put(path, command);
	    } else {
	        commands.put(path, command);
	    }
	}
	
	/**
	 * Returns a new copy of the command registered under a name.  
	 * 
	 * @param name is the unique key that we use to map the path to a command handling class.
	 * @return the command, or null if none is registered.
	 */
	public Command createCommand(String name) {
	    // Help and command-name commands are built fresh on each call. Registered commands are
	    // cloned, so the stored instance is never handed out. Lookup order is the exact name in
	    // the public map, then the exact name among login commands, then the first word among
	    // login commands.
	    Command command;

	    if (HelpCommand.getHelpLabel().equals(name)) {
            command = new HelpCommand();
        } else if (CommandNames.getDefaultCommandName().equals(name)) {
            command = new CommandNames();
        } else {
            command = commands.get(name);

            if (command == null) {
                command = findAdminCommand(name);
            }

            if (command != null) {
                command = command.clone();
            }
        }

        return command;
	}
	
	public Command findAdminCommand(String name) {
	    Command command;
        if (adminCommands.containsKey(name)) {
            command = adminCommands.get(name);
        } else {
            // Fallback when the full name is not a key. For example, "user add bob" resolves to a
            // command registered under "user".
            String firstWord = firstWord(name);
            command = adminCommands.get(firstWord);
        }
        return command;
	}
	
	public CommandParameters getRoot() {
        return rootNode;
    }

    public boolean hasCommand(String name) {
        boolean hasCommand = false;
       
        if (name != null) {
            // Only commands that require login are checked here.
            hasCommand = (findAdminCommand(name) != null);
        }

        return hasCommand;
    }

    private String firstWord(final String name) {
        String firstWord = name;
        
        int firstSpace = name.indexOf(" ");
        // A name with no space, or whose first space is at index 0, is returned whole.
        if (firstSpace > 0) {
            firstWord = name.substring(0, firstSpace);
        }
        
        return firstWord;
    }

    /**
	 * 
	 * @param commandName is a full space delimited command path
	 * @return true if the commandName is a registered admin command or every word of it is
	 * found in the tree, otherwise false. 
	 */
	public boolean isCommandPath(String commandName) {
	    if (commandName == null) {
	        return false;
	    }
	    
	    // A login command counts as a path even if it is not in the tree. Otherwise every word
	    // must be a node. An empty string has no words and returns true.
	    if (hasCommand(commandName)) {
	        return true;
	    }
	    
	    CommandParameters target = rootNode;
        StringTokenizer st = new StringTokenizer(commandName, " ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            ParameterEntry entry = target.getEntry(token);
            CommandParameters next = entry == null ? null : entry.getChildren();
            
            if (next == null) {
                return false;
            } else {
                target = next;
            }
        }
        
        return true;
	}
	
	/**
     * 
     * @param commandPath is a full space delimited command path
     * @return true if the command path has no more arguments after it, otherwise false.
     */
    public boolean isLeafCommand(String commandPath) {
        CommandParameters target = rootNode;

        if (commandPath == null) {
            return false;
        }

        StringTokenizer st = new StringTokenizer(commandPath, " ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            ParameterEntry entry = target.getEntry(token);
            CommandParameters next = entry == null ? null : entry.getChildren();

            if (next == null) {
                return false;
            } else if (next.size() == 0) {
                return true;
            } else {
                target = next;
            }
        }
        return target.size() < 1;
    }

    /**
     * 
     * @param commandPath is a full space delimited command path
     * @return help text associated with a path
     */
	public String getHelp(String commandPath) {
        CommandParameters target = rootNode;
        // An empty path lists the root entries. Any unknown word returns the unknown-command text
        // instead of help.
        StringTokenizer st = new StringTokenizer(commandPath, " ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            ParameterEntry entry = target.getEntry(token);
            CommandParameters next = entry == null ? null : entry.getChildren();

            if (next == null) {
                return CliCommand.getText(MODE_STATE_KEY, ".unknownCommand", true);
            } else {
                target = next;
            }
        }

        StringBuilder sb = new StringBuilder();
        
        for (ParameterEntry entry : target.values()) {
            // Null entries are skipped here, but listRootHelp does not check for them.
            if (entry != null) {
                String name = entry.getName();
                sb.append(name);
                for (int i = 0; i < (COLUMN_WIDTH - name.length()); i++) {
                    sb.append(" ");
                }
                sb.append(entry.getDescription()).append("\n");
            }
        }
        
        return sb.toString();
    }

	/**
	 * Prints the help for the root node.
	 * 
	 * @return the help text of the root entries
	 */
    private String listRootHelp() {
        Iterator<ParameterEntry> entryIterator = rootNode.values().iterator();
        StringBuilder sb = new StringBuilder();
        
        while (entryIterator.hasNext()) {
            ParameterEntry entry = entryIterator.next();
            String name = entry.getName();
            sb.append(name);
            for (int i = 0; i < (COLUMN_WIDTH - name.length()); i++) {
                sb.append(" ");
            }
            sb.append(entry.getDescription());
            sb.append("\n");
        }
        
        return sb.toString();
    }

    @Override
	public void dispatch(CommandLine commandLine, CommandOutput out, CommandLineHandler handler) {
        CommandHandler commandHandler = handler.getSessions();
        
        // Execution
        if (commandHandler.getCommand() == null) {
            // With no current command, the name must be a known path. Once a command is current,
            // every line goes to it whatever its name.
            if (isCommandPath(commandLine.getName())) {
                commandHandler.execute(commandLine, out); 
            } else {
                out.writeLine(CliCommand.getText(MODE_STATE_KEY, ".commandDoesNotExist", true));
            }
        } else {
            commandHandler.execute(commandLine, out); 
        }
    }

	/**
	 * Attempts to process a partial or complete command input chain; shows help
	 * when the command is not complete.
	 * 
	 * @param commandLine the parsed command input
	 * @param out receives the response
	 * @param handler provides the command handler
	 */
    @Override
	public void describeParameters(CommandLine commandLine, CommandOutput out, CommandLineHandler handler) {
		String commandName = commandLine.getName();
		
        if (StringUtils.isEmpty((CharSequence) commandName)) {
            // An empty name with no arguments shows root help. With arguments, the input goes to
            // the command handler.
            if (commandLine.getArguments().size() < 1) {
                out.getResponse().setText(listRootHelp());
            } else {
                handler.getSessions().handleInput(commandLine, out);
            }
        } else if (isLeafCommand(commandName)) {
            handler.getSessions().handleInput(commandLine, out);
        } else {
            // A partial path shows help for the words that can follow it.
            out.getResponse().setText(getHelp(commandName));
        }
	}

    public boolean isAdminCommand(String commandName) {
        // Matches the exact key only, without the first-word fallback that findAdminCommand uses.
        return commandName != null && adminCommands.containsKey(commandName); 
    }
}
