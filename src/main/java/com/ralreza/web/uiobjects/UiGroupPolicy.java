/*
 * Builds the view of a user group, recording when the view is built whether AccessManager names it
 * a system group.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.GroupPolicy;

/**
 * UI view of a user group. The escaped full name is the group's reference name with each '.'
 * written as '%', the form the access lists of the pages carry and the actions turn back.
 */
public class UiGroupPolicy extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    private final boolean _systemGroup;

    public UiGroupPolicy(GroupPolicy group) {
        super(group);
        _systemGroup = AccessManager.getInstance().isSystemGroupName(group.getReferenceName());
    }

    public boolean isSystemGroup() {
        return _systemGroup;
    }

    public String getEscapedFullName() {
        String name = getReferenceId();
        // Reference name "admins.ops" gives "admins%ops", and a null reference id gives null.
        return name == null ? null : name.replace('.', '%');
    }
}
