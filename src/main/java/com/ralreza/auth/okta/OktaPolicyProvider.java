/*
 * Adapts the Okta policy manager to the generic ManagedObjectStore interface, each method
 * forwarding to the OktaPolicyManager.getInstance() singleton.
 */
package com.ralreza.auth.okta;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class OktaPolicyProvider implements ManagedObjectStore<OktaPolicy> {
    @Override
    public OktaPolicy get(String reference_name) {
        return (OktaPolicyManager.getInstance().getOktaPolicy(reference_name));
    }

    @Override
    public void save(OktaPolicy object) throws ManagerException {
        String reference_name = object.getReferenceName();

        OktaPolicyManager instance = OktaPolicyManager.getInstance();

        // Upsert by reference name: with no policy under that name the object is added, otherwise
        // it goes through modify. For example, saving a policy named WebAdminOktaPolicy the first
        // time adds it, and saving it again modifies it.
        if (instance.getOktaPolicy(reference_name) == null) {
            instance.addOktaPolicy(object);
        } else {
            instance.modifyOktaPolicy(object);
        }
    }

    @Override
    public void remove(String reference_name) throws ManagerException, DependencyException {
        OktaPolicyManager.getInstance().removeOktaPolicy(reference_name);
    }

    @Override
    public String[] getNames() {
        return (OktaPolicyManager.getInstance().getOktaPolicyNames());
    }

    @Override
    public OktaPolicy[] getAll() {
        return (OktaPolicyManager.getInstance().getOktaPolicies());
    }
}
