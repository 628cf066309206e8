/*
 * Runs a sleep-then-scan loop over a shared provider list and restarts each provider that is no
 * longer finished by placing a newly advanced instance at the same index. The volatile running
 * flag and an interrupt together end the loop.
 */
package com.ralreza.util;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Watches the providers of the server once a level change is done. Every poll it asks each
 * provider at or below the server level whether it is still finished; a provider that dropped out
 * is replaced in the list by a fresh instance of its class, which is advanced again. The server
 * stops this thread before it changes level and starts a new one afterwards, so the list is not
 * changed by anyone else while it runs.
 */
public class PscMonitorThread extends Thread
{
  private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

  /**
   * Time between two polls of the providers.
   */
  private static final long POLL_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);

  private final List<Stage> providers;

  private final int level;

  /**
   * Volatile, so the loop sees the flag that shutdown() sets on another thread.
   */
  private volatile boolean running = true;

  /**
   * @param providers The server's providers in load order (the list itself, not a copy).
   * @param level     The server level that was reached.
   */
  public PscMonitorThread(final List<Stage> providers, final int level)
  {
    super("PSC Monitor");
    this.providers = providers;
    this.level = level;
    setDaemon(true);
  }

  /**
   * Ends the polling; a re-init in progress is completed first.
   */
  public void shutdown()
  {
    running = false;
    interrupt();
  }

  @Override
  public void run()
  {
    while (running)
    {
      try
      {
        Thread.sleep(POLL_INTERVAL_MS);
      }
      catch (InterruptedException e)
      {
        // An interrupt during the sleep ends the thread; one that arrives during a re-init sets
        // the flag, so the next sleep throws at once.
        break;
      }
      for (int i = 0; running && i < providers.size(); i++)
      {
        final Stage provider = providers.get(i);
        // A provider that failed to restart stays in the list and is checked again on the next
        // poll.
        if (provider.getState() <= level && !provider.isFinished())
        {
          reinit(i, provider);
        }
      }
    }
  }

  private void reinit(final int index, final Stage provider)
  {
    final String label = provider.getLabel();
    try
    {
      final Stage fresh = SystemUtil.instantiateManager(provider.getClass().getName());
      // A null result counts as failure: the old instance is kept and only a warning is logged.
      if (fresh.advance() == null)
      {
        logger.warning("XS_ERROR_PSC_INIT", label);
      }
      else
      {
        providers.set(index, fresh);
        logger.info("XS_INFO_PSC_INIT", label);
      }
    }
    catch (Exception ex)
    {
      // Any exception is logged rather than thrown, so one broken provider cannot end the monitor.
      logger.warning("XS_ERROR_PSC_INIT", label, ex);
    }
  }
}
