/*
 * Handles REST API requests by running each one through the listener's lifecycle (timestamps,
 * logging, IP check, authentication) and then handing it to a Jersey servlet container under the
 * server's shared read lock. startContainer builds that container lazily from the REST API
 * policy's version path and version string. The same values configure Swagger's global settings
 * when the container initializes. reset destroys the container and clears Swagger's listing cache,
 * so the next startContainer rebuilds everything. startContainer must have succeeded before
 * process runs. Otherwise the null container fails inside serviceRequest and surfaces as a
 * ProcessException.
 */
package com.ralreza.server.restapi;

import com.ralreza.server.RunServer;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.RequestReceiver;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.ErrorHandler;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.restapi.jaxrs.ApiResourceConfig;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.wordnik.swagger.config.ConfigFactory;
import com.wordnik.swagger.config.ScannerFactory;
import com.wordnik.swagger.config.SwaggerConfig;
import com.wordnik.swagger.jaxrs.config.DefaultJaxrsScanner;
import com.wordnik.swagger.jersey.JerseyApiReader;
import com.wordnik.swagger.jersey.listing.ApiListingCache;
import com.wordnik.swagger.reader.ClassReaders;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.servlet.ServletContainer;
import org.mortbay.jetty.servlet.ServletHttpResponse;

/**
 * The REST API engine processes requests sent to the REST API.  The engine rejects requests if the caller does not have the required privileges
 * or the service is unavailable.
 * <p/>
 */
