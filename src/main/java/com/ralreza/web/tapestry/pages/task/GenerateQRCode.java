/*
 * Editor page whose base class creates new tasks through the server-side GenerateQRCode
 * constructor supplied below.
 */
package com.ralreza.web.tapestry.pages.task;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.util.function.ThrowingSupplier;

/**
 * Editor of the GenerateQRCode task.
 */
public class GenerateQRCode extends AbstractTaskPage<com.ralreza.server.process.task.GenerateQRCode> {

	@Override
	protected ThrowingSupplier<AbstractTask, Exception> getTaskCreator() {
		// A constructor reference, so every call yields a new task.
		return com.ralreza.server.process.task.GenerateQRCode::new;
	}
}
