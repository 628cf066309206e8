/*
 * Listener interface for configuration import events, each carrying its stage and ImportInfo.
 */
package com.ralreza.server.management;

import java.util.EventListener;

public interface ConfigurationImportListener extends EventListener
{
	public void configurationImported(ImportEvent event);
}