public final class RestApiEngine extends RequestProcessor
   {
   /**
    * isApiRequest accepts any path info starting with this prefix: "/policies/abc" matches, while
    * "/policies" falls through to the exact-path check.
    */
   static final String POLICIES_PATH_PREFIX = "/policies/";

   /**
    * Jetty's getHttpResponse accessor, looked up once and made accessible; if it cannot be found,
    * class initialization fails.
    */
   private static final Method GET_HTTP_RESPONSE_METHOD;

   /**
    * Lazily created instance, guarded by the class monitor through the synchronized getEngine.
    */
   private static RestApiEngine instance;

   private static final TypedLogger LOGGER;

   /**
    * Exact paths of the scanned resource handlers, filled once in the static block and afterwards
    * only read by isApiRequest.
    */
   private static final Set<String> resourcePaths;

   static
      {
      try
         {
         GET_HTTP_RESPONSE_METHOD = ServletHttpResponse.class.getDeclaredMethod("getHttpResponse");
         GET_HTTP_RESPONSE_METHOD.setAccessible(true);
         }
      catch (SecurityException | NoSuchMethodException e)
         {
         // An unchecked exception thrown here surfaces as ExceptionInInitializerError on first use
         // of the class.
         throw new IllegalStateException(e);
         }
      LOGGER = LoggingManager.getInstance().getAuditLogger();
      resourcePaths = new HashSet<>();
      // Only the keys (Resource objects) are used; the second map passed to the scan is discarded.
      Map resourceHandlers = new LinkedHashMap<>();
      ApiResourceConfig.scanResourceHandlers(resourceHandlers, new LinkedHashMap<>());
      for (Resource resource : (Set<Resource>) resourceHandlers.keySet())
         {
         resourcePaths.add(resource.getPath());
         }
      }
   
   /**
    * Monitor for servletContainer, so startContainer and reset never interleave; it is separate
    * from the class monitor used by getEngine.
    */
   private final Object lock = new Object();

   /**
    * Null until startContainer succeeds and again after reset.
    */
   private ServletContainer servletContainer;
   
   // singleton
   private RestApiEngine()
      {
      }

   /**
    * Gets the singleton instance of the {@link RestApiEngine}.
    *
    * @return The global instance.
    */
   public final static synchronized RestApiEngine getEngine()
      {
      if (instance == null)
         {
         instance = new RestApiEngine();
         }
      return instance;
      }

   @Override
   public void process(RequestReceiver listener, ProcessState state)
      {
      try
         {
         // Stamped first so the received time covers the whole lifecycle, including
         // authentication.
         state.setReceivedTime(System.currentTimeMillis());
         // Paired with exitRequest in the finally block, so every entered request is exited, even
         // on abort or unexpected errors.
         enterRequest(listener);
         state.setProcessAs(ProcessState.ProcessAs.REQUEST);
         listener.initProcessState(state);
         listener.log(state);
         throwIfInterrupted();
         // A disallowed IP is closed with stealth and never reaches authentication or the
         // container.
         if (listener.isIpAllowed(state))
            {
            // Authentication is checked with an empty data funnel, so no request body bytes are
            // supplied to the check.
            listener.checkAuthentication(state, new DataFunnel(DataFunnel.EMPTY_BYTES, null));

            serviceRequest(state.getRequest(), state.getResponse());

            }
         else
            {
            listener.closeWithStealth(state);
            }
         }
      catch (AbortException e)
         {
         // Aborts get their own handling; any other Throwable, including a ProcessException from
         // serviceRequest, goes to handleUnexpectedError.
         handleAbort(listener, state, e);
         }
      catch (Throwable t)
         {
         handleUnexpectedError(listener, state, t);
         }
      finally
         {
         // Set in finally so the time is recorded on every path: success, abort, error or stealth
         // close.
         state.setCreatedTime(System.currentTimeMillis());

         // Cleanup failures are swallowed so that exitRequest still runs.
         try
            {
            listener.cleanup(state);
            }
         catch (Throwable t)
            {
            // do nothing
            }

         exitRequest(state, listener);
         }
      }

   /**
    * Rejects callers that have no authenticated user.
    *
    * @param state         State of the request being processed.
    * @param callee        The operation that is being checked.
    * @param requiredDepth The depth necessary to be performing the operation.
    * @param type          The type of the object being checked against.
    * @param name          The name of the object being checked against.
    * 
    * @throws AbortException The caller has no authenticated user.
    */
   @Override
   public final void checkAccessDetailed(ProcessState state, String callee, int requiredDepth, String type, String name)
      throws AbortException
      {
      // disallow anyone unable to authenticate from accessing the API
      if (state.getAccessUser() == null)
         {
         // Only the presence of an access user is checked; callee, requiredDepth, type and name
         // are ignored, so any authenticated user passes.
         throw new AbortException(
            ErrorInfo.unauthorizedMessage(
               ResourceBundleWrapper.LOGGING.getString("REST_API_ENGINE_NO_USER")));
         }
      }

   /**
    * Empty overrides turn off the base class's debug and received-data logging for this engine.
    */
   @Override
   protected void logDebugMessage(String message, String detail)
      {
      }

   @Override
   protected void logReceived(String data, DataFunnel funnel, ProcessState state)
      {
      }

   private final ServletContainer createContainer() throws ServletException
      {
      // Get the API version and path from the REST API version configured in the REST API policy
      RestApiManager restApiManager = RestApiManager.getInstance();
      RestApiPolicy restApiPolicy = restApiManager.getRestApiPolicy(RestApiManager.POLICY_NAME);          
      ApiVersion restApiVersion = restApiPolicy.getRestApiVersion();
      final String basePath = restApiVersion.getPath();
      final String apiVersionString = restApiVersion.getVersionString();
      
      // Initialize the Jersey servlet container
      ResourceConfig resourceConfig = ResourceConfig.forApplication(new ApiResourceConfig(basePath, apiVersionString, false));
      // An anonymous subclass lets Swagger be configured right after Jersey's own init, using the
      // same base path and version as the resources.
      ServletContainer servlet = new ServletContainer (resourceConfig)
      {
         private static final long serialVersionUID = 1L;
         
         @Override
         public void init(ServletConfig servletConfig) throws ServletException
         {
            super.init(servletConfig);
            
            // These Swagger factories are global, so each container init replaces the previous
            // configuration.
            SwaggerConfig config = new SwaggerConfig();
            ConfigFactory.setConfig(config);
            config.setBasePath(basePath);
            config.setApiVersion(restApiVersion.getVersionString());
            ScannerFactory.setScanner(new DefaultJaxrsScanner());
            ClassReaders.setReader(new JerseyApiReader());
         }
      };
      
      ApiServiceContext serviceContext = new ApiServiceContext(restApiVersion);
      // The container is initialized directly here rather than by a servlet host, and this call
      // runs the Swagger setup above.
      servlet.init(new ForumJerseyJaxrsConfig(restApiVersion, basePath, serviceContext));

      return servlet;
      }

   private final void serviceRequest(HttpServletRequest req, HttpServletResponse resp) throws ProcessException
      {
      // The servlet is only invoked while the shared server read lock is held
      Lock shareLock = RunServer.rwLock.readLock();

      try
         {
         // Waits up to 10 seconds for the shared read lock. On timeout, the server-busy
         // ProcessException is thrown, caught below, logged by handleFailure and rethrown
         // unchanged.
         if (shareLock.tryLock(10, TimeUnit.SECONDS))
            {
            try
               {
               // The flag is cleared for the duration of the container call and set back to TRUE
               // in finally, even if service throws.
               ErrorHandler.HANDLE.set(Boolean.FALSE);

               servletContainer.service(req, resp);
               }
            finally
               {
               ErrorHandler.HANDLE.set(Boolean.TRUE);
               // Unlocks only on the branch where tryLock succeeded, and after the flag has been
               // restored.
               shareLock.unlock();
               }
            }
         else
            {
            String errorMsg = ResourceBundleWrapper.LOGGING.getString("REST_API_MGR_SERVER_BUSY"); 
            throw new ProcessException(errorMsg);
            }

         }
      catch (IllegalMonitorStateException e)
         {
         // do nothing
         }
      catch (Exception e)
         {
         // Any other exception, including an InterruptedException from tryLock, is logged and
         // converted by handleFailure.
         handleFailure(e);
         }
      }

   /**
    * Always throws after logging: a ProcessException is rethrown as is, and anything else is
    * wrapped with the localized failure message as its cause.
    */
   private void handleFailure(Exception e) throws ProcessException
      {
      LOGGER.warning("REST_API_MGR_FAILED_TO_PROCESSING_INCOMING_REQUEST", e);
      if (e instanceof ProcessException)
         {
         throw (ProcessException) e;
         }
      else
         {
         String errorMsg = ResourceBundleWrapper.LOGGING.getString("REST_API_MGR_FAILED_TO_PROCESSING_INCOMING_REQUEST"); 
         throw new ProcessException(errorMsg, e);
         }
      }

   /**
    * Returns false for a null request or empty path info, and true for the policies prefix;
    * otherwise the result depends on an exact match in resourcePaths.
    */
   private boolean isApiRequest(HttpServletRequest httpRequest)
      {
      if (httpRequest == null)
         {
         return false;
         }

      String pathInfo = httpRequest.getPathInfo();
      if (StringUtils.isEmpty(pathInfo))
         {
         return false;
         }

      // allow REST API policy requests
      if (pathInfo.startsWith(POLICIES_PATH_PREFIX))
         {
         return true;
         }

      // An exact string comparison; no prefix matching is done here.
      return resourcePaths.contains(pathInfo);
      }

   /**
    * Idempotent. The container is built only when none exists, so repeated starts reuse it; on
    * failure the field stays null and a ProcessException is thrown.
    */
   public void startContainer() throws ProcessException
      {
      synchronized (lock)
         {
         if (servletContainer == null)
            {
            try
               {
               servletContainer = createContainer();
               }
            catch (Exception e)
               {
               handleFailure(e);
               }
            }
         }
      }

   /**
    * Destroys and drops the container, then invalidates Swagger's listing cache so the API models
    * are regenerated on the next startContainer.
    */
   public void reset()
      {
      synchronized (lock)
         {
         if (servletContainer != null)
            {
            servletContainer.destroy();
            }
         servletContainer = null;
         
         // clear models so they get regenerated
         ApiListingCache.invalidateCache();
         }
      }
   }
