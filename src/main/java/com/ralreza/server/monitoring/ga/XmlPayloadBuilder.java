/*
 * Passes the hit straight to GAPayloadBuilder and adds no behavior beyond its type.
 */
package com.ralreza.server.monitoring.ga;

/**
 * The payload builder of hits on XML, STS and OAuth policies; their hits carry no WSDL method.
 */
public class XmlPayloadBuilder extends GAPayloadBuilder
{
   public XmlPayloadBuilder(final GAHit hit)
   {
      super(hit);
   }
}
