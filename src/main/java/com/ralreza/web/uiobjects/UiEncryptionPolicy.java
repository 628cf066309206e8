/*
 * Wraps an EncryptionPolicy in a view that carries only the common fields of the base view.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.security.EncryptionPolicy;

/**
 * UI view of an encryption policy.
 */
public class UiEncryptionPolicy extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    public UiEncryptionPolicy(EncryptionPolicy policy) {
        super(policy);
    }
}
