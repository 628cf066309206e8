/*
 * Callback for each class found under a classpath root, plus a hook that receives exceptions tied
 * to a root and an entry name.
 */
package com.ralreza.util;

import com.ralreza.server.ValidationException;

public interface ResultHandler<T>
{
  public void handle(ClasspathRoot root, Class<? extends T> clazz) throws ValidationException;

  public void handleException(Exception ex, ClasspathRoot root, String name);
}
