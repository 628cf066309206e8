/*
 * Presents a servlet request to the filter code as an HTTP_REQUEST context. "method" in any letter
 * case resolves to the request's HTTP method, and any other key resolves to the request header of
 * that name. The payload is the wrapped request itself, and match outcomes go to the inherited
 * HandlerRef.
 */
package com.ralreza.server.listener.http;

import com.ralreza.server.listener.http.filter.MatchableType;

import javax.servlet.http.HttpServletRequest;

public class ServletRequestAdapter extends AbstractHttpMessage
{
   // =========================================================================
   // Private Data
   private final HttpServletRequest request;

   // =========================================================================
   // Constructors
   public ServletRequestAdapter(HttpServletRequest request)
   {
      this.request = request;
   }

   // =========================================================================
   // RequestContext Interface
   @Override
   public String resolveValue(String key)
   {
      if("method".equalsIgnoreCase(key))
      {
         return request.getMethod();
      }

      // A header the request lacks comes back as null, which callers receive as no value.
      return request.getHeader(key);
   }

   @Override
   public MatchableType getMatchableType()
   {
      return MatchableType.HTTP_REQUEST;
   }

   @Override
   public Object getPayload()
   {
      return request;
   }

   @Override
   public boolean isActive()
   {
      return false;
   }
}
