/*
 * Wraps an IdpAction in a view holding only the common fields of the base view.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.idp.IdpAction;

/**
 * UI view of an IDP action.
 */
public class UiIdpAction extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    public UiIdpAction(IdpAction action) {
        super(action);
    }
}
