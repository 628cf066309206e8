package com.ralreza.server.monitoring.ga;

import com.ralreza.server.ThreadFactoryBuilder;
import com.ralreza.server.ThreadPoolBuilder;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Class responsible for sending Google Analytics to Google servers.
 */
public final class GoogleAnalyticsSender
{
   /** System logger instance. */
   private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

   /** Name of the Policy. */
   private static final String HTTP_POLICY_NAME = "GA-HttpRemotePolicy";
   /** Host name to target to GA hits. */
   private static final String GA_URL = "https://www.google-analytics.com";

   // executor variables
   /**
    * The number of core threads in the pool.
    */
   private static final int CORE_POOL_SIZE = 4;
   /**
    * The maximum number of threads in the pool.
    */
   private static final int MAX_POOL_SIZE = 8;
   /**
    * Seconds an idle thread above the core pool size is kept alive before it is terminated.
    */
   private static final long KEEP_ALIVE_SECONDS = 30L;

   /** Custom thread factory. */
   private static final ThreadFactory THREAD_FACTORY = new ThreadFactoryBuilder().setNamePrefix("GA").setDaemon(true).setPriority(Thread.NORM_PRIORITY).build();

   /** ThreadPoolExecutor. */
   private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolBuilder()
      .setCorePoolSize(CORE_POOL_SIZE)
      .setMaximumPoolSize(MAX_POOL_SIZE)
      .setKeepAliveTime(KEEP_ALIVE_SECONDS)
      .setTimeUnit(TimeUnit.SECONDS)
      .setThreadFactory(THREAD_FACTORY)
      .build();

   /**
    * Runnable subclass used to perform a Google Analytics process asynchronously.
    */
   private static final class SendTask implements Runnable
   {

      /** hit information. */
      private final GAHit hit;

      /**
       * Constructor.
       *
       * @param hit
       *           the hit data
       */
      public SendTask(final GAHit hit)
      {
         this.hit = hit;
      }

      @Override
      public void run()
      {
         // Tags this pool thread with the hit's tracking ID before the send.
         DocIdentificationManager.setContext(hit.getTrackingId());
         try
         {
            GoogleAnalyticsSender.sendNow(hit);
         }
         catch (AbortException | MalformedURLException | ConstraintException | LowMemoryException e)
         {
            // An asynchronous send has no caller to report to, so failures are only logged.
            logger.warning("GAP_SEND_FAILED", e);
         }
      }
   }

   /**
    * Private constructor.
    */
   private GoogleAnalyticsSender()
   {
      // do nothing yet
   }

   /**
    * Send a hit to Google Analytics server asynchronously.
    *
    * @param hit
    *           the hit
    */
   public static void sendAsync(final GAHit hit)
   {
      // Returns at once. The hit is sent on a daemon "GA" pool thread, which does not keep the JVM
      // alive.
      submitSend(hit);
   }

   /**
    * Send a hit to Google Analytics server.
    *
    * @param hit
    *           the hit
    * @return the response code
    */
   public static int sendHit(final GAHit hit)
   {
      return sendHit(hit, null);
   }

   /**
    * Send a hit to Google Analytics server.
    *
    * @param hit
    *           the hit
    * @param funnel
    *           pseudo request encapsulating GA information
    * @return the response code
    */
   protected static int sendHit(final GAHit hit, final DataFunnel funnel)
   {
      // Stays 0 when sending fails, so 0 marks a logged failure.
      int rc = 0;
      try
      {
         rc = doSend(hit, funnel);
      }
      catch (AbortException | MalformedURLException | ConstraintException | LowMemoryException e)
      {
         logger.warning("GAP_SEND_FAILED", e);
      }

      return rc;
   }

   /**
    * Check if the tracking id has the correct format (UA-XXXX-Y).
    *
    * @param value
    *           the value to be be checked
    * @return true if tracking id is the correct format or false if not
    */
   public static boolean isTrackingId(final String value)
   {
      boolean match = false;

      // Matches the whole string: "UA-12345-1" passes, while "UA-12345" and "ua-12345-1" do not.
      if (matches("UA-[0-9]+-[0-9]+", value))
      {
         match = true;
      }

      return match;
   }

   /**
    * Check if the client id has correct format.
    *
    * @param value
    *           the value to be checked
    * @return true if it is correct format or false if not
    */
   public static boolean isClientId(final String value)
   {
      boolean match = false;

      // Accepts only the lowercase hex UUID layout 8-4-4-4-12; an uppercase UUID fails.
      if (matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", value))
      {
         match = true;
      }

      return match;
   }

   /**
    * Check if the whole input matches the regular expression.
    *
    * @param regex
    *           the regular expression
    * @param input
    *           the input to check
    * @return true if the input matches
    */
   private static boolean matches(final String regex, final CharSequence input)
   {
      // The pattern is compiled on each call.
      return Pattern.compile(regex).matcher(input).matches();
   }

   /**
    * Submit a runnable to send the hit asynchronously.
    *
    * @param hit the hit
    */
   private static void submitSend(final GAHit hit)
   {
      final SendTask task = new SendTask(hit);
      EXECUTOR.execute(task);
   }

   /**
    * Send a hit to Google Analytics.
    *
    * @param hit the hit
    *
    * @throws AbortException
    *            if the hit cannot be sent
    * @throws MalformedURLException
    *            if the hit cannot be sent
    * @throws ConstraintException
    *            if the hit cannot be sent
    * @throws LowMemoryException
    *            if the hit cannot be sent
    */
   private static void sendNow(final GAHit hit) throws AbortException, MalformedURLException, ConstraintException, LowMemoryException
   {
      doSend(hit, null);
   }

   private static int doSend(final GAHit hit, final DataFunnel funnel) throws AbortException, ConstraintException, LowMemoryException, MalformedURLException
   {
      // The builder type follows the hit's feature: WSDL, or the XML builder for XML, STS and
      // OAUTH.
      GAPayloadBuilder payloadBuilder = hit.createPayloadBuilder();
      payloadBuilder.build();
      String payload = payloadBuilder.getPayload();

      // Create a DataFunnel
      DataFunnel df = new DataFunnel(new byte[0], null);
      // A funnel passed in by the caller is reused and its bytes are replaced by the payload.
      // Otherwise the fresh empty funnel carries the payload.
      if (funnel != null)
      {
         df = funnel;
      }
      df.setBytes(payload.getBytes(StandardCharsets.UTF_8));

      // The remote target is the GA host; the endpoint path is supplied below as the settings
      // name.
      HttpRemotePolicy policy = HttpUtil.createRemotePolicy(null, HTTP_POLICY_NAME, new URL(GA_URL));

      String endpoint = hit.getEndpoint();

      // Logging is off for this request. Its name is the hit's endpoint, "/collect" or
      // "/debug/collect".
      ProcessState state = RequestProcessor.getInstance().processRequest(new ListenerSettings.Builder()
         .setRemotePolicy(policy)
         .setName(endpoint)
         .setFunnel(df)
         .setParameters(new MultiMap())
         .setLogConfig(PolicyLogConfig.OFF_LOGGING)
         .build());

      // isFineEnabled is checked first, so the diagnostics map is built only when fine logging is
      // on and the policy flag is also set.
      if (logger.isFineEnabled() && hit.getPolicy().getDiagnosticsEnabled())
      {
         GADiagnosticsLogger.logSend(hit);
      }

      // Returns the analytics host's response code, kept in the state's content length field, which
      // sendHit passes back as its result.
      return state.getContentLength();
   }
}
