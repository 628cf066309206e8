/*
 * Implements CliCommandNode as a step whose texts and session attribute all sit under one key, so
 * subclasses override only what they need, such as getDefaultValue. A command moves from node to
 * node through getNextState: handleInput stores the value and returns the next node, execute and
 * describe return it as well, and cancel removes this node's attribute and ends the command. A
 * node can also hold named yes/no answers, which isYes tests in the order they were added.
 */
package com.ralreza.server.cli;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The usual CLI node: it keeps its key and the node that follows it. By default it prompts with
 * the text "&lt;key&gt;.prompt" and the default value, keeps the input in the session under its
 * key and goes on to the next node.
 */
public class BaseCliState implements CliCommandNode
{
    private final String key;
    /**
     * Not final, so setNextState can wire a chain of nodes after all of them have been built.
     */
    private CliCommandNode nextState;
    /**
     * Insertion-ordered, so isYes tests answers in the order putMap added them; putting an
     * existing name again replaces the answer but keeps its place.
     */
    private final Map<String, ConfirmOptions> confirmOptions = new LinkedHashMap<String, ConfirmOptions>();

    public BaseCliState(String key, CliCommandNode nextState)
    {
        this.key = key;
        this.nextState = nextState;
    }

    /**
     * A node without a key of its own keeps its value under its class name.
     */
    protected BaseCliState()
    {
        this.key = getClass().getName();
        // A node built this way ends the command after itself unless setNextState later gives it a
        // successor.
        this.nextState = CliSession.COMMAND_MODE_END;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    public CliCommandNode getNextState()
    {
        return nextState;
    }

    public void setNextState(CliCommandNode nextState)
    {
        this.nextState = nextState;
    }

    /**
     * @return the value offered when the user enters nothing, or null when there is none.
     */
    public String getDefaultValue(CliSession session)
    {
        return null;
    }

    @Override
    public boolean acceptsParameters()
    {
        return false;
    }

    /**
     * Called when the node becomes the current node of the session; a plain node needs no
     * preparation.
     */
    public void onEnter(CliSession session)
    {
    }

    @Override
    public void prepareResponse(CliResponse response, CliSession session)
    {
        response.setPromptText(getText(".prompt"));
        String defaultValue = getDefaultValue(session);
        // Without a default, setDefaultValue is not called at all.
        if (defaultValue != null)
        {
            response.setDefaultValue(defaultValue);
        }
    }

    /**
     * Keeps the input (or the default value for an empty input) under the key of this node.
     */
    @Override
    public CliCommandNode handleInput(String input, CliSession session) throws CliException
    {
        String value = input;
        // Null and empty input both fall back to the default; when there is no default, null is
        // what gets stored under the key.
        if (value == null || value.length() == 0)
        {
            value = getDefaultValue(session);
        }
        session.setAttribute(key, value);
        return getNextState();
    }

    @Override
    public CliCommandNode execute(CliSession session, CommandOutput output) throws CliException
    {
        return getNextState();
    }

    @Override
    public CliCommandNode describe(CliArgument argument, CliSession session)
    {
        argument.setName(getText(".name"));
        argument.setDescription(getText(".desc"));
        argument.setDefaultValue(getDefaultValue(session));
        return getNextState();
    }

    @Override
    public CliCommandNode cancel(CliSession session, CommandOutput output)
    {
        // Only this node's own value is dropped; values stored by earlier nodes stay in the
        // session.
        session.getAttributes().remove(key);
        return CliSession.COMMAND_MODE_END;
    }

    /**
     * @return the header shown above the prompt of this node: its ".header.title" and
     *         ".header.message" texts as a block, or null when it has neither.
     */
    public String getHeader()
    {
        String title = CliCommand.getText(key, ".header.title", false);
        String message = CliCommand.getText(key, ".header.message", false);
        // This check relies on getText with required false returning "" for a missing text, so a
        // node that has neither text shows no header.
        if (title.isEmpty() && message.isEmpty())
        {
            return null;
        }
        return com.ralreza.util.StringUtils.formatBlock(title, message);
    }

    /**
     * @return the CLI text "&lt;key&gt;&lt;suffix&gt;".
     */
    public String getText(String suffix)
    {
        return CliCommand.getText(key, suffix, true);
    }

    /**
     * @return the CLI text "&lt;key&gt;&lt;suffix&gt;" with the arguments put in.
     */
    public String getText(String suffix, Object[] args)
    {
        return CliCommand.getText(key, suffix, args);
    }

    /**
     * Keeps an answer of the yes/no prompt of this node under a name.
     */
    public void putMap(String name, ConfirmOptions option)
    {
        confirmOptions.put(name, option);
    }

    /**
     * @return true when the input selects an answer of this node that confirms.
     */
    public boolean isYes(String input)
    {
        // The first answer whose matches accepts the input decides, whether it confirms or
        // declines; input that no answer matches, or a node with no answers, counts as not
        // confirmed.
        for (ConfirmOptions option : confirmOptions.values())
        {
            if (option.matches(input))
            {
                return option.isConfirm();
            }
        }
        return false;
    }
}
