/*
 * Connects IdpRule objects to the ManagedObjectStore interface by delegating every operation to
 * the IdpManager singleton. Saving adds a rule whose reference name is unknown and otherwise
 * modifies it, but before modifying a system default rule it puts back the stored display name, so
 * a rename of such a rule is not kept.
 */
package com.ralreza.server.idp;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

public class IdpRuleStore implements ManagedObjectStore<IdpRule> {

    @Override
    public final IdpRule get(String referenceName) {
        return IdpManager.getInstance().getIdpRule(referenceName);
    }

    @Override
    public final void save(IdpRule object) throws ManagerException {
        IdpManager manager = IdpManager.getInstance();

        if (manager.getIdpRule(object.getReferenceName()) == null) {
            manager.addIdpRule(object);
        } else {
            // Runs only on the update branch, before modifyIdpRule, so the rule about to be stored
            // already carries the restored display name.
            restoreDefaultDisplayName(object);
            manager.modifyIdpRule(object);
        }
    }

    /**
     * If the display name of a system default rule was changed, the stored
     * display name is put back.
     */
    private void restoreDefaultDisplayName(IdpRule rule)
        throws ManagerException {

        IdpManager mgr = IdpManager.getInstance();
        IdpRule store = mgr.getIdpRule(rule.getReferenceName());
        // Reached only when the manager already holds a rule under this name, so the stored rule
        // is present; only a system default rule whose display name differs from the stored one is
        // changed.
        if (rule.isSystemDefault()) {
            if (!store.getDisplayName().equals(
                rule.getDisplayName())) {
                try {
                    rule.setDisplayName(store.getDisplayName());
                } catch (ValidationException e) {
                    // A ValidationException from the setter is rethrown as a ManagerException with
                    // a localized message naming the stored rule, the type that save declares.
                    throw new ManagerException(
                        ResourceBundleWrapper.LOGGING.getString(
                            "IDPM_COULD_NOT_MODIFY_DEFAULT_POLICY",
                            new String[]{ManagedObjectUtil.describeWithName(store)}));
                }
            }
        }
    }

    @Override
    public final void remove(String referenceName) throws ManagerException, DependencyException {
        IdpManager.getInstance().removeIdpRule(referenceName);
    }

    @Override
    public final String[] getNames() {
        return IdpManager.getInstance().getRuleNames();
    }

    @Override
    public final IdpRule[] getAll() {
        return IdpManager.getInstance().getIdpRules();
    }
}
