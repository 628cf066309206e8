/*
 * Builds a query-style string of name=value pairs joined by '&' from a GAHit and its policy. build
 * walks the policy's enable map and pulls each enabled value from the hit through
 * getParameterValue. It then adds any policy constants and the tracking ID. getPayload returns the
 * accumulated text.
 */
package com.ralreza.server.monitoring.ga;

import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;

import java.util.Map;

/**
 * Builds the Google Analytics payload for a hit.
 */
public class GAPayloadBuilder
{

   private final GAHit hit;

   private final StringBuilder payload;

   /**
    * Constructor.
    *
    * @param hit
    *           the hit whose values go into the payload
    */
   public GAPayloadBuilder(final GAHit hit)
   {
      this.hit = hit;
      payload = new StringBuilder("");
   }

   /**
    * Call this once before getPayload: it appends to the shared buffer, so a second call repeats
    * every pair. Enabled parameters come first, in the map's iteration order. Any constant IP and
    * constant client ID follow, and the tracking ID is always added last.
    */
   public void build()
   {
      GAPolicy currentPolicy = hit.getPolicy();
      final Map<String, Boolean> sentryConfigurable = currentPolicy.getSentryConfigurable();

      for (Map.Entry<String, Boolean> entry : sentryConfigurable.entrySet())
      {
         if (entry.getValue())
         {
            // valueOf throws IllegalArgumentException if a map key is not the name of a
            // GAParameterReference constant.
            GAParameterReference parameter = GAParameterReference.valueOf(entry.getKey());
            // url encode the value
            String parameterValue = UrlEncoder.encodeUtf8(this.getParameterValue(parameter));
            // Empty or blank values are dropped rather than sent with nothing after the equals
            // sign.
            if (!StringUtils.isBlank(parameterValue))
            {
               this.appendParameter(parameter, parameterValue);
            }
         }
      }

      // if the IP type is constant, send the constant IP
      if (IPAddressType.CONSTANT.equals(currentPolicy.getIPAddressType()))
      {
         // setIPAddressType switches the IP_OVERRIDE entry off for CONSTANT, so the loop normally
         // skips it and the constant is added only here. Unlike values from the loop, this one is
         // not encoded or checked for blank.
         this.appendParameter(GAParameterReference.IP_OVERRIDE, currentPolicy.getConstantIP());
      }

      if (ClientIDType.CONSTANT.equals(currentPolicy.getClientIDType()))
      {
         this.appendParameter(GAParameterReference.CLIENT_ID, currentPolicy.getConstantClient());
      }

      this.appendParameter(GAParameterReference.TRACKING_ID, currentPolicy.getTrackingID());
   }

   public void appendParameter(final GAParameterReference name, final String value)
   {
      // The separator is added only after the first pair: an empty buffer gets name=value, and the
      // next call makes it name=value&name2=value2.
      if (!StringUtils.isEmpty(payload))
      {
         payload.append("&");
      }
      payload.append(name.getParameter()).append("=").append(value);
   }

   /**
    * Return the value-get given the {@link GAParameterReference}
    *
    * @param parameter
    *           - Parameter associated with a value => {@link GAParameterReference}
    * @return -value
    */
   public String getParameterValue(final GAParameterReference parameter)
   {
      String value = null;
      switch (parameter)
      {
      case PROTOCOL_VERSION:
         value = hit.getProtocolVersion();
         break;
      case CLIENT_ID:
         value = hit.getClientId();
         break;
      case IP_OVERRIDE:
         value = hit.getIpAddress();
         break;
      case USER_AGENT_OVERRIDE:
         value = hit.getUserAgent();
         break;
      case DOCUMENT_REFERRER:
         value = hit.getDocumentReferrer();
         break;
      case DOCUMENT_ENCODING:
         value = hit.getDocumentEncoding();
         break;
      case USER_LANGUAGE:
         value = hit.getUserLanguage();
         break;
      case HIT_TYPE:
         value = hit.getHitType();
         break;
      case DOCUMENT_LOCATION_URL:
         value = hit.getDocumentLocationUrl();
         break;
      case DOCUMENT_HOST_NAME:
         value = hit.getDocumentHostName();
         break;
      case DOCUMENT_PATH:
         value = hit.getDocumentPath();
         break;
      case WSDL_METHOD:
         value = hit.getWsdlMethod();
         break;
      case RESPONSE_CODE:
         value = hit.getResponseCode();
         break;
      // Parameters not listed above, such as TRACKING_ID, leave value null.
      default:
         break;
      }
      return value;
   }

   public String getPayload()
   {
      return payload.toString();
   }

   public GAHit getHit()
   {
      return hit;
   }

   /**
    * This returns the live buffer rather than a copy, so anything appended through it shows up in
    * getPayload.
    */
   public StringBuilder getPayloadBuffer()
   {
      return payload;
   }

}
