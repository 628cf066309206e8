/*
 * Declares no members; all behaviour comes from BaseFsPrimaryResourceBundle parameterised with
 * LoggingMessages.
 */
package com.ralreza.server.logging.resources;

import com.ralreza.util.resources.BaseFsPrimaryResourceBundle;

public class LoggingRB extends BaseFsPrimaryResourceBundle<LoggingMessages> {
}
