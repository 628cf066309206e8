package com.ralreza.server.partner;

/**
 * The points of the processing of a request at which the partner modules are called.
 */
public enum ProcessStage
{
	/**
	 * Before any task of the request runs.
	 */
	BEFORE_ALL_TASKS,

	/**
	 * After the global tasks ran.
	 */
	AFTER_GLOBAL_TASKS,

	/**
	 * After all tasks ran.
	 */
	AFTER_ALL_TASKS,

	/**
	 * After an error template produced the error response.
	 */
	AFTER_ERROR_TEMPLATE
}
