/*
 * Supplies the names Bean Validation shows in the paths of violations on method and constructor
 * parameters, read through java.lang.reflect. Both overrides share names(), which walks the
 * parameters in declaration order and returns a new list each call; it is empty for an executable
 * without parameters.
 */
package com.ralreza.util.validation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import javax.validation.ParameterNameProvider;

/**
 * Names the parameters in constraint violations by their names in the class files (the declared
 * names when compiled with <code>-parameters</code>, else <code>arg0</code>, <code>arg1</code>, ...).
 */
final class ReflectionParameterNameProvider implements ParameterNameProvider
{
  @Override
  public List<String> getParameterNames(final Constructor<?> constructor)
  {
    return names(constructor);
  }

  @Override
  public List<String> getParameterNames(final Method method)
  {
    return names(method);
  }

  private static List<String> names(final Executable executable)
  {
    final List<String> names = new ArrayList<>();
    for (final Parameter parameter : executable.getParameters())
    {
      // Without -parameters in the class file, getName gives synthesized names, so a violation on
      // the second parameter reads arg1.
      names.add(parameter.getName());
    }
    return names;
  }
}
