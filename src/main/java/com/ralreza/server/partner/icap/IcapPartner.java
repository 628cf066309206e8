/*
 * Scans documents for viruses by sending them to an ICAP server as RESPMOD requests over channels
 * taken from a ChannelPool. The server's OPTIONS answer is fetched on the first scan and cached.
 * It decides the preview size, whether a 204 reply may be asked for, and whether a channel may
 * return to the pool. A result of 204, or of 200 without infection headers, means clean. A named
 * infection becomes a VirusFoundException, and any other status or transport failure a
 * ProcessException. start drops the cached policy and options and swaps in a fresh pool, so a
 * changed policy applies from the next scan.
 */
package com.ralreza.server.partner.icap;

import ch.mimo.netty.handler.codec.icap.DefaultIcapChunk;
import ch.mimo.netty.handler.codec.icap.DefaultIcapChunkTrailer;
import ch.mimo.netty.handler.codec.icap.DefaultIcapRequest;
import ch.mimo.netty.handler.codec.icap.IcapChunk;
import ch.mimo.netty.handler.codec.icap.IcapMessageElementEnum;
import ch.mimo.netty.handler.codec.icap.IcapMethod;
import ch.mimo.netty.handler.codec.icap.IcapRequest;
import ch.mimo.netty.handler.codec.icap.IcapResponse;
import ch.mimo.netty.handler.codec.icap.IcapResponseStatus;
import ch.mimo.netty.handler.codec.icap.IcapVersion;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.partner.AbstractVirusScanner;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.partner.VirusFoundException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.VirusScan;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class IcapPartner extends AbstractVirusScanner<IcapPolicy> {
   private static final String INFECTION_HEADER = "X-Infection-Found";
   private static final String VIRUS_ID_HEADER = "X-Virus-ID";
   private static final String VIOLATIONS_HEADER = "X-Violations-Found";
   private static final String USER_AGENT = "JAVA-ICAP-Client";
   /**
    * Upper bound on the preview and the size of the read buffer for every chunk.
    */
   private static final int PREVIEW_SIZE = (int)BinaryDataUnit.KILOBYTES.toBytes(4L);
   private static final String KEY_NAME = "ICAP_AV";
   /**
    * Filled lazily by getPolicy and cleared by start; while no policy is stored it stays null and
    * the flag getters return false.
    */
   private IcapPolicy cachedPolicy;
   /**
    * Server capabilities from OPTIONS, fetched once by resolveOptions and kept until start clears
    * them.
    */
   private IcapOptions options;
   private ChannelPool channelPool;

   public IcapPartner() {
      this.channelPool = new ChannelPool();
   }

   @Override
   public String getName() {
      return ResourceBundleWrapper.LOGGING.getString("ICAP_MODULE");
   }

   @Override
   public void stop() {
      this.channelPool.shutdown();
   }

   @ManagedOperation
   public static String getKeyName() {
      return "ICAP_AV";
   }

   private IcapPolicy getPolicy() {
      // A missing policy is not cached, so each call looks again until one is stored.
      if (this.cachedPolicy == null) {
         PartnerManager manager = PartnerManager.getInstance();
         this.cachedPolicy = (IcapPolicy)manager.getPartnerPolicy("ICAP_AV");
      }

      return this.cachedPolicy;
   }

   @Override
   public void start() throws ManagerException {
      this.cachedPolicy = null;
      this.options = null;
      this.loadPolicy();
      // The new pool is installed before the old one is shut down. Scans in progress hold their
      // own reference to the old pool, and channels they release there are closed because it is
      // already shut.
      ChannelPool oldPool = this.channelPool;
      this.channelPool = new ChannelPool();
      oldPool.shutdown();
   }

   @Override
   public boolean isEnabled() {
      IcapPolicy policy = this.getPolicy();
      return policy != null && policy.isEnabled();
   }

   @Override
   public boolean isScanDocument() {
      IcapPolicy policy = this.getPolicy();
      return policy != null && policy.isBase64ScanningEnabled();
   }

   @Override
   public boolean isAddScannedHeader() {
      IcapPolicy policy = this.getPolicy();
      return policy != null && policy.isAddScannedHeader();
   }

   @Override
   public final VirusScan.Action getAction() {
      IcapPolicy policy = this.getPolicy();
      // BLOCK is the action when no policy is stored.
      VirusScan.Action action = VirusScan.Action.BLOCK;
      if (policy != null) {
         action = policy.getAction();
      }

      return action;
   }

   @Override
   public final String getReplaceContent() {
      return this.getPolicy().getReplaceContent();
   }

   @Override
   public boolean isSkipEncryptedArchives() {
      return false;
   }

   @Override
   public boolean isExpandArchives() {
      return false;
   }

   @Override
   public void scanFile(long fileSizeEstimate, File file, ProcessState state) throws ProcessException, VirusFoundException {
      // A file that does not exist is skipped without a scan. One that disappears before it is
      // opened throws FileNotFoundException, which is rethrown as ProcessException.
      if (file.exists()) {
         try {
            FileInputStream fis = new FileInputStream(file);
            try {
               this.scanStream(fileSizeEstimate, fis, state);
            } finally {
               try {
                  // The stream is closed whether the scan passes, finds a virus or fails; an error
                  // on close is ignored.
                  fis.close();
               } catch (IOException e) {
               }
            }
         } catch (FileNotFoundException e) {
            throw new ProcessException(e.getMessage(), e);
         }
      }
   }

   @Override
   public void scanStream(long fileSizeEstimate, InputStream is, ProcessState state) throws ProcessException, VirusFoundException {
      IcapPolicy policy = this.getPolicy();
      // Options are fetched on first use with the cached policy that getPolicy has just loaded.
      IcapOptions cachedOptions = this.resolveOptions();
      this.sendScan(cachedOptions, policy, fileSizeEstimate, is, state);
   }

   /**
    * With preview, up to chunkSize bytes go first, then the server decides. When the stream
    * ended within the preview, the result is read directly. Otherwise the rest is streamed only
    * after 100 Continue. Without preview, the request is sent and all data follows as chunks.
    */
   void sendScan(IcapOptions cachedOptions, IcapPolicy policy, long fileSizeEstimate, InputStream is, ProcessState state) throws ProcessException, VirusFoundException {
      // Kept locally so the channel goes back to the pool it came from even if start swaps the
      // pool meanwhile.
      ChannelPool localPool = this.channelPool;
      Channel channel = localPool.acquire(policy);
      String violation = null;
      boolean completed = false;

      try {
         IcapRequest request = this.buildRequest(IcapMethod.RESPMOD, policy);
         if (cachedOptions.allowsNoContent()) {
            // Asks the server to answer 204 for an unchanged document only when its options say it
            // supports that.
            request.addHeader("Allow", "204");
         }

         int chunkSize = cachedOptions.getPreviewSize();
         boolean enablePreview = cachedOptions.isPreviewEnabled();
         String path = state.getRequestUri();
         DefaultHttpRequest httpRequest = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, path);
         // The pipeline's last handler collects the replies to what is written on this channel.
         IcapResponseHandler handler = (IcapResponseHandler)channel.getPipeline().getLast();
         request.setHttpRequest(httpRequest);
         byte[] buffer = new byte[PREVIEW_SIZE];
         int size = 0;
         boolean finished = false;
         int max;
         if (enablePreview) {
            // A server preview larger than the buffer is cut down to PREVIEW_SIZE; a smaller one
            // is kept.
            if (chunkSize > PREVIEW_SIZE) {
               chunkSize = PREVIEW_SIZE;
            }

            max = chunkSize;
            // Reads up to chunkSize whatever the estimate says, since the estimate may be low.
            int n = 0;

            try {
               // read may return fewer bytes than asked, so partial reads are summed until max
               // bytes are in or the stream ends. For max 1024 and a 500-byte stream, size ends at
               // 500 and n at -1. For exactly 1024 bytes the loop stops at size 1024 with n still
               // positive.
               while (size < max && (n = is.read(buffer, size, max - size)) != -1) {
                  size += n;
               }
            } catch (IOException e) {
               throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("ICAP_FAILED_OBTAINING_DOC"), e);
            }

            // The header states the bytes actually sent, which can be fewer than the server's
            // preview size.
            request.addHeader("Preview", Integer.toString(size));
            request.setBody(IcapMessageElementEnum.RESBODY);
            ChannelBuffer bb = ChannelBuffers.copiedBuffer(buffer, 0, size);
            IcapChunk previewChunk = new DefaultIcapChunk(bb);
            previewChunk.setPreviewChunk(true);
            // Uses end of stream, not the estimate. Finished sets the trailer's end-of-data flag
            // so the server will not ask for more.
            finished = n == -1;
            DefaultIcapChunkTrailer trailer = new DefaultIcapChunkTrailer(true, finished);
            // Reset just before the request is written, as before every request in this class, so
            // the handler starts this exchange afresh.
            handler.reset();
            channel.write(request);
            channel.write(previewChunk);
            channel.write(trailer);
         }

         // finished can be true only on the preview path, when the whole stream fit in the
         // preview, so no more data is sent.
         if (finished) {
            violation = this.readScanResult(handler);
         } else {
            boolean sendRemaining = true;
            if (enablePreview) {
               // After a preview, the server answers either 100 Continue to ask for the rest or a
               // final status at once.
               IcapResponse previewResponse = handler.awaitResponse();
               if (handler.hasFailed()) {
                  // A failed exchange goes through readScanResult, which turns the handler's
                  // failure into a ProcessException.
                  violation = this.readScanResult(handler);
               } else {
                  IcapResponseStatus status = previewResponse.getStatus();
                  // Any status other than 100 Continue is the final answer; it is read as the scan
                  // result and no more data is sent.
                  sendRemaining = IcapResponseStatus.CONTINUE == status;
                  if (!sendRemaining) {
                     violation = this.readScanResult(handler);
                  }
               }
            } else {
               // Without preview, the request with a response body goes out first and every byte
               // follows as chunks below.
               handler.reset();
               request.setBody(IcapMessageElementEnum.RESBODY);
               channel.write(request);
            }

            if (sendRemaining) {
               try {
                  // Reset again after any 100 Continue reply, so the exchange for the remaining
                  // data starts afresh.
                  handler.reset();

                  // Continues from where the preview read stopped; each read becomes its own chunk
                  // of at most PREVIEW_SIZE bytes.
                  while((max = is.read(buffer)) != -1) {
                     ChannelBuffer cb = ChannelBuffers.copiedBuffer(buffer, 0, max);
                     IcapChunk chunk = new DefaultIcapChunk(cb);
                     channel.write(chunk);
                     size += max;
                  }

                  // Ends the body; unlike the preview trailer, it sets neither flag.
                  DefaultIcapChunkTrailer trailer = new DefaultIcapChunkTrailer(false, false);
                  channel.write(trailer);
                  violation = this.readScanResult(handler);
               } catch (IOException e) {
                  throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("ICAP_FAILED_OBTAINING_DOC"), e);
               }
            }
         }
         // Reached only after a result was read; a ProcessException from any step above leaves it
         // false.
         completed = true;
      } finally {
         // An unfinished exchange is closed. Otherwise the server's options decide whether the
         // connection may be reused.
         if (!completed || cachedOptions.isCloseAfterUse()) {
            channel.close();
         } else {
            localPool.release(channel);
         }

      }

      if (violation != null) {
         // Thrown only after the channel has been closed or pooled, so a found virus still lets
         // the connection be reused; the name serves as both arguments.
         throw new VirusFoundException(violation, violation);
      }
   }

   private IcapOptions resolveOptions() throws ProcessException {
      if (this.options == null) {
         // Uses the cached policy, which scanStream has filled by calling getPolicy first.
         this.options = this.fetchOptions(this.cachedPolicy);
      }

      return this.options;
   }

   public IcapOptions fetchOptions(IcapPolicy policy) throws ProcessException {
      ChannelPool localPool = this.channelPool;
      // Opens a fresh connection instead of taking an idle one from the pool.
      Channel channel = localPool.connect(policy);

      try {
         IcapRequest request = this.buildRequest(IcapMethod.OPTIONS, policy);
         IcapResponseHandler handler = (IcapResponseHandler)channel.getPipeline().getLast();
         handler.reset();
         channel.write(request);
         IcapResponse response = handler.awaitResponse();
         if (handler.hasFailed()) {
            Throwable ex = handler.getCause();
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("ICAP_FAILURE_TO_RETRIEVE_OPTIONS"), ex);
         } else {
            IcapResponseStatus status = response.getStatus();
            // Anything other than 200 counts as failure, and the whole response is added to the
            // message.
            if (IcapResponseStatus.OK != status) {
               throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("ICAP_FAILURE_TO_RETRIEVE_OPTIONS") + ":" + response);
            } else {
               return new IcapOptions(response);
            }
         }
      } finally {
         // The channel is pooled only while the given policy is still the cached one, so a
         // connection opened for another policy does not join the pool.
         if (this.cachedPolicy == policy) {
            localPool.release(channel);
         } else {
            channel.close();
         }

      }
   }

   private IcapRequest buildRequest(IcapMethod method, IcapPolicy policy) throws ProcessException {
      try {
         // URI and host both come from the policy; an invalid URI is rethrown as ProcessException.
         String uri = policy.getIcapUri();
         String host = policy.getHost();
         IcapRequest request = new DefaultIcapRequest(IcapVersion.ICAP_1_0, method, uri, host);
         request.setHeader("User-Agent", "JAVA-ICAP-Client");
         return request;
      } catch (URISyntaxException e) {
         throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("ICAP_INVALID_URI"), e);
      }
   }

   private String extractVirusName(IcapResponse response) {
      String v = null;
      // The headers are tried in this order and the first one present wins.
      if (response.containsHeader("X-Infection-Found")) {
         String headerValue = response.getHeader("X-Infection-Found");
         int offset = headerValue.lastIndexOf("=");
         if (offset >= 0) {
            // Takes the text after the last '=' and drops the final character, so a value ending
            // in =NAME; gives NAME.
            v = headerValue.substring(offset + 1, headerValue.length() - 1);
         } else {
            v = headerValue;
         }
      } else if (response.containsHeader("X-Violations-Found")) {
         v = response.getHeader("X-Violations-Found");
      } else if (response.containsHeader("X-Virus-ID")) {
         v = response.getHeader("X-Virus-ID");
      }

      return v;
   }

   private String readScanResult(IcapResponseHandler handler) throws ProcessException {
      String v = null;
      IcapResponse response = handler.awaitResponse();
      if (handler.hasFailed()) {
         Throwable ex = handler.getCause();
         throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("ICAP_ERROR_VIRUS_SCANNING"), ex);
      } else {
         IcapResponseStatus status = response.getStatus();
         // 204 means the server found nothing to change, so there is no violation.
         if (IcapResponseStatus.NO_CONTENT == status) {
            v = null;
         } else {
            // A 200 reply does not by itself mean infected: without one of the three headers,
            // extractVirusName returns null and the scan passes.
            if (IcapResponseStatus.OK != status) {
               throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("ICAP_ERROR_VIRUS_SCANNING") + ":" + status);
            }

            v = this.extractVirusName(response);
         }

         return v;
      }
   }

   @Override
   public IcapPolicy loadPolicy() throws ManagerException {
      // With no stored policy, a default that uses the key as both names is registered; a
      // ValidationException from its setters is ignored.
      if (this.getPolicy() == null) {
         IcapPolicy defaultPolicy = new IcapPolicy();

         try {
            defaultPolicy.setReferenceName("ICAP_AV");
            defaultPolicy.setDisplayName("ICAP_AV");
         } catch (ValidationException e) {
         }

         PartnerManager.getInstance().addPartnerPolicy(defaultPolicy);
      }

      return this.cachedPolicy;
   }
}
