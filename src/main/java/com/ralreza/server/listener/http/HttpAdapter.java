package com.ralreza.server.listener.http;

import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.ListenerStats;
import com.ralreza.server.listener.SSLSocketListener;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.mortbay.http.HttpHandler;
import org.mortbay.http.HttpListener;
import org.mortbay.http.PathMap;
import org.mortbay.http.SecurityConstraint;
import org.mortbay.http.SocketListener;
import org.mortbay.http.UserRealm;
import org.mortbay.http.Version;
import org.mortbay.http.handler.NotFoundHandler;
import org.mortbay.http.handler.SecurityHandler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.servlet.ServletHttpContext;
import org.mortbay.jetty.servlet.SessionManager;
import org.mortbay.jetty.servlet.WebApplicationContext;
import org.mortbay.jetty.servlet.WebApplicationHandler;
import org.mortbay.util.InetAddrPort;

@SuppressWarnings("deprecation")
public class HttpAdapter implements ListenerStats
{
   private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
   private static final SessionManager SESSION_MANAGER = new DummySessionManager();
   private static final String ROOT_PATH = "/";

   private final String host;
   private final int port;
   private final SslTerminationPolicy sslTerminationPolicy;
   private final FSTrustedKeyPair trustedKeyPair;
   private final Server server;
   private final ServletHttpContext context;
   /** The contexts of the virtual hosts that servlets are mapped for. */
   private final Map<String, ServletHttpContext> hostContexts = new HashMap<String, ServletHttpContext>();

   static
   {
      System.setProperty("org.mortbay.http.Version.paranoid", "true");

      if(!"Unknown".equals(Version.getDetail()))
      {
         throw new IllegalStateException("Could not remove Jetty version information");
      }
   }

   public HttpAdapter(Builder builder) throws UnknownHostException
   {
      host = builder.host;
      port = builder.port;
      sslTerminationPolicy = builder.sslTerminationPolicy == null ? null : builder.sslTerminationPolicy.clone();
      trustedKeyPair = builder.trustedKeyPair == null ? null : builder.trustedKeyPair.clone();
      server = new Server();
      server.setStatsOn(true);
      HttpListener listener = builder.listener;

      if(listener instanceof SocketListener)
      {
         configureSocketListener(builder, (SocketListener) listener);
      }
      else
      {
         listener.setHost(host);
         listener.setPort(port);
      }
      server.addListener(listener);
      context = new ServletHttpContext();
      context.setContextPath(ROOT_PATH);
      context.setClassLoaderJava2Compliant(true);
      boolean sessionsEnabled = builder.sessionsEnabled;

      if((listener instanceof SSLSocketListener) && sessionsEnabled)
      {
         context.addHandler(0, new CertificateHandler());
      }

      if(sessionsEnabled)
         context.getServletHandler().setSessionManager(SESSION_MANAGER);
      server.addContext(context);
   }

   private void configureSocketListener(Builder builder, SocketListener listener) throws UnknownHostException
   {
      InetAddress addr = InetAddress.getByName(host);
      listener.setInetAddrPort(new InetAddrPort(addr, port));
      listener.setDaemon(true);
      listener.setName(builder.name);
      listener.setMinThreads(builder.minThreads);
      listener.setMaxThreads(builder.maxThreads);
      listener.setMaxIdleTimeMs(builder.maxIdleTimeMs);
      UserPreferencesManager manager = UserPreferencesManager.getInstance();

      if(manager.hasUserPreferences())
      {
         listener.setBufferSize(manager.getUserPreferences("UserPreferences").getMaxRequestUriLength());
      }
      listener.setLingerTimeSecs(-1);
      listener.setLowResources(builder.lowResources);
   }

   public void installErrorHandler(HttpListenerPolicy inPolicy)
   {
      context.setAttribute("org.mortbay.http.ErrorHandler", new ErrorHandler(inPolicy));
      addHandler(new NotFoundHandler());
   }

