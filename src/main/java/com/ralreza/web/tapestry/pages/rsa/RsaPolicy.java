/*
 * Backs the RSA policy edit page: a new policy starts enabled, uploaded server configuration and
 * sdopts files are read into the policy during save, and three download actions stream stored
 * bytes back to the browser. Save, test and clear are run by the base page through the selected
 * action, which the Clear and Test submit handlers set. Before each render, the server status for
 * the current policy is fetched from the helper and kept across requests, falling back to an empty
 * status if the lookup throws.
 */
package com.ralreza.web.tapestry.pages.rsa;

import com.ralreza.auth.rsa.RsaPolicyHelper;
import com.ralreza.auth.rsa.RsaPolicyStore;
import com.ralreza.auth.rsa.RsaServerStatus;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.web.Action;
import com.ralreza.web.tapestry.base.AbstractPolicyPage;
import com.ralreza.web.tapestry.data.ResourceMessage;
import com.ralreza.web.tapestry.internal.BinaryStreamResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.upload.services.UploadedFile;

/**
 * This class represents the RSA policy edit/create page.
 */
public class RsaPolicy extends AbstractPolicyPage<com.ralreza.auth.rsa.RsaPolicy> {

   /**
    * Content type sent with both configuration downloads.
    */
   private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

   /**
    * Server configuration upload; it is null when no file was chosen, and saveInternal then keeps
    * the configuration already stored.
    */
   @Property
   private UploadedFile file;

   /**
    * Optional sdopts upload; when it is null, the stored sdopts bytes are left unchanged.
    */
   @Property
   private UploadedFile sdopts;

   @Property
   @Persist
   private RsaServerStatus serverStatus;

   @Property
   private RsaServerStatus.Server server;

   @Override
   public ManagedObjectStore<com.ralreza.auth.rsa.RsaPolicy> getAdapter() {
      // A new store is created on each call; the page caches none.
      return new RsaPolicyStore();
   }

   @Override
   public com.ralreza.auth.rsa.RsaPolicy createNewManagedObject() {
      com.ralreza.auth.rsa.RsaPolicy policy = new com.ralreza.auth.rsa.RsaPolicy();
      // New policies are enabled by default.
      policy.setEnabled(true);
      return policy;
   }

   public com.ralreza.auth.rsa.RsaPolicy getRsaPolicy() {
      return getManagedObject();
   }

   @Override
   public Object getSaveForward() {
      return RsaPolicies.class;
   }

   /**
    * Tapestry calls this when the multipart upload fails; the page re-renders itself with a global
    * error instead of processing the form.
    */
   Object onUploadException(FileUploadException e) {
      addError("global", "common.error.uploadFailed");
      return this;
   }

   Object onActionFromDownload() {
      com.ralreza.auth.rsa.RsaPolicy policy = getRsaPolicy();
      // Starts empty so that a missing policy gives a zero-length download rather than no
      // response.
      byte[] bytes = new byte[0];
      if (policy != null) {
         bytes = policy.getServerConfiguration();
      }
      return new BinaryStreamResponse(new ByteArrayInputStream(bytes), CONTENT_TYPE, "sdconf.rec");
   }

   Object onActionFromSdOptsDownload() {
      com.ralreza.auth.rsa.RsaPolicy policy = getRsaPolicy();
      byte[] bytes = new byte[0];
      if (policy != null) {
         bytes = policy.getSdopts();
      }
      return new BinaryStreamResponse(new ByteArrayInputStream(bytes), CONTENT_TYPE, "sdconf.rec");
   }

   /**
    * Any failure while reading the log adds a global error and returns null, so Tapestry renders
    * the current page with that error.
    */
   Object onActionFromDebugLogDownload() {
      com.ralreza.auth.rsa.RsaPolicy policy = getRsaPolicy();
      BinaryStreamResponse response = null;
      try {
         byte[] bytes = new byte[0];
         if (policy != null) {
            bytes = RsaPolicyHelper.readDebugLog(policy);
         }
         response = new BinaryStreamResponse(new ByteArrayInputStream(bytes), "text/plain", "debug.log");
      } catch (Exception e) {
         addError("global", new ResourceMessage("rsa.error.readingFile", e.getMessage()));
      }
      return response;
   }

   @Override
   public void saveInternal(com.ralreza.auth.rsa.RsaPolicy policy) {
      byte[] serverConfig = policy.getServerConfiguration();
      // A configuration is required. A save with no upload passes only when the policy already
      // holds non-empty configuration bytes, so editing a policy with zero stored bytes and no
      // file gives a required error.
      if (file == null && (serverConfig == null || serverConfig.length == 0)) {
         addError("file", "common.error.required");
      } else if (file != null) {
         InputStream inputStream = file.getStream();
         try {
            // The whole upload is read into memory and replaces the stored configuration.
            policy.setServerConfiguration(StreamUtils.readAll(inputStream));
         } catch (IOException e) {
            this.addCommonError("file", e.getMessage());
         }
      }

      String rsaAgentHost = policy.getRsaAgentHost();
      // The agent host is optional and only a non-empty value is checked: an empty host passes,
      // while a value the validator rejects gives invalidIp.
      if (!StringUtils.isEmpty((CharSequence) rsaAgentHost) && !AddressValidator.isValidHost(rsaAgentHost)) {
         addError("rsaAgentHost", "common.error.invalidIp");
      }

      if (sdopts != null) {
         InputStream optInput = sdopts.getStream();
         try {
            policy.setSdopts(StreamUtils.readAll(optInput));
         } catch (IOException e) {
            this.addCommonError("sdopts", e.getMessage());
         }
      }
   }

   public boolean isNodeSecret() {
      com.ralreza.auth.rsa.RsaPolicy policy = getRsaPolicy();
      boolean nodeSecret = false;
      if (policy != null) {
         byte[] bytes = policy.getNodeSecret();
         // True only when a node secret of at least one byte is stored; null and empty both count
         // as absent.
         nodeSecret = bytes != null && bytes.length > 0;
      }
      return nodeSecret;
   }

   @Override
   public void test() {
      com.ralreza.auth.rsa.RsaPolicy policy = getRsaPolicy();
      try {
         // On success a fixed message is shown; on failure the exception text is added as a plain
         // message, not as an error.
         RsaPolicyHelper.testAuthentication(policy);
         addMessage("rsa.test.succeeded");
      } catch (Exception e) {
         this.addMessage(e.getMessage());
      }
   }

   @Override
   public void clear() {
      com.ralreza.auth.rsa.RsaPolicy policy = getRsaPolicy();
      if (policy != null) {
         try {
            // Runs only when a policy exists; a failure becomes a global error that carries the
            // exception text.
            RsaPolicyHelper.clearNodeSecret(policy);
            this.addMessage("rsa.nodeSecret.cleared");
         } catch (Exception e) {
            String msg = e.getMessage();
            this.addError("global", new ResourceMessage("rsa.error.nodeSecret", msg));
         }
      }
   }

   @Override
   protected void setupRender() {
      super.setupRender();
      com.ralreza.auth.rsa.RsaPolicy policy = getRsaPolicy();
      try {
         // Any exception gives an empty status, so rendering continues.
         serverStatus = RsaPolicyHelper.getServerStatus(policy);
      } catch (Exception e) {
         serverStatus = new RsaServerStatus();
      }
   }

   /**
    * The Clear and Test submit handlers only record which action the base page should run.
    */
   public void onSelectedFromClear() {
      this.setSelectedAction(Action.CLEAR);
   }

   public void onSelectedFromTest() {
      this.setSelectedAction(Action.TEST);
   }
}
