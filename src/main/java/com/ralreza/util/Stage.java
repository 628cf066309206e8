/*
 * Contract for one step of a pipeline. A runner calls execute and then advance to obtain the next
 * stage, and stops when advance returns null. getState reports progress as one of the integer
 * constants below, getTimeout gives a limit in milliseconds and getLabel names the stage.
 */
package com.ralreza.util;

/**
 * Simplifies process by defining a piece of function to be run as a specific
 * 'pipeline' stage. Execute logic and return state information to be handled by
 * whatever is running the stage.
 *
 */
public interface Stage {

  /**
   * Execute this stage.
   *
   * @throws Exception
   */
  void execute()
      throws Exception;

  /**
   * Once this Stage is complete and after {@link #execute()} is called, advance
   * returns the next Stage to execute. If there are none, the Stage should
   * return null; otherwise, should return a reference to the next stage.
   *
   * @return Stage, null if no more stages
   *
   * @throws Exception
   */
  Stage advance()
      throws Exception;

  /**
   * getTimeout
   *
   * @return long, amount of time in milliseconds before Stage should timeout
   */
  long getTimeout();

  /**
   * getState
   *
   * @return an integer indicating one of the following:
   *
   *         <pre>
   * Idle            (not yet run)
   * Running         (running now)
   * Paused          (running, but with responses pending)
   * Done            (done with no problem)
   * Failed          (failed with a problem)
   *         </pre>
   *
   */
  int getState();

  /**
   * @return true if the Stage completed with or without error.
   */
  boolean isFinished();

  /**
   * getLabel
   *
   * @return the label as a String
   */
  String getLabel();

  // ////////////////////////////////////////////////
  // Following are states of a Stage
  // ////////////////////////////////////////////////

  int STATE_IDLE                                  = 0;
  /**
   * Values for getState, counting up from 0 for idle; DONE and FAILED are the two outcomes after
   * which isFinished is documented as true.
   */
  int STATE_RUNNING                               = 1;
  int STATE_PAUSED                                = 2;
  int STATE_DONE                                  = 3;
  int STATE_FAILED                                = 4;

}
