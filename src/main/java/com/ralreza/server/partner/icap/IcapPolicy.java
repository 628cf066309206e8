package com.ralreza.server.partner.icap;

import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.partner.AbstractPartnerPolicy;
import com.ralreza.server.process.task.VirusScan;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * The policy of the ICAP virus scanner: the ICAP server and service that scan documents, and what
 * is done with an infected document.
 */
@com.ralreza.annotation.ObjectType(displayKey = "PARTM_POLICY_TYPE", isSingleton = true)
public class IcapPolicy extends AbstractPartnerPolicy {
   /** The port registered for ICAP. */
   public static final int DEFAULT_PORT = 1344;

   private String host;
   private int port = DEFAULT_PORT;
   private String serviceUrl;
   private boolean addScannedHeader;
   private boolean base64ScanningEnabled;
   private VirusScan.Action action = VirusScan.Action.BLOCK;
   private String replaceContent = "";

   public String getHost() {
      return this.host;
   }

   public void setHost(String host) {
      this.host = host;
   }

   public int getPort() {
      return this.port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   /**
    * Returns the path of the scanning service on the ICAP server, e.g. "avscan".
    *
    * @return the service path
    */
   public String getServiceUrl() {
      return this.serviceUrl;
   }

   public void setServiceUrl(String serviceUrl) {
      this.serviceUrl = serviceUrl;
   }

   /**
    * Builds the ICAP URI of the service from the host, port and service path.
    *
    * @return the URI, e.g. "icap://av.example.com:1344/avscan"
    * @throws URISyntaxException if the host or the path is not valid in a URI
    */
   public String getIcapUri() throws URISyntaxException {
      String path = this.serviceUrl == null ? "/" : this.serviceUrl.startsWith("/") ? this.serviceUrl : "/" + this.serviceUrl;
      return new URI("icap", null, this.host, this.port, path, null, null).toString();
   }

   public boolean isAddScannedHeader() {
      return this.addScannedHeader;
   }

   public void setAddScannedHeader(boolean addScannedHeader) {
      this.addScannedHeader = addScannedHeader;
   }

   public boolean isBase64ScanningEnabled() {
      return this.base64ScanningEnabled;
   }

   public void setBase64ScanningEnabled(boolean base64ScanningEnabled) {
      this.base64ScanningEnabled = base64ScanningEnabled;
   }

   public VirusScan.Action getAction() {
      return this.action;
   }

   public void setAction(VirusScan.Action action) {
      this.action = action;
   }

   public String getReplaceContent() {
      return this.replaceContent;
   }

   public void setReplaceContent(String replaceContent) {
      this.replaceContent = replaceContent;
   }

   @Override
   public Map<String, String> getDisplayParameterMap() {
      Map<String, String> m = super.getDisplayParameterMap();
      m.put(ResourceBundleWrapper.LOGGING.getString("ICAP_HOST"), this.host);
      m.put(ResourceBundleWrapper.LOGGING.getString("ICAP_PORT"), String.valueOf(this.port));
      m.put(ResourceBundleWrapper.LOGGING.getString("ICAP_SERVICE_URL"), this.serviceUrl);
      m.put(ResourceBundleWrapper.LOGGING.getString("ICAP_ADD_SCANNED_HEADER"), LogUtils.yesNo(this.addScannedHeader));
      m.put(ResourceBundleWrapper.LOGGING.getString("ICAP_BASE64_SCANNING"), LogUtils.yesNo(this.base64ScanningEnabled));
      m.put(ResourceBundleWrapper.LOGGING.getString("ICAP_ACTION"), String.valueOf(this.action));
      return m;
   }

   @Override
   public IcapPolicy clone() {
      return (IcapPolicy)super.clone();
   }
}
