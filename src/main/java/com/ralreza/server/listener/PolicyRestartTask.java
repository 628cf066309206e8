/*
 * A timer task that restarts the listener of one named policy. On each run it looks the policy up
 * and restarts it when the policy is enabled and either down or flagged to restart while up. When
 * the policy is missing, disabled, or up with restartWhenUp cleared, the task cancels itself and
 * has the manager cancel that name's watchdog. A failed lookup or restart is logged, and the
 * cancel check still runs after it.
 */
package com.ralreza.server.listener;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.util.TimerTask;

public class PolicyRestartTask extends TimerTask
{
  protected final static TypedLogger log =
    LoggingManager.getInstance().getSystemLogger();

  private final String policyName;

  /**
   * Starts true, so the first run restarts even a running listener; after setRestartWhenUp(false),
   * runs restart only a down listener and stop once it is up.
   */
  private boolean restartWhenUp;

  public PolicyRestartTask(String policyName)
  {
    super();

    this.policyName = policyName;

    this.restartWhenUp = true;
  }

  @Override
  public final void run()
  {
    CommunicationManager cmanager =
            CommunicationManager.getInstance();

    AbstractListenerPolicy policy = null;

    try
    {
      
      policy =
        cmanager.requirePolicyOfType( policyName, AbstractListenerPolicy.class );

      if( policy != null )
      {
        if( policy.isEnabled() && ( !policy.isUp() || restartWhenUp ) )
          cmanager.restartListener( policy );
      }
    }
    catch( Throwable e )
    {
      log.warning("CM_FAILED_TO_RESTART", policyName, e );
    }

    if( policy == null || !policy.isEnabled()
      || ( policy.isUp() && !restartWhenUp ) ) {

      cancel();

      cmanager.cancelWatchdog( policyName );
    }
  }

  public void setRestartWhenUp( boolean restartWhenUp )
  {
    this.restartWhenUp = restartWhenUp;
  }
}
