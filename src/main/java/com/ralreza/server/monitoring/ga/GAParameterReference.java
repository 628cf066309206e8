/*
 * Pairs each Measurement Protocol field with its key in the hit payload and a default on or off
 * flag for pageview hits.
 */
package com.ralreza.server.monitoring.ga;

/**
 * The parameters of a Google Analytics hit (Measurement Protocol), with their names in the
 * payload and whether a pageview sends them by default.
 */
public enum GAParameterReference
{
   PROTOCOL_VERSION("v", true),
   TRACKING_ID("tid", true),
   CLIENT_ID("cid", true),
   IP_OVERRIDE("uip", true),
   USER_AGENT_OVERRIDE("ua", true),
   DOCUMENT_REFERRER("dr", true),
   DOCUMENT_ENCODING("de", true),
   USER_LANGUAGE("ul", true),
   HIT_TYPE("t", true),
   /**
    * The full URL is off by default, unlike host name and path, which are on.
    */
   DOCUMENT_LOCATION_URL("dl", false),
   DOCUMENT_HOST_NAME("dh", true),
   DOCUMENT_PATH("dp", true),
   /**
    * Custom dimensions cd1 and cd2 carry the WSDL method and the response code.
    */
   WSDL_METHOD("cd1", true),
   RESPONSE_CODE("cd2", true);

   private final String parameter;
   private final boolean pageviewDefaultState;

   GAParameterReference(final String parameter, final boolean pageviewDefaultState)
   {
      this.parameter = parameter;
      this.pageviewDefaultState = pageviewDefaultState;
   }

   /**
    * @return the name of the parameter in the payload
    */
   public String getParameter()
   {
      return parameter;
   }

   /**
    * @return true when a pageview sends the parameter unless the policy turns it off
    */
   public Boolean getPageviewDefaultState()
   {
      // Autoboxed from the primitive field, so never null.
      return pageviewDefaultState;
   }
}
