package com.ralreza.server.security.pgp;

import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.rbac.RoleBasedManager;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.security.PgpKeyPolicyMap;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;

/**
 * <p>
 * Caches access control policies for use with PGP encryption keys stored in the preferences repository.
 * </p>
 * @see PgpKeyPolicyMap
 * @see PgpPolicy
 */
public class PgpKeyPolicyCache {

   private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
   private static final String NO_REPOSITORY_MESSAGE = ResourceBundleWrapper.LOGGING.getString( "OPGP_NO_REPO" );
   private static final String NULL_LOADED_MESSAGE = ResourceBundleWrapper.LOGGING.getString( "OPGP_NULL_LOADED" );
   private static final String LOAD_FAILED_MESSAGE = ResourceBundleWrapper.LOGGING.getString( "OPGP_LOAD" );
   private final Map<String, PgpKeyPolicyMap> policyMaps;
   /** Name of the repository node holding the policy maps. */
   private static final String POLICY_MAP_TYPE = "PgpKeyPolicyMap";


   /**
    * <p>
    * Creates a {@code PgpKeyPolicyCache} from values loaded from the preferences repository.
    * </p>
    */
   protected PgpKeyPolicyCache() {
      // A synchronized map locks each call, but iterating its views does not; callers that walk
      // the values must hold the map's own monitor, as the getters below do.
      policyMaps = Collections.synchronizedMap( new HashMap<String, PgpKeyPolicyMap>() );
      try {
         // loadPolicyMaps turns every failure into a ValidationException. If loading fails, the
         // cache starts empty and the failure is only logged.
         for ( final PgpKeyPolicyMap map : loadPolicyMaps() ) {
            prepareAdminDomain( map );

            // Entries are keyed by key alias, so a later map with the same alias replaces the
            // earlier one.
            policyMaps.put( map.getKeyAlias(), map );
         }
      }
      catch ( final ValidationException e ) {
         LOG.severe( "OPGP_ERR_LOADING_POLICIES", e );
      }
   }


   /**
    * Acts only on maps with an empty admin domain and only when ACLs are enabled; otherwise the
    * map is left as loaded.
    */
   private void prepareAdminDomain( PgpKeyPolicyMap map ) {
      if ( StringUtils.isEmpty( (CharSequence) map.getAdminDomain() ) ) {
         final RoleBasedManager instance = RoleBasedManager.getInstance();
         if ( instance.isEnabled() ) {
            // The domain name is read from the ACL, and the map's ACL entry is removed only once
            // the domain is saved, so a failed save leaves the entry there to read next time.
            map.setAdminDomain( instance.findAclName( map.getClass(), map.getReferenceName() ) );
            try {
               // Persisting the new domain lets the next load find it non-empty and skip this
               // step. A failed save leaves that for next time.
               savePolicyMap( map );
               instance.removeFromAcl( map );
            }
            catch ( ValidationException ignored ) {
               // the map stays cached even if it could not be saved
            }
         }
      }
   }


   /**
    * <p>
    * Checks for the presence of a {@code PgpKeyPolicyMap} using the specified {@code alias}.
    * </p>
    * @param alias Keystore alias for the candidate {@code PgpKeyPolicyMap}.
    * @return TRUE if the {@code PgpKeyPolicyMap} exists, FALSE otherwise.
    */
   public boolean containsAlias( final String alias ) {
      return policyMaps.containsKey( alias );
   }


   /**
    * <p>
    * Returns the number of {@code PgpKeyPolicyMap}s contained in the cache.
    * </p>
    * @return The number of {@code PgpKeyPolicyMap}s in the cache.
    */
   public int size() {
      return policyMaps == null ? 0 : policyMaps.size();
   }


   /**
    * <p>
    * Adds the specified {@code PgpKeyPolicyMap} to the cache and prefs.
    * </p>
    * @param newMap A valid, non-empty {@code PgpKeyPolicyMap}.
    * @throws ValidationException if the map could not be stored.
    */
   protected void addPolicyMap( final PgpKeyPolicyMap newMap ) throws ValidationException {
      if ( newMap == null ) {
         throw new NullPointerException( POLICY_MAP_TYPE );
      }
      // The map is cached before it is saved. If the save throws, it stays in the cache without
      // being stored.
      policyMaps.put( newMap.getKeyAlias(), newMap );
      savePolicyMap( newMap );
   }


