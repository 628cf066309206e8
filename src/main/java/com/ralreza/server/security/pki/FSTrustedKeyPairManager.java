/*
 * Adapts the key pairs held by PKIManager to the managed-object store interface. get loads a found
 * key pair's material before returning it. save skips reserved names; for any other name it
 * applies the material to the key pair, unloads it, and then adds or modifies the entry depending
 * on whether that name already exists. remove and the listing methods delegate directly.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class FSTrustedKeyPairManager implements ManagedObjectStore<FSTrustedKeyPair> {

	@Override
	public final FSTrustedKeyPair get(String refName) {
		PKIManager piMan = PKIManager.getInstance();
		FSTrustedKeyPair keyPair = piMan.getFSTrustedKeyPair(refName);
		
		// Load data
		if (keyPair != null) {
			// Material is loaded only for a found entry; a missing name returns null unchanged.
			keyPair.loadKeyPairMaterial();
		}
		
		return keyPair;
	}

	@Override
	public final void save(FSTrustedKeyPair managedObject) throws ManagerException {
		String refName = managedObject.getReferenceName();
		
		// Key pairs with reserved names are not saved
		if (!PKIManager.isReservedName(refName)) {
			PKIManager piMan = PKIManager.getInstance();
			// The material is applied to the key pair before it is unloaded.
			managedObject.getKeyPairMaterial().loadKeyPair(managedObject);
			managedObject.unloadKeyPairMaterial();
			
			// An existing entry under the same name decides between modify and add.
			FSTrustedKeyPair trusted = piMan.getFSTrustedKeyPair(refName);
			if (trusted == null) {
				piMan.addFSTrusted(managedObject);
			} else {
				piMan.modifyFSTrusted(managedObject);
			}
		}
	}

	@Override
	public final void remove(String refName) throws ManagerException, DependencyException {
		PKIManager piMan = PKIManager.getInstance();
		piMan.removeFSTrusted(refName);
	}

	@Override
	public final String[] getNames() {
		PKIManager piMan = PKIManager.getInstance();
		return piMan.getFSTrustedKeyPairNames();
	}

	@Override
	public final FSTrustedKeyPair[] getAll() {
		PKIManager piMan = PKIManager.getInstance();
		return piMan.getFSTrustedKeyPairs();
	}
}
