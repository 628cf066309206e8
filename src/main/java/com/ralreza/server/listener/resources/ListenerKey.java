package com.ralreza.server.listener.resources;

import com.ralreza.util.resources.EnumKey;

/**
 * The keys of the listener bundle ({@link ListenerRB}), one constant per message looked up there
 * by constant; the key of a constant is its name. No message of the listeners is looked up that
 * way, so it declares none.
 */
public enum ListenerKey implements EnumKey
{
}
