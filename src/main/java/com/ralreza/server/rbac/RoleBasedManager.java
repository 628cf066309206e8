/*
 * Keeps the one in-memory cache of ACL mappings, keyed by domain-policy reference name, and
 * rebuilds it from the objects stored under the "acls" key whenever the manager advances or a
 * configuration import completes. findAclName scans the cached mappings for one that covers a
 * managed-object class in a domain and falls back to "Default" when none does. removeFromAcl drops
 * an object from its domain's mapping and then persists that mapping. Every read and write of the
 * map synchronizes on the map itself, so lookups, removals and rebuilds never interleave.
 */
package com.ralreza.server.rbac;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.DomainPolicy;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@ManagedOperation(enabled=false)
public final class RoleBasedManager extends ManagerBase
      {
         /**
          * The same key is used to load mappings in resetAclMappings and to store them in
          * removeFromAcl, so the two must stay equal.
          */
         private static final String ACLS_KEY = "acls";
         /**
          * Entries are keyed by ACL name, which getOrCreateAclMapping sets to the domain policy's
          * reference name; the map also serves as the lock for all access.
          */
         private final Map<String, AclMapping> aclMappings = new HashMap<>();
         /**
          * Created when the class loads; with the constructor private, this is the only instance.
          */
         private static RoleBasedManager instance = new RoleBasedManager();

         private RoleBasedManager()
         {
            super("PSC_ROLE_BASED_MANAGER_NAME",
                  4);
         }

         @Override
         public void configurationImported(ImportEvent event)
         {
            // An import may change the stored ACLs, so the cache is cleared and reloaded in full
            // rather than patched.
            resetAclMappings();
         }

         @ManagedOperation
         public static RoleBasedManager getInstance()
         {
            return instance;
         }

         /**
          * Removes the specified managed object from the ACL mapping of its domain and stores
          * the updated mapping. Objects without a domain policy are left untouched.
          */
         public void removeFromAcl(ManagedObject mo)
         {
            DomainPolicy dp = AccessSessionUtil.getDomainPolicyFor(mo);
            if( dp == null )
            {
               return;
            }

            synchronized (aclMappings)
            {
               // If the domain has no mapping yet, an empty one is created and registered here,
               // and that one is what gets stored.
               AclMapping map = getOrCreateAclMapping(dp);
               map.disassociate(mo);

               // The store happens while the lock is still held, so a concurrent rebuild cannot
               // reload the cache between the change and the save.
               storeObject(map, ACLS_KEY);
            }
         }

         private AclMapping getOrCreateAclMapping(DomainPolicy dp)
         {
            if (dp == null)
            {
               throw new NullPointerException("domainPolicy must not be null");
            }

            AclMapping rv;
            // Lookup and insert share one lock so two threads cannot create separate mappings for
            // one domain; the lock is reentrant, so calls from removeFromAcl, which already holds
            // it, go straight through.
            synchronized (aclMappings)
            {
               rv = aclMappings.get(dp.getReferenceName());
               if (rv == null)
               {
                  rv = new AclMapping(dp.getReferenceName());
                  aclMappings.put(rv.getAclName(), rv);
               }

            }

            return rv;
         }

         /**
          * Tells whether role-based ACLs are in use: at least one is stored.
          */
         public boolean isEnabled()
         {
            synchronized (aclMappings)
            {
               return !aclMappings.isEmpty();
            }
         }

         /**
          * Returns the name of the first mapping whose mappingExists(c, domain) is true; when
          * several match, HashMap iteration order decides which name comes back.
          */
         public String findAclName(Class<? extends ManagedObject> c, String domain)
         {
            String rv = null;
            synchronized (aclMappings)
            {
               for (AclMapping m : aclMappings.values())
               {
                  if (m.mappingExists(c, domain))
                  {
                     rv = m.getAclName();
                     break;
                  }
               }
            }
            // rv is still null when nothing matched, for example with an empty cache, so callers
            // never receive null.
            if ( StringUtils.isEmpty( (CharSequence) rv ) )
            {
               // Fall back to the default ACL
               rv = "Default";
            }
            return rv;
         }

         @Override
         public final String[] getDirectoryNames()
         {
            // There are no directories to load, so the directory and object-loading callbacks
            // below have nothing to handle.
            return new String[0];
         }

         @Override
         public synchronized Stage advance() throws Exception
         {
            // The base class advances first, then the cache is rebuilt from storage, and the
            // singleton is returned as the resulting stage.
            super.advance();
            
            resetAclMappings();
            return instance;
         }

         private void resetAclMappings()
         {
            synchronized (aclMappings)
            {
               // Clearing first means mappings whose stored policies are gone do not survive;
               // applyPoliciesTo then fills the map from the objects under ACLS_KEY.
               aclMappings.clear();
               applyPoliciesTo(aclMappings, ACLS_KEY);
            }     
         }

         @Override
         public final Set<ConfigurationParameter<?>> getDependencies()
         {
            // Each call returns a new empty set, meaning no configuration parameters.
            return new LinkedHashSet();
         }

         @Override
         public final void onDirectoryLoading(String directoryName)
         {
         }

         @Override
         public final void onObjectsLoaded(String resource, ManagedObject[] objects)
         {
         }

         @Override
         public final synchronized void onReset()
         {
          
         }
      }
