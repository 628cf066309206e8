/*
 * Keeps an eagerly created singleton that holds an ordered list of time change listeners and
 * broadcasts time changes to them. Callers register with addListener and removeListener, and
 * notifyTimeChanged wraps the given date in one TimeChangeEvent that every registered listener
 * receives. All access to the list synchronizes on the list itself, so listeners may register from
 * any thread. The lifecycle hooks from ManagerBase name no directories, declare no dependencies
 * and do nothing on loading, reset or import.
 */
package com.ralreza.server;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.events.TimeChangeEvent;
import com.ralreza.server.events.TimeChangeListener;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.util.Stage;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton that lets listeners register for time change notifications.
 */
@ManagedOperation(enabled = false)
public final class TimerEventManager extends ManagerBase
{
  // The singleton instance
  private static final TimerEventManager instance;

  // A list of time change listeners
  private final List<TimeChangeListener> listeners;

  // Static Initialization
  static
  {
    // The instance is built during class initialization, so getInstance needs no lock and never
    // returns null.
    instance = new TimerEventManager();
  }

  private TimerEventManager()
  {
    super("PSC_TIMER_EVENT_MANAGER_NAME", 2);
    listeners = new ArrayList<>();
    ConfigurationManager.getInstance().removeStartListener(this);
  }

  @ManagedOperation
  public static TimerEventManager getInstance()
  {
      return instance;
  }

  /**
   * Runs the base stage, printing any failure.
   *
   * @return <code>this</code>
   */
  @Override
  public Stage advance()
  {
    try
    {
      // A failure in the base stage is printed and swallowed, so the caller still gets the
      // singleton back.
      super.advance();
    } catch (Exception ignored) {
      ignored.printStackTrace();
    }
    return instance;
  }

  @Override
  public void execute() throws Exception {
    super.execute();
  }

  @Override
  protected String[] getDirectoryNames() {
    return new String[0];
  }

  @Override
  public final Set<ConfigurationParameter<?>> getDependencies()
  { return new LinkedHashSet<>(); }

  @Override
  protected void onDirectoryLoading(String directoryName) {
      // no op
  }

  @Override
  protected void onObjectsLoaded(String directoryName, ManagedObject[] list) {
      // no op
  }

  @Override
  protected synchronized void onReset() {
    // no op
  }

  @Override
  public void configurationImported(ImportEvent event)
  { /* no-op: Import requires no action. */ }

  public void addListener( TimeChangeListener listener )
  {
    synchronized( listeners )
    {
      // Duplicates are skipped, so a listener added twice is notified once and removed by a single
      // removeListener call.
      if( !listeners.contains( listener ) )
      { listeners.add( listener ); }
    }
  }

  public void removeListener( TimeChangeListener listener )
  {
    synchronized( listeners )
    { listeners.remove( listener ); }
  }

  public void notifyTimeChanged( Date date )
  {
    TimeChangeEvent tcEvent = new TimeChangeEvent( date );
    List<TimeChangeListener> copy;

    // Listeners run on a snapshot copied under the lock and are called outside it, so a callback
    // may add or remove listeners without a ConcurrentModificationException.
    synchronized( listeners )
    { copy = new ArrayList<>( listeners ); }

    for( TimeChangeListener listener : copy )
    { listener.onTimeChange(tcEvent); }

  }

}
