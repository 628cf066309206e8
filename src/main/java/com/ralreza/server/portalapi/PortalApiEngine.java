/*
 * Serves portal API HTTP requests through a Jersey servlet container that start builds and stop
 * tears down. A single engine, obtained through getEngine, takes each request in process: it
 * stamps timing, registers the request with the listener, rejects disallowed IP addresses, and
 * checks authentication unless the path is public. It then hands the request to the container
 * under the server-wide read lock. start and stop guard the container field with a private lock,
 * so the container exists only between a start and the next stop. Two static path sets, filled
 * once at class load, decide which paths count as documented and which skip login.
 */
package com.ralreza.server.portalapi;

import com.ralreza.server.RunServer;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.RequestReceiver;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.ErrorHandler;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.portalapi.jaxrs.PortalApiApplication;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.restapi.ApiServiceContext;
import com.ralreza.server.restapi.ApiVersion;
import com.ralreza.server.restapi.ForumJerseyJaxrsConfig;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.wordnik.swagger.config.ConfigFactory;
import com.wordnik.swagger.config.ScannerFactory;
import com.wordnik.swagger.config.SwaggerConfig;
import com.wordnik.swagger.jaxrs.config.DefaultJaxrsScanner;
import com.wordnik.swagger.jersey.JerseyApiReader;
import com.wordnik.swagger.jersey.listing.ApiListingCache;
import com.wordnik.swagger.reader.ClassReaders;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.servlet.ServletContainer;

public final class PortalApiEngine extends RequestProcessor {
   private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();
   /**
    * Paths of the resources in the application's resource model, filled by the static block and
    * matched exactly against request path info in isDocumentedPath.
    */
   private static final Set<String> resourcePaths = new HashSet<String>();
   /**
    * Paths exempt from authentication, matched exactly, so "/users/register/" with a trailing
    * slash still requires login.
    */
   private static final Set<String> publicPaths = new HashSet<String>();
   private static PortalApiEngine instance = null;
   /**
    * Guards servletContainer in start and stop so that concurrent calls create or destroy it at
    * most once.
    */
   private final Object lock = new Object();
   private ServletContainer servletContainer;

   private PortalApiEngine() {
   }

   /**
    * Synchronized so that concurrent first calls still create only one engine.
    */
   public static synchronized PortalApiEngine getEngine() {
      if (instance == null) {
         instance = new PortalApiEngine();
      }
      return instance;
   }

   @Override
   public void process(RequestReceiver listener, ProcessState state) {
      HttpServletRequest request = state.getRequest();
      HttpServletResponse response = state.getResponse();
      // An empty funnel passed to checkAuthentication, since no request body has been read at this
      // point.
      DataFunnel funnel = new DataFunnel(DataFunnel.EMPTY_BYTES, null);

      try {
         state.setReceivedTime(System.currentTimeMillis());

         // Paired with exitRequest in the finally block, which runs on every path, including the
         // stealth-close return and any error.
         enterRequest(listener);

         state.setProcessAs(ProcessState.ProcessAs.REQUEST);

         listener.initProcessState(state);

         listener.log(state);

         throwIfInterrupted();

         // The IP check comes before authentication, so a rejected address never gets an
         // authentication challenge.
         if (!listener.isIpAllowed(state)) {
            listener.closeWithStealth(state);

            return;
         }

         // For example, path info "/users/register" skips this check, while null or empty path
         // info always triggers it.
         if (isAuthenticationRequired(request)) {
            listener.checkAuthentication(state, funnel);
         }

         // Service request
         serviceRequest(request, response);
      } catch (AbortException ae) {
         handleAbort(listener, state, ae);
      } catch (Throwable t) {
         // Catching Throwable also routes Errors to the listener instead of letting them escape
         // the processor.
         handleUnexpectedError(listener, state, t);
      } finally {
         state.setCreatedTime(System.currentTimeMillis());

         // Failures in cleanup are swallowed so that exitRequest still runs.
         try {
            listener.cleanup(state);
         } catch (Throwable t) {
         }

         exitRequest(state, listener);
      }
   }

   @Override
   public void checkAccessDetailed(ProcessState state, String description, int oid, String type, String category) throws AbortException {
      if (state.getAccessUser() == null) {
         String errorMessage = ResourceBundleWrapper.LOGGING.getString("PORTAL_API_ENG_NO_USER");

         throw new AbortException(ErrorInfo.unauthorizedMessage(errorMessage));
      }
   }

