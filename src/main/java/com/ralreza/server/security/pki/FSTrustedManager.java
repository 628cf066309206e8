/*
 * Adapts every trusted PKI object held by PKIManager to the managed-object store interface. get
 * loads key pair or certificate material according to the object's runtime type. save adds or
 * modifies the entry depending on whether the name already exists, with no reserved-name check or
 * material handling. remove and the listing methods delegate directly.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class FSTrustedManager implements ManagedObjectStore<FSTrusted> {

	@Override
	public final FSTrusted get(String refName) {
		PKIManager piMan = PKIManager.getInstance();
		// Key pairs and certificates get their material loaded after lookup; other types and null
		// are returned as they are.
		FSTrusted trusted = piMan.getFSTrusted(refName);
		
		// Load data
		if (trusted instanceof FSTrustedKeyPair) {
			((FSTrustedKeyPair) trusted).loadKeyPairMaterial();
		} else if (trusted instanceof FSTrustedCertificate) {
			((FSTrustedCertificate) trusted).loadCertificateMaterial();
		}
		
		return trusted;
	}

	@Override
	public final void save(FSTrusted managedObject) throws ManagerException {
		PKIManager piMan = PKIManager.getInstance();
		FSTrusted trusted = piMan.getFSTrusted(managedObject.getReferenceName());
		
		// An existing entry under the same reference name selects modify; otherwise the object is
		// added.
		if (trusted == null) {
			piMan.addFSTrusted(managedObject);
		} else {
			piMan.modifyFSTrusted(managedObject);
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
		return piMan.getFSTrustedNames();
	}

	@Override
	public final FSTrusted[] getAll() {
		PKIManager piMan = PKIManager.getInstance();
		return piMan.getFSTrusteds();
	}
}
