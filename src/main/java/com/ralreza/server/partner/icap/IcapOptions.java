/*
 * Parses an ICAP OPTIONS response once into immutable flags: the service text, whether 204 is
 * allowed, the preview setting and whether the server closes the connection. Absent or malformed
 * headers fall back to the most conservative value.
 */
package com.ralreza.server.partner.icap;

import ch.mimo.netty.handler.codec.icap.IcapResponse;

/**
 * What an ICAP server said of its service in its answer to an OPTIONS request.
 */
public class IcapOptions {
   private final String service;
   private final boolean noContentAllowed;
   private final boolean previewEnabled;
   private final int previewSize;
   private final boolean closeAfterUse;

   /**
    * Reads the options from the headers of the OPTIONS response.
    *
    * @param response The response to an OPTIONS request
    */
   public IcapOptions(IcapResponse response) {
      this.service = response.getHeader("Service");
      String allow = response.getHeader("Allow");
      // A plain substring test, so any Allow value containing 204 counts.
      this.noContentAllowed = allow != null && allow.contains("204");
      // -1 marks "no usable preview" for an absent, non-numeric or negative header. For example,
      // "Preview: 1024" gives enabled with 1024 bytes, "Preview: 0" gives enabled with 0 bytes,
      // and "Preview: x" gives disabled with 0 bytes.
      int preview = -1;
      String previewHeader = response.getHeader("Preview");
      if (previewHeader != null) {
         try {
            preview = Integer.parseInt(previewHeader.trim());
         } catch (NumberFormatException e) {
            preview = -1;
         }
      }
      this.previewEnabled = preview >= 0;
      this.previewSize = Math.max(preview, 0);
      String connection = response.getHeader("Connection");
      // Only a Connection value of exactly close, ignoring case and outer spaces, sets the flag.
      this.closeAfterUse = connection != null && "close".equalsIgnoreCase(connection.trim());
   }

   /**
    * Returns the description of the service.
    *
    * @return the Service header, or null
    */
   public String getService() {
      return this.service;
   }

   /**
    * Tells whether the server answers 204 for content it does not change.
    *
    * @return true if 204 is allowed
    */
   public boolean allowsNoContent() {
      return this.noContentAllowed;
   }

   public boolean isPreviewEnabled() {
      return this.previewEnabled;
   }

   /**
    * Returns how many bytes the server wants to see first.
    *
    * @return the preview size, 0 when the server asks for no preview
    */
   public int getPreviewSize() {
      return this.previewSize;
   }

   /**
    * Tells whether the server closes the connection after each exchange.
    *
    * @return true if the connection can't be reused
    */
   public boolean isCloseAfterUse() {
      return this.closeAfterUse;
   }
}
