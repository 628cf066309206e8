package com.ralreza.server.security.pgp;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.security.PgpKeyPolicyMap;
import com.ralreza.util.StringUtils;

/**
 * <p>
 * Provides CRUD access to the stored PGP keys and policies related to those keys.
 * </p>
 */
public class PgpKeyPolicyMapManager implements ManagedObjectStore<PgpKeyPolicyMap> {

   /**
    * <p>
    * Looks up a policy map using the provided key alias.
    * </p>
    * @param alias the key alias
    * @return if a map with this alias exists, is returned, otherwise null
    */
   @Override
   public final PgpKeyPolicyMap get( final String alias ) {
      // Any ValidationException from the lookup or the export yields null, so a missing alias and
      // a failed export look the same.
      try {
         final PgpManager manager = PgpManager.getInstance();
         final PgpKeyPolicyMap pgpKeyPolicyMap = manager.getPgpKeyPolicyMap( alias );
         if ( pgpKeyPolicyMap != null ) {
            final String exportedKey = manager.exportKey( alias, pgpKeyPolicyMap.getIsKeyPair() );
            final byte[] pgpKey = StringUtils.getUtf8Bytes( exportedKey );
            // The exported key is attached, as UTF-8 bytes, to the map object returned by the
            // manager.
            pgpKeyPolicyMap.setPgpKey( pgpKey );
         }
         return pgpKeyPolicyMap;
      } catch ( final ValidationException e ) {
         return null;
      }
   }


   /**
    * <p>
    * Removes the policy map associated with the provided key alias.
    * </p>
    * @param alias the key alias to remove
    * @throws ManagerException if an error occurs removing the key
    */
   @Override
   public final void remove( final String alias ) throws ManagerException, DependencyException {
      final PgpManager manager = PgpManager.getInstance();
      try {
         manager.removePgpKeyPolicyMap( alias );
      } catch ( final ValidationException e ) {
         throw new ManagerException( e.getMessage(), e );
      }
   }


   /**
    * <p>
    * Returns all the policy maps.
    * </p>
    * @return an array of all the policy maps
    */
   @Override
   public final PgpKeyPolicyMap[] getAll() {
      return PgpManager.getInstance().getPgpKeyPolicyMaps();
   }


   /**
    * <p>
    * Saves a policy map, which inturn creates or updates a key.
    * </p>
    * @param map the policy map to store
    * @throws ManagerException if an error occurs saving the key
    */
   @Override
   public final void save( final PgpKeyPolicyMap map ) throws ManagerException {
      final PgpManager manager = PgpManager.getInstance();
      final String referenceName = map.getReferenceName();
      PgpKeyPolicyMap existingMap = null;
      try {
         // Existence is checked by reference name. A lookup failure is treated as "no existing
         // map", which leads to an import.
         existingMap = manager.getPgpKeyPolicyMap( referenceName );
      } catch ( final ValidationException e ) {
         existingMap = null;
      }

      //store the PGP key w/psswd temporarily
      final byte[] pgpKey = map.getPgpKey();
      //clear the policy map object so we don't store the key w/psswd
      map.setPgpKey( null );
      try {
         if ( existingMap == null ) {
            // A new map imports the key together with the policy. For an existing map only the
            // policy is saved, and the supplied key bytes are not used.
            manager.importKey( pgpKey, map );
         } else {
            manager.savePolicyMap( map );
         }
      } catch ( final PgpException | ValidationException e ) {
         throw new ManagerException( e.getMessage(), e );
      }
   }


   /**
    * <p>
    * Returns the names of all the policy maps associated with PGP stored keys.
    * </p>
    * @return the names of all the policy maps
    */
   @Override
   public final String[] getNames() {
      return PgpManager.getInstance().getKeyAliases();
   }

}