   /**
    * Registers a servlet using one or more virtual host names.
    *
    * @param name             the name of the servlet we are registering
    * @param hosts            one or more virtual host names separated by comma
    * @param initLater        whether or not the specified class is to be constructed,
    *                         initialized, and ready to receive requests at this point
    * @param sessionsEnabled  whether or not this servlet provides authentication,
    *                         session management, secure token generation, etc.
    * @param path             the context path specification
    * @param implClass        the fully qualified class name that will serve these requests
    * @param roleNames        the class path to set on the context, or null
    * @param initParameters   the parameters that control the operation of the specified servlet
    * @throws InstantiationException if the servlet cannot be registered
    */
   public synchronized void addServlet(String name,
                                       String hosts,
                                       boolean initLater,
                                       boolean sessionsEnabled,
                                       String path,
                                       String implClass,
                                       String roleNames,
                                       Map<String, String> initParameters) throws InstantiationException
   {
      registerServlet(name,
                      hosts,
                      initLater,
                      sessionsEnabled,
                      path,
                      implClass,
                      roleNames,
                      initParameters,
                      false,
                      null);
   }

   /**
    * Registers a secure servlet.
    *
    * @param name                  the name of the servlet we are registering
    * @param path                  the context path specification
    * @param implClass             the fully qualified class name that will serve these requests
    * @param roleNames             the class path to set on the context, or null
    * @param initParameters        the parameters that control the operation of the specified
    *                              servlet
    * @param fileServletNoSessions whether the servlet is to be protected by a security handler
    * @param userRealm             the realm used when the servlet is secured
    * @throws InstantiationException if the security handler cannot be started
    */
   public synchronized void addSecuredServlet(String name,
                                              String path,
                                              String implClass,
                                              String roleNames,
                                              Map<String, String> initParameters,
                                              boolean fileServletNoSessions,
                                              UserRealm userRealm) throws InstantiationException
   {
      registerServlet(name,
                      null,
                      false,
                      false,
                      path,
                      implClass,
                      roleNames,
                      initParameters,
                      fileServletNoSessions,
                      userRealm);
   }

   /**
    * Unifies the code for registering servlets.
    *
    * @param name             the name of the servlet we are registering
    * @param hosts            one or more virtual host names separated by comma
    * @param initLater        whether or not the specified class is to be constructed,
    *                         initialized, and ready to receive requests at this point
    * @param sessionsEnabled  whether or not this servlet provides authentication, session
    *                         management, secure token generation, etc.
    * @param path             the context path specification
    * @param implClass        the fully qualified class name that will serve these requests
    * @param roleName         the class path to set on the context, or null
    * @param initParameters   the parameters that control the operation of the specified servlet
    * @param needsSecurity    whether or not we must secure this servlet
    * @param userRealm        the realm used when the servlet is secured
    * @throws InstantiationException if the security handler cannot be started
    */
   public synchronized void registerServlet(String name,
                                            String hosts,
                                            boolean initLater,
                                            boolean sessionsEnabled,
                                            String path,
                                            String implClass,
                                            String roleName,
                                            Map<String, String> initParameters,
                                            boolean needsSecurity,
                                            UserRealm userRealm) throws InstantiationException
   {
      if(roleName != null)
      {
         context.setClassPath(roleName);
      }
      SecurityHandler securityHandler = null;

      if(needsSecurity)
      {
         securityHandler = new SecurityHandler();
         context.addHandler(0, securityHandler);
         context.addSecurityConstraint(path, new SecurityConstraint("AnyRole", "*"));
         context.setRealm(userRealm);
      }
      boolean multiHost = !StringUtils.isEmpty(hosts);
      List<ServletHolder> holders = new ArrayList<ServletHolder>();

      if(multiHost)
      {
         String[] hostNames = hosts.split(",");
         for(String host : hostNames)
         {
            holders.add(addVirtualHost(name, path, implClass, host.trim(), initLater, sessionsEnabled));
         }
      }
      else
      {
         holders.add(mapServlet(context, name, initLater, path, implClass));
      }

      if(initParameters != null)
         for(ServletHolder holder : holders)
            for(String key : initParameters.keySet())
            {
               holder.setInitParameter(key, initParameters.get(key));
            }

      if(isStarted() && (securityHandler != null)) try
      {
         securityHandler.start();
      }
      catch(Exception e)
      {
         LOGGER.warning("HTTPA_SEC_HANDLER_START_FAILED", path, e);

         try
         {
            securityHandler.stop();
         }
         catch(Exception ignored)
         {
         }

         throw new InstantiationException(
                 ResourceBundleWrapper.LOGGING.getString("HTTPA_SEC_HANDLER_START_FAILED", path));
      }
   }

