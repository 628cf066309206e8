package com.ralreza.server.restapi;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.license.Feature;
import com.ralreza.server.listener.http.filter.RequestFilterPolicyType;
import com.ralreza.server.management.AbstractApiPolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Policy object encapsulating REST API configuration.
 */
@TaskLink(url = RestApiPolicy.LINK_URL)
@ListLink(url = RestApiPolicy.LINK_URL)
@ObjectType(displayKey = "REST_API_POLICY_TYPE")
public final class RestApiPolicy extends AbstractApiPolicy
   {
   /**
    * Virtual directory
    */
   private static final String REST_API_VIRDIR = "REST API Virtual Directory";

   /**
    * UI link to display/modify an REST API policy
    */
   public static final String LINK_URL = "/showRestApi.do";
   
   /**
    * Always version 1.0, whatever is stored in the policy. The virtual path and the container
    * settings follow from it.
    */
   public final ApiVersion getRestApiVersion()
      {
         return ManagementApiVersion.V_1_0;
      }
   
   @Override
   protected final String getVirtualDirectoryDisplayName()
      {
      return REST_API_VIRDIR;
      }

   @Override
   public final String getVirtualPath()
      {
      // The engine serves every request under the path of the API version.
      return getRestApiVersion().getPath() + "/*";
      }

   @Override
   protected final String getAuthRealm()
      {
      return ResourceBundleWrapper.LOGGING.getString("REST_API_AUTH_REALM");
      }

   @Override
   public final ConnectionInterface getConnectionInterface()
      {
      return ConnectionInterface.REST_API;
      }

   /**
    * Returns true if WSDL access is enabled. Default to false.
    *
    * @return true if WSDL access is enabled.
    */
   @Override
   protected boolean isEnableWsdlAccess()
      {
      // WSDL access is always off for this policy type.
      return false;
      }

   @Override
   protected final String getRequestFilterPolicy()
      {
      return RequestFilterPolicyType.REST_API.getName();
      }

   @Override
   public RestApiPolicy clone()
      {
      return (RestApiPolicy) super.clone();
      }

   @Override
   public final Integer getDummyNodeId()
      {
      return NamespaceManager.REST_API_DUMMY_ID;
      }

   @Override
   public Feature getLicensableFeature()
      {
      return Feature.REST_API;
      }

   @Override
   public String[] getLinkParams()
      {
      // There are no link parameters, and callers get null rather than an empty array.
      return null;
      }
   }
