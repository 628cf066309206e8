/*
 * Declares a resource bundle keyed by ListenerKey, adding no members.
 */
package com.ralreza.server.listener.resources;

import com.ralreza.util.resources.BaseFsPrimaryResourceBundle;

public class ListenerRB extends BaseFsPrimaryResourceBundle<ListenerKey> {
}
