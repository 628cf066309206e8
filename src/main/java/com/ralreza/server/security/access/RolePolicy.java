/*
 * Keeps one role's menu permissions in an insertion-ordered map keyed by menu name, so every
 * lookup goes through Menu.getName. Callers check access with hasAccess, read it with
 * getMenuAccess, and change it with setAccess and clearMenuAccess; clone gives a copy whose
 * permissions can change independently.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.web.menus.Menu;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A role: the menus of the web administration a user or domain with this role may use, each
 * with its permissions.
 */
@XmlRootElement(name = "role")
@XmlType(name = "")
@XmlAccessorType(XmlAccessType.NONE)
public class RolePolicy extends AbstractManagedObject {

    /**
     * Access by menu name.
     */
    private Map<String, RolePermission> _menuAccess = new LinkedHashMap<String, RolePermission>();

    /**
     * Tells whether the role has access to the menu.
     */
    public boolean hasAccess(Menu menu) {
        return menu != null && _menuAccess.containsKey(menu.getName());
    }

    /**
     * Returns the access to the menu, or <b>null</b> without access.
     */
    public RolePermission getMenuAccess(Menu menu) {
        // Unlike hasAccess, a null menu throws NullPointerException here. A menu set with a null
        // permission counts as accessible in hasAccess but gives null here.
        return _menuAccess.get(menu.getName());
    }

    /**
     * Gives the role access to the menu.
     */
    public void setAccess(Menu menu, RolePermission permission) {
        _menuAccess.put(menu.getName(), permission);
    }

    /**
     * Takes the access to the menu away.
     */
    public void clearMenuAccess(Menu menu) {
        _menuAccess.remove(menu.getName());
    }

    /**
     * Returns the access by menu name.
     */
    public Map<String, RolePermission> getMenuAccessMap() {
        // The live map, so changes made through it change this role.
        return _menuAccess;
    }

    public void setMenuAccessMap(Map<String, RolePermission> menuAccess) {
        // Copies the argument, so later changes to it do not reach the role; a null map throws
        // NullPointerException.
        _menuAccess = new LinkedHashMap<String, RolePermission>(menuAccess);
    }

    @Override
    public RolePolicy clone() {
        final RolePolicy copy = (RolePolicy) super.clone();
        // A fresh map with each permission cloned, so editing the copy's permissions leaves this
        // role unchanged; null permissions stay null.
        copy._menuAccess = new LinkedHashMap<String, RolePermission>();
        for (Map.Entry<String, RolePermission> entry : _menuAccess.entrySet()) {
            copy._menuAccess.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().clone());
        }
        return copy;
    }
}