   /**
    * Clears first, so readers may see an empty or partial cache while this runs. If loading fails,
    * the cache stays empty and the failure is only logged.
    */
   protected void reload() {
      policyMaps.clear();
      try {
         for ( final PgpKeyPolicyMap map : loadPolicyMaps() ) {
            prepareAdminDomain( map );
            
            policyMaps.put( map.getKeyAlias(), map );
         }
      }
      catch ( final Exception e ) {
         LOG.severe( "OPGP_ERR_LOADING_POLICIES", e );
      }
   }


   /**
    * <p>
    * Stores the given {@code PgpKeyPolicyMap} in the repository.
    * </p>
    * @param map the policy map to store
    * @throws ValidationException if the repository is unavailable or a problem occurs persisting the object
    */
   public synchronized void savePolicyMap( final PgpKeyPolicyMap map ) throws ValidationException {
      // The single-argument form always overwrites an existing object.
      savePolicyMap( map, true );
   }
   
   
   /**
    * <p>
    * Stores the given {@code PgpKeyPolicyMap} in the repository.
    * </p>
    * @param map the policy map to store
    * @param overwrite specified whether or not to overwrite an existing object
    * @throws ValidationException if the repository is unavailable or a problem occurs persisting the object
    */
   public synchronized void savePolicyMap( final PgpKeyPolicyMap map, final boolean overwrite ) throws ValidationException {
      if ( map == null ) {
         throw new NullPointerException( POLICY_MAP_TYPE );
      }
      final PreferencesWrapper repository = openRepository();
      if ( repository == null ) {
         throw new ValidationException( NO_REPOSITORY_MESSAGE );
      }
      else {
         repository.putManagedObject( map, overwrite );
      }
   }


   /**
    * <p>
    * Removes the specified {@code PgpKeyPolicyMap} from prefs and the cache.
    * </p>
    * @param map the {@code PgpKeyPolicyMap}
    * @throws ValidationException if the repository is unavailable or
    *    the node could not be removed from prefs for some reason.
    */
   protected void removePolicyMap( final PgpKeyPolicyMap map ) throws ValidationException {
      if ( map == null ) {
         throw new NullPointerException( POLICY_MAP_TYPE );
      }
      // The cache entry is dropped only after the repository node is actually removed. If no node
      // exists for the alias, nothing is thrown and the cache keeps its entry.
      boolean removed = false;
      final String keyAlias = map.getKeyAlias();
      try {
         final PreferencesWrapper repository = openRepository();
         if ( repository == null ) {
            throw new ValidationException( NO_REPOSITORY_MESSAGE );
         }
         else {
            // Each policy map is stored in a child node named by its key alias.
            if ( repository.nodeExists( keyAlias ) ) {
               final PreferencesWrapper node = repository.childNode( keyAlias );
               node.removeNode();
               removed = true;
            }
         }
      }
      catch ( final BackingStoreException e ) {
         throw new ValidationException( ResourceBundleWrapper.LOGGING.getString( "OPGP_REMOVE_ERR", keyAlias ), e );
      }
      finally {
         if ( removed ) {
            policyMaps.remove( keyAlias );
         }
      }
   }


   /**
    * <p>
    * Loads all {@code PgpKeyPolicyMap}s from storage.
    * </p>
    * @return A list of {@code PgpKeyPolicyMap} objects from persistent storage.
    * @throws ValidationException if the prefs repository is null or there was an
    *    error loading the policy list from prefs.
    */
   private PgpKeyPolicyMap[] loadPolicyMaps() throws ValidationException {
      final String[] keyAliases;
      PgpKeyPolicyMap[] maps;
      PreferencesWrapper repository;

      try {
         repository = openRepository();

         if ( repository == null ) {
            throw new ValidationException( NO_REPOSITORY_MESSAGE );
         }
         else {
            // Child node names are taken as the key aliases. An empty repository yields a
            // zero-length array, never null.
            keyAliases = repository.getChildNames();
            if ( keyAliases.length == 0 ) {
               maps = new PgpKeyPolicyMap[0];
            }
            else {
               maps = new PgpKeyPolicyMap[keyAliases.length];
               for ( int i = 0; i < keyAliases.length; i++ ) {
                  if ( LOG.isFineEnabled() ) {
                     LOG.fine( "OPGP_LOADING_KEY_POL", keyAliases[i] );
                  }
                  maps[i] = new PgpKeyPolicyMap();
                  maps[i].setKeyAlias( keyAliases[i] );
                  // Fills the new map in place from the node named by the alias just set.
                  repository.getManagedObject( maps[i] );
                  if ( maps[i] == null ) {
                     throw new ValidationException( NULL_LOADED_MESSAGE );
                  }
               }

            }
         }
      }
      catch ( final BackingStoreException e ) {
         throw new ValidationException( LOAD_FAILED_MESSAGE, e );
      }
      catch ( final Throwable e ) {
         // Any throwable, including the missing-repository ValidationException above, is wrapped
         // again. Callers therefore see only ValidationException with the load-failed message.
         throw new ValidationException( LOAD_FAILED_MESSAGE, e );
      }
      return maps;
   }