   /**
    * Remove servlet with the given contextSpec from the specified host names.
    *
    * @param hosts           (comma separated) one or more virtual host names from which the servlet
    *                        will be removed
    * @param caseInsensitive whether the path spec is to be lower-cased
    * @param path            to remove
    */
   public synchronized void removeServlet(String hosts, boolean caseInsensitive, String path)
   {
      String contextSpec = caseInsensitive ? path.toLowerCase() : path;

      if(!contextSpec.startsWith("/") && !contextSpec.startsWith("*"))
         contextSpec = "/" + contextSpec;
      ServletHandler servletHandler = context.getServletHandler();
      PathMap servletMap = servletHandler.getServletMap();

      if(StringUtils.isEmpty(hosts))
      {
         ServletHolder holder = (ServletHolder) servletMap.remove(contextSpec);
         if(holder != null)
         {
            holder.stop();
         }
      }
      else
      {
         String[] hostNames = hosts.split(",");
         for(String host : hostNames)
         {
            ServletHolder holder = removeVirtualHost(contextSpec, host.trim());
            if(holder != null && holder.isStarted())
            {
               holder.stop();
            }
         }
      }
   }

   /**
    * Maps a servlet in a context. Unless it is initialised later, it is initialised when the
    * context starts.
    */
   private static ServletHolder mapServlet(ServletHttpContext target, String name, boolean initLater, String path, String implClass)
   {
      ServletHolder holder = target.getServletHandler().addServlet(name, path, implClass);

      if(!initLater)
      {
         holder.setInitOrder(0);
      }
      return holder;
   }

   /**
    * Jetty 5 maps servlets per context, so a servlet for a virtual host is mapped in a context of
    * its own for that host, made on first use.
    */
   private ServletHolder addVirtualHost(String name, String path, String implClass, String virtualHost,
                                        boolean initLater, boolean sessionsEnabled)
   {
      ServletHttpContext hostContext = hostContexts.get(virtualHost);

      if(hostContext == null)
      {
         hostContext = new ServletHttpContext();
         hostContext.setContextPath(ROOT_PATH);
         hostContext.setClassLoaderJava2Compliant(true);
         hostContext.addVirtualHost(virtualHost);

         if(sessionsEnabled)
            hostContext.getServletHandler().setSessionManager(SESSION_MANAGER);
         server.addContext(hostContext);
         hostContexts.put(virtualHost, hostContext);

         if(isStarted()) try
         {
            hostContext.start();
         }
         catch(Exception e)
         {
            LOGGER.warning("HTTPA_HANDLER_START_FAILED", virtualHost, e);
         }
      }
      return mapServlet(hostContext, name, initLater, path, implClass);
   }

   /**
    * @return the holder that served the path for the virtual host, or null
    */
   private ServletHolder removeVirtualHost(String contextSpec, String virtualHost)
   {
      ServletHttpContext hostContext = hostContexts.get(virtualHost);
      return (hostContext == null) ? null : (ServletHolder) hostContext.getServletHandler().getServletMap().remove(contextSpec);
   }

   public synchronized void addHandler(HttpHandler handler)
   {
      context.addHandler(handler);

      if(isStarted()) try
      {
         handler.start();
      }
      catch(Exception e)
      {
         LOGGER.warning("HTTPA_HANDLER_START_FAILED", handler.toString(), e);

         try
         {
            handler.stop();
         }
         catch(Exception ignored)
         {
         }
      }
   }

