/*
 * Writes a fine-level diagnostic log entry describing a GA hit that has just been sent. logSend
 * collects the hit's name, tracking ID, client ID, path, IP address, user agent, language,
 * encoding and referrer into a map keyed by localized labels. Each value comes from a small
 * private helper that reads the hit or its policy. The class holds no state and cannot be
 * instantiated.
 */
package com.ralreza.server.monitoring.ga;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Logging for sending Google Analytics data.
 */
final class GADiagnosticsLogger
{

   /** System logger instance. */
   private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

   /**
    * Private constructor.
    */
   private GADiagnosticsLogger()
   {
      // do nothing yet
   }

   /**
    * Log the data sent to GA.
    *
    * @param hit the hit
    */
   public static void logSend(final GAHit hit)
   {

      // A LinkedHashMap keeps insertion order, so the log lists the fields in the order they are
      // put below.
      Map<String, String> payload = new LinkedHashMap<>();
      payload.put(ResourceBundleWrapper.LOGGING.getString("GASL_NAME"), getDisplayName(hit));
      payload.put(ResourceBundleWrapper.LOGGING.getString("GASL_TRACKING_ID"), getTrackingId(hit));
      payload.put(ResourceBundleWrapper.LOGGING.getString("GASL_CLIENT_ID"), getClientId(hit));
      payload.put(ResourceBundleWrapper.LOGGING.getString("GASL_PATH"), getPath(hit));

      String ipAddress;
      // Under SENTRY the hit stores an empty IP, so a localized note is logged in place of a blank
      // address.
      if (hit.getPolicy().getIPAddressType() == IPAddressType.SENTRY)
      {
         ipAddress = ResourceBundleWrapper.LOGGING.getString("GASL_IP_ADDRESS_BY_GOOGLE");
      }
      else
      {
         ipAddress = getIpAddress(hit);
      }
      payload.put(ResourceBundleWrapper.LOGGING.getString("GASL_IP_ADDRESS"), ipAddress);
      payload.put(ResourceBundleWrapper.LOGGING.getString("GASL_USER_AGENT_OVERRIDE"), getUserAgent(hit));
      payload.put(ResourceBundleWrapper.LOGGING.getString("GASL_USER_LANGUAGE"), getUserLanguage(hit));
      payload.put(ResourceBundleWrapper.LOGGING.getString("GASL_DOCUMENT_ENCODING"), getDocumentEncoding(hit));
      payload.put(ResourceBundleWrapper.LOGGING.getString("GASL_DOCUMENT_REFERRER"), getDocumentReferrer(hit));
      logger.fine("GAP_SEND_SUCCESS", StringUtils.formatDifferences(payload, payload));
   }

   private static String getDisplayName(final GAHit hit)
   {
      return hit.getPolicy().getDisplayName();
   }

   private static String getTrackingId(final GAHit hit)
   {
      return hit.getPolicy().getTrackingID();
   }

   private static String getClientId(final GAHit hit)
   {
      return hit.getClientId();
   }

   private static String getPath(final GAHit hit)
   {
      if (!hit.getDocumentLocationUrl().isEmpty())
      {
         return hit.getDocumentLocationUrl();
      }
      return hit.getDocumentHostName() + hit.getDocumentPath();
   }

   private static String getIpAddress(final GAHit hit)
   {
      // For CONSTANT the address is read from the policy at logging time, not from the value the
      // hit copied when it was built. CLIENT and the other types use the hit's stored address.
      if (hit.getPolicy().getIPAddressType().equals(IPAddressType.CONSTANT))
      {
         return hit.getPolicy().getConstantIP();
      }
      else
      {
         return hit.getIpAddress();
      }
   }

   private static String getUserAgent(final GAHit hit)
   {
      return hit.getUserAgent();
   }

   private static String getUserLanguage(final GAHit hit)
   {
      return hit.getUserLanguage();
   }

   private static String getDocumentEncoding(final GAHit hit)
   {
      return hit.getDocumentEncoding();
   }

   private static String getDocumentReferrer(final GAHit hit)
   {
      return hit.getDocumentReferrer();
   }

}
