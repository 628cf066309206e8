/*
 * Identifies a resource method by path, HTTP method and consumed media types. equals and hashCode
 * both use exactly these three fields, so keys built from separately created ResourceMethod
 * objects with the same values match in maps and sets.
 */
package com.ralreza.server.restapi.jaxrs;

import com.ralreza.util.DeepObjects;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.server.model.ResourceMethod;

/**
 * ResourceMethodKey provides a unique key for a REST resource method
 */
public final class ResourceMethodKey
{
   private final String path;
   private final String httpMethod;
   private final List<MediaType> mediaTypes; 

   public ResourceMethodKey(String path, ResourceMethod method)
   {
      this.path = path;
      this.httpMethod = method.getHttpMethod();
      // Copied into a new list, which fixes the consumed types at construction time.
      this.mediaTypes = new ArrayList<MediaType>(method.getConsumedTypes());
   }

   @Override
   public final int hashCode()
   {
      // Hashes the same three fields that equals compares, keeping the equals/hashCode contract.
      return DeepObjects.hashAll(path, httpMethod, mediaTypes);
   }

   @Override
   public final boolean equals(Object other)
   {
      return (other instanceof ResourceMethodKey &&
         DeepObjects.deepEquals(path, ((ResourceMethodKey) other).path) &&
         DeepObjects.deepEquals(httpMethod, ((ResourceMethodKey) other).httpMethod) &&
         DeepObjects.deepEquals(mediaTypes, ((ResourceMethodKey) other).mediaTypes));
   }

   @Override
   public final String toString()
   {
      return "path: " + path + ", httpMethod: " + httpMethod + ", mediaTypeList: " + mediaTypes;
   }
}