   /**
    * Add a war file contexted at contextPath (ie "/foo").
    *
    * @param contextPath             the discoverable name (i.e. w/slash)
    * @param warRootPath             the war file
    * @param isAppClassLoaderProtect whether the web application uses the current
    *                                thread's context class loader
    * @throws java.io.IOException if there are problems locating or reading the war file
    */
   public synchronized void addWebApplication(String contextPath, String warRootPath, boolean isAppClassLoaderProtect)
           throws IOException
   {
      WebApplicationContext webContext = server.addWebApplication(contextPath, warRootPath);

      if(isAppClassLoaderProtect)
      {
         ClassLoader appLoader = Thread.currentThread().getContextClassLoader();

         if(appLoader != null)
         {
            // Jasper casts the context class loader to URLClassLoader, which the application class
            // loader is not on Java 9 and later; an empty one delegates every lookup to it.
            webContext.setClassLoader(appLoader instanceof URLClassLoader ? appLoader : new URLClassLoader(new URL[0], appLoader));
         }
      }

      // the war file is not extracted
      webContext.setExtractWAR(false);
      WebApplicationHandler webAppHandler = webContext.getWebApplicationHandler();

      if(webAppHandler != null)
      {
         SecureSessionManager s = SecureSessionManager.getInstance();
         s.setHttpOnly(true);
         webAppHandler.setSessionManager(s);
         SystemManager systemManager = SystemManager.getInstance();
         SystemPolicy policy = systemManager.getSystemPolicy();
         long sessionTimeoutSec = TimeUnit.MINUTES.toSeconds(policy.getSessionTimeout());
         s.setMaxInactiveInterval((int) sessionTimeoutSec);
         webAppHandler.setFilterChainsCached(false);
      }
   }

   public synchronized boolean isStarted()
   {
      return (server != null) && server.isStarted();
   }

   public synchronized boolean isStopped()
   {
      return !isStarted();
   }

   public int getListenPort()
   {
      return port;
   }

   public SslTerminationPolicy getSslTerminationPolicy()
   {
      return sslTerminationPolicy;
   }

   public FSTrustedKeyPair getTrustedKeyPair()
   {
      return trustedKeyPair;
   }

   public synchronized void stopListening() throws ListenerException
   {
      int stopAttempts = 0;
      int tryLimit = 12;
      boolean tryAgain = true;
      boolean squotFile = false;

      if(LOGGER.isFineEnabled())
      {
         LOGGER.finest("Attempting to shut down HttpAdapter on " + describeAddress());
      }

      while(tryAgain)
      {
         try
         {
            String listenerName = "";
            HttpListener[] httpListeners = server.getListeners();

            if(httpListeners.length > 0)
            {
               listenerName = httpListeners[0].toString();
            }
            LOGGER.finest("Attempting to stop server: " + listenerName);
            server.stop(true);
            LOGGER.finest("Successfully stopped server: " + listenerName);
            tryAgain = false;
         }
         catch(InterruptedException e)
         {
            if(stopAttempts < tryLimit)
            {
               LOGGER.info("HTTPA_SHUTDOWN_ERR", e);

               try
               {
                  long sleepyHeadTimeMillis = TimeUnit.SECONDS.toMillis(5L);
                  Thread.sleep(sleepyHeadTimeMillis);
               }
               catch(Exception ignore)
               {
               }
               stopAttempts++;
            }
            else
            {
               LOGGER.warning("HTTPA_SHUTDOWN_FILE", Integer.toString(port));
               squotFile = true;
               break;
            }
         }
      }

      if(squotFile)
      {
         throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("HTTPA_SHUTDOWN_FAILED", describeAddress()));
      }

