/*
 * Adapts the CommunicationManager singleton to the ManagedObjectStore interface for
 * AbstractNetworkPolicy objects. Each generic store call (get, save, remove, list) is forwarded to
 * the manager, which is fetched again on every call, and the adapter keeps no state of its own.
 * Lookups turn any failure into null, and removals ignore a missing policy. Save looks up the
 * reference name to choose between add and modify, and it treats some listener startup failures as
 * success.
 */
package com.ralreza.server.listener;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.net.BindException;
import java.net.UnknownHostException;
import java.util.Iterator;

import javax.naming.NamingException;

import org.mortbay.util.MultiException;

public class NetworkPolicyAdapter
    implements ManagedObjectStore<AbstractNetworkPolicy>
{
  @Override
  public final AbstractNetworkPolicy get( String name )
  {
    CommunicationManager cm = CommunicationManager.getInstance();

    AbstractNetworkPolicy np = null;

    try
    {
      // Any exception from the lookup yields null, not only a not-found one, so a caller cannot
      // tell a missing policy from a failed lookup.
      np = cm.getNetworkPolicy( name );
    }
    catch( Exception ex )
    {
      // treated as not found
    }


    return np;
  }

  @Override
  public final void save( AbstractNetworkPolicy np ) throws ManagerException
  {
    CommunicationManager cm = CommunicationManager.getInstance();

    try
    {
      // The allowed message types are set on the policy before it is registered; if this step
      // throws, neither add nor modify runs and the exception reaches the catch blocks below.
      cm.initAllowedMessageTypes( np );

      try
      {
        // A name that is already registered has its policy replaced rather than a second policy
        // added. A PolicyNotFoundException from the lookup counts as not registered.
        if( cm.getNetworkPolicy( np.getReferenceName()) == null )
          cm.addNetworkPolicy( np );
        else
          cm.modifyNetworkPolicy( np );
      }
      catch( PolicyNotFoundException pnfx )
      {
        cm.addNetworkPolicy( np );
      }
    }
    catch( ListenerException lx )
    {
      // Startup failures (I/O, bind, JNDI lookup, unknown host, JMS proxy start) are swallowed, so
      // save returns normally even though the policy may not be listening. All other failures
      // become ManagerException.
      if( isIgnorableStartupFailure( lx ) || isUnknownHostCause( lx ) ) {
        return;
      }

      // Any other listener failure is rethrown with its message, and the original exception is
      // kept as the cause.
      throw new ManagerException(lx.getMessage(), lx);
    }
    catch( Exception ex )
    {
      throw new ManagerException(ex.getMessage(), ex);
    }
  }

  /**
   * Walks the cause chain starting below the given exception, which is not itself tested; for
   * example, ListenerException caused by RuntimeException caused by UnknownHostException gives
   * true.
   */
  private boolean isUnknownHostCause(Exception e)
  {
    boolean isUnknownHost = false;
    Throwable cause = e.getCause();

    while( cause != null ) {
      if( cause instanceof UnknownHostException  ) {
        isUnknownHost = true;
        break;
      }

      cause = cause.getCause();
    }

    return isUnknownHost;
  }

  /**
   * Returns true at once for a JmsProxyException whose message equals the localized
   * JMS_PROXY_START text; otherwise it searches the cause chain, below lx itself, for a matching
   * failure.
   */
  private boolean isIgnorableStartupFailure( ListenerException lx ) {
    
    if(lx instanceof JmsProxyException &&
            ResourceBundleWrapper.LOGGING.getString("JMS_PROXY_START").equals(lx.getMessage()))
    {
      return true;
    }
    
    boolean isIgnorable = false;
    Throwable cause = lx.getCause();

    while( cause != null )
    {
      // BindException and UnknownHostException are both IOException subclasses, so either matches
      // here at any depth of the chain.
      if( cause instanceof IOException )
      {
        isIgnorable = true;
        break;
      }

      // a MultiException counts as ignorable when it holds a BindException
      if( cause instanceof MultiException )
      {
        Iterator ex = ( ( MultiException ) cause ).getExceptions().iterator();

        while( ex.hasNext() )
        {
          if( ( (Exception)ex.next() ) instanceof BindException )
          {
            isIgnorable = true;
            break;
          }
        }
      }

      if( cause instanceof NamingException ) {

        NamingException ne = ( NamingException ) cause;
        String explanation = ne.getExplanation();

        // Only a NamingException whose explanation contains this phrase counts; any other naming
        // failure lets the walk continue to the next cause.
        if( explanation != null && explanation.contains("JNDI lookup failed")) {
          isIgnorable = true;
          break;
        }
      }

      cause = cause.getCause();
    }

    return isIgnorable;
  }

  @Override
  public final void remove( String name )
      throws ManagerException, DependencyException
  {
    CommunicationManager cm = CommunicationManager.getInstance();

    try
    {
      cm.removeNetworkPolicy( name );
    }
    catch( PolicyNotFoundException pnfx )
    {
      // nonfatal; there is nothing to remove
    }
    catch( ListenerException lx )
    {
      throw new ManagerException(lx.getMessage(), lx);
    }
  }

  @Override
  public final String[] getNames()
  {
    CommunicationManager cm = CommunicationManager.getInstance();

    // The array is returned just as the manager gives it, with no filtering or sorting here.
    return cm.getServerPolicyNames();
  }

  @Override
  public final AbstractNetworkPolicy[] getAll()
  {
    CommunicationManager cm = CommunicationManager.getInstance();

    return cm.getNetworkPolicies();
  }
}
