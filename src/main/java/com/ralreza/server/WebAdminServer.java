package com.ralreza.server;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.http.HttpAdapter;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.SessionManager;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.BeanIntrospector;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebLogHandler;
import com.ralreza.web.actions.ImportAction;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Admin server hosting the web administration applications.
 */
@ManagedOperation( enabled = false )
public final class WebAdminServer extends AbstractAdminServer
{

  private static final int THREAD_COUNT = 3;
  /**
   * 60 seconds, which becomes 60000 ms for the listener timeout.
   */
  private static final long TIMEOUT_SECONDS = TimeUnit.MINUTES.toSeconds( 1 );

  static
  {
    // Set during class loading so the property is in place before any web application is added. It
    // tells the mortbay XmlParser not to validate.
    System.setProperty( "org.mortbay.xml.XmlParser.NotValidating", "true" );
  }

  private static WebAdminServer instance;

  private WebAdminServer()
  { super("PSC_WEBADMIN_SERVER_NAME", 4); }

  @ManagedOperation
  public static synchronized WebAdminServer getInstance()
  {
    if (instance == null)
    { instance = new WebAdminServer(); }

    return instance;
  }

  @Override
  protected void startListeners()
  {
    int port = SystemManager.getInstance().getSystemPolicy().getWebAdminPort();

    try
    {
      super.configureListener((new HttpAdapter.Builder()).setPort(port).setMinThreads(THREAD_COUNT).setMaxThreads(15).setMaxIdleTimeMs((int)TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS)));
    } catch (ListenerException le)
    {
      // A configuration failure is only logged; advance still goes on to restartListener.
      systemLog.info("WAS_LISTENER_FAILED", new Object[] { getBindAddress(), Integer.toString(port) }, le );
    }
  }

  @Override
  public void configureListener( HttpAdapter.Builder policy ) throws ListenerException
  { super.configureListener( policy ); }

  @Override
  protected void bindListeners() throws ListenerException
  {
    try
    {
      HttpAdapter httpAdapter = getHttpListener();

      httpAdapter.addWebApplication( "/", XmlServer.getBaseDirectory() + File.separator + "webadmin", true );

      // The webapp application gets its own class loader only when TypedLogger's class loader is
      // off. The root application always gets one.
      boolean enableClientLoader = !TypedLogger.isClassLoaderEnabled();

      httpAdapter.addWebApplication( "/webadmin", XmlServer.getBaseDirectory() + File.separator + "webapp", enableClientLoader );

    }
    catch (Exception e)
    { throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("WAS_SERVLET_ERROR"), e); }

  }

  @Override
  public Set<ConfigurationParameter<?>> getDependencies()
  { return new LinkedHashSet<>(); }

  /**
   * @return <code>true</code> if the server is listening, <code>false</code> otherwise
   */
  @Override
  public boolean isFinished()
  { return isListening(); }

  @Override
  public synchronized void execute() throws ListenerException {
    systemLog.info( "WAS_SHUTTING_DOWN" );

    SessionManager sm = AccessManager.getInstance().getSessions();
    // Sessions may not exist yet. When they do, admin sessions are invalidated before the listener
    // is shut down.
    if ( sm != null ) {
      sm.invalidateWebAdminSessions();
    }

    super.execute();
  }

  @Override
  public Stage advance() throws Exception
  {
    // If the server is already listening, nothing is restarted.
    if ( !this.isFinished() )
    {
      startListeners();

      int adminPort = SystemManager.getInstance().getSystemPolicy().getWebAdminPort();
      Object[] args = { getBindAddress(), Integer.toString( adminPort ) };

      try
      {
        restartListener();

        systemLog.info( "WAS_BIND_ADDRESS", args );

        super.advance();
      }
      catch ( Exception e )
      {
        systemLog.severe( "WAS_LISTENER_FAILED", args);
        // The exception is rethrown after logging so the stage fails.
        throw e;
      }
    }

    return this;
  }

  /**
   * Restarts <code>webadmin</code> servlet listener.
   *
   * @throws ListenerException if the change fails
   */
  @Override
  public synchronized void restartListener() throws ListenerException {
    super.restartListener();
  }

  /**
   * Tells whether the web admin listener is up, so that an import must be reported to it (it may
   * have to restart on new settings).
   */
  public boolean hasImportListeners()
  {
    return getHttpListener() != null;
  }

  @Override
  public void configurationImported( ImportEvent eV )
  {
    SystemPolicy p = SystemManager.getInstance().getSystemPolicy();

    if ( needsRestart( getHttpListener(), p ) ) {

      // redirect web admin clients before shut down

      WebLogHandler wlh = ImportAction.getWebLogHandler();
      if ( wlh != null ) {
        wlh.redirectWebAdmin();

        // The 5 second pause gives redirected clients time before the listener goes down. It
        // happens only when a log handler exists, and an interrupt just ends it early.
        try {
          Thread.sleep( 5000L );
        } catch ( InterruptedException ignored ) {}
      } // else wlh is not alive

      // The restart happens only when needsRestart finds a relevant difference.
      SystemManager.restartAdminListener( 0 );
    }
  }

  /**
   * System policy is truth for restart determination.
   *
   * We want to determine if system policy is "more different"
   * than listener state making a restart worth it, define to be a the below:
   *
   * <ul>
   *   <li>Web admin port was changed</li>
   *   <li>Enabling SSL termination when termination policy not previously enabled</li>
   *   <li>Disabling SSL if previously enabled</li>
   *   <li>If SSL was previously enabled, did the SSL Termination policy change?</li>
   *   <li>If SSL was previously enabled, did the key pair that SSL Termination policy refers to change?</li>
   * </ul>
   *
   * @param listener HTTP listener policy adapter
   * @param p system policy
   * @return logical indicator of if restart is appropriate
   */
  private static boolean needsRestart( HttpAdapter listener, SystemPolicy p ) {
    // A port change alone forces a restart.
    if ( listener.getListenPort() != p.getWebAdminPort() ) {
      return true;
    }

    SslTerminationPolicy fromListener = listener.getSslTerminationPolicy();
    FSTrustedKeyPair fromListenerKp = listener.getTrustedKeyPair();

    String sslTerminationpolicyRefName= p.getSslTerminationPolicy();

    SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
    SslTerminationPolicy fromSystemPolicy = StringUtils.isEmpty( (CharSequence) sslTerminationpolicyRefName )
                             ? null
                             : securityPolicyManager.getSslTerminationPolicy( sslTerminationpolicyRefName );

    // An empty key pair name is treated as no key pair.
    String keyPairName = fromSystemPolicy == null ? null : fromSystemPolicy.getKeyPair();

    PKIManager pkiManager = PKIManager.getInstance();
    FSTrustedKeyPair fromSystemPolicyKp = StringUtils.isEmpty( (CharSequence) keyPairName )
                                            ? null
                                            : pkiManager.getFSTrustedKeyPair( keyPairName );

    // A restart is needed when exactly one side has a termination policy. When both are null, key
    // pairs are not compared.
    if ( fromListener == null ) {
      if ( fromSystemPolicy != null ) {
        return true;
      }
    } else if ( fromSystemPolicy == null ) {
      return true;
    } else { // both are non-null
      if ( fromListenerKp == null ) {
        if ( fromSystemPolicyKp != null ) {
          return true;
        }
      } else if ( fromSystemPolicyKp == null ) {
        return true;
      } else { // policies are non-null, let's compare them

        // An empty ignore set means every bean property is compared. Key pairs are compared only
        // after the termination policies match.
        Set<String> ignore = Collections.emptySet();
        boolean sslTerms = BeanIntrospector.isEqualBean( fromListener, fromSystemPolicy, ignore );

        if ( !sslTerms ) {
          return true;
        } else {
          boolean kpSettings = BeanIntrospector.isEqualBean( fromListenerKp, fromSystemPolicyKp, ignore );
          return !kpSettings;
        }
      }

    }

    return false;
  }
}
