/*
 * Turns the parameters of an HTTP servlet request into the body the rest of the pipeline reads,
 * either as one XML document holding every parameter or as the text of one named parameter, and
 * then records the request as a POST. Only the HTTP request case of the inherited process dispatch
 * is supported; the connection, message and stream hooks throw UnsupportedOperationException,
 * which the base class does not catch.
 */
package com.ralreza.server.listener.http.filter;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

public class RestRequestFilter extends BaseRequestFilter
{

   /**
    * Trimmed name of the single parameter to extract; when empty, all parameters are wrapped as
    * XML instead.
    */
   private String parameterName;

   public RestRequestFilter(String parameterName)
   {
      setParameterName( parameterName );
   }

   @Override
   @SuppressWarnings( "unchecked" )
   protected final void processRequest( HttpServletRequest request, ProcessState requestState, DataFunnel dataFunnel )
      throws RequestManagerException
   {
      Map parameters = request.getParameterMap();
      if ( StringUtils.isEmpty( (CharSequence) parameterName ) )
      {
         // Wrap the parameters in a synthetic REST tag
         dataFunnel.setBytes( StringUtils.getUtf8Bytes( XmlUtils.mapToXml( "rest", parameters ).toString() ) );
         // Only the XML branch sets a content type; the single-parameter branch leaves the
         // existing header unchanged.
         requestState.setContentTypeHeader( "text/xml; charset=\"utf-8\"" );
      }
      else
      {
         // Grab the value of the specified field
         Object parameterValue = parameters.get( parameterName );
         // Servlet parameter maps hold arrays of values, so a parameter sent once is unwrapped to
         // its sole value; one sent twice stays an array and, like a missing one, fails the check
         // below.
         if ( parameterValue instanceof String[] && ( (String[]) parameterValue ).length == 1 )
         {
            parameterValue = ( (String[]) parameterValue )[0];
         }
         if ( !( parameterValue instanceof String ) )
         {
            throw new RequestManagerException( ResourceBundleWrapper.LOGGING
               .getString( "RESTREQ_NO_PARAMS_MATCH", parameterName ) );
         }
         dataFunnel.setBytes( StringUtils.getUtf8Bytes( (String) parameterValue ) );
      }
      // This runs after both branches, so the request is recorded as POST whatever method it
      // arrived with.
      requestState.setHttpMethod( "POST" );
   }

   @Override
   protected final void processConnection( HttpURLConnection connection, ProcessState requestState,
      DataFunnel dataFunnel )
   {
      throw new UnsupportedOperationException();
   }

   @Override
   protected final void processMessage( MimeMessage mimeMessage, ProcessState requestState, DataFunnel dataFunnel )
   {
      throw new UnsupportedOperationException();
   }

   @Override
   protected final void processStream( InputStream stream, ProcessState requestState, DataFunnel dataFunnel )
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public final void decodeContent( ProcessState requestState, DataFunnel dataFunnel )
      throws RequestManagerException
   {
      try
      {
         // The output is encoded again using the state's session id as the encoding name; an
         // IOException becomes a RequestManagerException.
         dataFunnel.setOutput( ContentEncoder.encode( dataFunnel.getOutput(), requestState.getSessionId() ) );
      }
      catch ( IOException e )
      {
         throw new RequestManagerException( ResourceBundleWrapper.LOGGING.getString(
            "SIM_REQ_IO_ERR", e.getMessage() ), e );
      }
   }

   @Override
   public final void reset()
   {
      // No per-request state to clear
   }

   @Override
   public final void setParameterName( String name )
   {
      // A null name is ignored, so a constructor given null leaves the field at null.
      if ( name != null )
      {
         // Trim but do not fold case
         this.parameterName = name.trim();
      }
   }

   @Override
   public final RequestHandlerType getType()
   {
      return RequestHandlerType.REST;
   }

}
