package com.ralreza.server.cli.commands.params;

import com.ralreza.server.cli.BaseCliState;
import com.ralreza.server.cli.CliCommandNode;
import com.ralreza.server.cli.CliResponse;
import com.ralreza.server.cli.CliSession;
import com.ralreza.server.cli.CommandParameters;

/**
 * A parameter of a CLI command: it prompts for one value, offers its choices when it has any, and
 * keeps the value in the session under its key.
 */
public class BaseParam extends BaseCliState
{
    public BaseParam(String key, CliCommandNode next)
    {
        super(key, next);
    }

    protected BaseParam()
    {
    }

    /**
     * @return the values offered for this parameter, or null when any value may be entered.
     */
    protected CommandParameters getParameterMap()
    {
        return null;
    }

    @Override
    public void prepareResponse(CliResponse response, CliSession session)
    {
        super.prepareResponse(response, session);
        CommandParameters choices = getParameterMap();
        if (choices != null)
        {
            response.setChoices(choices);
        }
    }
}