   /**
    * Takes the version from the policy named POLICY_TYPE_NAME. Its path becomes both the Jersey
    * base path and the Swagger base path.
    */
   private ServletContainer createServletContainer() throws ServletException {
      ApiVersion current = PortalApiManager.getInstance().getPortalApiPolicy(PortalApiManager.POLICY_TYPE_NAME).getPortalApiVersion();
      String basePath = current.getPath();
      String versionString = current.getVersionString();

      ResourceConfig resourceConfig = ResourceConfig.forApplication(new PortalApiApplication(versionString, basePath, false));

      // Subclassed so that Swagger is configured right after Jersey's own init. The config,
      // scanner and reader setters are static, so each init replaces the process-wide Swagger
      // settings.
      ServletContainer container = new ServletContainer(resourceConfig) {
         private static final long serialVersionUID = 1L;

         @Override
         public void init(ServletConfig config) throws ServletException {
            super.init(config);
            final SwaggerConfig swaggerConfig = new SwaggerConfig();

            ConfigFactory.setConfig(swaggerConfig);
            swaggerConfig.setBasePath(basePath);
            swaggerConfig.setApiVersion(current.getVersionString());
            ScannerFactory.setScanner(new DefaultJaxrsScanner());
            ClassReaders.setReader(new JerseyApiReader());
         }
      };
      ApiServiceContext scanner = new ApiServiceContext(current);
      // This call runs the overridden init above.
      container.init(new ForumJerseyJaxrsConfig(current, basePath, scanner));

      return container;
   }

   private void serviceRequest(HttpServletRequest httpRequest,
         HttpServletResponse httpResponse) throws ProcessException {
      // Requests take the shared read side, so many can run at once, while a holder of the write
      // side keeps them all out.
      Lock readLock = RunServer.rwLock.readLock();

      readLock.lock();
      try {
         // The flag is off only while Jersey services the request. The inner finally restores it
         // even if service throws.
         ErrorHandler.HANDLE.set(Boolean.FALSE);
         try {
            servletContainer.service(httpRequest, httpResponse);
         } finally {
            ErrorHandler.HANDLE.set(Boolean.TRUE);
         }
      } catch (Exception e) {
         // Any exception is logged and rethrown as a ProcessException, including the one raised
         // when start has not yet created the container.
         handleException(e);
      } finally {
         readLock.unlock();
      }
   }

   /**
    * Always throws, so no caller continues past this call.
    */
   private void handleException(Exception e) throws ProcessException {
      String errorMessage = ResourceBundleWrapper.LOGGING.getString("PORTAL_API_ENG_FAILED_TO_PROCESS_INCOMING_REQUEST");
      logger.warning("PORTAL_API_ENG_FAILED_TO_PROCESS_INCOMING_REQUEST", e);
      throw new ProcessException(errorMessage, e);
   }

   /**
    * True only for a non-null request whose non-empty path info is exactly one of the resource
    * paths.
    */
   private static boolean isDocumentedPath(HttpServletRequest request) {
      boolean documented = false;

      if (request != null) {
         String path = request.getPathInfo();

         documented = !StringUtils.isEmpty(path) && resourcePaths.contains(path);
      }

      return documented;
   }

   public static boolean isAuthenticationRequired(HttpServletRequest request) {
      // Login is required by default, including for a null request or empty path info.
      boolean loginRequired = true;

      if (request != null) {
         String path = request.getPathInfo();

         loginRequired = StringUtils.isEmpty(path) || !publicPaths.contains(path);
      }

      return loginRequired;
   }

   /**
    * Does nothing if a container already exists. If creation fails, the field stays null, so a
    * later start tries again.
    */
   public void start() throws ProcessException {
      synchronized (lock) {
         if (servletContainer == null) {
            try {
               servletContainer = createServletContainer();
            } catch (Exception e) {
               handleException(e);
            }
         }
      }
   }

   /**
    * Safe to call when not started. Invalidating the Swagger listing cache makes the next start
    * rebuild its listings under the new configuration.
    */
   public void stop() {
      synchronized (lock) {
         if (servletContainer != null) {
            servletContainer.destroy();
         }
         servletContainer = null;
         ApiListingCache.invalidateCache();
      }
   }

   static {
      // Runs once at class load and collects the path of each resource in the application's model.
      for (Resource r :  PortalApiApplication.getResourceModel().getFirst().keySet()) {
         resourcePaths.add(r.getPath());
      }

      publicPaths.add("/users/register");
   }
}
