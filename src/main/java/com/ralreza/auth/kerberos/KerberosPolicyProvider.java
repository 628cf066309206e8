/*
 * Adapts KerberosManager to the ManagedObjectStore interface, so code that works on stores in
 * general can read, list, save and remove Kerberos policies. Each method fetches the
 * KerberosManager singleton and delegates to it. Only save does more than forward a call: it picks
 * add or modify for the caller.
 */
package com.ralreza.auth.kerberos;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class KerberosPolicyProvider implements ManagedObjectStore<KerberosPolicy> {

            /**
             * {@inheritDoc}
             */
            @Override
            public final KerberosPolicy get(final String referenceName) {
                return KerberosManager.getInstance().getKerberosPolicy(referenceName);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public final void save(final KerberosPolicy policy) throws ManagerException {
                final KerberosManager manager = KerberosManager.getInstance();
                // A policy with no stored entry under its reference name is new and is added;
                // otherwise modify replaces the stored policy that has that name.
                if (manager.getKerberosPolicy(policy.getReferenceName()) == null) {
                    manager.addKerberosPolicy(policy);
                } else {
                    manager.modifyKerberosPolicy(policy);
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public final void remove(final String referenceName) throws ManagerException, DependencyException {
                // Any ManagerException or DependencyException from the manager reaches the caller
                // unchanged, since nothing here catches it.
                KerberosManager.getInstance().removeKerberosPolicy(referenceName);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public final String[] getNames() {
                return KerberosManager.getInstance().getKerberosPolicyNames();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public final KerberosPolicy[] getAll() {
                return KerberosManager.getInstance().getKerberosPolicies();
            }
        }
