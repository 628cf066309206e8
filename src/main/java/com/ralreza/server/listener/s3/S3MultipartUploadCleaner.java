/*
 * Runs as a timer task that aborts AWS S3 multipart uploads in one bucket when they were started
 * more than a day ago. Each run looks up the named policy through CommunicationManager. If the
 * policy is missing or disabled, the task asks S3MultipartListener to cancel this cleanup instead.
 * Otherwise it lists the bucket's in-progress uploads with a GET ?uploads request sent through
 * RequestProcessor, parses the XML reply with the AWS SDK's response parser, and sends one DELETE
 * ?uploadId request per stale upload. Each request gets its own ProcessState and empty DataFunnel,
 * and the funnel's content is cleared afterwards.
 */
package com.ralreza.server.listener.s3;

import com.amazonaws.services.s3.model.MultipartUpload;
import com.amazonaws.services.s3.model.transform.XmlResponsesSaxParser;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class S3MultipartUploadCleaner
   extends TimerTask
{
   /**
    * Uploads initiated longer ago than this (86,400,000 ms) count as stale.
    */
   private static final long MAX_UPLOAD_AGE = TimeUnit.DAYS.toMillis(1);

   /**
    * The policy name and bucket name also identify this task when it asks S3MultipartListener to
    * cancel cleanup.
    */
   private final String policyName;
   private final String bucketName;

   public S3MultipartUploadCleaner(String policyName, String bucketName)
   {
      this.policyName = policyName;
      this.bucketName = bucketName;
   }

   @Override
   public final void run()
   {
      CommunicationManager manager = CommunicationManager.getInstance();
      S3RemotePolicy remotePolicy = null;
      try
      {
         remotePolicy = manager.requirePolicyOfType(policyName, S3RemotePolicy.class);
      }
      catch (PolicyNotFoundException e)
      {
         ; // remotePolicy == null to be used as an indicator of failure
      }
      // A policy that exists but is disabled is handled like a missing one, so the schedule stops
      // rather than sending requests with that policy.
      if (remotePolicy == null || !remotePolicy.isEnabled())
      {
         S3MultipartListener.cancelCleanup(policyName, bucketName);
      }
      else
      {
         abortStaleUploads(remotePolicy, bucketName);
      }
   }

   /**
    * Does nothing for any vendor other than AMAZON. Any exception from listing or aborting is
    * swallowed and ends the pass, so uploads after the one that failed wait for the next run.
    */
   public static void abortStaleUploads(S3RemotePolicy remotePolicy, String bucketName)
   {
      S3Vendor vendor = S3Vendor.getVendor(remotePolicy);
      if (S3Vendor.AMAZON.equals(vendor))
      {
         // multipart uploads cleanup via ListMultipartUploads only applies to AWS S3
         try
         {
            List<MultipartUpload> uploads = listMultipartUploads(remotePolicy, bucketName);
            // Example: with the clock at 100,000,000 ms the cutoff is 13,600,000 ms, so an upload
            // initiated at 10,000,000 ms is aborted and one initiated at 20,000,000 ms is kept.
            long staleMillis = System.currentTimeMillis() - MAX_UPLOAD_AGE;
            for (MultipartUpload upload : uploads)
            {
               if (upload.getInitiated().getTime() < staleMillis)
               {
                  abortUpload(remotePolicy, bucketName, upload);
               }
            }
         }
         catch (Exception e)
         {
            // NOOP
         }
      }
   }

   /**
    * Sends GET /<bucket>?uploads (bucket logs gives /logs?uploads) and returns the uploads from
    * the parsed ListMultipartUploads reply. The bare query string is also set as the action on the
    * response state.
    */
   private static List<MultipartUpload> listMultipartUploads(S3RemotePolicy remotePolicy, String bucketName)
      throws
         AbortException,
         ConstraintException,
         LowMemoryException,
         DataFunnelExportException,
         IOException
   {
      ProcessState responseState = new ProcessState();
      DataFunnel funnel = new DataFunnel(new byte[0], null); // Use an empty initial buffer
      String query = S3Operation.UPLOADS_PARAM;
      String name = "/" + bucketName + "?" + query;
      responseState.setHttpMethod("GET");
      responseState.setReady(true);
      responseState.setAction(query);
      RequestProcessor.getInstance().processRequest(new ListenerSettings.Builder()
                                       .setRemotePolicy(remotePolicy)
                                       .setName(name)
                                       .setFunnel(funnel)
                                       .setResponseState(responseState)
                                       .build());
      // A failed exchange becomes an AbortException before any parsing is tried.
      if (hasFailed(responseState))
      {
         throwS3Error("S3RP_LIST_MULTIPART_UPLOADS_ERROR");
      }
      XmlResponsesSaxParser.ListMultipartUploadsHandler handler;
      try
      {
         try (InputStream stream = funnel.getStream())
         {
            handler = getXmlParser().parseListMultipartUploadsResponse(stream);
         }
      }
      finally
      {
         // Clearing in finally drops the buffered reply whether parsing succeeded or threw.
         funnel.clearContent();
      }
      return handler.getListMultipartUploadsResult().getMultipartUploads();
   }

   /**
    * Sends DELETE /<bucket>/<key>?uploadId=<id>, so bucket b, key a/x and upload id 123 give
    * /b/a/x?uploadId=123. Throws AbortException when the exchange is judged failed.
    */
   static void abortUpload(S3RemotePolicy remotePolicy, String bucketName, MultipartUpload upload)
      throws
         AbortException,
         ConstraintException,
         LowMemoryException
   {
      ProcessState responseState = new ProcessState();
      DataFunnel funnel = new DataFunnel(new byte[0], null); // Use an empty initial buffer
      String query = S3Operation.UPLOAD_ID_PARAM + "=" + upload.getUploadId();
      try
      {
         responseState.setHttpMethod("DELETE");
         responseState.setReady(true);
         responseState.setAction(query);
         RequestProcessor.getInstance().processRequest(new ListenerSettings.Builder()
                                          .setRemotePolicy(remotePolicy)
                                          .setName("/" + bucketName + "/" + upload.getKey() + "?" + query)
                                          .setFunnel(funnel)
                                          .setResponseState(responseState)
                                          .build());
         if (hasFailed(responseState))
         {
            throwS3Error("S3RP_ABORT_MULTIPART_UPLOAD_ERROR");
         }
      }
      finally
      {
         funnel.clearContent();
      }
   }

   /**
    * Reports failure when the state is in its error phase or when getContentLength() returns 300
    * or more; either condition alone is enough.
    */
   private static boolean hasFailed(ProcessState responseState)
   {
      return responseState.isErrorPhase() || responseState.getContentLength() >= 300;
   }

   /**
    * Always throws, with a message read from the logging resource bundle under the given key, so a
    * caller's code after this call runs only on success.
    */
   private static void throwS3Error(String key)
      throws
         AbortException
   {
      throw new AbortException(ErrorInfo.clientFault(ResourceBundleWrapper.LOGGING.getString(key)));
   }

   private static XmlResponsesSaxParser getXmlParser()
   {
      return S3MultipartListener.newXmlParser();
   }
}
