package com.ralreza.server.monitoring.ga;

import com.ralreza.license.Feature;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is responsible for setting the parameters
 * in Google Analytics. It will get the values from the
 * request, response, and GA policy object.
 */
public final class GAHit
{
   private final String trackingId;

   private String protocolVersion;

   private String hitType;

   private String clientId;

   private String documentEncoding;

   private String documentHostName;

   private String documentLocationUrl;

   private String documentPath;

   private String documentReferrer;

   private final Feature feature;

   private final GAPolicy policy;

   private String ipAddress;

   private String responseCode;

   private String userAgent;

   private String userLanguage;

   private String wsdlMethod;

   /** Used to identify what GA endpoint to hit. */
   private final String endpoint;

   /**
    * Constructor.
    *
    * @param trackingId
    *           - ID associated to property in ga
    * @param policy
    *           - current {@link GAPolicy}
    * @param state
    *           - response
    * @param clientId
    *           - cid
    *
    * @throws ValidationException
    *            If {@link ProcessState#getRequest()} returns null
    */
   public GAHit(final String trackingId, final GAPolicy policy, final ProcessState state, final String clientId) throws ValidationException
   {
      this(trackingId, policy, state, clientId, false);
   }

   /**
    * Constructor.
    *
    * @param trackingId
    *           - ID associated to property in ga
    * @param policy
    *           - current {@link GAPolicy}
    * @param state
    *           - response
    * @param clientId
    *           - cid
    * @param debug
    *           - debug mode
    *
    * @throws ValidationException
    *            If {@link ProcessState#getRequest()} returns null
    */
   public GAHit(final String trackingId, final GAPolicy policy, final ProcessState state, final String clientId, final boolean debug)
      throws ValidationException
   {
      // The URL, headers and locale below come from an HTTP servlet request, so a state without
      // one is rejected.
      HttpServletRequest request = state.getRequest();
      // only http requests can be sent to GA
      if (request == null)
      {
         throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("GAP_SEND_FAILED_ONLY_HTTP"));
      }
      this.trackingId = trackingId;
      // Version: always one
      protocolVersion = "1";
      hitType = "pageview";
      this.clientId = clientId;
      // Null when the request declares no charset; getDocumentEncoding turns that into "", which
      // the payload builder drops.
      documentEncoding = request.getCharacterEncoding();
      documentHostName = request.getServerName();
      // Per the servlet API, the full URL excludes the query string, and getRequestURI below gives
      // the path alone.
      documentLocationUrl = request.getRequestURL().toString();
      documentPath = request.getRequestURI();
      // A missing header gives null here; the getters turn it into "".
      documentReferrer = request.getHeader("Referer");
      this.policy = policy;

      // CLIENT reads the caller's address from the request and CONSTANT copies the policy's
      // address. SENTRY and any other type leave it empty, so the builder's blank check keeps it
      // out of the payload.
      switch (policy.getIPAddressType())
      {
      case CLIENT:
         ipAddress = HttpUtil.getClientIp(request);
         break;
      case CONSTANT:
         ipAddress = policy.getConstantIP();
         break;
      case SENTRY:
         ipAddress = "";
         break;
      default:
         ipAddress = "";
         break;
      }

      userAgent = request.getHeader("User-Agent");
      // getLocale falls back to the server's default locale when there is no Accept-Language
      // header, so a language is always available here.
      userLanguage = request.getLocale().getLanguage();

      // feature determines the payload type
      NodeType projectNodeType = null;
      FSProjectNode projectNode = state.getProjectNode();
      // Without a project node the hit is treated as XML, and createPayloadBuilder maps that to
      // the XML builder.
      if (projectNode == null)
      {
         feature = Feature.XML;
      }
      else
      {
         projectNodeType = projectNode.getType();
         feature = projectNodeType.getFeature();
      }

      wsdlMethod = "";
      // The WSDL method is filled only for WSDL projects that have an operation node; otherwise it
      // stays "".
      if (projectNode != null && NodeType.FS_WSDL_PROJECT_NODE.equals(projectNodeType))
      {
         FSOperationNode node = state.getOperationNode();
         if (node != null)
         {
            wsdlMethod = node.getDisplayName();
         }
      }

      // Holds the remote's response code, which the state keeps in its content length field, as text.
      responseCode = Integer.toString(state.getContentLength());

