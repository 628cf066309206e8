package com.ralreza.server.logging.resources;

import com.ralreza.util.resources.EnumKey;

/**
 * The key type of the logging bundle ({@link LoggingRB}). Its several thousand keys are looked up
 * by name in LoggingRB.properties; they are too many for the constants of one enum (a class
 * initializer is limited to 64 KB of code), so the type declares none and the bundle's enum key
 * set stays empty.
 */
public interface LoggingMessages extends EnumKey
{
}
