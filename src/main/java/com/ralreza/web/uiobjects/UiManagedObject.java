/*
 * Declares what every UI view exposes to the pages: names, description, edit and list links, and
 * the system-default flag. Views are Serializable and compare with one another, and
 * UiAbstractManagedObject supplies the shared fields and that ordering.
 */
package com.ralreza.web.uiobjects;

import java.io.Serializable;

/**
 * Display view of a ManagedObject for the pages of the web admin. It is a snapshot taken when
 * the view is built; it keeps what the pages show and link to, never the object itself.
 */
public interface UiManagedObject extends Serializable, Comparable<UiManagedObject> {

    /**
     * @return The reference name of the wrapped object (for a node, its id).
     */
    String getReferenceId();

    String getDisplayName();

    String getDisplayType();

    String getDescription();

    /**
     * @return The URL of the page that edits the wrapped object.
     */
    String getLinkUrl();

    /**
     * @return The URL of the page that lists objects of the wrapped object's kind.
     */
    String getListLinkUrl();

    /**
     * True for objects the system marks as defaults, as reported by the wrapped object when the
     * view was built.
     */
    boolean isSystemDefault();
}