      // debug selects the "/debug/collect" path instead of "/collect".
      if (debug)
      {
         endpoint = "/debug/collect";
      }
      else
      {
         endpoint = "/collect";
      }

   }

   /**
    * Returns the {@link GAPolicy}.
    *
    * @return the {@link GAPolicy}
    */
   public GAPolicy getPolicy()
   {
      return policy;
   }

   /**
    * Get the tracking ID.
    *
    * @return the tracking id
    */
   public String getTrackingId()
   {
      return trackingId;
   }

   /**
    * Version: always one.
    *
    * @return the protocol version
    */
   public String getProtocolVersion()
   {
      // Each getter replaces a null field with "" and stores it, so these getters never return
      // null.
      if (protocolVersion == null)
      {
         protocolVersion = "";
      }
      return protocolVersion;
   }

   /**
    * Type of hit.
    *
    * @return the type of hit
    */
   public String getHitType()
   {
      if (hitType == null)
      {
         hitType = "";
      }
      return hitType;
   }

   /**
    * This anonymous random UUID can be used to track a unique client across sessions.
    *
    * @return the client id
    */
   public String getClientId()
   {
      if (clientId == null)
      {
         clientId = "";
      }
      return clientId;
   }

   /**
    * The IP address of the user. Optional.
    *
    * @return the IP address
    */
   public String getIpAddress()
   {
      if (ipAddress == null)
      {
         ipAddress = "";
      }
      return ipAddress;
   }

   /**
    * The User Agent of the browser. Optional.
    *
    * @return the user agent
    */
   public String getUserAgent()
   {
      if (userAgent == null)
      {
         userAgent = "";
      }
      return userAgent;
   }

   /**
    * Specifies which referral source brought traffic to a website. Optional.
    *
    * @return the referring source
    */
   public String getDocumentReferrer()
   {
      if (documentReferrer == null)
      {
         documentReferrer = "";
      }
      return documentReferrer;
   }

   /**
    * The character set used to encode the page/document. Examples: 'UTF-8', 'iso-8859-1'. Optional.
    *
    * @return the character encoding
    */
   public String getDocumentEncoding()
   {
      if (documentEncoding == null)
      {
         documentEncoding = "";
      }
      return documentEncoding;
   }

   /**
    * Language of the user. Optional.
    *
    * @return the user language
    */
   public String getUserLanguage()
   {
      if (userLanguage == null)
      {
         userLanguage = "";
      }
      return userLanguage;
   }

   /**
    * Full URL, including hostname and path. Optional.
    *
    * @return the document location URL
    */
   public String getDocumentLocationUrl()
   {
      if (documentLocationUrl == null)
      {
         documentLocationUrl = "";
      }
      return documentLocationUrl;
   }

   /**
    * Specifies the hostname from which content was hosted. Optional.
    *
    * @return the hostname
    */
   public String getDocumentHostName()
   {
      if (documentHostName == null)
      {
         documentHostName = "";
      }
      return documentHostName;
   }

   /**
    * The path portion of the page URL. Optional.
    *
    * @return the document (page) path
    */
   public String getDocumentPath()
   {
      if (documentPath == null)
      {
         documentPath = "";
      }
      return documentPath;
   }

   /** The WSDL method. */
   public String getWsdlMethod()
   {
      if (wsdlMethod == null)
      {
         wsdlMethod = "";
      }
      return wsdlMethod;
   }

   /** The response code. */
   public String getResponseCode()
   {
      if (responseCode == null)
      {
         responseCode = "";
      }
      return responseCode;
   }

   /** Used to identify what GA endpoint to hit. */
   public String getEndpoint()
   {
      return endpoint;
   }

   /**
    * Creates the PayloadBuilder.
    *
    * @return the PayLoadBuilder based on its appropriate feature. <br />
    *         <br />
    *         <i>null if feature can't be determined.</i>
    */
   public GAPayloadBuilder createPayloadBuilder()
   {
      GAPayloadBuilder payloadBuilder = null;
      // WSDL gets the WSDL builder; XML, STS and OAUTH share the XML builder; any other feature
      // yields null.
      switch (feature)
      {
      case WSDL:
         payloadBuilder = new WsdlPayloadBuilder(this);
         break;
      case XML:
      case STS:
      case OAUTH:
         payloadBuilder = new XmlPayloadBuilder(this);
         break;
      default:
         break;
      }
      return payloadBuilder;
   }
}
