/*
 * Value object pairing a Permissions object with a flag for overriding domain permissions.
 * Equality, hashing and cloning all cover both fields, with Permissions compared deeply and copied
 * on clone so a clone can be edited without touching the original.
 */
package com.ralreza.server.security.access;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.util.DeepObjects;

/**
 * Holds a role's permissions and whether they override the Domain Permissions.
 */
@ManagedOperation
public final class RolePermission implements Cloneable
{
    private boolean _overrideDomainPermissions;
    private Permissions _permissions;

    /**
     * Support bean
     * @return _overrideDomainPermissions whether Domain Permissions should be overridden for this role
     */
    public final boolean isOverrideDomainPermissions() { return _overrideDomainPermissions; }

    /**
     * Support bean
     * @param overrideDomainPermissions whether Domain Permissions should be overridden for this role
     */
    public final void setOverrideDomainPermissions(boolean overrideDomainPermissions)
    {
        _overrideDomainPermissions  = overrideDomainPermissions;
    }

    /**
     * Support bean
     * @return _permissions permissions for this role
     */
    public final Permissions getPermissions() { return _permissions; }

    /**
     * Support bean
     * @param permissions the permission for this role
     */
    public final void setPermissions(Permissions permissions) { _permissions = permissions; }

    @Override
    public final int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal instances always produce equal
        // hash codes.
        return DeepObjects.hashAll(_overrideDomainPermissions, _permissions);
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof RolePermission) {
            RolePermission other = (RolePermission)o;
            // Permissions are compared with deepEquals, so two distinct Permissions objects with
            // equal contents still make the role permissions equal.
            return
                DeepObjects.areEqual(_overrideDomainPermissions, other._overrideDomainPermissions)
                &&
                DeepObjects.deepEquals(_permissions, other._permissions);
        } else {
            return false;
        }
    }

    @Override
    public final RolePermission clone() {
        try {
            // super.clone already copies the boolean flag by value; only the Permissions reference
            // needs replacing afterwards.
            RolePermission copy = (RolePermission)super.clone();
            // A null Permissions stays null in the copy; otherwise the copy gets its own
            // Permissions clone instead of sharing the reference.
            if (null != _permissions) {
                copy._permissions = _permissions.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e); // cannot happen
        }
    }
}
