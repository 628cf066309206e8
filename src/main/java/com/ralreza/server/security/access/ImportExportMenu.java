/*
 * Stands in for the retired menu so that stored role entries naming it still resolve. Every
 * property is empty or a placeholder.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.ManagedObject;
import com.ralreza.web.menus.Menu;
import com.ralreza.web.menus.MenuId;

import java.util.Collections;
import java.util.Set;

/**
 * The former combined Import/Export menu. Roles saved before it was split into the Import and
 * Export menus still hold access to it; the access manager moves that access to the two menus.
 */
public class ImportExportMenu implements Menu {

    /**
     * The name the menu was known under.
     */
    public static final String NAME = "Import/Export";

    @Override
    public MenuId getMenuId() {
        // No MenuId is returned.
        return null;
    }

    @Override
    public int getId() {
        // -1 is returned as the id.
        return -1;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUrlPath() {
        // No URL path is returned.
        return "";
    }

    @Override
    public Set<Class<? extends ManagedObject>> getManagedObjectClassSet() {
        // Returns no classes.
        return Collections.emptySet();
    }

    /**
     * The menu is no longer shown.
     */
    @Override
    public boolean canShow() {
        return false;
    }
}
