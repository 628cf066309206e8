package com.ralreza.server.listener.groupremote;

/**
 * Base of the strategies that choose a server from the group's settings alone.
 */
public abstract class AbstractRemoteSelector extends PolicyChooser
{
}
