/*
 * Presents an HttpURLConnection's response to the filter code as an HTTP_RESPONSE context. Keys
 * resolve to response header fields and "Status-Line" to the status line. "method" always resolves
 * to the fixed value POST, and the payload is the connection itself.
 */
package com.ralreza.server.listener.http;

import com.ralreza.server.listener.http.filter.MatchableType;

import java.net.HttpURLConnection;

public class UrlConnectionAdapter extends AbstractHttpMessage
{
   // =========================================================================
   // Private Data
   private final HttpURLConnection connection;

   // =========================================================================
   // Constructors
   public UrlConnectionAdapter(HttpURLConnection connection)
   {
      this.connection = connection;
   }

   // =========================================================================
   // RequestContext Interface
   @Override
   public String resolveValue(String key)
   {
      if("method".equalsIgnoreCase(key))
      {
         return "POST";
      }

      if("Status-Line".equalsIgnoreCase(key))
      {
         // HttpURLConnection keeps the status line under a null key, so this returns text such as
         // "HTTP/1.1 200 OK".
         return connection.getHeaderField(null);
      }

      // Reading a header field makes HttpURLConnection send the request and read the response
      // headers if it has not already done so.
      return connection.getHeaderField(key);
   }

   @Override
   public MatchableType getMatchableType()
   {
      return MatchableType.HTTP_RESPONSE;
   }

   @Override
   public Object getPayload()
   {
      return connection;
   }

   @Override
   public boolean isActive()
   {
      return false;
   }
}
