/*
 * Closes an ExecutorService in two steps: a polite shutdown, then a forced one if the grace period
 * runs out.
 */
package com.ralreza.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Shuts down executors at the end of their owner's life.
 */
public final class ResourceCloser
{
  /**
   * Time the running tasks get to finish before they are interrupted.
   */
  private static final long GRACE_SECONDS = 5L;

  private ResourceCloser()
  {
  }

  /**
   * Stops taking tasks, lets running ones finish for a short while and then interrupts them;
   * queued tasks are dropped. A <code>null</code> executor is ignored.
   */
  public static void close(final ExecutorService executor)
  {
    if (executor == null)
    {
      return;
    }
    // Queued tasks still run after shutdown(); only the tasks left when the grace time ends are
    // dropped by shutdownNow().
    executor.shutdown();
    try
    {
      if (!executor.awaitTermination(GRACE_SECONDS, TimeUnit.SECONDS))
      {
        executor.shutdownNow();
      }
    }
    catch (InterruptedException e)
    {
      executor.shutdownNow();
      // Restoring the interrupt flag lets the caller see that it was interrupted.
      Thread.currentThread().interrupt();
    }
  }
}
