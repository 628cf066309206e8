/*
 * Declares a single-method contract that turns one input into a result and may throw a checked
 * exception chosen by the caller.
 */
package com.ralreza.util;

/**
 * Turns an input (a script text, a connection, a result set) into a result; may fail with a
 * checked exception.
 *
 * @param <A> The type of the input.
 * @param <T> The type of the result.
 * @param <E> The type of the exception.
 */
@FunctionalInterface
public interface ScriptCompiler<A, T, E extends Exception>
{
  T compile(A input) throws E;
}