      LOGGER.finest("Finished shutting down HttpAdapter on " + describeAddress());
   }

   public synchronized void startListening() throws ListenerException
   {
      try
      {
         LOGGER.finest("Attempting to start HttpAdapter on " + describeAddress());
         server.start();
         LOGGER.finest("Successfully started HttpAdapter on port " + describeAddress());
      }
      catch(Exception e)
      {
         try
         {
            server.stop();
         }
         catch(Exception ignored)
         {
         }
         LOGGER.warning("HTTPA_COULD_NOT_START", describeAddress(), e);
         String errorMessage = ResourceBundleWrapper.LOGGING.getString("HTTPA_COULD_NOT_START", describeAddress());
         throw new ListenerException(errorMessage, e);
      }
   }

   public synchronized void destroy()
   {
      LOGGER.finest("About to destroy HttpAdapter on " + describeAddress());
      server.destroy();
      LOGGER.finest("Destroyed HttpAdapter on " + describeAddress());
   }

   private String describeAddress()
   {
      return host + ':' + port;
   }

   @Override
   public void reset()
   {
      server.statsReset();
   }

   @Override
   public void stop()
   {

   }

   @Override
   public String start()
   {
      return "";
   }

   @Override
   public int getPort()
   {
      return server.getConnections();
   }

   @Override
   public int getBacklog()
   {
      return server.getConnectionsOpen();
   }

   @Override
   public int getMaxConnections()
   {
      return server.getConnectionsOpenMax();
   }

   @Override
   public long getStartTimeMillis()
   {
      return server.getConnectionsDurationAve();
   }

   @Override
   public long getLastActivityMillis()
   {
      return server.getConnectionsDurationMax();
   }

   @Override
   public int getThreadCount()
   {
      return server.getConnectionsRequestsAve();
   }

   @Override
   public int getBufferSize()
   {
      return server.getConnectionsRequestsMax();
   }

   @Override
   public int getReadTimeoutMillis()
   {
      return server.getErrors();
   }

   @Override
   public int getSessionCount()
   {
      return server.getRequests();
   }

   @Override
   public int getErrorCount()
   {
      return server.getRequestsActive();
   }

   @Override
   public int getRetryCount()
   {
      return server.getRequestsActiveMax();
   }

   public static class Builder
   {
      private String host;
      private int port;
      private SslTerminationPolicy sslTerminationPolicy;
      private FSTrustedKeyPair trustedKeyPair;
      private String name;
      private int minThreads;
      private int maxThreads;
      private int maxIdleTimeMs;
      private int lowResources;
      private HttpListener listener;
      private boolean sessionsEnabled;

      public Builder setHost(String host)
      {
         this.host = host;
         return this;
      }

      public Builder setPort(int port)
      {
         this.port = port;
         return this;
      }

      public Builder setSslTerminationPolicy(SslTerminationPolicy sslTerminationPolicy)
      {
         this.sslTerminationPolicy = sslTerminationPolicy;
         return this;
      }

      public Builder setTrustedKeyPair(FSTrustedKeyPair trustedKeyPair)
      {
         this.trustedKeyPair = trustedKeyPair;
         return this;
      }

      public Builder setName(String name)
      {
         this.name = name;
         return this;
      }

      public Builder setMinThreads(int minThreads)
      {
         this.minThreads = minThreads;
         return this;
      }

      public Builder setMaxThreads(int maxThreads)
      {
         this.maxThreads = maxThreads;
         return this;
      }

      public Builder setMaxIdleTimeMs(int maxIdleTimeMs)
      {
         this.maxIdleTimeMs = maxIdleTimeMs;
         return this;
      }

      public Builder setLowResources(int lowResources)
      {
         this.lowResources = lowResources;
         return this;
      }

      public Builder setListener(HttpListener listener)
      {
         this.listener = listener;
         return this;
      }

      public Builder setSessionsEnabled(boolean sessionsEnabled)
      {
         this.sessionsEnabled = sessionsEnabled;
         return this;
      }

      public HttpAdapter build() throws UnknownHostException
      {
         return new HttpAdapter(this);
      }
   }
}
