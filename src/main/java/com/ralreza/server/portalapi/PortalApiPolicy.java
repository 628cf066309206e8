/*
 * Configuration object for the portal API. It fixes the API version, derives the virtual path from
 * that version's path, and holds the names of the database and ACL policies it depends on. Most
 * overrides return constants that bind the policy to the portal API's request filter, connection
 * interface, licensable feature and dummy namespace node. getDisplayParameterMap turns the stored
 * database policy name into a display name for management views.
 */
package com.ralreza.server.portalapi;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.license.Feature;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.listener.http.filter.RequestFilterPolicyType;
import com.ralreza.server.management.AbstractApiPolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.restapi.ApiVersion;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

@TaskLink(url = PortalApiPolicy.LINK_URL)
@ListLink(url = PortalApiPolicy.LINK_URL)
@ObjectType(displayKey = "PORTAL_API_POLICY_TYPE")
public final class PortalApiPolicy extends AbstractApiPolicy {
   private static final String PORTAL_API_VIRDIR = "Portal API Virtual Directory";
   public static final String LINK_URL = "/showPortalApi.do";

   /**
    * Name of a database policy, resolved to a display name only in getDisplayParameterMap.
    */
   private String _databasePolicyName;
   private String _aclPolicyName;

   public ApiVersion getPortalApiVersion() {
      // Always the same version constant, whatever the policy's other settings.
      return PortalApiVersion.V_1_0;
   }

   @Override
   protected String getRequestFilterPolicy() {
      return RequestFilterPolicyType.PORTAL_API.getName();
   }

   @Override
   protected String getVirtualDirectoryDisplayName() {
      return PORTAL_API_VIRDIR;
   }

   @Override
   protected String getAuthRealm() {
      return ResourceBundleWrapper.LOGGING.getString("PORTAL_API_AUTH_REALM");
   }

   @Override
   public ConnectionInterface getConnectionInterface() {
      return ConnectionInterface.PORTAL_API;
   }

   @Override
   public String getVirtualPath() {
      return getPortalApiVersion().getPath() + "/*";
   }

   @DependsOn(type = DatabasePolicy.class)
   public String getDatabasePolicyName() {
      return _databasePolicyName;
   }

   public void setDatabasePolicyName(String databasePolicyName) {
      _databasePolicyName = databasePolicyName;
   }

   @Override
   @DependsOn(type = AclPolicy.class)
   public String getAclPolicyName() {
      return _aclPolicyName;
   }

   public void setAclPolicyName(String policy) {
      this._aclPolicyName = policy;
   }

   @Override
   public Integer getDummyNodeId() {
      return NamespaceManager.PORTAL_API_DUMMY_ID;
   }

   @Override
   public boolean isAdmin() {
      // Marks the policy as not administrative.
      return false;
   }

   @Override
   public String[] getLinkParams() {
      return null;
   }

   /**
    * WSDL access is off for this policy.
    */
   @Override
   protected boolean isEnableWsdlAccess() {
      return false;
   }

   @Override
   public Feature getLicensableFeature() {
      return Feature.PORTAL_API;
   }

   @Override
   public PortalApiPolicy clone() {
      return (PortalApiPolicy) super.clone();
   }

   /**
    * Builds on the base map in three steps. It adds the database display name, adds the ACL policy
    * name as stored (possibly null), and removes the domain entry.
    */
   @Override
   public Map<String, String> getDisplayParameterMap() {
      Map<String, String> displayParameters = super.getDisplayParameterMap();
      DatabaseManager mgr = DatabaseManager.getInstance();
      String databaseName = getDatabasePolicyName();
      // Stays empty when no database name is set or no database policy has that name.
      String databaseDisplayName = "";

      if (!StringUtils.isEmpty(databaseName)) {
         DatabasePolicy dbPolicy = mgr.getDatabasePolicy(databaseName);

         if (dbPolicy != null) {
            databaseDisplayName = dbPolicy.getDisplayName();
         }
      }

      displayParameters.put(ResourceBundleWrapper.LOGGING.getString("PORTAL_API_DATABASE_POLICY_NAME"), databaseDisplayName);
      displayParameters.put(ResourceBundleWrapper.LOGGING.getString("PORTAL_API_ACL_POLICY_NAME"), this.getAclPolicyName());
      displayParameters.remove(ResourceBundleWrapper.LOGGING.getString("BASE_API_POLICY_DOMAIN"));

      return displayParameters;
   }

}
