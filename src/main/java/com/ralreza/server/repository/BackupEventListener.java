/*
 * Callback contract that receives BackupEvent notifications; extends the standard EventListener
 * marker interface.
 */
package com.ralreza.server.repository;

import java.util.EventListener;

public interface BackupEventListener extends EventListener {
	void handleBackupEvent(BackupEvent event);
}
