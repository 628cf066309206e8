/*
 * Records filter-match outcomes for request-context adapters. Each instance owns one HandlerRef,
 * made in the initializer, which setAttribute updates and getHandlerRef exposes, while subclasses
 * decide how keys resolve against the message they wrap.
 */
package com.ralreza.server.listener.http;

import com.ralreza.server.listener.http.filter.HandlerRef;
import com.ralreza.server.listener.http.filter.RequestContext;

public abstract class AbstractHttpMessage implements RequestContext
{
   private HandlerRef filterState;

   {
      filterState = new HandlerRef();
   }

   // =========================================================================
   // Constructor
   protected AbstractHttpMessage()
   {
   }

   // =========================================================================
   // RequestContext Interface
   //
   // See instance block above for default values.
   // Default implementation is not thread-safe.
   @Override
   public final HandlerRef getHandlerRef()
   {
      return filterState;
   }

   @Override
   public void setAttribute(String key, String value, boolean success)
   {
      // Only the exact lowercase key "method" counts as a method check. Any other key, including
      // "Method", is recorded as a header check under that key's name and replaces the header name
      // stored before.
      if("method".equals(key))
      {
         filterState.setMethodChecked(true);
         filterState.setMethodMatched(success);
      }
      else
      {
         filterState.setHeaderChecked(true);
         filterState.setHeaderMatched(success);
         filterState.setHeaderName(key);
      }
   }
}
