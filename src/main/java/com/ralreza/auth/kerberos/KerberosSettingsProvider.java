/*
 * Adapts the KerberosManager singleton to ManagedObjectStore for a single settings object. Reads
 * and lists go straight to the manager, save adds or modifies depending on what the manager
 * already holds, and removal is refused.
 */
package com.ralreza.auth.kerberos;

import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Store for the one Kerberos settings object, backed by the KerberosManager singleton.
 */
public class KerberosSettingsProvider implements ManagedObjectStore<KerberosSettings> {

            /**
             * {@inheritDoc}
             */
            @Override
            public final KerberosSettings get(final String referenceName) {
                return KerberosManager.getInstance().getKerberosSettings(referenceName);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public final void save(final KerberosSettings settings) throws ManagerException {
                final KerberosManager manager = KerberosManager.getInstance();
                // The lookup by the settings' own reference name picks the path: nothing found
                // means addSettings, anything found means modifyKerberosSettings.
                if (manager.getKerberosSettings(settings.getReferenceName()) == null) {
                    manager.addSettings(settings);
                } else {
                    manager.modifyKerberosSettings(settings);
                }
            }

            /**
             * The settings always exist, so they cannot be removed.
             *
             * @throws ManagerException always
             */
            @Override
            public final void remove(final String referenceName) throws ManagerException {
                // Throws on every call, whatever the name, and puts the name in the message.
                throw new ManagerException("The Kerberos settings cannot be removed: " + referenceName);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public final String[] getNames() {
                final KerberosSettings settings = KerberosManager.getInstance().getKerberosSettings();
                // Lists the manager's current settings whatever their name: an empty array when
                // the manager holds none, never an array containing null.
                return settings == null ? new String[0] : new String[] {settings.getReferenceName()};
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public final KerberosSettings[] getAll() {
                final KerberosSettings settings = KerberosManager.getInstance().getKerberosSettings();
                // Has the same single-or-empty shape as getNames, but holds the settings object
                // itself.
                return settings == null ? new KerberosSettings[0] : new KerberosSettings[] {settings};
            }
        }