   /**
    * <p>
    * Opens the prefs repository where the list of PGP keys is stored and
    * returns the node which will be used for serialization.
    * </p>
    * @return A {@code PreferencesWrapper} representing the PGP policy maps in prefs.
    */
   protected static PreferencesWrapper openRepository() {
      // Builds a new wrapper on every call. The node is the PgpKeyPolicyMap child under the
      // PgpPolicy preferences node.
      return new PreferencesWrapper( PgpPolicy.class ).childNode( POLICY_MAP_TYPE );
   }


   /**
    * <p>
    * Returns all the persisted PGP keys the caller may read.
    * </p>
    * @return an array of PGP keys
    */
   public PgpKeyPolicyMap[] getAllPolicyMaps() {
      List<PgpKeyPolicyMap> list = new ArrayList<PgpKeyPolicyMap>();
      Collection<PgpKeyPolicyMap> values = policyMaps.values();
      // The values view is iterated under the map's monitor, as Collections.synchronizedMap
      // requires. Only maps passing the level 1 admin permission check are returned, and the
      // result may be an empty array.
      synchronized( policyMaps ) {
         for ( PgpKeyPolicyMap pgpKeyPolicyMap : values ) {
            if ( AccessSessionUtil.hasAdminPermission( pgpKeyPolicyMap, 1 ) ) {
               list.add( pgpKeyPolicyMap );
            }
         }
      }
      return list.toArray( new PgpKeyPolicyMap[0] );
   }


   /**
    * <p>
    * Finds all persisted PGP keys the caller may read whose key pair flag
    * equals the given value: 1 returns only key pairs, 0 returns only keys
    * which have no private part.
    * </p>
    * @param isKeyPair int where 1 indicates that you wish only key pairs to
    *    be returned or 0 indicates that you just want public keys.
    * @return an array of PGP keys which either have a private component or
    *    do not.
    */
   public PgpKeyPolicyMap[] getPolicyMapsByKeyPair( int isKeyPair ) {
      List<PgpKeyPolicyMap> list = new ArrayList<PgpKeyPolicyMap>();
      Collection<PgpKeyPolicyMap> values = policyMaps.values();
      synchronized( policyMaps ) {
         for ( PgpKeyPolicyMap pgpKeyPolicyMap : values ) {
            // The flag is compared exactly, so only maps whose flag equals isKeyPair are returned.
            if ( AccessSessionUtil.hasAdminPermission( pgpKeyPolicyMap, 1 )
               && pgpKeyPolicyMap.getIsKeyPair() == isKeyPair ) {
               
               list.add( pgpKeyPolicyMap );
            }
         }
      }
      return list.toArray( new PgpKeyPolicyMap[0] );
   }


   /**
    * <p>
    * Gets the {@code PgpKeyPolicyMap} for the specified {@code alias}.
    * </p>
    * @param alias the keystore alias of the desired {@code PgpKeyPolicyMap}
    * @return The {@code PgpKeyPolicyMap} for the specificed {@code alias}.
    * @throws ValidationException if a map for the given {@code alias} could not be located
    */
   public PgpKeyPolicyMap getPolicyMap( String alias ) throws ValidationException {
      synchronized( policyMaps ) {
         if ( !policyMaps.containsKey( alias ) ) {
            throw new ValidationException( ResourceBundleWrapper.LOGGING.getString( "OPGP_ALIAS_NOT_FOUND", alias ) );
         }
      }
      return policyMaps.get( alias );
   }

}
