/*
 * Lists every operation a submitted page can ask for; the only behavior is telling APPLY apart
 * from the rest.
 */
package com.ralreza.web;

/**
 * The operation a Tapestry page was asked to carry out, set by the button or event that submitted
 * it.
 */
public enum Action {
  APPLY,
  SAVE,
  CREATE,
  TEST,
  CLEAR,
  DELETE,
  ENABLE,
  DISABLE,
  EXPORT,
  FLAG,
  BLOCK,
  REMOVE,
  REPLACE,
  RUN,
  SHOW;

  /**
   * @return Whether this is APPLY, which keeps the page open after its work is done.
   */
  public boolean isApply() {
    return this == APPLY;
  }
}
