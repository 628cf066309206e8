/*
 * Before each render, loads the remote-auth user policies from the AccessManager singleton into a
 * ManagedObjectSelectModel for the _userPolicy choice. When the array is empty, _userPoliciesExist
 * becomes false and a localized message is recorded on the environmental ValidationTracker, so the
 * surrounding form reports it as an error.
 */
package com.ralreza.web.tapestry.components.wizard.step;

import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.tapestry.internal.ManagedObjectSelectModel;

import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;

public class User {

    @Parameter(required = true)
    @Property
    private String _userPolicy;
    @Property(write = false)
    private SelectModel _userPolicies;
    @Property
    private boolean _userPoliciesExist;
    @Environmental
    private ValidationTracker _tracker;
    /**
     * Exposes the UserPolicy class to the template as a read-only value.
     */
    @Property
    private final Class<UserPolicy> _clazz = UserPolicy.class;

    @SetupRender
    void setupRender() {
        UserPolicy[] policys = AccessManager.getInstance().getRemoteAuthUserPolicies();
        _userPolicies = new ManagedObjectSelectModel(policys);
        // An empty array yields false and triggers the error below.
        _userPoliciesExist = policys.length > 0;
        if (!_userPoliciesExist) {
            String string = ResourceBundleWrapper.WEBADMIN.getString("wizard.step.user.select.empty");
            _tracker.recordError(string);
        }
    }
}
