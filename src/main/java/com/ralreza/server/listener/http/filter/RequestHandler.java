/*
 * CodecPool relies on this contract: it calls reset before putting a handler back in a queue, and
 * it picks that queue by getType.
 */
package com.ralreza.server.listener.http.filter;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

/**
 * Filters turn a request or response payload into content on a DataFunnel; reset clears any state
 * a filter keeps between calls.
 */
public interface RequestHandler
{

   void process( RequestContext requestContext, ProcessState requestState, DataFunnel dataFunnel )
      throws AbortException, ConstraintException;

   void decodeContent( ProcessState requestState, DataFunnel dataFunnel ) throws RequestManagerException;

   /**
    * createMtomHandler and createStreamingHandler call this right after the handler is taken or
    * built.
    */
   void setParameterName( String name );

   RequestHandlerType getType();

   boolean requiresContentLength();

   String transformValue( String value );

   void reset();

   long getMemoryUsage( long contentLength );

}
