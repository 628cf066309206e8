/*
 * Keeps the Okta policies as managed objects in one named ManagerBase directory and offers lookup,
 * add, modify, remove and list operations on it. One lazily created instance is shared.
 * getDependencies registers OktaPolicyProvider so that other code can reach these policies as a
 * generic store. The web admin policy is simply the entry stored under a fixed name.
 */
package com.ralreza.auth.okta;

import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.management.ManagedBy;

import java.util.LinkedHashSet;
import java.util.Set;

@ManagedOperation(enabled = false)
@ManagedBy(value = OktaPolicy.class)
public final class OktaPolicyManager extends ManagerBase {
    public static final String OKTA_POLICIES_NAME = "OktaPolicies";
    public static final String WEB_ADMIN_OKTA_POLICY_NAME = "WebAdminOktaPolicy";

    /**
     * Created on the first getInstance call; the private constructor keeps other code from making
     * a second manager.
     */
    private static OktaPolicyManager instance;

    private OktaPolicyManager() {
        super("PSC_OKTA_POLICY_MANAGER", 3);
    }

    @ManagedOperation
    public static final OktaPolicyManager getInstance() {
        if (instance == null) {
            instance = new OktaPolicyManager();
        }

        return (instance);
    }

    @Override
    protected String[] getDirectoryNames() {
        // Only this one directory is declared, and every operation below names it.
        return (new String[]{OKTA_POLICIES_NAME});
    }

    /**
     * The load and reset hooks add no work of their own, leaving the policies as ManagerBase loads
     * them.
     */
    @Override
    protected void onDirectoryLoading(String str) {
        // no-op
    }

    @Override
    protected void onObjectsLoaded(String str, ManagedObject[] managedObjectArray) {
        // no-op
    }

    @Override
    protected void onReset() {
        // no-op
    }

    @Override
    public Set<ConfigurationParameter<?>> getDependencies() {
        Set<ConfigurationParameter<?>> result = new LinkedHashSet<ConfigurationParameter<?>>();

        result.add(new ConfigurationParameter<OktaPolicy>(OktaPolicy.class, new OktaPolicyProvider()));

        return (result);
    }

    @ManagedOperation
    public OktaPolicy getOktaPolicy(String name) {
        return ((OktaPolicy) getObject(OKTA_POLICIES_NAME, name));
    }

    @ManagedOperation
    public void addOktaPolicy(OktaPolicy rap) throws ManagerException {
        addObject(OKTA_POLICIES_NAME, rap);
    }

    @ManagedOperation
    public void modifyOktaPolicy(OktaPolicy rap) throws ManagerException {
        modifyObject(OKTA_POLICIES_NAME, rap);
    }

    @ManagedOperation
    public void removeOktaPolicy(String name) throws DependencyException, ManagerException {
        removeObject(OKTA_POLICIES_NAME, name);
    }

    @ManagedOperation
    public OktaPolicy[] getOktaPolicies() {
        // The empty OktaPolicy array is passed so that the returned array can be cast to
        // OktaPolicy[].
        return ((OktaPolicy[]) listObjects(OKTA_POLICIES_NAME, false, new OktaPolicy[0]));
    }

    public String[] getOktaPolicyNames() {
        return (listNames(OKTA_POLICIES_NAME, false));
    }

    /**
     * Same lookup as getOktaPolicy, with the name fixed to WEB_ADMIN_OKTA_POLICY_NAME.
     */
    public OktaPolicy getWebAdminOktaPolicy() {
        return (getOktaPolicy(WEB_ADMIN_OKTA_POLICY_NAME));
    }
}
