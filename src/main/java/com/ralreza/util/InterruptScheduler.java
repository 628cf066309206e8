/*
 * Schedules Thread.interrupt calls on one shared daemon timer thread and returns a handle that
 * cancels each interrupt or brings it forward, so a blocking call that honours interrupts is
 * bounded in time.
 */
package com.ralreza.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Interrupts a thread after a delay, to bound blocking calls (such as LDAP queries) that have no
 * timeout of their own.
 */
public final class InterruptScheduler
{
  /**
   * Being a daemon, the timer thread does not hold the JVM open at exit while interrupts are still
   * pending.
   */
  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
    final Thread t = new Thread(r, "Interrupt Scheduler");
    t.setDaemon(true);
    return t;
  });

  private InterruptScheduler()
  {
  }

  /**
   * @return The ticket with which the interrupt is cancelled (or brought forward).
   */
  public static Ticket schedule(final Thread thread, final long delaySeconds)
  {
    return new Ticket(thread, TIMER.schedule(thread::interrupt, delaySeconds, TimeUnit.SECONDS));
  }

  /**
   * A scheduled interrupt.
   */
  public static final class Ticket
  {
    private final Thread thread;
    private final ScheduledFuture<?> future;

    private Ticket(final Thread thread, final ScheduledFuture<?> future)
    {
      this.thread = thread;
      this.future = future;
    }

    /**
     * Cancels the interrupt if it has not happened yet.
     */
    public void cancel()
    {
      future.cancel(false);
    }

    /**
     * Interrupts the thread now, instead of at the scheduled time.
     */
    public void interruptNow()
    {
      // Cancelling first keeps the scheduled interrupt from firing a second time later; once an
      // interrupt has happened, cancel does not clear the thread's interrupt flag.
      future.cancel(false);
      thread.interrupt();
    }
  }
}
