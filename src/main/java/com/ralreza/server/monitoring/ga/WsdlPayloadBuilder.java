/*
 * Passes the hit straight to GAPayloadBuilder and adds no behavior of its own.
 */
package com.ralreza.server.monitoring.ga;

/**
 * The payload builder of hits on WSDL policies; their hits carry the WSDL method.
 */
public class WsdlPayloadBuilder extends GAPayloadBuilder
{
   public WsdlPayloadBuilder(final GAHit hit)
   {
      super(hit);
   }
}
