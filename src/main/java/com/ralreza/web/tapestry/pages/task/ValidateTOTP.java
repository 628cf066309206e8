/*
 * Editor page whose base class creates new tasks through the server-side ValidateTOTP constructor
 * supplied below.
 */
package com.ralreza.web.tapestry.pages.task;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.util.function.ThrowingSupplier;

/**
 * Editor of the ValidateTOTP task.
 */
public class ValidateTOTP extends AbstractTaskPage<com.ralreza.server.process.task.ValidateTOTP> {

	@Override
	protected ThrowingSupplier<AbstractTask, Exception> getTaskCreator() {
		// A constructor reference, so every call yields a new task.
		return com.ralreza.server.process.task.ValidateTOTP::new;
	}
}
